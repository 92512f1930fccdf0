package unnamed;

import android.graphics.Color;

/**
 * Shades of a colour.
 */
public class ColorUtils {
    /** The colour with its brightness scaled by 0.8, as for a status bar over it. */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Moves the brightness by the fraction: lighter for a dark colour, darker for a light one. */
    public static int adjustColor(int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] < 0.5f ? Math.min(1f, hsv[2] + fraction) : Math.max(0f, hsv[2] - fraction);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
