package unnamed;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours of the current theme.
 */
public class ThemeUtils {
    /** The colour the theme gives the attribute, or def when it gives none. */
    public static int getAttrColor(Context context, int attr, int def) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return def;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        if (value.resourceId != 0)
            return context.getColor(value.resourceId);
        return def;
    }

    public static int resolveColor(Context context, int attr, int def) {
        return getAttrColor(context, attr, def);
    }

    public static int getStatusBarColor(Context context, int def) {
        return getAttrColor(context, android.R.attr.statusBarColor, def);
    }
}
