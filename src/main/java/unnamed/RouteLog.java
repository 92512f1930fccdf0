package unnamed;

import android.util.Log;

/**
 * The app's logger: everything goes to Logcat. Only the levels the media data layer calls; the core
 * developer's fuller version replaces this file.
 */
public class RouteLog {
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
    public static void error(String tag, String msg, Throwable e) { Log.e(tag, msg, e); }
}
