package com.valreVel.providers;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import unnamed.EpisodeQuery;

/** Album and artist look-ups for the artwork picker, read through the media provider. */
public final class MediaStoreUtils {

    /** An album's name and album artist. */
    public static final class Metadata {
        public String album;
        public String albumArtist;
    }

    private MediaStoreUtils() {}

    /** Null when the album doesn't exist. */
    public static Metadata getAlbum(Context context, long albumId) {
        try (Cursor cursor = context.getContentResolver().query(NGMediaStore.Album.getAlbumUri(albumId),
                new String[] { "AlbumName", "ArtistName" }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            Metadata metadata = new Metadata();
            metadata.album = cursor.getString(0);
            metadata.albumArtist = cursor.getString(1);
            return metadata;
        }
    }

    public static ArrayList<Long> getMediaIdsForAlbum(Context context, long albumId) {
        return MediaQueries.getAlbumMediaIds(context, albumId);
    }

    /** Null when the artist doesn't exist. */
    public static String getArtistName(Context context, long artistId) {
        return EpisodeQuery.queryString(context, NGMediaStore.Artist.getArtistUri(artistId), "Name", null, null, null, null);
    }
}
