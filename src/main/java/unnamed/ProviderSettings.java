package unnamed;

import android.content.Context;

/** Whether the Fire TV route provider is switched off in the app's preferences. */
public final class ProviderSettings {
    public static boolean isDisabled(Context context) {
        return !AppPreferences.getBoolean(context, "FireTvSupport", true);
    }
}
