package unnamed;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/** Lighter and darker shades of a colour, for selected list rows. */
public class ColorShades {
    public static int lighten(int color, float fraction) {
        return ColorUtils.blendARGB(color, Color.WHITE, fraction);
    }

    public static int darken(int color, float fraction) {
        return ColorUtils.blendARGB(color, Color.BLACK, fraction);
    }
}
