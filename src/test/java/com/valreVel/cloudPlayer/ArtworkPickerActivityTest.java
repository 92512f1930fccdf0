/*
 * Opens the artwork picker for an album, a scanned track, a track and an artist, and checks which
 * pictures it offers and where the chosen one is stored. A local HttpServer answers the album
 * search, recording the searched term, and serves a green PNG for any path under /art/. The search
 * base URL goes into the ArtworkSearchUrl preference. Background work is awaited by idling the
 * main looper in a loop until a value appears. The purchase state and the tag library's WAV
 * options are restored after each test, and the artwork cache is cleared.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static com.valreVel.cloudPlayer.ArtworkServiceTest.png;
import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.sun.net.httpserver.HttpServer;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;

import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Supplier;

import unnamed.AppPreferences;

/** Item menu -> Edit artwork: the picker offers the song's pictures and stores the one picked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkPickerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private WavOptions wavOptions;
    private WavSaveOptions wavSaveOptions;
    /**
     * This stays null until the search handler runs, so a test can tell whether any search was
     * made.
     */
    private String searchedTerm;

    @Before
    public void setUp() throws Exception {
        MediaDatabase.setInstance(null);
        PlayStore.clear();
        app = RuntimeEnvironment.getApplication();
        // The WAV options are saved so that tearDown can put them back into the singleton,
        // whatever the test's helpers set.
        wavOptions = TagOptionSingleton.getInstance().getWavOptions();
        wavSaveOptions = TagOptionSingleton.getInstance().getWavSaveOptions();
        // the album search, served on this machine: one match whose picture is green
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/search", exchange -> {
            // Records the term query parameter of each search request.
            searchedTerm = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("term");
            // The match gives only a 100x100bb URL, yet the test expects the offered item's
            // preview to end in 500x500bb and its full-size URL in 1200x1200bb. The picker
            // therefore derives both sizes from this one URL.
            byte[] body = ("{\"results\":[{\"collectionName\":\"Colours\",\"artistName\":\"The Painters\","
                    + "\"artworkUrl100\":\"" + base + "art/100x100bb.png\"}]}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.createContext("/art/", exchange -> {
            byte[] body = png(Color.GREEN);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        AppPreferences.putString(app, "ArtworkSearchUrl", base);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // the artwork cache this test made holds this test's application: later tests make their own
        ArtworkCache.instance = null;
        TagOptionSingleton.getInstance().setWavOptions(wavOptions);
        TagOptionSingleton.getInstance().setWavSaveOptions(wavSaveOptions);
        PlayStore.clear();
    }

    /** Red Song of the album Colours, with an embedded red picture and a blue cover.png beside it. */
    private long insertSong() throws Exception {
        long id = ArtworkServiceTest.insertSongWithPicture(app, folder.getRoot(), null);
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "cover.png"))) { out.write(png(Color.BLUE)); }
        return id;
    }

    private String query(Uri uri, String column) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Idles the main looper while other threads (the loader task, the artwork download) work. */
    private static <T> T await(Supplier<T> value) {
        T result = null;
        // The loop stops at the first non-null value. After 200000 rounds of idling and yielding
        // it gives up and returns null.
        for (int i = 0; i < 200_000 && (result = value.get()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result;
    }

    /** The picture at the path has the colour in its centre, give or take what JPEG changes. */
    private static void assertColor(int color, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Only the centre pixel is compared, and each channel may differ by up to 8 of 255.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(Color.red(color), Color.red(pixel), 8);
        assertEquals(Color.green(color), Color.green(pixel), 8);
        assertEquals(Color.blue(color), Color.blue(pixel), 8);
    }

    @Test
    public void albumPictureFromTheOnlineSearchIsStoredOnlyWhenPaid() throws Exception {
        long mediaId = insertSong();
        // The picker is opened for the album the inserted song belongs to, found through the
        // song's AlbumId.
        long albumId = Long.parseLong(query(NGMediaStore.Media.getMediaUriById(mediaId), "AlbumId"));
        ArtworkPickerActivity activity = Robolectric.buildActivity(ArtworkPickerActivity.class,
                ArtworkPickerActivity.createIntent(app, NGMediaStore.Album.CONTENT_URI, new Long[]{albumId})).setup().get();
        ArtworkPickerActivity.ArtworkPickerFragment picker = activity.pickerFragment;
        // The supplier returns true once the load task is absent or finished, and null otherwise,
        // because await stops only on a non-null value.
        await(() -> picker.loadTask == null || picker.loadTask.getStatus() == AsyncTask.Status.FINISHED ? true : null);

        assertEquals("Colours", activity.getTitle().toString());
        assertEquals("Colours", searchedTerm);
        List<ArtworkPickerActivity.ArtworkItem> items = picker.adapter.getItems();
        // Three offers in this order: the online match, the picture embedded in the song, and the
        // cover.png beside it.
        assertEquals(3, items.size());
        assertEquals(ArtworkPickerActivity.ArtworkItem.ArtworkSource.ONLINE, items.get(0).source);
        assertTrue(items.get(0).uri.endsWith("/art/500x500bb.png"));
        assertTrue(items.get(0).url.endsWith("/art/1200x1200bb.png"));
        assertEquals(ArtworkPickerActivity.ArtworkItem.ArtworkSource.EMBEDDED, items.get(1).source);
        assertEquals(ArtworkPickerActivity.ArtworkItem.ArtworkSource.FILE, items.get(2).source);
        assertTrue(items.get(2).url.endsWith("/cover.png"));
        // The embedded picture is offered as a file URL, so its path can be decoded and checked
        // for the red it was written with.
        assertColor(Color.RED, Uri.parse(items.get(1).url).getPath());

        // unpaid, an online picture opens the store and stores nothing
        picker.onArtworkPicked(items.get(0));
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // Once a purchase is recorded, the same pick finishes the activity. The album's
        // ArtworkLocalPath fills in only after the download, hence the await, and the stored
        // picture is green because it comes from the /art/ handler.
        PlayStore.addPurchase("pro", 1L);
        picker.onArtworkPicked(items.get(0));
        assertTrue(activity.isFinishing());
        String art = await(() -> query(NGMediaStore.Album.getAlbumUri(albumId), "ArtworkLocalPath"));
        assertNotNull(art);
        assertColor(Color.GREEN, art);
    }

    /** A scanned track whose album tag is empty: nothing is searched online, but the cover beside it is offered. */
    @Test
    public void trackWithoutAnAlbumOffersTheCoverBesideIt() throws Exception {
        File wav = writeWav(folder.newFile("grey.wav"), "Grey Song", "The Painters", "");
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "cover.png"))) { out.write(png(Color.BLUE)); }
        // The track enters the library through a scan of its URI rather than a direct insert, and
        // runServices lets that scan finish before the id is read.
        MediaLibraryServiceTest.bindLibraryService(app);
        MediaLibraryService.controller.scanUri(app, Uri.fromFile(wav));
        MediaLibraryServiceTest.runServices();
        // With one scanned track, the first _id of the media table is this track's.
        long mediaId = Long.parseLong(query(NGMediaStore.Media.CONTENT_URI, "_id"));
        ArtworkPickerActivity activity = Robolectric.buildActivity(ArtworkPickerActivity.class,
                ArtworkPickerActivity.createIntent(app, NGMediaStore.Media.CONTENT_URI, new Long[]{mediaId})).setup().get();
        ArtworkPickerActivity.ArtworkPickerFragment picker = activity.pickerFragment;
        await(() -> picker.loadTask == null || picker.loadTask.getStatus() == AsyncTask.Status.FINISHED ? true : null);

        assertEquals("Grey Song", activity.getTitle().toString());
        // A null term shows that no request reached the search handler.
        assertNull(searchedTerm);
        List<ArtworkPickerActivity.ArtworkItem> items = picker.adapter.getItems();
        assertEquals(1, items.size());
        assertEquals(ArtworkPickerActivity.ArtworkItem.ArtworkSource.FILE, items.get(0).source);
        assertTrue(items.get(0).url.endsWith("/cover.png"));
    }

    /** A picture from the document picker, stored for the item the picker was opened for (where storedPath finds it). */
    private void pickDocument(Uri items, long id, int color, Supplier<String> storedPath) throws Exception {
        File picture = folder.newFile("picked" + color + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) { out.write(png(color)); }
        ArtworkPickerActivity activity = Robolectric.buildActivity(ArtworkPickerActivity.class,
                ArtworkPickerActivity.createIntent(app, items, new Long[]{id})).setup().get();

        // The photo library menu item must start an ACTION_OPEN_DOCUMENT request for images. The
        // result is then delivered as if the PNG file had been chosen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.photo_library_menu_item));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The activity finishes right after the result, but the stored path appears later, so the
        // path is awaited.
        assertTrue(activity.isFinishing());
        String art = await(storedPath);
        assertNotNull(art);
        assertColor(color, art);
    }

    @Test
    public void pictureFromTheDocumentPickerIsStoredForTheTrackAndTheArtist() throws Exception {
        long mediaId = insertSong();
        Uri track = NGMediaStore.Media.getMediaUriById(mediaId);
        // The track's stored picture is read from its ArtworkLocalPath column.
        pickDocument(NGMediaStore.Media.CONTENT_URI, mediaId, Color.YELLOW, () -> query(track, "ArtworkLocalPath"));
        long artistId = Long.parseLong(query(track, "ArtistId"));
        pickDocument(NGMediaStore.Artist.CONTENT_URI, artistId, Color.MAGENTA, () -> {
            // The artist's picture is read straight from the database, joining Artists to Artwork
            // through ArtworkId.
            try (Cursor c = MediaDatabase.getInstance().getOpenHelper().getReadableDatabase().query(
                    "SELECT Artwork.LocalPath FROM Artists JOIN Artwork ON Artists.ArtworkId=Artwork._id WHERE Artists._id=?", new Object[]{artistId})) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        });
    }
}
