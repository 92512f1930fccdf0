// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here). The speakers of a list that a test fills (PlayerManager.PLAYERS): each starts in a zone of its own; zones are
// created, edited and deleted by grouping them.
package com.qualcomm.qce.allplay.controllersdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerManager {
    public static final List<Player> PLAYERS = new CopyOnWriteArrayList<>();

    IControllerEventListener listener;
    private final List<Zone> zones = new CopyOnWriteArrayList<>();
    private boolean started;
    private int zoneCount;

    public PlayerManager(Context context) {
    }

    public void setControllerEventListener(IControllerEventListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        for (Player p : PLAYERS) addZone(List.of(p));
    }

    public void stop() {
        started = false;
        zones.clear();
    }

    public boolean isStarted() { return started; }

    public List<Zone> getAvailableZones() { return new ArrayList<>(zones); }

    public List<Player> getPartyModeEnabledPlayers() { return new ArrayList<>(); }

    public Error createZone(List<Player> players) {
        return createZone(players.get(0), players.subList(1, players.size()));
    }

    public Error createZone(Player lead, List<Player> others) {
        List<Player> players = new ArrayList<>();
        players.add(lead);
        players.addAll(others);
        release(players);
        addZone(players);
        return Error.NONE;
    }

    public Error editZone(Zone zone, List<Player> players) {
        if (!zones.contains(zone)) return Error.INVALID_OBJECT;
        deleteZone(zone);
        return createZone(players);
    }

    public Error deleteZone(Zone zone) {
        if (!zones.remove(zone)) return Error.INVALID_OBJECT;
        if (listener != null) listener.onZoneRemoved(zone);
        for (Player p : zone.getPlayers()) if (zoneOf(p) == null) addZone(List.of(p));
        return Error.NONE;
    }

    private void release(List<Player> players) {
        for (Player p : players) {
            Zone z = zoneOf(p);
            if (z != null && zones.remove(z) && listener != null) listener.onZoneRemoved(z);
        }
    }

    private Zone zoneOf(Player p) {
        for (Zone z : zones) if (z.getPlayers().contains(p)) return z;
        return null;
    }

    private void addZone(List<Player> players) {
        Zone zone = new Zone(this, "zone" + (++zoneCount), players);
        zones.add(zone);
        if (listener != null) listener.onZoneAdded(zone);
    }
}
