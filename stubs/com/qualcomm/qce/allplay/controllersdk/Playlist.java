// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here). A zone's play queue: the zone plays what this controller hands it and records it.
package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private final Zone zone;
    private final List<MediaItem> items = new ArrayList<>();
    private int indexPlaying = -1;
    private boolean mine;
    private LoopMode loopMode = LoopMode.NONE;
    private ShuffleMode shuffleMode = ShuffleMode.LINEAR;
    private String userData;

    Playlist(Zone zone) {
        this.zone = zone;
    }

    public Zone getZone() { return zone; }

    public synchronized boolean isMine() { return mine; }

    public synchronized int size() { return items.size(); }

    public synchronized int getIndexPlaying() { return indexPlaying; }

    public synchronized MediaItem getCurrentItem() { return indexPlaying >= 0 ? items.get(indexPlaying) : null; }

    public String getUserData() { return userData; }

    public LoopMode getLoopMode() { return loopMode; }

    public ShuffleMode getShuffleMode() { return shuffleMode; }

    public synchronized PlaylistData getRange(int start, int count) {
        return new PlaylistData(Error.NONE, new ArrayList<>(items.subList(start, Math.min(items.size(), start + count))));
    }

    public synchronized Error playMediaItemList(List<MediaItem> list, int index, long position, boolean paused,
                                                LoopMode loopMode, ShuffleMode shuffleMode, String userData) {
        items.clear();
        items.addAll(list);
        indexPlaying = list.isEmpty() ? -1 : index;
        this.loopMode = loopMode;
        this.shuffleMode = shuffleMode;
        this.userData = userData;
        mine = true;
        if (zone.manager.listener != null) zone.manager.listener.onPlaylistChanged(this);
        zone.setState(paused ? PlayerState.PAUSED : PlayerState.PLAYING, position);
        zone.commands.add("play " + list.size() + " items from " + index + " at " + position + (paused ? " paused" : ""));
        return Error.NONE;
    }

    public synchronized Error clear() {
        items.clear();
        indexPlaying = -1;
        zone.commands.add("clear");
        return Error.NONE;
    }
}
