package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;

import unnamed.CloudPlaylist;
import unnamed.EpisodeQuery;
import unnamed.IoUtils;
import unnamed.MediaItem2;
import unnamed.PlaylistItem;

/** Playlists (Collections of type Normal) read and written through the media provider. */
public final class MediaStoreHelper {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The ids of the media in an album, artist, album artist, genre, composer, playlist or folder;
     * listUri is the CONTENT_URI of its list (ALBUM_ARTISTS_URI for album artists). Null when the
     * query fails or the list is none of these.
     */
    public static ArrayList<Long> getMediaIds(Context context, long itemId, Uri listUri) {
        if (listUri.equals(NGMediaStore.Collection.CONTENT_URI)) {
            return EpisodeQuery.queryIds(context, NGMediaStore.Collection.Members.getMembersUriById(itemId), "MediaId", null, null, null);
        }
        String column = listUri.equals(NGMediaStore.Album.CONTENT_URI) ? "AlbumId"
                : listUri.equals(NGMediaStore.Artist.ALBUM_ARTISTS_URI) ? "AlbumArtistId"
                : listUri.equals(NGMediaStore.Artist.CONTENT_URI) ? "ArtistId"
                : listUri.equals(NGMediaStore.Genre.CONTENT_URI) ? "GenreId"
                : listUri.equals(NGMediaStore.Composer.CONTENT_URI) ? "ComposerId"
                : listUri.equals(NGMediaStore.Folder.CONTENT_URI) ? "FolderId" : null;
        if (column == null) return null;
        return EpisodeQuery.queryIds(context, NGMediaStore.Media.CONTENT_URI, "_id", column + "=?",
                new String[]{ String.valueOf(itemId) }, NGMediaStore.Media.DEFAULT_SORT_ORDER);
    }

    public static String formatDate(long time) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time));
    }

    /** The time of a date written by formatDate; 0 when it can't be read. */
    public static long parseDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static Pair<Long, CloudPlaylist> getPlaylist(Context context, long collectionId) {
        List<Pair<Long, CloudPlaylist>> list = findPlaylists(context, "_id=?", String.valueOf(collectionId));
        return list.isEmpty() ? null : list.get(0);
    }

    public static Pair<Long, CloudPlaylist> findByKey(Context context, String remoteId) {
        List<Pair<Long, CloudPlaylist>> list = findPlaylists(context, "RemoteId=?", remoteId);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Pair<Long, CloudPlaylist>> findPlaylistsByName(Context context, String name) {
        return findPlaylists(context, "Name=? AND Type=" + NGMediaStore.PlaylistType.Normal.getValue(), name);
    }

    /** Each matching collection id with its name, dates and items in play order. */
    private static List<Pair<Long, CloudPlaylist>> findPlaylists(Context context, String selection, String arg) {
        ContentResolver resolver = context.getContentResolver();
        List<Pair<Long, CloudPlaylist>> result = new ArrayList<>();
        Cursor cursor = resolver.query(NGMediaStore.Collection.CONTENT_URI,
                new String[]{"_id", "Name", "DateAdded", "DateModified"}, selection, new String[]{arg}, null);
        if (cursor == null) return result;
        try {
            while (cursor.moveToNext()) {
                CloudPlaylist playlist = new CloudPlaylist();
                playlist.name = cursor.getString(1);
                playlist.dateCreated = cursor.getLong(2);
                playlist.dateModified = cursor.getLong(3);
                Cursor items = resolver.query(NGMediaStore.Collection.Members.getMembersUriById(cursor.getLong(0)),
                        new String[]{"MediaInfo.Signature", "IFNULL(RemotePath, LocalPath)"}, null, null, null);
                while (items != null && items.moveToNext()) {
                    String path = items.getString(1);
                    playlist.items.add(new PlaylistItem(items.getString(0), path == null ? null : new File(path).getName()));
                }
                IoUtils.close(items);
                result.add(new Pair<>(cursor.getLong(0), playlist));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Adds the playlist with its items; key is its cloud id, or null. Returns the new id, or -1. */
    public static long insertPlaylist(Context context, String key, CloudPlaylist playlist) {
        ContentValues values = new ContentValues();
        values.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
        values.put("DateAdded", playlist.dateCreated);
        values.put("FromCloud", Boolean.TRUE);
        Uri uri = context.getContentResolver().insert(NGMediaStore.Collection.CONTENT_URI, playlistValues(values, key, playlist));
        if (uri == null) return -1;
        long id = Long.parseLong(uri.getLastPathSegment());
        insertItems(context, id, playlist);
        return id;
    }

    /** Gives the playlist the name, dates and items of the given one. */
    public static void updatePlaylist(Context context, String key, long collectionId, CloudPlaylist playlist) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(NGMediaStore.Collection.Members.getMembersUriById(collectionId), null, null);
        insertItems(context, collectionId, playlist);
        resolver.update(NGMediaStore.Collection.getCollectionUriById(collectionId), playlistValues(new ContentValues(), key, playlist), null, null);
    }

    private static ContentValues playlistValues(ContentValues values, String key, CloudPlaylist playlist) {
        values.put("Name", playlist.name);
        values.put("DateModified", playlist.dateModified);
        if (key != null) values.put("RemoteId", key);
        return values;
    }

    /** Items without a signature are found by their path or file name; those not in the library are left out. */
    private static void insertItems(Context context, long collectionId, CloudPlaylist playlist) {
        List<ContentValues> rows = new ArrayList<>();
        for (PlaylistItem item : playlist.items) {
            String signature = item.s;
            if (signature == null && item.f != null) {
                Cursor cursor = context.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[]{"Signature"},
                        "LocalPath=? OR RemotePath=? OR FileName=?", new String[]{item.f, item.f, new File(item.f).getName()}, null);
                if (cursor != null && cursor.moveToNext()) signature = cursor.getString(0);
                IoUtils.close(cursor);
            }
            if (signature == null) continue;
            ContentValues values = new ContentValues();
            values.put("Signature", signature);
            values.put("PlayOrder", rows.size());
            rows.add(values);
        }
        context.getContentResolver().bulkInsert(NGMediaStore.Collection.Members.getMembersUriById(collectionId), rows.toArray(new ContentValues[0]));
    }

    /** A new playlist with the media (ids; null: none); returns how many were added, -1 when it can't be made. */
    public static int createPlaylist(Context context, String name, Object[] mediaIds) {
        long id = PlaylistStore.savePlaylist(context, name, Collections.<String>emptyList(), System.currentTimeMillis());
        if (id == -1) return -1;
        return mediaIds == null ? 0 : addToPlaylist(context, id, Arrays.copyOf(mediaIds, mediaIds.length, Long[].class));
    }

    /** Appends the media (ids) to the playlist in the given order; returns how many were added. */
    public static int addToPlaylist(Context context, Long playlistId, Long[] mediaIds) {
        Uri members = NGMediaStore.Collection.Members.getMembersUriById(playlistId);
        long playOrder = EpisodeQuery.queryLong(context, members, "PlayOrder", null, null, "PlayOrder DESC", -1);
        List<ContentValues> rows = new ArrayList<>();
        for (Long mediaId : mediaIds) {
            String signature = EpisodeQuery.queryString(context, NGMediaStore.Media.getMediaUriById(mediaId), "Signature", null, null, null, null);
            if (signature == null) continue;
            ContentValues values = new ContentValues();
            values.put("Signature", signature);
            values.put("PlayOrder", ++playOrder);
            rows.add(values);
        }
        if (rows.isEmpty()) return 0;
        int added = context.getContentResolver().bulkInsert(members, rows.toArray(new ContentValues[0]));
        // marked modified, as removing members does: the provider then exports and syncs the playlist
        ContentValues modified = new ContentValues();
        modified.put("DateModified", System.currentTimeMillis());
        context.getContentResolver().update(NGMediaStore.Collection.getCollectionUriById(playlistId), modified, null, null);
        return added;
    }

    /** Keeps the folder out of later scans: its path joins the banned-folder setting that the import reads. */
    public static void banFolder(Context context, long folderId) {
        String path = EpisodeQuery.queryString(context, NGMediaStore.Folder.getFolderUri(folderId), "Path", null, null, null, null);
        if (path == null) return;
        Set<String> folders = new HashSet<>(MediaFolders.getBannedFolders(context));
        // the provider gives folder paths without their leading '/'
        folders.add("/" + path);
        MediaFolders.setBannedFolders(context, folders);
    }

    /** Makes the song's local file the phone's ringtone; false when the system's media store doesn't list it. */
    public static boolean setRingtone(Context context, long mediaId) {
        String path = EpisodeQuery.queryString(context, NGMediaStore.Media.getMediaUriById(mediaId), "LocalPath", null, null, null, null);
        return path != null && setRingtone(context, new File(path));
    }

    public static boolean setRingtoneFromItem(Context context, MediaItem2 item) {
        Pair<Uri, ?> local = item.getLocalUri();
        return local != null && "file".equals(local.first.getScheme()) && setRingtone(context, new File(local.first.getPath()));
    }

    private static boolean setRingtone(Context context, File file) {
        Uri uri = getMediaStoreUri(context, file);
        if (uri == null) return false;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (SecurityException e) {
            // the user has not let the app change system settings
            return false;
        }
    }

    /** The system media store's uri of the audio file, or null when it doesn't list it. */
    public static Uri getMediaStoreUri(Context context, File file) {
        long id = EpisodeQuery.queryLong(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "_data=?",
                new String[]{file.getPath()}, null, -1);
        return id == -1 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Renames the item (a playlist) of the list uri. */
    public static void updateItemName(Context context, Uri uri, long id, String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("DateModified", System.currentTimeMillis());
        context.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
    }

    /** Keeps the items of the list uri offline (Pinned, which the offline cache downloads) or stops keeping them. */
    public static void updateItems(Context context, Uri uri, Long[] itemIds, boolean pinned) {
        ContentValues values = new ContentValues(1);
        values.put("Pinned", pinned ? 1 : 0);
        for (Long id : itemIds) context.getContentResolver().update(uri, values, "_id=?", new String[]{String.valueOf(id)});
    }
}
