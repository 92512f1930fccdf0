package com.valreVel.providers;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import unnamed.EpisodeQuery;

/** Lookups of the app's media in the system's MediaStore. */
public final class MediaProviders {
    /** The MediaStore uri of the file, or null when MediaStore has no row for its path. */
    public static Uri getMediaStoreUri(Context context, File file) {
        Uri files = MediaStore.Files.getContentUri("external");
        long id = EpisodeQuery.queryLong(context, files, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getPath()}, null, -1);
        return id == -1 ? null : ContentUris.withAppendedId(files, id);
    }
}
