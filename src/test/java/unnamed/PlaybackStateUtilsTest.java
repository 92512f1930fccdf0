/*
 * Checks that the player's position helper extrapolates from a PlaybackStateCompat. Both states
 * record 1000 ms at speed 2.0 at the same instant, and the clock then moves 500 ms: playing gives
 * 1000 + 500 × 2 = 2000, while paused stays at 1000.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackStateUtilsTest {
    /** The player screen's position runs on at the playback speed while playing, and stands still when paused. */
    @Test
    public void positionRunsOnOnlyWhilePlaying() {
        long now = SystemClock.elapsedRealtime();
        PlaybackStateCompat playing = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 1000L, 2.0F, now).build();
        PlaybackStateCompat paused = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 1000L, 2.0F, now).build();
        // idleFor advances Robolectric's clock, which SystemClock.elapsedRealtime follows, so 500
        // ms pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2000L, PlaybackStateUtils.getPosition(playing));
        assertEquals(1000L, PlaybackStateUtils.getPosition(paused));
    }
}
