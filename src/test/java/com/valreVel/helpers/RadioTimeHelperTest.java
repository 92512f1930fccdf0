package com.valreVel.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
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

    private MediaItem2 queueItem(String stationId) {
        RadioTimeHelper.RadioPlayQueue queue = new RadioTimeHelper.RadioPlayQueue(stationId);
        queue.attach(context);
        return queue.getCurrentItem();
    }

    /** A station's stream comes through Tune and any nested playlists; an unknown station gives no item. */
    @Test
    public void tuningFollowsPlaylistsToTheStream() {
        String base = directory.getBaseUrl();
        assertEquals(base + "/streams/s201.mp3", queueItem("s201").getRemoteUri().first.toString());
        // .pls?sid=1 leads to an .m3u, which leads to the stream.
        assertEquals(base + "/streams/s202.mp3", queueItem("s202").getRemoteUri().first.toString());
        assertNull(queueItem("s999"));
    }

    /** A favourite the directory answers with an error is left out; the other favourites are still listed. */
    @Test
    public void favouritesListSkipsAStationTheDirectoryRefuses() throws Exception {
        directory.stop();
        directory = new DirectoryServer(new File("stubs/radiotime/stations.json")) {
            @Override
            public NanoHTTPD.Response serve(IHTTPSession session) {
                if ("s102".equals(session.getParms().get("id")))
                    return newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no station");
                return super.serve(session);
            }
        };
        AppPreferences.putString(context, "RadioTimeBaseUrl", directory.getBaseUrl());
        RadioTimeHelper.saveFavorites(context, new java.util.HashSet<>(Arrays.asList("s102", "s301")));

        List<RadioTimeHelper.BrowseItem> stations = RadioTimeHelper.browse(context, "RadioFavorites");

        assertEquals(1, stations.size());
        assertEquals("World News Radio", stations.get(0).text);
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
