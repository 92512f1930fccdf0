package com.valreVel.cloudPlayer;

import static com.valreVel.cloudPlayer.LibraryScreensTest.rows;
import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.widget.FastScroller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import unnamed.AppPreferences;

/** The library's screens as the launcher and its drawer open them, with the player service running. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = { SessionRoute.Controller.class, SessionRoute.Transport.class })
public class LibraryBrowseTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ServiceController<AudioPlayerService> player;

    @Before
    public void setUp() throws Exception {
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        ArtworkCache.getInstance(app);
        player = Robolectric.buildService(AudioPlayerService.class).create();
        SessionRoute.session = player.get().mediaSession;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                player.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        connectAfresh();
        String[][] songs = {{"Apple Song", "The Pickers", "Orchard", "Folk", "Ann Writer"},
                {"Cherry Song", "The Pickers", "Orchard", "Jazz", "Bob Writer"}, {"Blue Song", "The Painters", "Colours", "Jazz", "Bob Writer"}};
        for (String[] song : songs) {
            File wav = writeWav(folder.newFile(song[0] + ".wav"), song[0], song[1], song[2], "IGNR", song[3], "IMUS", song[4]);
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(wav));
            MediaLibraryServiceTest.runServices();
        }
    }

    @After
    public void tearDown() throws Exception {
        player.destroy();
        connectAfresh();
    }

    /** The app's session connection is process-wide: each test connects afresh. */
    private static void connectAfresh() throws Exception {
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The launcher opens the start screen (songs). */
    private Activity startScreen() {
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        AppPreferences.putString(app, "DefaultScreen", "songs");
        Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return Robolectric.buildActivity(SongsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The start screen's drawer opens the screen of navId. */
    private Activity openFromDrawer(int navId) throws Exception {
        Activity start = startScreen();
        ((NavigationView) start.findViewById(R.id.navigation)).getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drawer opens the screen once it has closed
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Runs the loopers until done holds; the lists load their ids on a background thread (30 s at most). */
    private static void runUntil(BooleanSupplier done) {
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            MediaLibraryServiceTest.runServices();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the row that shows text, and lets the screen open what the row opens. */
    private static void tap(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString()))
                list.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void artistsOpenTheirAlbumsAndAnAlbumItsSongs() throws Exception {
        Activity screen = openFromDrawer(R.id.nav_artists);
        assertEquals(Arrays.asList("The Painters", "The Pickers"), rows(screen, 2));
        tap(screen, "The Pickers");
        assertEquals(Arrays.asList("Orchard"), rows(screen, 1));
        tap(screen, "Orchard");
        assertEquals(Arrays.asList("Apple Song", "Cherry Song"), rows(screen, 2));
    }

    /** With the spinner on songs, an artist opens its songs straight away. */
    @Test
    public void artistsInSongsModeOpenTheirSongs() throws Exception {
        AppCompatActivity screen = (AppCompatActivity) openFromDrawer(R.id.nav_artists);
        assertEquals(Arrays.asList("The Painters", "The Pickers"), rows(screen, 2));
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        tap(screen, "The Pickers");
        assertEquals(Arrays.asList("Apple Song", "Cherry Song"), rows(screen, 2));
    }

    /** A composer's album shows only the songs of that composer. */
    @Test
    public void composersOpenTheirAlbumsAndAnAlbumTheirSongs() throws Exception {
        Activity screen = openFromDrawer(R.id.nav_composers);
        assertEquals(Arrays.asList("Ann Writer", "Bob Writer"), rows(screen, 2));
        tap(screen, "Bob Writer");
        assertEquals(Arrays.asList("Colours", "Orchard"), rows(screen, 2));
        tap(screen, "Orchard");
        assertEquals(Arrays.asList("Cherry Song"), rows(screen, 1));
    }

    /** A genre's album shows only the songs of that genre. */
    @Test
    public void genresOpenTheirAlbumsAndAnAlbumTheirSongs() throws Exception {
        Activity screen = openFromDrawer(R.id.nav_genres);
        assertEquals(Arrays.asList("Folk", "Jazz"), rows(screen, 2));
        tap(screen, "Jazz");
        assertEquals(Arrays.asList("Colours", "Orchard"), rows(screen, 2));
        tap(screen, "Orchard");
        assertEquals(Arrays.asList("Cherry Song"), rows(screen, 1));
    }

    /**
     * Songs are listed by title, with a section letter for each first letter that the fast scroller shows; a tap
     * plays the list from that song, and the button plays them all shuffled.
     */
    @Test
    public void songsScrollBySectionPlayFromATapAndShuffleFromTheButton() {
        Activity screen = startScreen();
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(screen, 3));
        // the search's source word keeps the songs on this device; the sections, a tap and the button go by it
        shadowOf(screen).clickMenuItem(R.id.search_menu_item);
        ((BasePlayerActivity) screen).searchView.setQuery("src:local", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(screen, 3));
        FastScroller scroller = screen.findViewById(R.id.fast_scroller);
        View handle = scroller.findViewById(R.id.fastscroller_handle);
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle.getX() + 1, handle.getY() + 1, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, handle.getX() + 1, scroller.getHeight(), 0));
        assertEquals("C", ((TextView) scroller.findViewById(R.id.fastscroller_bubble)).getText().toString());

        // repeat one (set from the notification) keeps the tapped song current: the short songs end at once
        player.get().setPlayQueue(new ArrayPlayQueue(), false);
        for (int i = 0; i < 2; i++)
            player.withIntent(new Intent(app, AudioPlayerService.class).setAction("com.valreVel.player.toggle_repeat")).startCommand(0, i + 1);
        ArrayPlayQueue empty = (ArrayPlayQueue) player.get().getPlayQueue();
        tap(screen, "Blue Song");
        runUntil(() -> player.get().getPlayQueue() != empty);
        ArrayPlayQueue queue = (ArrayPlayQueue) player.get().getPlayQueue();
        assertEquals(3, queue.getSize());
        assertTrue(queue.getCurrentItem().getFilePath().endsWith("/Blue Song.wav"));
        assertFalse(queue.isShuffleEnabled());

        screen.findViewById(R.id.fab).performClick();
        runUntil(() -> player.get().getPlayQueue() != queue);
        ArrayPlayQueue shuffled = (ArrayPlayQueue) player.get().getPlayQueue();
        assertEquals(3, shuffled.getSize());
        assertTrue(shuffled.isShuffleEnabled());
    }
}
