/*
 * Callbacks for an AllPlayPlayer's zone events; each passes the player back, and the two error
 * callbacks add a ZoneOfflineReason, playback errors also an index and message.
 */
package unnamed;

/** Told of the current AllPlay zone's playback events. */
public interface PlayerListener {
    void onCurrentItemChanged(AllPlayPlayer player);

    void onPlaybackInterrupted(AllPlayPlayer player);

    void onPlaybackError(AllPlayPlayer player, int index, ZoneOfflineReason reason, String message);

    void onPlaylistLoaded(AllPlayPlayer player);

    void onRequestError(AllPlayPlayer player, ZoneOfflineReason reason);

    void onStateChanged(AllPlayPlayer player);

    void onVolumeChanged(AllPlayPlayer player);

    void onVolumeEnabledChanged(AllPlayPlayer player);
}
