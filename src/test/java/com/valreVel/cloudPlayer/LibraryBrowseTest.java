package com.valreVel.cloudPlayer;

import static com.valreVel.cloudPlayer.LibraryScreensTest.rows;
import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import unnamed.AppPreferences;

/** The browse paths of the library: a list of artists, composers or genres, then albums, then songs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryBrowseTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        ArtworkCache.getInstance(app);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        String[][] songs = {{"Apple Song", "The Pickers", "Orchard", "Folk", "Ann Writer"},
                {"Cherry Song", "The Pickers", "Orchard", "Jazz", "Bob Writer"}, {"Blue Song", "The Painters", "Colours", "Jazz", "Bob Writer"}};
        for (String[] song : songs) {
            File wav = writeWav(folder.newFile(song[0] + ".wav"), song[0], song[1], song[2], "IGNR", song[3], "IMUS", song[4]);
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(wav));
            MediaLibraryServiceTest.runServices();
        }
    }

    /** The launcher opens the start screen (songs), whose drawer opens the screen of navId. */
    private Activity openFromDrawer(int navId) throws Exception {
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        AppPreferences.putString(app, "DefaultScreen", "songs");
        Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Activity start = Robolectric.buildActivity(SongsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((NavigationView) start.findViewById(R.id.navigation)).getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drawer opens the screen once it has closed
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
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
}
