package com.valreVel.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import radiotime.DirectoryServer;
import unnamed.AppPreferences;
import unnamed.MediaItem2;

/** The radio directory as the app reaches it through RadioTimeHelper, against the replacement directory. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RadioTimeHelperTest {
    private DirectoryServer directory;
    private Context context;

    @Before
    public void setUp() throws Exception {
        directory = new DirectoryServer(new File("stubs/radiotime/stations.json"));
        context = RuntimeEnvironment.getApplication();
        AppPreferences.putString(context, "RadioTimeBaseUrl", directory.getBaseUrl());
    }

    @After
    public void tearDown() {
        directory.stop();
    }

    private static List<String> texts(List<RadioTimeHelper.BrowseItem> items) {
        List<String> texts = new ArrayList<>();
        for (RadioTimeHelper.BrowseItem item : items) texts.add((item.isHeader ? "# " : item.isAudio() ? "> " : "") + item.text);
        return texts;
    }

    private static RadioTimeHelper.BrowseItem named(List<RadioTimeHelper.BrowseItem> items, String text) {
        for (RadioTimeHelper.BrowseItem item : items) if (text.equals(item.text)) return item;
        throw new AssertionError(text + " not in " + texts(items));
    }

    /** The root drops podcasts; each category link leads on, down to a group of stations shown under a header. */
    @Test
    public void browsesTheCategoryTreeDownToStations() throws Exception {
        List<RadioTimeHelper.BrowseItem> root = RadioTimeHelper.browse(context, null);
        assertEquals(Arrays.asList("Music", "News"), texts(root));

        List<RadioTimeHelper.BrowseItem> music = RadioTimeHelper.browse(context, named(root, "Music").URL);
        assertEquals(Arrays.asList("Jazz", "Rock"), texts(music));

        List<RadioTimeHelper.BrowseItem> jazz = RadioTimeHelper.browse(context, named(music, "Jazz").URL);
        assertEquals(Arrays.asList("# Stations", "> Blue Note Radio", "> Smooth Sax FM"), texts(jazz));
        assertEquals("128 mp3", jazz.get(1).getFormat());
        assertEquals("Jazz all night", jazz.get(1).getSubtext());
        assertEquals("s102", jazz.get(2).guide_id);
    }

    @Test
    public void searchesStationsByName() throws Exception {
        assertEquals(Arrays.asList("> Rock Tower", "> Classic Rock Radio"), texts(RadioTimeHelper.browseFavorites(context, "rock")));
        assertEquals(Collections.emptyList(), RadioTimeHelper.browseFavorites(context, "polka"));
    }

    private MediaItem2 queueItem(String stationId) {
        RadioTimeHelper.RadioPlayQueue queue = new RadioTimeHelper.RadioPlayQueue(stationId);
        queue.attach(context);
        return queue.getCurrentItem();
    }

    /** A station's queue item is described by the directory; its stream comes through Tune and any nested playlists. */
    @Test
    public void tuningFollowsPlaylistsToTheStream() {
        MediaItem2 item = queueItem("s101");
        assertEquals("RadioTime:s101", item.getId());
        assertEquals("101.1 | Blue Note Radio", item.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Jazz all night", item.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        String base = directory.getBaseUrl();
        assertEquals(base + "/streams/s101.mp3", item.getRemoteUri().first.toString());
        assertEquals(base + "/streams/s102.aac", queueItem("s102").getRemoteUri().first.toString());
        assertEquals(base + "/streams/s201.mp3", queueItem("s201").getRemoteUri().first.toString());
        // .pls?sid=1 leads to an .m3u, which leads to the stream.
        assertEquals(base + "/streams/s202.mp3", queueItem("s202").getRemoteUri().first.toString());
        assertEquals("Smooth Sax FM (Jazz)", queueItem("s102").metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        assertNull(queueItem("s999"));
    }

    /** The heart adds and removes a favourite, tells the lists, and the root then offers the favourites list. */
    @Test
    public void heartAddsAndRemovesFavourites() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(RadioTimeHelper.RADIO_FAVORITES_CHANGED));
        assertFalse(RadioTimeHelper.hasFavorites(context));

        RadioTimeHelper.RadioMediaDomain domain = new RadioTimeHelper.RadioMediaDomain(context);
        assertTrue(domain.setRating("s201", RatingCompat.newHeartRating(true)));
        assertTrue(domain.setRating("s101", RatingCompat.newHeartRating(true)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        assertTrue(domain.getItem("s101").metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());

        List<RadioTimeHelper.BrowseItem> root = RadioTimeHelper.browse(context, null);
        assertEquals(Arrays.asList("Favorites", "Music", "News"), texts(root));
        assertEquals(Arrays.asList("> Blue Note Radio", "> Rock Tower"), texts(RadioTimeHelper.browse(context, named(root, "Favorites").URL)));

        assertTrue(domain.setRating("s101", RatingCompat.newHeartRating(false)));
        assertFalse(domain.setRating("s201", RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, 1)));
        assertEquals(Arrays.asList("> Rock Tower"), texts(RadioTimeHelper.browse(context, "RadioFavorites")));
        assertFalse(domain.getItem("s101").metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());

        // Emptied, the favourites entry leaves the root.
        domain.setRating("s201", RatingCompat.newHeartRating(false));
        assertEquals(Arrays.asList("Music", "News"), texts(RadioTimeHelper.browse(context, null)));
    }

    /** Stations kept in the cloud store (as the media provider listens to them) join the local favourites. */
    @Test
    public void cloudFavouritesJoinTheLocalOnes() {
        RadioTimeHelper.saveFavorites(context, Collections.singleton("s301"));
        FirebaseFirestore.getInstance().collection("users").document("u1").collection("stations").document("s102")
                .set(Collections.singletonMap("favorite", (Object) true));

        FirebaseFirestore.getInstance().collection("users").document("u1").collection("stations")
                .addSnapshotListener(new RadioTimeHelper.FavoritesListener(context));

        assertEquals(new java.util.HashSet<>(Arrays.asList("s301", "s102")), RadioTimeHelper.getFavorites(context));
    }
}
