/*
 * Runs one library through a song import, a sign-in, a new playlist, a rating and a podcast
 * position, then wipes the media database, the podcast database and the default preferences, gives
 * the device a new identifier and rebuilds both providers, so the same user on a fresh library
 * reads the data back. After each step, run() lets the background loopers finish and the main
 * looper catch up. The test shares the FirebaseAuth user, the PlayStore purchase list and the
 * MediaDatabase instance with other tests, which is why setUp and tearDown reset them.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.billing.PlayStore;
import com.google.firebase.auth.FirebaseAuth;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaProvider;
import com.valreVel.providers.NGPodcastProvider;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.providers.NGMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud sync of a signed-in user (with the cloud pass): the library's playlists, ratings and podcast progress
 * are written to the cloud store (the in-memory stand-in), and a second library, on another device, reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private Application app;
    private ServiceController<MediaLibraryService> library;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Done before the library service binds, so that the service doesn't reuse a database
        // instance left over from an earlier test.
        MediaDatabase.setInstance(null);
        // The second library later gets a different identifier, and that difference is what makes
        // it a separate device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // tearDown clears this purchase, so it doesn't carry into other tests.
        PlayStore.addPurchase("twistpass_yearly", 1L);
        library = MediaLibraryServiceTest.bindLibraryService(app);
    }

    @After
    public void tearDown() {
        // Sign-out comes first, and run() follows while the library is still bound, so the work
        // that sign-out triggers ends before the service is destroyed.
        FirebaseAuth.getInstance().signOut();
        run();
        PlayStore.clear();
        library.destroy();
    }

    /** Runs the library's threads and the main looper, 30 s of play time in steps of 500 ms. */
    private static void run() {
        for (int i = 0; i < 60; i++) {
            // Each step idles the other loopers first, so the work they post to the main looper is
            // handled in the same step; idleFor moves the clock on, so posts delayed by up to the
            // 30 s total still fire.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The library's own import of a song, and the scan that ends it. */
    private long importSong() {
        ContentValues v = new ContentValues();
        // The second library inserts these same values, and the rating shows up on its new row, so
        // synced data must match songs by what these values hold, not by row id.
        v.put("Signature", "sig-blue");
        v.put("DateAdded", 1L);
        v.put("Size", 1000);
        v.put("Type", NGMediaStore.MediaType.Audio.getValue());
        v.put("Title", "Blue");
        v.put("SortTitle", "Blue");
        v.put("LocalPath", "/music/blue.wav");
        v.put("ArtistName", "Band");
        v.put("AlbumName", "First");
        v.put("AlbumArtistName", "Band");
        v.put("GenreName", "Rock");
        v.put("ComposerName", "Band");
        v.put("FolderPath", "/music");
        // The inserted row's URI ends with the new _id.
        long id = Long.parseLong(app.getContentResolver().insert(NGMediaStore.Media.CONTENT_URI, v).getLastPathSegment());
        MediaLibraryService.controller.requestScan(app, false);
        run();
        return id;
    }

    /** A subscription to a podcast with one episode, as the podcast screens make it; returns the episode. */
    private Uri subscribe() {
        ContentValues podcast = new ContentValues();
        podcast.put("Title", "The Show");
        podcast.put("FeedUrl", "http://127.0.0.1/show.xml");
        // The subscription and the episode both point to the podcast through this id.
        long podcastId = Long.parseLong(app.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), podcast).getLastPathSegment());
        ContentValues subscription = new ContentValues();
        subscription.put("PodcastId", podcastId);
        app.getContentResolver().insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), subscription);
        ContentValues episode = new ContentValues();
        episode.put("PodcastId", podcastId);
        episode.put("Title", "Episode one");
        episode.put("SourceUri", "http://127.0.0.1/one.mp3");
        Uri uri = app.getContentResolver().insert(NGPodcastStore.Episodes.getEpisodesUri(), episode);
        run();
        // Rebuilt as the single-episode URI, so that callers can update and query this one
        // episode.
        return NGPodcastStore.Episodes.getEpisodeUri(Long.parseLong(uri.getLastPathSegment()));
    }

    private List<String> query(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        // Every value is read back as a string, so numbers compare as text, for example "80".
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, selection, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void playlistsRatingsAndPodcastProgressGoToTheCloudAndBackToASecondLibrary() throws Exception {
        long song = importSong();
        // the drawer's sign-in: the sign-in screen answers with a signed-in user
        Activity signIn = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        // This picks up the request the sign-in screen started, so the result below answers that
        // exact request.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        // The anonymous sign-in puts a current user in FirebaseAuth before the screen gets its
        // result.
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("email", "user@example.com"));
        run();

        // a new playlist with the song, and a rating, as the item menu makes them
        MediaStoreHelper.createPlaylist(app, "Road", new Object[] {song});
        ContentValues rating = new ContentValues();
        rating.put("UserRating", 80);
        app.getContentResolver().update(NGMediaStore.Media.getMediaUriById(song), rating, null, null);
        // the place reached in a podcast episode
        ContentValues progress = new ContentValues();
        // Read back on the second library as the string "42000".
        progress.put("LastPlayPosition", 42000L);
        app.getContentResolver().update(subscribe(), progress, null, null);
        run();

        // a second library on another device: a new database and settings, the same user signed in
        MediaDatabase.setInstance(null);
        app.deleteDatabase("MediaDatabase.sqlite");
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.deleteDatabase("DtPodcastDatabase.sqlite3");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
        // This rebuilds the podcast provider over its deleted database, and it has to happen
        // before subscribe() writes to it. The media provider is rebuilt the same way just before
        // importSong().
        Robolectric.setupContentProvider(NGPodcastProvider.class, NGPodcastStore.authority);
        Uri episode = subscribe();
        Robolectric.setupContentProvider(NGMediaProvider.class, NGMediaStore.authority);
        long second = importSong();
        // One more run lets the cloud data reach the rows that were just imported.
        run();
        // The filter keeps only normal playlists, so other playlist types the library may create
        // don't count.
        String normal = "Type=" + NGMediaStore.PlaylistType.Normal.getValue();
        assertEquals(List.of("Road"), query(NGMediaStore.Collection.CONTENT_URI, "Name", normal));
        // Lists the songs in that one normal playlist, found by its _id.
        assertEquals(List.of("Blue"), query(NGMediaStore.Collection.Members.getMembersUriById(
                Long.parseLong(query(NGMediaStore.Collection.CONTENT_URI, "_id", normal).get(0))), "Title", null));
        assertEquals(List.of("80"), query(NGMediaStore.Media.getMediaUriById(second), "UserRating", null));
        assertEquals(List.of("42000"), query(episode, "LastPlayPosition", null));

        // signing out
        Activity signOut = Robolectric.buildActivity(GoogleSignOutActivity.class).setup().get();
        run();
        // Signing out needs no input: once the loopers have run, the screen has finished with
        // RESULT_OK and no user is left.
        assertEquals(Activity.RESULT_OK, shadowOf(signOut).getResultCode());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
