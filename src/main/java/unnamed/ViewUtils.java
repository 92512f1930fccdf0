package unnamed;

import androidx.core.content.ContextCompat;
import android.content.pm.PackageManager;
import android.Manifest;
import android.content.Context;

/** View helpers. Only the member the media database calls; the widgets developer's version replaces this file. */
public final class ViewUtils {
    /** Whether there is a context to show and start things from. */
    public static boolean isAvailable(Context context) {
        return context != null;
    }

    /** Whether the app may read the shared storage. */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
