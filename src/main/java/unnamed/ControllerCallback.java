package unnamed;

/** The app's side of the AllPlay controller: what to play when a zone is activated, taken over, stopped or reconnected. */
public interface ControllerCallback {
    PlaybackSnapshot onZoneActivated(AllPlayPlayer player);

    PlaybackSnapshot onZoneHandoff(AllPlayPlayer player, PlaybackSnapshot snapshot);

    void onZoneOffline(ZoneOfflineReason reason);

    void onZoneStopped(PlaybackSnapshot snapshot);

    void onZoneStoppedWhileDisabled(PlaybackSnapshot snapshot);

    boolean onReconnect(AllPlayPlayer player, PlaybackSnapshot snapshot);

    void onZonesAvailableChanged(boolean available);
}
