package com.valreVel.cloudPlayer;

import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;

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
        MediaDatabase.setInstance(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        ArtworkCache.getInstance(app); // the player service makes it when it starts
        // the lists need no player: the screens' connection to the player service fails as on a device without it
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, AudioPlayerService.class));
        String[][] songs = {{"Cherry Song", "The Pickers", "Orchard"}, {"Apple Song", "The Pickers", "Orchard"},
                {"Blue Song", "The Painters", "Colours"}};
        for (String[] song : songs) {
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(writeWav(folder.newFile(song[0] + ".wav"), song[0], song[1], song[2])));
            MediaLibraryServiceTest.runServices();
        }
    }

    /** The first line of each row the list shows, once the list holds count rows. */
    static List<String> rows(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < 1_000_000 && (list.getChildCount() != count || ((TextView) list.getChildAt(0).findViewById(R.id.line1)).getText().length() == 0); i++) {
            MediaLibraryServiceTest.runServices();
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
        for (int i = 0; i < 100; i++) MediaLibraryServiceTest.runServices();
        assertEquals(Arrays.asList("Cherry Song", "Blue Song", "Apple Song"), rows(activity, 3));
    }

    @Test
    public void albumsListShowsEachAlbumOnce() {
        Activity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        assertEquals(Arrays.asList("Colours", "Orchard"), rows(activity, 2));
    }

    @Test
    public void playlistsListShowsTheSmartAndOwnPlaylistsAndOpensOneInPlayOrder() {
        Application app = RuntimeEnvironment.getApplication();
        Uri playlist = app.getContentResolver().insert(NGMediaStore.Collection.CONTENT_URI, values("Name", "Road Trip", "Type", 0));
        String[] order = {"Cherry Song", "Apple Song"};
        for (int i = 0; i < order.length; i++) {
            try (Cursor cursor = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[]{"Signature"}, "Title=?", new String[]{order[i]}, null)) {
                cursor.moveToFirst();
                app.getContentResolver().insert(NGMediaStore.Collection.Members.getMembersUriById(ContentUris.parseId(playlist)),
                        values("Signature", cursor.getString(0), "PlayOrder", i));
            }
        }
        Activity activity = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        List<String> playlists = rows(activity, 4);
        assertEquals("Road Trip", playlists.get(3));

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.getChildAt(3).performClick();
        MediaLibraryServiceTest.runServices();
        assertEquals(Arrays.asList("Cherry Song", "Apple Song"), rows(activity, 2));
    }

    @Test
    public void foldersBrowseDownToTheSongsByFileName() {
        Activity activity = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        for (String segment : folder.getRoot().getPath().substring(1).split("/")) {
            assertEquals(Arrays.asList(segment), rows(activity, 1));
            ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
            MediaLibraryServiceTest.runServices();
        }
        assertEquals(Arrays.asList("Apple Song.wav", "Blue Song.wav", "Cherry Song.wav"), rows(activity, 3));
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
