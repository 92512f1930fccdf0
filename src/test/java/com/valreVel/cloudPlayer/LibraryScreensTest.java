/*
 * Drives the songs and albums screens against a library filled through the app's own import path.
 * setUp resets the database singleton, binds fresh library and artwork services, makes the player
 * service unbindable, then scans three WAV files one at a time, running the services after each
 * scan. Each test builds an activity and reads its rows through rows(), which pumps the service
 * loopers until the RecyclerView holds the expected number of filled rows. The album test then
 * follows the intent started by a click into a second activity.
 */
package com.valreVel.cloudPlayer;

import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's list screens, as the drawer opens them, over songs that the app's own import adds. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Drops the database singleton left by an earlier test before any import runs.
        MediaDatabase.setInstance(null);
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the scans below run with storage read permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        ArtworkCache.getInstance(app); // the player service makes it when it starts
        // the lists need no player: the screens' connection to the player service fails as on a device without it
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, AudioPlayerService.class));
        String[][] songs = {{"Cherry Song", "The Pickers", "Orchard"}, {"Apple Song", "The Pickers", "Orchard"},
                {"Blue Song", "The Painters", "Colours"}};
        for (String[] song : songs) {
            // Each file is tagged with the row's title, artist and album. The insertion order here
            // is Cherry, Apple, Blue, which differs from the alphabetical order asserted later, so
            // the tests really check the sort.
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(writeWav(folder.newFile(song[0] + ".wav"), song[0], song[1], song[2])));
            // Running the services inside the loop finishes each import before the next scan
            // request is queued.
            MediaLibraryServiceTest.runServices();
        }
    }

    /** The first line of each row the list shows, once the list holds count rows. */
    static List<String> rows(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Polls until the list shows count children and the first row's text is non-empty, because
        // rows can be laid out before their text is bound. After a million rounds it gives up and
        // returns whatever rows are present, so the assertion reports the mismatch.
        for (int i = 0; i < 1_000_000 && (list.getChildCount() != count || ((TextView) list.getChildAt(0).findViewById(R.id.line1)).getText().length() == 0); i++) {
            MediaLibraryServiceTest.runServices();
            // Yields so work on other threads can move on between rounds.
            Thread.yield();
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString());
        return titles;
    }

    @Test
    public void songsListShowsTheLibraryByTitleAndReversesOnRequest() {
        Activity activity = Robolectric.buildActivity(SongsActivity.class).setup().get();
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(activity, 3));

        shadowOf(activity).clickMenuItem(R.id.sort_reverse_sort);
        // These rounds are needed because rows() alone would return at once: the old three rows
        // already meet its wait condition, so the re-sorted cursor must arrive first.
        for (int i = 0; i < 100; i++) MediaLibraryServiceTest.runServices();
        assertEquals(Arrays.asList("Cherry Song", "Blue Song", "Apple Song"), rows(activity, 3));
    }

    @Test
    public void albumsListShowsEachAlbumOnce() {
        Activity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // Three songs give two rows because both Orchard songs fold into one album, and albums
        // come sorted by name.
        assertEquals(Arrays.asList("Colours", "Orchard"), rows(activity, 2));
    }

    @Test
    public void anAlbumOfTheAlbumsListOpensItsSongs() {
        Activity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // The asserted order puts Orchard second, and that is the row clicked next.
        assertEquals(Arrays.asList("Colours", "Orchard"), rows(activity, 2));
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the list posts the open after a short delay
        // The intent captured from the click starts a second AlbumsActivity, which then lists that
        // album's songs, Apple before Cherry.
        Activity album = Robolectric.buildActivity(AlbumsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Apple Song", "Cherry Song"), rows(album, 2));
    }

    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) values.put((String) pairs[i], (Integer) pairs[i + 1]);
            else values.put((String) pairs[i], (String) pairs[i + 1]);
        }
        return values;
    }
}
