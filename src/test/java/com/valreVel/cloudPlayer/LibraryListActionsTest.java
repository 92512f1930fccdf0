package com.valreVel.cloudPlayer;

import static com.valreVel.cloudPlayer.LibraryScreensTest.rows;
import static com.valreVel.cloudPlayer.LibraryScreensTest.values;
import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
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

import unnamed.AppPreferences;

/** What the user does on the library lists: playlists, folders, sort and search, selections, the item menu. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryListActionsTest {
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
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        String[][] songs = {{"Cherry Song", "The Pickers", "Orchard"}, {"Apple Song", "The Pickers", "Orchard"},
                {"Blue Song", "The Painters", "Colours"}};
        for (String[] song : songs) {
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(writeWav(folder.newFile(song[0] + ".wav"), song[0], song[1], song[2])));
            MediaLibraryServiceTest.runServices();
        }
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) MediaLibraryServiceTest.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (int i = 0; i < 20; i++) MediaLibraryServiceTest.runServices();
    }

    /** The launcher opens the start screen that the settings name. */
    private BasePlayerActivity open(String screen) throws Exception {
        AppPreferences.putString(app, "DefaultScreen", screen);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(home).getNextStartedActivity(); // the battery-optimisation prompt
        return (BasePlayerActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(BasePlayerActivity.class), next).setup().get();
    }

    private static View row(BasePlayerActivity activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(index);
    }

    private static AlertDialog dialog(BasePlayerActivity activity, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the text (when given) into the dialog and presses its main button. */
    private static void answer(BasePlayerActivity activity, String tag, String text) {
        AlertDialog dialog = dialog(activity, tag);
        if (text != null) ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the entry with the given title of the dialog's list. */
    private static void pick(BasePlayerActivity activity, String tag, String title) {
        AbsListView list = dialog(activity, tag).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        fail(title + " not offered");
    }

    /** The row's overflow button opens the item menu; this taps its entry. */
    private static void option(BasePlayerActivity activity, int index, int itemId) {
        row(activity, index).findViewById(R.id.overflow).performClick();
        idle();
        GridView grid = find(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OptionMenu"))
                .getDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == itemId) {
                grid.performItemClick(null, i, itemId);
                idle();
                return;
            }
        fail(activity.getResources().getResourceEntryName(itemId) + " not offered");
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private List<String> query(Uri uri, String column, String selection, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, selection, null, order)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    private List<String> playlistNames() {
        return query(NGMediaStore.Collection.CONTENT_URI, "Name", "_id>=0", "_id");
    }

    /** The fab makes a playlist; the item menu renames it and, once confirmed, deletes it. */
    @Test
    public void playlistsAreCreatedRenamedAndDeletedOnTheirScreen() throws Exception {
        BasePlayerActivity activity = open("playlists");
        assertEquals(3, rows(activity, 3).size()); // the smart playlists
        activity.findViewById(R.id.fab).performClick();
        answer(activity, "NewPlaylistDialog", "Road Trip");
        assertEquals("Road Trip", rows(activity, 4).get(3));

        option(activity, 3, R.id.menu_rename);
        answer(activity, "RenameDialog", "Long Road");
        assertEquals(Arrays.asList("Long Road"), playlistNames());
        assertEquals("Long Road", rows(activity, 4).get(3));

        option(activity, 3, R.id.menu_delete);
        answer(activity, "DeleteDialog", null);
        assertEquals(Arrays.asList(), playlistNames());
        assertEquals(3, rows(activity, 3).size());
    }
}
