/*
 * Thin static wrappers over android.util.Log: each method passes its tag, message and any
 * throwable straight to one Log call, with no filtering, formatting or level switch of its own.
 */
package unnamed;

import android.util.Log;

/**
 * The app's logger: everything goes to Logcat. The several names of each level are the callers' own.
 */
public class RouteLog {
    /**
     * log writes at debug level, not info, so it shows alongside d and debug.
     */
    public static void log(String tag, String msg) { Log.d(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void d(String tag, String msg, Throwable e) { Log.d(tag, msg, e); }
    public static void debug(String tag, String msg) { Log.d(tag, msg); }
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    /**
     * warn and warning write the same Log.w call; warning has only the form that takes a
     * throwable.
     */
    public static void warn(String tag, String msg) { Log.w(tag, msg); }
    public static void warn(String tag, String msg, Throwable e) { Log.w(tag, msg, e); }
    public static void warning(String tag, String msg, Throwable e) { Log.w(tag, msg, e); }
    /**
     * The error-level methods e, error, logError, exception, errorWithCause and logException all
     * end in Log.e; only the overloads with a Throwable include its stack trace.
     */
    public static void e(String tag, String msg) { Log.e(tag, msg); }
    public static void e(String tag, String msg, Throwable e) { Log.e(tag, msg, e); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
    public static void error(String tag, String msg, Throwable e) { Log.e(tag, msg, e); }
    public static void logError(String tag, String msg) { Log.e(tag, msg); }
    public static void exception(String tag, String msg, Throwable e) { Log.e(tag, msg, e); }
    public static void errorWithCause(String tag, String msg, Throwable e) { Log.e(tag, msg, e); }
    public static void logException(String tag, String msg, Throwable e) { Log.e(tag, msg, e); }
}
