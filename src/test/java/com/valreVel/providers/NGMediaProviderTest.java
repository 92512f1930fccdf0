package com.valreVel.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valreVel.db.MediaDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The media library as the app reaches it: through the content resolver and NGMediaStore's URIs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NGMediaProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        MediaDatabase.setInstance(null);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long insertMedia(String title, String artist, String album, String genre, String composer, String folder) {
        ContentValues values = new ContentValues();
        values.put("Signature", "sig-" + title);
        values.put("DateAdded", System.currentTimeMillis());
        values.put("Size", 1000);
        values.put("Type", NGMediaStore.MediaType.Audio.getValue());
        values.put("Title", title);
        values.put("SortTitle", title);
        values.put("LocalPath", folder + "/" + title + ".wav");
        values.put("ArtistName", artist);
        values.put("AlbumName", album);
        values.put("AlbumArtistName", artist);
        values.put("GenreName", genre);
        values.put("ComposerName", composer);
        values.put("FolderPath", folder);
        Uri uri = resolver.insert(NGMediaStore.Media.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private List<String> column(Uri uri, String column, String sort) {
        List<String> list = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[]{column}, null, null, sort)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /** Names given with a track become artist, album, genre, composer and folder rows that the library lists. */
    @Test
    public void insertedMediaIsListedByItsNames() {
        insertMedia("Song A", "Band", "First", "Rock", "Writer", "/music/band");
        insertMedia("Song B", "Band", "Second", "Jazz", "Writer", "/music/band");
        insertMedia("Song C", "Solo", "First", "Rock", "Other", "/music/solo");

        try (Cursor c = resolver.query(NGMediaStore.Media.CONTENT_URI,
                new String[]{"Title", "ArtistName", "AlbumName", "GenreName", "ComposerName", "AlbumArtistName"}, null, null, "Title")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(List.of("Song A", "Band", "First", "Rock", "Writer", "Band"),
                    List.of(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
        }
        assertEquals(List.of("Band", "Solo"), column(NGMediaStore.Artist.CONTENT_URI, "Name", "Name"));
        assertEquals(List.of("Band", "Solo"), column(NGMediaStore.Artist.ALBUM_ARTISTS_URI, "Name", "Name"));
        // "First" by Band and "First" by Solo are two albums
        assertEquals(List.of("First", "First", "Second"), column(NGMediaStore.Album.CONTENT_URI, "AlbumName", "AlbumName"));
        assertEquals(List.of("Jazz", "Rock"), column(NGMediaStore.Genre.CONTENT_URI, "Name", "Name"));
        assertEquals(List.of("2", "1"), column(NGMediaStore.Composer.CONTENT_URI, "MediaCount", "Name DESC"));
        assertEquals(List.of("band", "music", "solo"), column(NGMediaStore.Folder.CONTENT_URI, "Name", "Name"));
        long bandFolder;
        try (Cursor c = resolver.query(NGMediaStore.Folder.CONTENT_URI, new String[]{"_id"}, "Name=?", new String[]{"band"}, null)) {
            c.moveToFirst();
            bandFolder = c.getLong(0);
        }
        assertEquals(List.of("music/band"), column(NGMediaStore.Folder.getFolderUri(bandFolder), "Path", null));
        assertEquals(0, resolver.query(Uri.parse(NGMediaStore.rootUri + "source"), null, null, null, null).getCount());
    }
}
