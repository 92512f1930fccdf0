/*
 * Exercises RadioActivity reached as a user reaches it: launcher, then the start screen, then the
 * drawer's Radio item, against a local DirectoryServer serving the stations stub and a real
 * AudioPlayerService. rows() polls the visible rows' first lines until the expected count appears,
 * choose() clicks a row by its text, and after enough idling the tests read the player's
 * PlayQueue. setUp must store the directory URL and register the service binder before any screen
 * is built; tearDown finishes the screen, destroys the service, stops the server and clears the
 * MediaSessionConnection singleton.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.valreVel.androidPlayerPro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radiotime.DirectoryServer;
import unnamed.AppPreferences;

/** The radio screen as the drawer opens it, against the replacement directory, with the player service running. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = { SessionRoute.Controller.class, SessionRoute.Transport.class })
public class RadioActivityTest {
    // Started in setUp and stopped in tearDown; its base URL prefixes the stream URLs the tests
    // expect.
    private DirectoryServer directory;
    private ServiceController<AudioPlayerService> player;
    private RadioActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stub path is resolved against the working directory of the test run.
        directory = new DirectoryServer(new File("stubs/radiotime/stations.json"));
        // Stored before any screen is built, so the radio screen queries the local server.
        AppPreferences.putString(context, "RadioTimeBaseUrl", directory.getBaseUrl());
        player = Robolectric.buildService(AudioPlayerService.class).create();
        // SessionRoute's shadows forward controller calls to this session; it must be set before
        // screens create controllers.
        SessionRoute.session = player.get().mediaSession;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioPlayerService.class), player.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        // Clears the process-wide connection, so this test's screens connect to this test's
        // player.
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the launcher's screen, then drawer -> Radio
        AppPreferences.putBoolean(context, "FirstLaunchDisplayed", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds whatever activity HomeActivity started; the cast throws if it is not a
        // BasePlayerActivity.
        BasePlayerActivity screen = (BasePlayerActivity) Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(android.app.Activity.class), start).setup().get();
        ((NavigationView) screen.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_radio, 0);
        // Lets the drawer's start request run, so the radio intent is recorded before it is read
        // below.
        idle();
        // Built from the intent the drawer item started, so RadioActivity gets the extras a real
        // start would give it.
        activity = Robolectric.buildActivity(RadioActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        activity.finish();
        player.destroy();
        directory.stop();
        // the app's session connection is process-wide: the next test connects afresh
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        // Moves the main clock a full second per call, more than the 300 ms used in
        // PromptsAndAdsTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first lines of the list's rows, once it shows count rows (the directory answers on real threads: at most 20 s). */
    private List<String> rows(int count) {
        List<String> texts = new ArrayList<>();
        // Twenty seconds in nanoseconds.
        long deadline = System.nanoTime() + 20_000_000_000L;
        // Always makes one pass (i == 0), then repeats until exactly count rows are read or the
        // deadline passes; on timeout it returns the last rows read, so the assertion shows what
        // was listed. With count 0 and an empty list, the first pass ends it.
        for (int i = 0; i == 0 || texts.size() != count && System.nanoTime() < deadline; i++) {
            idle();
            Thread.yield();
            // Emptied each pass, so the result holds only the latest layout's rows.
            texts.clear();
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            for (int row = 0; list != null && row < list.getChildCount(); row++) {
                TextView line1 = list.getChildAt(row).findViewById(R.id.line1);
                // A row without line1 is kept as null, so later rows keep their positions.
                texts.add(line1 == null ? null : line1.getText().toString());
            }
        }
        return texts;
    }

    // Looks only at the children currently laid out and does not scroll, so the row must be
    // visible.
    private void choose(String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int row = 0; row < list.getChildCount(); row++) {
            View child = list.getChildAt(row);
            TextView line1 = child.findViewById(R.id.line1);
            if (line1 != null && text.contentEquals(line1.getText())) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void browsesCategoriesAndPlaysTheChosenStation() {
        // The directory's top level lists two categories.
        assertEquals(Arrays.asList("Music", "News"), rows(2));
        choose("Music");
        assertEquals(Arrays.asList("Jazz", "Rock"), rows(2));
        choose("Jazz");
        // The first row, Stations, is listed before the two station rows.
        assertEquals(Arrays.asList("Stations", "Blue Note Radio", "Smooth Sax FM"), rows(3));
        // its directory link is a .pls playlist that names the stream
        choose("Smooth Sax FM");
        // One hundred one-second idles let the player fetch the playlist and queue the stream.
        for (int i = 0; i < 100; i++) idle();
        PlayQueue queue = player.get().getPlayQueue();
        assertEquals("RadioTime:s102", queue.getCurrentItem().getId());
        // The stream URL comes from the playlist under the local server's base URL, so it is the
        // base plus /streams/s102.aac.
        assertEquals(directory.getBaseUrl() + "/streams/s102.aac", queue.getCurrentItem().getRemoteUri().first.toString());
        // The queued title joins the station name and its category in parentheses.
        assertEquals("Smooth Sax FM (Jazz)", queue.getCurrentItem().metadata.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void searchListsTheStationsWhoseNameHoldsTheWords() {
        assertEquals(Arrays.asList("Music", "News"), rows(2));
        // The list updates without submitting the query (second argument false).
        activity.searchView.setQuery("radio", false);
        // Blue Note Radio matches the lowercase query, so the match ignores case.
        assertEquals(Arrays.asList("Blue Note Radio", "Classic Rock Radio", "World News Radio"), rows(3));
        choose("World News Radio");
        for (int i = 0; i < 100; i++) idle();
        assertEquals("RadioTime:s301", player.get().getPlayQueue().getCurrentItem().getId());
    }

    @Test
    public void theHeartOfThePlayingStationAddsAndRemovesItInTheFavouritesList() {
        assertEquals(Arrays.asList("Music", "News"), rows(2));
        choose("News");
        // Picks the second listed row by its text, whatever that text is.
        choose(rows(2).get(1));
        for (int i = 0; i < 100; i++) idle();
        // Marks the now-playing station as a favourite.
        activity.findViewById(R.id.button_favorite).performClick();
        idle();
        // Back returns to the top level, which now lists Favorites first.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Favorites", "Music", "News"), rows(3));
        choose("Favorites");
        assertEquals(Arrays.asList("World News Radio"), rows(1));
        activity.findViewById(R.id.button_favorite).performClick();
        // A second click on the heart removes the station; rows(0) returns after one pass that
        // finds no rows.
        assertEquals(Arrays.asList(), rows(0));
    }
}
