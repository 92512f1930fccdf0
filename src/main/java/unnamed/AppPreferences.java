package unnamed;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The app's settings over the default SharedPreferences. Only the members the media data layer
 * calls; the core developer's fuller version replaces this file.
 */
public class AppPreferences {
    public static boolean getBoolean(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
