package com.valreVel.providers;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import unnamed.EpisodeQuery;

/** Lookups in the system's media store. */
public final class MediaProviders {
    private MediaProviders() {}

    /** The system media store's uri for the file, or null when the store does not hold it. */
    public static Uri getMediaStoreUri(Context context, File file) {
        Uri files = MediaStore.Files.getContentUri("external");
        long id = EpisodeQuery.queryLong(context, files, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null, -1);
        return id == -1 ? null : ContentUris.withAppendedId(files, id);
    }
}
