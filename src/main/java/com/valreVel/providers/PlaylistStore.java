package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.IoUtils;

/** .m3u playlists: their tracks found in the library, and saved as playlists (Collections of type Normal). */
public final class PlaylistStore {
    private static final String SIGNATURE_PREFIX = "#filesig=";

    /** The signatures of the file's tracks that are in the library, in order; null when it can't be read. */
    public static List<String> parseM3u(Context context, File file) {
        try {
            return parseM3u(context, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), file.getParentFile());
        } catch (IOException e) {
            return null;
        }
    }

    public static List<String> parseM3u(Context context, String text) {
        return text == null ? null : parseM3u(context, text, null);
    }

    /**
     * Each entry is a path line, optionally after a "#filesig=" line (as exportPlaylists writes them); other
     * lines starting with '#' are comments. A track is found by its signature, else by its path (relative
     * paths against the playlist's folder), else by its file name.
     */
    private static List<String> parseM3u(Context context, String text, File folder) {
        List<String> signatures = new ArrayList<>();
        String signature = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith(SIGNATURE_PREFIX)) {
                signature = line.substring(SIGNATURE_PREFIX.length());
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                String path = line.startsWith("/") || folder == null ? line : new File(folder, line).getPath();
                String found = signature == null ? null : findSignature(context, "Signature=?", signature);
                if (found == null) found = findSignature(context, "LocalPath=?", path);
                if (found == null) found = findSignature(context, "FileName=?", new File(path).getName());
                if (found != null) signatures.add(found);
                signature = null;
            }
        }
        return signatures;
    }

    private static String findSignature(Context context, String selection, String arg) {
        Cursor cursor = context.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[]{"Signature"},
                selection, new String[]{arg}, null);
        try {
            return cursor != null && cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            IoUtils.close(cursor);
        }
    }

    /** Adds a playlist of the tracks (signatures, in play order), dated at the given time; returns its id, or -1. */
    public static long savePlaylist(Context context, String name, List<String> signatures, long time) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("SortName", name);
        values.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
        values.put("DateAdded", time);
        values.put("DateModified", time);
        Uri uri = resolver.insert(NGMediaStore.Collection.CONTENT_URI, values);
        if (uri == null) return -1;
        long id = Long.parseLong(uri.getLastPathSegment());
        ContentValues[] members = new ContentValues[signatures.size()];
        for (int i = 0; i < members.length; i++) {
            members[i] = new ContentValues();
            members[i].put("Signature", signatures.get(i));
            members[i].put("PlayOrder", i);
        }
        resolver.bulkInsert(NGMediaStore.Collection.Members.getMembersUriById(id), members);
        return id;
    }
}
