/*
 * Shows text as a short toast built on the application context, not on the caller's context.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public class Toasts {
    public static void show(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
