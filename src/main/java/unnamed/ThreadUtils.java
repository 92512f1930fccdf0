/*
 * True only on the main thread: it compares the caller's Looper with the main Looper.
 */
package unnamed;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
