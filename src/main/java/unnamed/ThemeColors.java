package unnamed;

import android.content.Context;
import android.util.TypedValue;

/** Colours read from the current theme. */
public class ThemeColors {
    /** The colour of a theme attribute, or the default when the theme does not set it. */
    public static int getThemeColor(Context context, int attr, int defaultColor) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return defaultColor;
    }
}
