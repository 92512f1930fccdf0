package unnamed;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service (Crashlytics): recorded exceptions go to Logcat, nothing is sent.
 */
public class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable e) {
        Log.e("CrashReporter", "recorded exception", e);
    }
}
