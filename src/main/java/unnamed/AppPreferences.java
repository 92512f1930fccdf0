/*
 * Wraps the default SharedPreferences in static helpers keyed by name. Each call fetches the
 * preferences again from the context, and reads return the stored value or the given default. Each
 * write opens its own editor and commits with apply, which updates memory at once and writes to
 * disk in the background. String sets are copied on the way in and out, and the reset helpers work
 * by removing keys so that later reads fall back to their defaults.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's settings: typed get/put over the default SharedPreferences, applied at once.
 */
public class AppPreferences {
    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    /**
     * The default applies while the key is unset; it is not stored.
     */
    public static boolean getBooleanOrDefault(Context context, String key, boolean def) {
        return contains(context, key) ? getBoolean(context, key, def) : def;
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static float getFloat(Context context, String key, float def) {
        return prefs(context).getFloat(key, def);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static Set<String> getStringSet(Context context, String key, Set<String> def) {
        Set<String> set = prefs(context).getStringSet(key, def);
        // a copy: the set SharedPreferences returns must not be changed
        return set == null ? null : new HashSet<>(set);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    /**
     * A null value removes the key, as SharedPreferences treats putString with null.
     */
    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        // The stored set is a copy, so later changes to the caller's set don't reach the
        // preferences; null removes the key.
        prefs(context).edit().putStringSet(key, value == null ? null : new HashSet<>(value)).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void removeAll(Context context, String[] keys) {
        // All removals go through one editor and one apply.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys)
            editor.remove(key);
        editor.apply();
    }

    /**
     * Puts the given keys back to their defaults (by removing them).
     */
    public static void resetAll(Context context, String[] keys) {
        removeAll(context, keys);
    }

    /**
     * Puts every setting but the given keys back to its default.
     */
    public static void resetExcept(Context context, String[] keep) {
        // With keep {"volume"} and stored keys volume, theme and sort, theme and sort are removed.
        List<String> kept = Arrays.asList(keep);
        SharedPreferences.Editor editor = prefs(context).edit();
        // Only keys that are stored are visited; keys never written already read as their
        // defaults.
        for (String key : prefs(context).getAll().keySet()) {
            if (!kept.contains(key))
                editor.remove(key);
        }
        editor.apply();
    }
}
