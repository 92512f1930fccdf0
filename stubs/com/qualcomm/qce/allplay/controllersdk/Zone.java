// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here). A group of speakers playing together: it records the commands it gets and tells the controller of its state.
package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Zone {
    private final String id;
    private final List<Player> players;
    private final Playlist playlist = new Playlist(this);
    final PlayerManager manager;
    /** The commands in the order received; a test takes them as they come (the playlist requests run on threads of their own). */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private PlayerState state = PlayerState.STOPPED;
    private long position;
    private int volume = 50;

    Zone(PlayerManager manager, String id, List<Player> players) {
        this.manager = manager;
        this.id = id;
        this.players = new ArrayList<>(players);
    }

    public String getID() { return id; }

    public String getDisplayName() {
        StringBuilder name = new StringBuilder();
        for (Player p : players) name.append(name.length() > 0 ? " + " : "").append(p.getDisplayName());
        return name.toString();
    }

    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public Player getLeadPlayer() { return players.get(0); }

    public Playlist getPlaylist() { return playlist; }

    public PlayerState getPlayerState() { return state; }

    public long getPlayerPosition() { return position; }

    public int getVolume() { return volume; }

    public int getMaxVolume() { return 100; }

    public Error setVolume(int volume) {
        commands.add("volume " + volume);
        this.volume = volume;
        return Error.NONE;
    }

    public Error pause() {
        commands.add("pause");
        setState(PlayerState.PAUSED, position);
        return Error.NONE;
    }

    public Error play() {
        commands.add("play");
        setState(PlayerState.PLAYING, position);
        return Error.NONE;
    }

    public Error setPlayerPosition(long position) {
        commands.add("seek " + position);
        setState(state, position);
        return Error.NONE;
    }

    public Error stop() {
        commands.add("stop");
        setState(PlayerState.STOPPED, 0);
        return Error.NONE;
    }

    void setState(PlayerState state, long position) {
        this.state = state;
        this.position = position;
        IControllerEventListener l = manager.listener;
        if (l != null) l.onZonePlayerStateChanged(this, state);
    }
}
