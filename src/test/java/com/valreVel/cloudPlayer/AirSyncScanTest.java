/*
 * Simulates what a sync client leaves behind. Two WAV files are written under the sync directory,
 * and the app prepares its sync database there. Rows for the files, for a missing file and for a
 * playlist are then inserted straight into that database with SQLite. scanAirSync and runServices
 * process it all, after which the test checks the library's rows, the imported playlist and the
 * pruned sync database. setUp clears the shared MediaDatabase instance so the test opens a fresh
 * one, and tearDown destroys the bound library service.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.valreVel.db.MediaDatabase;
import com.valreVel.media.DTMediaMetadataRetrieverTest;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import unnamed.StorageLocator;

/** After an AirSync, SCAN_AIRSYNC reconciles the library with the files and the database the client left. */
@RunWith(RobolectricTestRunner.class)
public class AirSyncScanTest {
    private Application app;
    private ServiceController<MediaLibraryService> library;

    @Before
    public void setUp() throws Exception {
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        library = MediaLibraryServiceTest.bindLibraryService(app);
    }

    @After
    public void tearDown() {
        library.destroy();
    }

    /**
     * Inserts a Type 2 row with a location, rating and play count, with ModificationDate in the
     * helper's own date format. It returns the new row id, or -1 if SQLite rejects the insert.
     */
    private static long insertMedia(SQLiteDatabase db, String location, int rating, int playCount) {
        ContentValues values = new ContentValues();
        values.put("Type", 2);
        values.put("Location", location);
        values.put("Rating", rating);
        values.put("PlayCount", playCount);
        values.put("ModificationDate", MediaStoreHelper.formatDate(System.currentTimeMillis()));
        return db.insert("Media", null, values);
    }

    private String[] libraryRow(String title) {
        try (Cursor cursor = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI,
                new String[]{"LocalPath", "UserRating", "PlayCount"}, "Title=?", new String[]{title}, null)) {
            // This returns null when no row has the title, so an index into the result in the test
            // throws instead of comparing.
            if (!cursor.moveToNext()) return null;
            return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        }
    }

    @Test
    public void syncedFilesLandInTheLibraryAndTheAirSyncDatabaseIsReconciled() throws Exception {
        File syncDir = StorageLocator.getSyncDirectory(app);
        assertTrue(new File(syncDir, "Music/Band").mkdirs());
        // what the client sent: two songs, and its database (seeded from the app's asset, then filled)
        File first = DTMediaMetadataRetrieverTest.writeWav(new File(syncDir, "Music/Band/first.wav"), "First Song", "Band", "Road");
        File second = DTMediaMetadataRetrieverTest.writeWav(new File(syncDir, "Music/Band/second.wav"), "Second Song", "Band", "Road");
        MediaLibraryService.controller.prepareAirSyncDatabase(app);
        File dbFile = new File(syncDir, "valreVel/MediaDatabase.sqlite3");
        assertTrue(dbFile.exists());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Locations are given two ways: relative to the sync directory for the first and third
            // rows, and as an absolute path for the second. The assertions show that both forms
            // resolve to the real files.
            long firstId = insertMedia(db, "Music/Band/first.wav", 0, 0);
            insertMedia(db, second.getPath(), 80, 3);
            // No file exists behind this location, so this is the row expected to leave the sync
            // database.
            insertMedia(db, "Music/Band/gone.wav", 0, 0);
            ContentValues playlist = new ContentValues();
            playlist.put("Name", "Road Trip");
            playlist.put("Location", "music/Road Trip.m3u");
            playlist.put("ModificationDate", MediaStoreHelper.formatDate(System.currentTimeMillis()));
            playlist.put("MediaCollectionType", 0);
            long playlistId = db.insert("MediaCollections", null, playlist);
            ContentValues member = new ContentValues();
            member.put("MediaCollectionId", playlistId);
            member.put("MediaId", firstId);
            member.put("PlayOrder", 0);
            // Links the first song to the playlist at play order 0.
            db.insert("MediaCollection_Media", null, member);
        }

        MediaLibraryService.controller.scanAirSync(app, null);
        // The assertions run only after runServices has let the service's work complete.
        MediaLibraryServiceTest.runServices();

        assertEquals(first.getPath(), libraryRow("First Song")[0]);
        // the second song's rating (80 of 100) and play count come into the library
        assertArrayEquals(new String[]{second.getPath(), "4", "3"}, libraryRow("Second Song"));
        assertFalse(MediaStoreHelper.findPlaylistsByName(app, "Road Trip").isEmpty());
        // the row whose file is gone leaves the AirSync database
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // Two of the three inserted rows remain.
            assertEquals(2, DatabaseUtils.queryNumEntries(db, "Media"));
        }
    }
}
