package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Durations as the player shows them: "3:35", "1:02:03".
 */
public class TimeFormatUtils {
    public static String formatDuration(Context context, long seconds) {
        return DateUtils.formatElapsedTime(Math.max(0, seconds));
    }
}
