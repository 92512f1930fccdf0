// Stand-in for the AllPlay controller SDK (Qualcomm's AllPlay speakers; the SDK is not served here): a device
// link that is not rebuilt. Starting and stopping it only logs the request; no speaker is found.
package unnamed;

import android.content.Context;
import android.util.Log;

public class AllPlayController {
    public static void start(Context context) {
        Log.i("AllPlayController", "AllPlay support on (no AllPlay SDK here)");
    }

    public static void stop(Context context) {
        Log.i("AllPlayController", "AllPlay support off");
    }
}
