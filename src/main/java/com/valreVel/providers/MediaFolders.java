package com.valreVel.providers;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import unnamed.AppPreferences;

/**
 * The folders the user keeps out of the library (setting "banned_folders", a set of folder paths, which the
 * library scan skips). Settings lists them; unchecking one lets the next scan import it again.
 */
public final class MediaFolders {
    public static final String PREF_BANNED_FOLDERS = "banned_folders";

    public static boolean hasFolders(Context context) {
        return !getBannedFolders(context).isEmpty();
    }

    public static String[] getFolders(Context context) {
        return getBannedFolders(context).toArray(new String[0]);
    }

    public static void setBannedFolders(Context context, Set<String> folders) {
        AppPreferences.putStringSet(context, PREF_BANNED_FOLDERS, folders);
    }

    public static Set<String> getBannedFolders(Context context) {
        return AppPreferences.getStringSet(context, PREF_BANNED_FOLDERS, Collections.<String>emptySet());
    }
}
