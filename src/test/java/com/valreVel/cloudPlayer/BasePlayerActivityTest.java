/*
 * Exercises BasePlayerActivity against the real content provider and a real AudioPlayerService
 * inside Robolectric. setUp clears the database singleton and the static MediaSessionConnection
 * instance, grants storage and marks the first launch done. It then creates the player service and
 * routes bindService for it to that service's binder before binding the library service. Each test
 * adds rows through the resolver and opens the start screen by way of HomeActivity. It drives the
 * dialogs with tap() or clicks, and calls run() after every step so work hopping between the
 * background handler and the main looper has finished before asserting. stopPlayer destroys the
 * service after each test.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;

/** The player shell's own jobs on a library screen: the drawer, the item options menu, the store badge. */
@RunWith(RobolectricTestRunner.class)
public class BasePlayerActivityTest {
    /**
     * The application and its resolver are set in setUp. Tests read and write library rows through
     * the same provider the screens use.
     */
    private Application app;
    private ContentResolver resolver;

    /**
     * Created in setUp and destroyed in stopPlayer. It is built with Robolectric's service
     * controller but kept as the bare service, so onDestroy is called directly.
     */
    private AudioPlayerService player;

    @After
    public void stopPlayer() {
        player.onDestroy();
    }

    @Before
    public void setUp() throws Exception {
        // Reset before the services and provider below first reach the database.
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Stored before any activity starts, since startScreen reads whichever activity the
        // launcher starts next.
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the player and library services that the screens bind to
        player = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Any bindService for AudioPlayerService now receives this service's MediaBrowserService
        // binder, so the screens connect to the instance the test controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                player.onBind(new Intent("android.media.browse.MediaBrowserService")));
        // Sets the private static instance to null through reflection so the next screen opens a
        // new connection rather than keeping one made in an earlier test.
        java.lang.reflect.Field connection = MediaSessionConnection.class.getDeclaredField("instance");
        connection.setAccessible(true);
        connection.set(null, null);
        MediaLibraryServiceTest.bindLibraryService(app);
    }

    /** The launcher opens the start screen, as a user starting the app sees it. */
    private BasePlayerActivity startScreen() throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The empty loop above drains activities queued earlier. The intent read on the next line
        // is therefore the one HomeActivity starts from the launcher intent.
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent start = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<BasePlayerActivity> screen = (Class<BasePlayerActivity>) Class.forName(start.getComponent().getClassName());
        // Built with the same intent, so any extras HomeActivity put in reach the screen.
        BasePlayerActivity activity = Robolectric.buildActivity(screen, start).setup().get();
        run();
        return activity;
    }

    /** Runs the shared background handler and the main looper (with its delayed messages) until both are idle. */
    private void run() {
        // Twenty rounds, each advancing the main clock 300 ms, cover 6 s of simulated time. This
        // gives chains of posts between threads and delayed main-thread messages time to settle.
        for (int i = 0; i < 20; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private long insert(Uri uri, ContentValues values) {
        // The provider returns the new row's URI, whose last segment is its numeric id. An insert
        // that returns null or a non-numeric segment fails the test here.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    /**
     * Adds one audio row and returns its id. The Signature "sig-" plus title is the key a playlist
     * member row uses to name this song, as "sig-Beta" does below.
     */
    private long song(String title) {
        ContentValues v = new ContentValues();
        v.put("Signature", "sig-" + title);
        v.put("DateAdded", 1L);
        v.put("Size", 1000);
        v.put("Type", NGMediaStore.MediaType.Audio.getValue());
        v.put("Title", title);
        v.put("SortTitle", title);
        v.put("LocalPath", "/music/" + title + ".wav");
        v.put("ArtistName", "Band");
        v.put("AlbumName", "First");
        v.put("AlbumArtistName", "Band");
        v.put("GenreName", "Rock");
        v.put("ComposerName", "Band");
        v.put("FolderPath", "/music");
        return insert(NGMediaStore.Media.CONTENT_URI, v);
    }

    /** Taps the item of the shown grid menu that has the title. */
    static void tap(DialogFragment menu, String title) {
        // The menu's first GridView, found depth-first in the dialog's view tree, holds one
        // MenuItem per entry.
        GridView grid = findView(menu.getDialog().getWindow().getDecorView(), GridView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            titles.add(((MenuItem) grid.getAdapter().getItem(i)).getTitle().toString());
        int i = titles.indexOf(title);
        // The failure message lists every title, so a renamed or missing entry shows what the menu
        // did hold.
        assertTrue(title + " not in " + titles, i >= 0);
        // The adapter's own view and id are passed so the click listener gets the same arguments
        // as a real tap.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, the root included, or
     * null when none matches.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A drawer item opens its screen in place of this one; settings opens on top and keeps it. */
    @Test
    public void drawerOpensTheChosenScreen() throws Exception {
        BasePlayerActivity screen = startScreen();
        NavigationView drawer = screen.findViewById(R.id.navigation);

        // Settings is started on top: the screen must not be finishing.
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        run();
        // getNextStartedActivity removes the intent from the queue, so the next check sees only
        // the songs intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(screen.isFinishing());

        // A library entry replaces the current screen, so isFinishing turns true.
        drawer.getMenu().performIdentifierAction(R.id.nav_songs, 0);
        run();
        assertEquals(SongsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A song's options menu adds it to the playlist the user picks, at the playlist's end. */
    @Test
    public void itemMenuAddsTheSongToAPlaylist() throws Exception {
        long alpha = song("Alpha");
        long beta = song("Beta");
        ContentValues playlist = new ContentValues();
        playlist.put("Name", "Mix");
        playlist.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
        // The playlist Mix starts with Beta at PlayOrder 0, linked by Beta's signature. The query
        // below reads MediaId, so the provider has resolved the signature to Beta's id.
        long mix = insert(NGMediaStore.Collection.CONTENT_URI, playlist);
        ContentValues member = new ContentValues();
        member.put("Signature", "sig-Beta");
        member.put("PlayOrder", 0);
        insert(NGMediaStore.Collection.Members.getMembersUriById(mix), member);
        BasePlayerActivity screen = startScreen();

        // Shows the options menu for the Alpha row as it would open from a list.
        screen.showItemOptionsMenu(NGMediaStore.Media.CONTENT_URI, alpha, "Alpha", 0);
        run();
        tap((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("OptionMenu"), screen.getString(R.string.add_to_playlist));
        run();
        AlertDialog choose = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AddToPlaylistDialog")).getDialog();
        ListView list = choose.getListView();
        // Mix is the only playlist, so it is the chooser's first item.
        assertEquals("Mix", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        run();

        List<String> members = new ArrayList<>();
        // Sorting by PlayOrder turns the check into an order check: Beta then Alpha means Alpha
        // was appended after the existing member.
        try (Cursor c = resolver.query(NGMediaStore.Collection.Members.getMembersUriById(mix), new String[]{"MediaId"}, null, null, "PlayOrder")) {
            while (c.moveToNext()) members.add(String.valueOf(c.getLong(0)));
        }
        assertEquals(List.of(String.valueOf(beta), String.valueOf(alpha)), members);
        // The confirmation toast names the chosen playlist.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Mix"));
    }

    /** A song's options menu deletes it after the user confirms: its file and its library row go. */
    @Test
    public void itemMenuDeletesTheSong() throws Exception {
        // Maps the .wav extension to an audio MIME type, since Robolectric's MimeTypeMap starts
        // empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        File file = new File(app.getFilesDir(), "Alpha.wav");
        // A small file of zero bytes under the app's files dir, so the deletion has a real file to
        // remove.
        Files.write(file.toPath(), new byte[44]);
        ContentValues local = new ContentValues();
        local.put("Type", NGMediaStore.SourceType.Local.getValue());
        // A source row of Local type. The song is attached to it next, so the song counts as a
        // local file.
        long source = insert(Uri.parse(NGMediaStore.getRootUri() + "source"), local);
        long alpha = song("Alpha");
        ContentValues v = new ContentValues();
        v.put("SourceId", source);
        v.put("LocalPath", file.getPath());
        // Points the song at the real file and the local source, replacing the /music path song()
        // gave it.
        resolver.update(NGMediaStore.Media.getMediaUriById(alpha), v, null, null);
        BasePlayerActivity screen = startScreen();

        screen.showItemOptionsMenu(NGMediaStore.Media.CONTENT_URI, alpha, "Alpha", 0);
        run();
        tap((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("OptionMenu"), screen.getString(R.string.delete));
        run();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DeleteDialog")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();

        assertFalse(file.exists());
        try (Cursor c = resolver.query(NGMediaStore.Media.getMediaUriById(alpha), null, null, null, null)) {
            // A zero count for the song's own URI means its library row is gone, not just hidden
            // from a list.
            assertEquals(0, c.getCount());
        }
    }
}
