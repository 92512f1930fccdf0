package com.valreVel.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Test-only: Android's media store (authority "media"), which Robolectric lacks, as one table of the audio files a
 * test lists, so that the library's scans and ringtone setting can read it. Every uri of the authority reads the
 * same table; a uri ending in a number is that row.
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static TestMediaStore register() {
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, album TEXT, artist TEXT,"
                + " mime_type TEXT DEFAULT 'audio/x-wav', is_music INTEGER DEFAULT 1)");
        return true;
    }

    /** Lists the file as the system's scanner would; returns its uri. */
    public Uri add(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        return id == null || !id.matches("\\d+") ? selection : "_id=" + id + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("files", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, db.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
