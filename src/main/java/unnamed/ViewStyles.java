package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

/** Tints and state backgrounds of list rows. */
public class ViewStyles {
    public static void setTint(ImageView view, int color) {
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** A background that shows the pressed colour while pressed and the selected colour while selected. */
    public static Drawable createBackground(int normal, int pressed, int selected) {
        final StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressed));
        background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(selected));
        background.addState(new int[0], new ColorDrawable(normal));
        return background;
    }
}
