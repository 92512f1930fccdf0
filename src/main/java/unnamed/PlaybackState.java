package unnamed;

/** An AllPlay zone's playback as the app sees it. */
public enum PlaybackState { STOPPED, BUFFERING, PLAYING, PAUSED }
