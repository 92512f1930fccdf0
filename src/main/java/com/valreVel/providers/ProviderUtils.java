package com.valreVel.providers;

import android.content.Context;

import java.io.File;

import unnamed.StorageLocator;

/** Library storage helpers. */
public final class ProviderUtils {
    /** The folder that playlists are exported to and imported from as .m3u files. */
    public static File playlistDirectory(Context context) {
        return new File(StorageLocator.getSyncDirectory(context), "Playlists");
    }
}
