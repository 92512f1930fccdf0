package unnamed;

import android.content.Context;

/** Texts that come from outside the app (e.g. directory headers), shown in the app's language where it has them. */
public final class LocalizedStrings {
    /** The app's string named after the text ("Local Radio" -> local_radio), else the text as given. */
    public static String getLocalizedText(Context context, String text) {
        if (text == null)
            return null;
        int id = context.getResources().getIdentifier(text.trim().toLowerCase().replaceAll("[^a-z0-9]+", "_"), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : text;
    }
}
