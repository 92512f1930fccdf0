package unnamed;

import android.util.Log;

/**
 * Stand-in for the error-reporting service: reports go to Logcat, nothing is sent.
 */
public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter instance() {
        return INSTANCE;
    }

    public void report(String message) {
        Log.e("ErrorReporter", message);
    }
}
