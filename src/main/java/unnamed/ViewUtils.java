package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

/**
 * View helpers shared by the app's widgets.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** Redraws the view on the next animation frame. */
    public static void requestRedraw(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }

    public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
        return View.resolveSizeAndState(size, measureSpec, childMeasuredState);
    }

    public static void setTranslationX(View view, float translationX) {
        view.setTranslationX(translationX);
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }

    /** Whether there is a context to show and start things from. */
    public static boolean isAvailable(android.content.Context context) {
        return context != null;
    }

    /** Whether the app may read the shared storage. */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** The first locale of the context's configuration. */
    public static java.util.Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
