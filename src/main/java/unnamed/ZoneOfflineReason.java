package unnamed;

/** Why an AllPlay zone stopped taking the app's playback. */
public enum ZoneOfflineReason { PLAYER_OFFLINE, REQUEST_FAILED, PLAYBACK_ERROR }
