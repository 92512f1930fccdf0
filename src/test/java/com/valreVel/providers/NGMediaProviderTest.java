/*
 * Exercises NGMediaProvider through the ContentResolver: insertMedia adds audio tracks with their
 * names, column reads one column from any library URI, and each test checks the artist, album,
 * genre, composer, folder and playlist rows derived from them. Some cleanup the provider does
 * later on its worker thread, so those tests call runWorker before reading, and rawNames reads the
 * tables straight from the database instead of through provider queries. setUp clears
 * MediaDatabase's instance and takes the application's resolver before each test.
 */
package com.valreVel.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.db.MediaDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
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

    /**
     * Shorthand with no extra columns, so DateAdded is always set to now.
     */
    private long insertMedia(String title, String artist, String album, String genre, String composer, String folder) {
        return insertMedia(title, artist, album, genre, composer, folder, new ContentValues());
    }

    private long insertMedia(String title, String artist, String album, String genre, String composer, String folder, ContentValues values) {
        // The signature is sig- plus the title, e.g. sig-One; playlist members are inserted and
        // updated by this value.
        values.put("Signature", "sig-" + title);
        // A DateAdded supplied by the caller is kept, so a track can be dated in the past for the
        // recently-added list.
        if (!values.containsKey("DateAdded")) values.put("DateAdded", System.currentTimeMillis());
        values.put("Size", 1000);
        values.put("Type", NGMediaStore.MediaType.Audio.getValue());
        values.put("Title", title);
        values.put("SortTitle", title);
        // A null folder gives no LocalPath, which is how the tests make a track without a local
        // file; otherwise the path is folder/title.wav, e.g. /m/One.wav.
        if (folder != null) values.put("LocalPath", folder + "/" + title + ".wav");
        values.put("ArtistName", artist);
        values.put("AlbumName", album);
        // The album artist always equals the artist, so the two artist lists in the first test
        // agree.
        values.put("AlbumArtistName", artist);
        values.put("GenreName", genre);
        values.put("ComposerName", composer);
        values.put("FolderPath", folder);
        Uri uri = resolver.insert(NGMediaStore.Media.CONTENT_URI, values);
        // The new id is the last path segment of the returned URI; a non-numeric segment makes
        // parseLong throw.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private List<String> column(Uri uri, String column, String sort) {
        List<String> list = new ArrayList<>();
        // Projects only the requested column and returns its values as strings in cursor order; a
        // null sort leaves the order to the provider.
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
        // Sorted by name descending, Writer with two tracks comes before Other with one, giving
        // counts 2 then 1.
        assertEquals(List.of("2", "1"), column(NGMediaStore.Composer.CONTENT_URI, "MediaCount", "Name DESC"));
        // /music/band and /music/solo also produce their shared parent music, so three folder rows
        // result.
        assertEquals(List.of("band", "music", "solo"), column(NGMediaStore.Folder.CONTENT_URI, "Name", "Name"));
        long bandFolder;
        try (Cursor c = resolver.query(NGMediaStore.Folder.CONTENT_URI, new String[]{"_id"}, "Name=?", new String[]{"band"}, null)) {
            c.moveToFirst();
            bandFolder = c.getLong(0);
        }
        // The folder's Path is stored without the leading slash, as music/band.
        assertEquals(List.of("music/band"), column(NGMediaStore.Folder.getFolderUri(bandFolder), "Path", null));
        assertEquals(0, resolver.query(Uri.parse(NGMediaStore.rootUri + "source"), null, null, null, null).getCount());
    }

    /** Runs what the provider queued on its worker thread. */
    private void runWorker() {
        // The provider object is fetched through a client to reach its worker handler; the main
        // looper is idled first, then the worker's looper advances 3 seconds so tasks posted with
        // delays up to that length run too.
        NGMediaProvider provider = (NGMediaProvider) resolver.acquireContentProviderClient(NGMediaStore.authority).getLocalContentProvider();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(provider.workerHandler.getLooper()).idleFor(Duration.ofSeconds(3));
    }

    private List<String> rawNames(String table) {
        List<String> list = new ArrayList<>();
        // Reads a table straight from the database through the open helper; the table name is
        // concatenated into the SQL, so only fixed table names are passed in.
        try (Cursor c = MediaDatabase.companion.getDatabase(RuntimeEnvironment.getApplication()).getOpenHelper()
                .getReadableDatabase().query("SELECT Name FROM " + table + " ORDER BY Name")) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /** A playlist gets members, is reordered, lists them in play order and is deleted. */
    @Test
    public void playlistMembersFollowPlayOrder() {
        insertMedia("One", "A", "X", "G", "C", "/m");
        insertMedia("Two", "A", "X", "G", "C", "/m");
        ContentValues playlist = new ContentValues();
        playlist.put("Name", "Mix");
        playlist.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
        long id = Long.parseLong(resolver.insert(NGMediaStore.Collection.CONTENT_URI, playlist).getLastPathSegment());
        Uri members = NGMediaStore.Collection.Members.getMembersUriById(id);
        String[] titles = {"One", "Two"};
        for (int i = 0; i < titles.length; i++) {
            ContentValues member = new ContentValues();
            // Members name their track by Signature, not by media id, with PlayOrder giving the
            // position.
            member.put("Signature", "sig-" + titles[i]);
            member.put("PlayOrder", i);
            resolver.insert(members, member);
        }
        assertEquals(List.of("One", "Two"), column(members, "Title", null));

        ContentValues order = new ContentValues();
        order.put("PlayOrder", 5);
        // Moving One to PlayOrder 5 puts it after Two at 1; exactly one member row matches the
        // signature.
        assertEquals(1, resolver.update(members, order, "Signature=?", new String[]{"sig-One"}));
        assertEquals(List.of("Two", "One"), column(members, "Title", null));
        // MediaCount stays 2, since reordering changes positions, not membership.
        assertEquals(List.of("2"), column(NGMediaStore.Collection.getCollectionUriById(id), "MediaCount", null));

        assertEquals(1, resolver.delete(NGMediaStore.Collection.getCollectionUriById(id), null, null));
        assertEquals(List.of(), column(NGMediaStore.Collection.getCollectionUriById(id), "Name", null));
    }

    /** The smart playlists hold the tracks added in the last two weeks, the most played and the best rated. */
    @Test
    public void smartPlaylistsSelectByTheirRule() {
        ContentValues old = new ContentValues();
        // 30 days in milliseconds is 2,592,000,000, beyond int range, so the L suffix keeps the
        // product in long arithmetic.
        old.put("DateAdded", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        old.put("PlayCount", 5);
        old.put("UserRating", 5);
        insertMedia("Old favourite", "A", "X", "G", "C", "/m", old);
        ContentValues fresh = new ContentValues();
        fresh.put("PlayCount", 0);
        fresh.put("UserRating", 2);
        insertMedia("New unheard", "A", "X", "G", "C", "/m", fresh);
        ContentValues liked = new ContentValues();
        liked.put("PlayCount", 2);
        liked.put("UserRating", 4);
        insertMedia("New liked", "A", "X", "G", "C", "/m", liked);

        // -2 lists the two tracks dated now, sorted here by title; Old favourite, 30 days old, is
        // left out.
        assertEquals(List.of("New liked", "New unheard"), column(NGMediaStore.Collection.Members.getMembersUriById(-2), "Title", "Title"));
        // Old favourite leads on both play count (5 against 2) and rating (5 against 4), so it
        // comes first in each of these lists; New unheard, with 0 plays and rating 2, is in
        // neither.
        assertEquals(List.of("Old favourite", "New liked"), column(NGMediaStore.Collection.Members.getMembersUriById(-3), "Title", null));
        assertEquals(List.of("Old favourite", "New liked"), column(NGMediaStore.Collection.Members.getMembersUriById(-4), "Title", null));
    }

    /** Deleting a track removes the album, artist, genre, composer and folders left without tracks. */
    @Test
    public void deletingMediaCleansUpWhatItLeavesEmpty() {
        insertMedia("Keep", "Band", "First", "Rock", "Writer", "/music/band");
        long gone = insertMedia("Gone", "Solo", "Only", "Jazz", "Other", "/music/solo");
        // Gone shares no name with Keep, so every album, artist, genre and composer row it created
        // is left without tracks.
        assertEquals(1, resolver.delete(NGMediaStore.Media.getMediaUriById(gone), null, null));
        // The cleanup runs on the provider's worker, so the tables are read only after runWorker.
        runWorker();
        assertEquals(List.of("First"), rawNames("Albums"));
        assertEquals(List.of("Band"), rawNames("Artists"));
        assertEquals(List.of("Rock"), rawNames("Genres"));
        assertEquals(List.of("Writer"), rawNames("Composers"));
        // solo goes because its only track was removed; music stays because band under it still
        // holds Keep.
        assertEquals(List.of("band", "music"), rawNames("Folders"));
    }

    /** The remove-local-media action deletes the tracks of the local source and announces their ids. */
    @Test
    public void removingLocalMediaDeletesTheLocalSource() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues source = new ContentValues();
        source.put("Type", NGMediaStore.SourceType.Local.getValue());
        // A Local-type source row is created first so the local track can point at its id through
        // SourceId.
        long sourceId = Long.parseLong(resolver.insert(Uri.parse(NGMediaStore.rootUri + "source"), source).getLastPathSegment());
        ContentValues local = new ContentValues();
        local.put("SourceId", sourceId);
        long localId = insertMedia("Local", "A", "X", "G", "C", "/m", local);
        // Remote has neither a SourceId nor a local path and must survive the removal.
        insertMedia("Remote", "A", "X", "G", "C", null);
        // A one-slot array lets the anonymous receiver hand back the ids it receives.
        long[][] deleted = new long[1][];
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                deleted[0] = intent.getLongArrayExtra("MediaIds");
            }
        }, new IntentFilter("com.valreVel.action.MEDIA_DELETED"));

        broadcasts.sendBroadcast(new Intent("com.valreVel.action.REMOVE_LOCAL_MEDIA"));
        // The deletion runs on the worker, and LocalBroadcastManager delivers broadcasts through
        // the main looper, so the main looper is idled again after the worker.
        runWorker();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Remote"), column(NGMediaStore.Media.CONTENT_URI, "Title", null));
        assertArrayEquals(new long[]{localId}, deleted[0]);
    }

    /** localOnly lists only what has a local file; limit caps the rows. */
    @Test
    public void localOnlyAndLimitNarrowTheLists() {
        insertMedia("Here", "Local band", "X", "G", "C", "/m");
        // There gets no folder, hence no LocalPath, so localOnly treats it as having no local
        // file.
        insertMedia("There", "Cloud band", "Y", "G", "C", null);
        assertEquals(List.of("Cloud band", "Local band"), column(NGMediaStore.Artist.CONTENT_URI, "Name", "Name"));
        Uri localArtists = NGMediaStore.Artist.CONTENT_URI.buildUpon().appendQueryParameter("localOnly", "true").build();
        assertEquals(List.of("Local band"), column(localArtists, "Name", "Name"));
        // limit=1 with Title order keeps only Here, which sorts before There.
        Uri firstMedia = NGMediaStore.Media.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
        assertEquals(List.of("Here"), column(firstMedia, "Title", "Title"));
    }

    /** An artwork file is served under the provider's file URI; a file outside the artwork folder is not. */
    @Test
    public void servesArtworkFiles() throws Exception {
        // artworkFile gives a path inside the artwork folder; its parent directory is created
        // before the write.
        File art = ArtworkUtils.ArtworkService2.artworkFile(RuntimeEnvironment.getApplication(), "album-300");
        art.getParentFile().mkdirs();
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(art.toPath(), bytes);
        // Same name and bytes, but under the files directory, outside the artwork folder.
        File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album-300");
        Files.write(other.toPath(), bytes);
        assertNull(resolver.openTypedAssetFileDescriptor(Uri.parse(NGMediaStore.fileUri + other.getPath()), "image/*", null));
        // This path begins with the artwork folder but climbs out of it through .., and must be
        // refused as well.
        assertNull(resolver.openTypedAssetFileDescriptor(Uri.parse(NGMediaStore.fileUri + art.getParent() + "/../../album-300"), "image/*", null));
        // The file inside the folder opens with all 5 of its bytes.
        try (AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(Uri.parse(NGMediaStore.fileUri + art.getPath()), "image/*", null);
             FileInputStream in = fd.createInputStream()) {
            assertEquals(5, fd.getLength());
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    private List<String> playlists() {
        List<String> names = new ArrayList<>();
        // Type=0 leaves out Recently added, whose Type is 1, so only playlists of type 0 are
        // listed, sorted by name.
        try (Cursor c = resolver.query(NGMediaStore.Collection.CONTENT_URI, new String[]{"Name"}, "Type=0", null, "Name")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    /** The item menus' playlist jobs: a new playlist (with songs or empty), songs appended after its last one, a rename. */
    @Test
    public void playlistsAreMadeAppendedToAndRenamedFromTheItemMenus() {
        Context app = RuntimeEnvironment.getApplication();
        long one = insertMedia("One", "A", "X", "G", "C", "/m");
        long two = insertMedia("Two", "A", "X", "G", "C", "/m");

        // createPlaylist returns how many songs it added: 1 for one id, 0 when given null.
        assertEquals(1, MediaStoreHelper.createPlaylist(app, "Mix", new Object[]{one}));
        assertEquals(0, MediaStoreHelper.createPlaylist(app, "Empty", null));
        // Looks up Mix's id by name; -1 is what comes back if no row matches.
        long mix = unnamed.EpisodeQuery.queryLong(app, NGMediaStore.Collection.CONTENT_URI, "_id", "Name=?", new String[]{"Mix"}, null, -1);
        // Two and One are appended after the existing One, so the members become One, Two, One,
        // with the same song appearing twice.
        assertEquals(2, MediaStoreHelper.addToPlaylist(app, mix, new Long[]{two, one}));
        MediaStoreHelper.updateItemName(app, NGMediaStore.Collection.CONTENT_URI, mix, "Road Trip");

        // The rename changed the name in place, and Empty sorts before Road Trip.
        assertEquals(List.of("Empty", "Road Trip"), playlists());
        assertEquals(List.of("One", "Two", "One"), column(NGMediaStore.Collection.Members.getMembersUriById(mix), "Title", null));
    }

    /** Deleting several playlists at once removes each one's exported .m3u file, not only the first's. */
    @Test
    public void deletingSeveralPlaylistsRemovesEachExportedFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The .m3u files are written by hand into ProviderUtils.playlistDirectory, each named
        // after its playlist, e.g. Road Trip.m3u.
        File dir = ProviderUtils.playlistDirectory(app);
        dir.mkdirs();
        List<File> exported = new ArrayList<>();
        for (String name : new String[]{"Mix", "Road Trip"}) {
            MediaStoreHelper.createPlaylist(app, name, null);
            File m3u = new File(dir, name + ".m3u");
            Files.write(m3u.toPath(), ("#EXTM3U\n#name=" + name + "\n").getBytes());
            exported.add(m3u);
        }

        // One delete with a selection matches both playlists and returns 2; each file is then
        // checked, so removing only the first one's file fails the loop.
        assertEquals(2, resolver.delete(NGMediaStore.Collection.CONTENT_URI, "Type=0", null));
        assertEquals(List.of(), playlists());
        for (File m3u : exported) assertFalse(m3u.getName() + " is left", m3u.exists());
    }

    /** "Keep offline" pins an album for the offline cache to download, and unpins it. */
    @Test
    public void keepingAnAlbumOfflinePinsIt() {
        Context app = RuntimeEnvironment.getApplication();
        insertMedia("One", "A", "X", "G", "C", "/m");
        long album = Long.parseLong(column(NGMediaStore.Album.CONTENT_URI, "_id", null).get(0));

        // true sets Pinned to 1 on the given albums; false clears it, leaving no pinned album.
        MediaStoreHelper.updateItems(app, NGMediaStore.Album.CONTENT_URI, new Long[]{album}, true);
        assertEquals(List.of(album), unnamed.EpisodeQuery.queryIds(app, NGMediaStore.Album.CONTENT_URI, "_id", "Pinned=1", null, null));
        MediaStoreHelper.updateItems(app, NGMediaStore.Album.CONTENT_URI, new Long[]{album}, false);
        assertEquals(List.of(), unnamed.EpisodeQuery.queryIds(app, NGMediaStore.Album.CONTENT_URI, "_id", "Pinned=1", null, null));
    }

    /** "Set as ringtone" makes the song's file, as the system's media store lists it, the phone's ringtone. */
    @Test
    public void aSongThatTheMediaStoreListsBecomesTheRingtone() {
        Context app = RuntimeEnvironment.getApplication();
        // TestMediaStore is registered before anything is added, so it lists only the entries this
        // test adds.
        TestMediaStore store = TestMediaStore.register();
        long listed = insertMedia("One", "A", "X", "G", "C", "/m");
        long unlisted = insertMedia("Two", "A", "X", "G", "C", "/m");
        // Only /m/One.wav, the path insertMedia builds for One, is listed in the system store;
        // Two's /m/Two.wav is not.
        Uri entry = store.add(new File("/m/One.wav"));

        // setRingtone returns false when the song's file has no entry in the system media store.
        assertFalse(MediaStoreHelper.setRingtone(app, unlisted));
        assertTrue(MediaStoreHelper.setRingtone(app, listed));
        // The ringtone becomes the system store's URI for the file, not the library's own media
        // URI.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
