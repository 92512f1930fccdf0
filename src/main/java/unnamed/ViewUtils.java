package unnamed;

import android.content.Context;

/** View helpers. Only the member the media database calls; the widgets developer's version replaces this file. */
public final class ViewUtils {
    /** Whether there is a context to show and start things from. */
    public static boolean isAvailable(Context context) {
        return context != null;
    }
}
