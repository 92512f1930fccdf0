package unnamed;

import android.content.Context;

import androidx.core.text.BidiFormatter;
import androidx.core.text.TextUtilsCompat;

/**
 * Formats a screen title for display: text whose direction differs from the layout's (an
 * Arabic album name in an English UI) is wrapped so that it shows in its own direction.
 */
public class TextFormatter {
    public static CharSequence format(Context context, CharSequence text) {
        boolean rtl = TextUtilsCompat.getLayoutDirectionFromLocale(
                context.getResources().getConfiguration().getLocales().get(0)) == android.view.View.LAYOUT_DIRECTION_RTL;
        return BidiFormatter.getInstance(rtl).unicodeWrap(text);
    }
}
