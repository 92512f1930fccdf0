package com.valreVel.providers;

import android.content.Context;

import java.util.Collections;

import unnamed.AppPreferences;

/** Folders the user keeps out of the library: the "banned_folders" setting (a set of folder paths). */
public final class BannedFolders {
    public static final String PREF_BANNED_FOLDERS = "banned_folders";

    public static boolean isBannedFolder(Context context, String folderPath) {
        return AppPreferences.getStringSet(context, PREF_BANNED_FOLDERS, Collections.<String>emptySet()).contains(folderPath);
    }
}
