package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.valreVel.androidPlayerPro.R;

/** Formats the title of a settings category: the text in the accent colour. */
public final class TitleFormatter {
    public static CharSequence format(Context context, CharSequence title) {
        if (title == null)
            return null;
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(context.getColor(R.color.accent_normal)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
