package unnamed;

import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

/** Reads a session's playback state as the player screen shows it. */
public class PlaybackStateUtils {

    /** The position now: while playing, the reported position moved on by the time since the report, at the state's speed. */
    public static long getPosition(PlaybackStateCompat state) {
        long position = state.getPosition();
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING && state.getLastPositionUpdateTime() > 0) {
            long elapsed = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            position += (long) (elapsed * state.getPlaybackSpeed());
        }
        return position;
    }

    public static float getSpeed(PlaybackStateCompat state) {
        return state.getPlaybackSpeed();
    }
}
