/*
 * Tests the browse tree, search and play requests of AudioPlayerService against a small library
 * written through the content resolver. Each test seeds three songs and a playlist, then builds
 * the service. A query passes a BrowserResult to onLoadChildren or onSearch, and the loopers are
 * spun until the service sends it. Play requests go through sessionCallback, and the queue is read
 * after both the worker looper and the main looper are idled. The ids in songs follow insertion
 * order, so indexes 0, 1 and 2 are Alpha, Beta and Gamma.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.BrowserResult;

import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The media browser tree and play-from-search of AudioPlayerService over a library filled through the provider. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackBrowserTest {
    private ContentResolver resolver;
    private ServiceController<AudioPlayerService> controller;
    private AudioPlayerService service;
    /**
     * Row ids of the seeded songs, in the order song was called.
     */
    private final List<Long> songs = new ArrayList<>();

    private long insert(Uri uri, ContentValues values) {
        // The provider returns the new row's Uri, whose last segment is its id; a null Uri ends
        // the test with a NullPointerException.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    /**
     * Adds one audio row; the folder string feeds both LocalPath and FolderPath, so the folder
     * tree comes from it.
     */
    private void song(String title, String artist, String album, String genre, String folder) {
        ContentValues v = new ContentValues();
        v.put("Signature", "sig-" + title);
        v.put("DateAdded", 1L);
        v.put("Size", 1000);
        v.put("Type", NGMediaStore.MediaType.Audio.getValue());
        v.put("Title", title);
        v.put("SortTitle", title);
        v.put("LocalPath", folder + "/" + title + ".wav");
        v.put("ArtistName", artist);
        v.put("AlbumName", album);
        v.put("AlbumArtistName", artist);
        v.put("GenreName", genre);
        v.put("ComposerName", artist);
        v.put("FolderPath", folder);
        songs.add(insert(NGMediaStore.Media.CONTENT_URI, v));
    }

    @Before
    public void setUp() {
        // Clears the shared database instance first, so the inserts below go into a new library
        // and not into one left by an earlier test.
        MediaDatabase.setInstance(null);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        song("Alpha", "Band", "First", "Rock", "/music/band");
        song("Beta", "Band", "Second", "Jazz", "/music/band");
        song("Gamma", "Solo", "First", "Rock", "/music/solo");
        ContentValues playlist = new ContentValues();
        playlist.put("Name", "Mix");
        playlist.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
        ContentValues member = new ContentValues();
        member.put("Signature", "sig-Gamma");
        member.put("PlayOrder", 0);
        resolver.insert(NGMediaStore.Collection.Members.getMembersUriById(insert(NGMediaStore.Collection.CONTENT_URI, playlist)), member);
        // The service is created only after the library is filled.
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
    }

    /**
     * The service's work ends with the test: work left on its thread would open the library of this
     * test again as the next test starts, and that test's songs would go into it as well.
     */
    @After
    public void tearDown() {
        // Drains the worker looper before destroy, so no queued work outlives the test.
        shadowOf(service.workerHandler.getLooper()).idle();
        controller.destroy();
    }

    /** Runs the loopers until the result is sent (the queries run on the IO dispatcher's threads). */
    private List<MediaBrowserCompat.MediaItem> await(BrowserResult result) {
        // Each pass runs the main looper and yields so other threads can deliver the result; after
        // 50,000,000 passes the assert below fails the test.
        for (int i = 0; i < 50_000_000 && !result.sent; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(result.sent);
        return result.items;
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        BrowserResult result = new BrowserResult();
        service.onLoadChildren(parentId, result);
        return await(result);
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }

    /**
     * Loads the children again on every call and returns the first title match; "First" is
     * ambiguous under albums, so the tests only look up unique titles.
     */
    private String childId(String parentId, String title) {
        for (MediaBrowserCompat.MediaItem item : children(parentId))
            if (title.equals(String.valueOf(item.getDescription().getTitle()))) return item.getMediaId();
        throw new AssertionError(title + " not in " + parentId);
    }

    private List<Object> queue() {
        // The worker runs the play request and the main looper takes any callbacks it posts; both
        // must idle before the queue is read.
        shadowOf(service.workerHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> ids = new ArrayList<>();
        // A queue of any other type fails here with a ClassCastException.
        ArrayPlayQueue queue = (ArrayPlayQueue) service.getPlayQueue();
        for (int i = 0; i < queue.getSize(); i++) ids.add(queue.getItemIdAt(i));
        return ids;
    }

    /** Each section lists its rows, and each row opens its albums, songs or subfolders. */
    @Test
    public void browserSectionsListTheLibrary() {
        assertTrue(titles(children("__ROOT__")).containsAll(List.of("Albums", "Artists", "Genres", "Playlists", "Folders")));
        // Alpha and Gamma both come from "First" but under different album artists, which gives
        // two rows.
        assertEquals(List.of("First", "First", "Second"), titles(children("__BY_ALBUM__")));
        assertEquals(List.of("Band", "Solo"), titles(children("__BY_ARTIST__")));
        assertEquals(List.of("Jazz", "Rock"), titles(children("__BY_GENRE__")));
        // Rock holds Alpha and Gamma, and so lists both "First" albums.
        assertEquals(List.of("First", "First"), titles(children(childId("__BY_GENRE__", "Rock"))));
        assertEquals(List.of("First", "Second"), titles(children(childId("__BY_ARTIST__", "Band"))));
        assertEquals(List.of("Beta"), titles(children(childId("__BY_ALBUM__", "Second"))));
        // Three built-in lists come before the user's playlist Mix.
        assertEquals(List.of("Recently added", "Most played", "Top rated", "Mix"), titles(children("__BY_PLAYLIST__")));
        // /music/band and /music/solo share one top folder, "music".
        assertEquals(List.of("music"), titles(children("__FOLDERS__")));
        String music = childId("__FOLDERS__", "music");
        assertEquals(List.of("band", "solo"), titles(children(music)));
        List<MediaBrowserCompat.MediaItem> bandSongs = children(childId(music, "band"));
        assertEquals(List.of("Alpha", "Beta"), titles(bandSongs));
        // Only the album named Second holds the word; no title, artist or genre does.
        assertEquals(List.of("Second"), titles(search("Second")));

        // a song of a folder plays the folder from that song; a playlist plays its songs
        service.sessionCallback.onPlayFromMediaId(bandSongs.get(1).getMediaId(), null);
        // Index 1 of bandSongs is Beta, so the whole folder (Alpha, Beta) is queued and playback
        // starts at position 1.
        assertEquals(List.of(songs.get(0), songs.get(1)), queue());
        assertEquals(1, ((ArrayPlayQueue) service.getPlayQueue()).getCurrentPosition());
        service.sessionCallback.onPlayFromMediaId(childId("__BY_PLAYLIST__", "Mix"), null);
        assertEquals(List.of(songs.get(2)), queue());
        // The "__SONGS__|" form with a song id queues that single song.
        service.sessionCallback.onPlayFromMediaId("__SONGS__|" + songs.get(1), null);
        assertEquals(List.of(songs.get(1)), queue());
    }

    private List<MediaBrowserCompat.MediaItem> search(String query) {
        BrowserResult result = new BrowserResult();
        service.onSearch(query, null, result);
        return await(result);
    }

    /** A spoken request plays what matches its focus, or any text that holds the words. */
    @Test
    public void playFromSearchPlaysWhatMatches() {
        Bundle artist = new Bundle();
        artist.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        artist.putString(MediaStore.EXTRA_MEDIA_ARTIST, "Band");
        // With the artist focus and "Band", only the two Band songs are queued, in library order.
        service.sessionCallback.onPlayFromSearch("band", artist);
        assertEquals(List.of(songs.get(0), songs.get(1)), queue());
        // Without extras the query is matched as text; "gam" is part of Gamma's title only.
        service.sessionCallback.onPlayFromSearch("gam", null);
        assertEquals(List.of(songs.get(2)), queue());
    }

    /** The radio root lists the directory down to its stations; the podcast root lists the subscribed podcasts and their episodes. */
    @Test
    public void radioAndPodcastRootsListTheirChildren() throws java.io.IOException {
        // A local directory server answers from the stub file; the base URL stored next sends the
        // radio root's requests there.
        radiotime.DirectoryServer directory = new radiotime.DirectoryServer(new java.io.File("stubs/radiotime/stations.json"));
        try {
            unnamed.AppPreferences.putString(RuntimeEnvironment.getApplication(), "RadioTimeBaseUrl", directory.getBaseUrl());
            assertEquals(List.of("Music", "News"), titles(children("__RADIO__")));
            // Walks down two levels, Music and then Jazz, to reach the stations.
            List<MediaBrowserCompat.MediaItem> jazz = children(childId(childId("__RADIO__", "Music"), "Jazz"));
            assertEquals(List.of("Blue Note Radio", "Smooth Sax FM"), titles(jazz));
            // Station rows can be played directly, unlike the category rows above them.
            assertTrue(jazz.get(0).isPlayable());
        } finally {
            // Stops the server even if an assertion above fails.
            directory.stop();
        }

        ContentValues podcast = new ContentValues();
        podcast.put("Title", "The Show");
        podcast.put("FeedUrl", "http://127.0.0.1/show.xml");
        long podcastId = insert(NGPodcastStore.Podcasts.getPodcastsUri(), podcast);
        ContentValues unsubscribed = new ContentValues();
        unsubscribed.put("Title", "Other Show");
        unsubscribed.put("FeedUrl", "http://127.0.0.1/other.xml");
        insert(NGPodcastStore.Podcasts.getPodcastsUri(), unsubscribed);
        ContentValues subscription = new ContentValues();
        subscription.put("PodcastId", podcastId);
        // Only The Show gets a subscription row.
        resolver.insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), subscription);
        for (String title : new String[] { "Episode one", "Episode two" }) {
            ContentValues episode = new ContentValues();
            episode.put("PodcastId", podcastId);
            episode.put("Title", title);
            // Spaces become underscores, so "Episode one" gets the path Episode_one.mp3.
            episode.put("SourceUri", "http://127.0.0.1/" + title.replace(' ', '_') + ".mp3");
            resolver.insert(NGPodcastStore.Episodes.getEpisodesUri(), episode);
        }
        // With a subscribed podcast in place, the root lists a Podcasts section.
        assertTrue(titles(children("__ROOT__")).contains("Podcasts"));
        assertEquals(List.of("The Show"), titles(children("__PODCASTS__")));
        List<MediaBrowserCompat.MediaItem> episodes = children(childId("__PODCASTS__", "The Show"));
        assertEquals(List.of("Episode one", "Episode two"), titles(episodes));
        // Episodes are playable items, whereas the podcast row above them is opened.
        assertTrue(episodes.get(0).isPlayable());
    }
}
