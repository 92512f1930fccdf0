package unnamed;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * The spinning material progress circle, drawn by androidx's CircularProgressDrawable.
 */
public class ProgressDrawable extends CircularProgressDrawable {
    public ProgressDrawable(Context context, View parent) {
        super(context);
    }

    /** Size 0 is the large circle, 1 the default one. */
    public void updateSizes(int size) {
        setStyle(size);
    }
}
