/*
 * Robolectric tests that act on the library screens as a user would and check both the visible
 * rows and the rows in the app's content provider. setUp writes three tagged WAV files into a
 * temporary folder and scans each into the media database. open() lets HomeActivity start the
 * screen named by the "DefaultScreen" preference, then builds that activity itself. Tests then
 * press rows, item menus (option), dialogs (answer, pick) and the action mode. idle() pumps the
 * library services and the main looper between steps so that background loads and dialog fragments
 * settle. Only the queue test starts the player service; tearDown clears the process-wide session
 * connection and destroys any player.
 */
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
@Config(sdk = 35, shadows = { HomeActivityTest.Session.class, HomeActivityTest.Controller.class, HomeActivityTest.Transport.class })
public class LibraryListActionsTest {
    // Every scanned song lives under this folder's root, so tests use its path both to walk the
    // folders screen and to check the exported and deleted files.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    // Stays null unless startPlayer ran; open() and tearDown branch on it.
    private AudioPlayerService player;

    @Before
    public void setUp() throws Exception {
        // Clears the process-wide database instance that an earlier test may have left set, before
        // the library service is bound.
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        ArtworkCache.getInstance(app);
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        // Each row is title, artist and album. They are listed out of title order (Cherry first),
        // so the Apple, Blue, Cherry lists asserted below show a sort and not scan order; two
        // songs share The Pickers and Orchard.
        String[][] songs = {{"Cherry Song", "The Pickers", "Orchard"}, {"Apple Song", "The Pickers", "Orchard"},
                {"Blue Song", "The Painters", "Colours"}};
        for (String[] song : songs) {
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(writeWav(folder.newFile(song[0] + ".wav"), song[0], song[1], song[2])));
            // Runs the pending service work after each scan, before the next file is written.
            MediaLibraryServiceTest.runServices();
        }
    }

    /** The session connection is process-wide: the next test connects afresh. */
    @org.junit.After
    public void tearDown() throws Exception {
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // onDestroy is only called on a player that startPlayer created.
        if (player != null) player.onDestroy();
    }

    // The second round of service runs picks up work that main-looper callbacks posted during the
    // one-second idle, such as a write queued by a dialog button. Twenty rounds is a fixed bound,
    // not a run until the queue is empty.
    private static void idle() {
        for (int i = 0; i < 20; i++) MediaLibraryServiceTest.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (int i = 0; i < 20; i++) MediaLibraryServiceTest.runServices();
    }

    /** The launcher opens the start screen that the settings name. */
    private BasePlayerActivity open(String screen) throws Exception {
        if (player == null) // the lists need no player: the connection fails as on a device without it
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        AppPreferences.putString(app, "DefaultScreen", screen);
        // HomeActivity only requests the next screen with startActivity; Robolectric records that
        // intent without launching it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(home).getNextStartedActivity(); // the battery-optimisation prompt
        // The recorded intent is passed to buildActivity so that the screen gets the same extras
        // the launcher gave it.
        return (BasePlayerActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(BasePlayerActivity.class), next).setup().get();
    }

    /** The player service that the screens connect to (as HomeActivityTest starts it). */
    private void startPlayer() throws Exception {
        // create() alone runs onCreate; the screens reach the service through the binder
        // registered below, not through a real bind.
        player = Robolectric.buildService(AudioPlayerService.class).create().get();
        // The session route shadows read this session, so controllers built by the screens talk to
        // this player.
        SessionRoute.session = player.mediaSession;
        HomeActivityTest.controllers.clear();
        // Any bindService call for AudioPlayerService now receives the binder that onBind returns
        // for the media browser action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                player.onBind(new Intent("android.media.browse.MediaBrowserService")));
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The connection singleton is cleared after the binder is registered, so the screen opened
        // next builds a new connection to this player.
        instance.set(null, null);
    }

    // Index counts attached child views, which match adapter positions only while the list is
    // scrolled to the top.
    private static View row(BasePlayerActivity activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(index);
    }

    private static AlertDialog dialog(BasePlayerActivity activity, String tag) {
        // Idling first lets the fragment shown by the preceding click be committed and found by
        // its tag; an unknown tag ends in a NullPointerException.
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the text (when given) into the dialog and presses its main button. */
    private static void answer(BasePlayerActivity activity, String tag, String text) {
        AlertDialog dialog = dialog(activity, tag);
        // Confirm-only dialogs such as DeleteDialog and BanFolderDialog are answered with null,
        // because they have no text field to fill.
        if (text != null) ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the entry with the given title of the dialog's list. */
    private static void pick(BasePlayerActivity activity, String tag, String title) {
        // Entries are matched by their toString, and the first match is clicked with a null view.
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
        // The overflow button shows the "OptionMenu" dialog fragment; its GridView is located by
        // walking the window's view tree.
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

    // Depth-first and pre-order: it returns the view itself if it matches, else the first match
    // among its children, else null.
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    // The selection string is passed as is, with no arguments, and each row's one requested column
    // is read as a string; the cursor is closed before the list is returned.
    private List<String> query(Uri uri, String column, String selection, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, selection, null, order)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    private List<String> playlistNames() {
        // Keeps rows with non-negative ids in id order. The tests expect this to list only the
        // playlists they create: after the delete it is empty while the screen still shows the
        // three smart playlists.
        return query(NGMediaStore.Collection.CONTENT_URI, "Name", "_id>=0", "_id");
    }

    /** The fab makes a playlist; the item menu renames it and, once confirmed, deletes it; a smart playlist opens. */
    @Test
    public void playlistsAreCreatedRenamedAndDeletedOnTheirScreen() throws Exception {
        BasePlayerActivity activity = open("playlists");
        assertEquals(3, rows(activity, 3).size()); // the smart playlists
        activity.findViewById(R.id.fab).performClick();
        answer(activity, "NewPlaylistDialog", "Road Trip");
        // A created playlist is listed after the three smart ones, as the fourth row.
        assertEquals("Road Trip", rows(activity, 4).get(3));

        // Row 3 is the playlist just made.
        option(activity, 3, R.id.menu_rename);
        answer(activity, "RenameDialog", "Long Road");
        assertEquals(Arrays.asList("Long Road"), playlistNames());
        assertEquals("Long Road", rows(activity, 4).get(3));

        option(activity, 3, R.id.menu_delete);
        answer(activity, "DeleteDialog", null);
        assertEquals(Arrays.asList(), playlistNames());
        // The deleted row is gone and the smart playlists lead again.
        assertEquals("Recently added", rows(activity, 3).get(0));

        row(activity, 0).performClick(); // a smart playlist opens its songs
        idle();
        // The list is copied and sorted because this smart playlist's order is not asserted, only
        // which songs it holds.
        List<String> recent = new ArrayList<>(rows(activity, 3));
        java.util.Collections.sort(recent);
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), recent);
    }

    /** A playlist made on its screen and filled from a song's item menu is exported: its .m3u file lists the song. */
    @Test
    public void songsAddedFromTheItemMenuAreWrittenToThePlaylistsM3u() throws Exception {
        BasePlayerActivity playlists = open("playlists");
        // Waits for the three smart rows to load before the fab is pressed.
        rows(playlists, 3);
        playlists.findViewById(R.id.fab).performClick();
        answer(playlists, "NewPlaylistDialog", "Road Trip");
        BasePlayerActivity songs = open("songs");
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(songs, 3));
        // In title order, row 1 is Blue Song.
        option(songs, 1, R.id.menu_add_to_playlist);
        pick(songs, "AddToPlaylistDialog", "Road Trip");
        idle();
        java.io.File m3u = new java.io.File(com.valreVel.providers.ProviderUtils.playlistDirectory(app), "Road Trip.m3u");
        assertTrue(m3u.exists());
        String text = new String(java.nio.file.Files.readAllBytes(m3u.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Only the final line is checked: it must be the song's full path followed by a newline;
        // anything written before it is not asserted.
        assertTrue(text, text.endsWith("\n" + new java.io.File(folder.getRoot(), "Blue Song.wav").getPath() + "\n"));
    }

    private List<String> members(long playlist) {
        // Members come back in play order, so the asserted lists show playlist order.
        return query(NGMediaStore.Collection.Members.getMembersUriById(playlist), "Title", null, "PlayOrder");
    }

    /** Long-press starts the selection; its action mode adds the songs to a playlist, opens the editor, deletes. */
    @Test
    public void selectedSongsGoIntoAPlaylistTheEditorAndAway() throws Exception {
        // The playlist is inserted straight into the provider, so the Add to playlist dialog can
        // offer it without being created on a screen.
        long playlist = ContentUris.parseId(app.getContentResolver().insert(NGMediaStore.Collection.CONTENT_URI, values("Name", "Road Trip", "Type", 0)));
        BasePlayerActivity activity = open("songs");
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(activity, 3));
        // The long-press selects Apple Song and starts the action mode; the tap on row 2 adds
        // Cherry Song, so the title starts with "2 ".
        row(activity, 0).performLongClick();
        row(activity, 2).performClick();
        idle();
        assertTrue(activity.actionMode.getTitle().toString().startsWith("2 "));
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_add_to_playlist, 0);
        idle();
        pick(activity, "AddToPlaylistDialog", "Road Trip");
        // Members follow list order, Apple then Cherry, and adding ends the action mode.
        assertEquals(Arrays.asList("Apple Song", "Cherry Song"), members(playlist));
        assertNull(activity.actionMode);

        // A new selection of Blue Song alone is widened by Select all to all three songs.
        row(activity, 1).performLongClick();
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        idle();
        assertTrue(activity.actionMode.getTitle().toString().startsWith("3 "));
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_edit_metadata, 0);
        idle();
        // The editor intent is only recorded, and it carries one id for each of the three selected
        // songs.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetadataEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(3, ((Long[]) editor.getSerializableExtra("ItemIds")).length);

        // This selection holds only Blue Song; the delete removes its row from the provider and
        // its file from the disk.
        row(activity, 1).performLongClick();
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        answer(activity, "DeleteDialog", null);
        assertEquals(Arrays.asList("Apple Song", "Cherry Song"), query(NGMediaStore.Media.CONTENT_URI, "Title", null, "Title"));
        assertFalse(new java.io.File(folder.getRoot(), "Blue Song.wav").exists());
        assertEquals(Arrays.asList("Apple Song", "Cherry Song"), rows(activity, 2));
    }

    /** In a playlist a long-press drags a song; dropped one row down, the playlist's order changes. */
    @Test
    public void aDraggedSongMovesInItsPlaylist() throws Exception {
        long playlist = ContentUris.parseId(app.getContentResolver().insert(NGMediaStore.Collection.CONTENT_URI, values("Name", "Road Trip", "Type", 0)));
        BasePlayerActivity activity = open("playlists");
        String[] order = {"Cherry Song", "Apple Song"};
        // Each member is found by its song's Signature and given PlayOrder i, so the playlist
        // holds Cherry then Apple, the reverse of title order.
        for (int i = 0; i < order.length; i++)
            app.getContentResolver().insert(NGMediaStore.Collection.Members.getMembersUriById(playlist), values("Signature",
                    query(NGMediaStore.Media.CONTENT_URI, "Signature", "Title='" + order[i] + "'", null).get(0), "PlayOrder", i));
        assertEquals(Arrays.asList("Cherry Song", "Apple Song"), members(playlist));
        // Three smart playlists plus Road Trip, which is row 3.
        rows(activity, 4);
        row(activity, 3).performClick();
        idle();
        assertEquals(Arrays.asList("Cherry Song", "Apple Song"), rows(activity, 2));

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The touch starts at the centre of the first row; height is one row.
        float x = row(activity, 0).getWidth() / 2f, y = row(activity, 0).getHeight() / 2f, height = row(activity, 0).getHeight();
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second is longer than the long-press timeout, so the drag starts before
        // any move.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a long press
        // Ten steps of an eighth of a row move the finger 1.25 rows lower. It ends at 0.5 + 1.25 =
        // 1.75 rows from the top, inside the second row, which spans 1 to 2 rows.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y + height * step / 8f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y + height * 10 / 8f, 0));
        // Polls at most 200 times, each round an idle plus 10 ms, until Apple Song comes first.
        for (int i = 0; i < 200 && !members(playlist).get(0).equals("Apple Song"); i++) {
            idle();
            Thread.sleep(10); // the move is written on the IO dispatcher's thread
        }
        assertEquals(Arrays.asList("Apple Song", "Cherry Song"), members(playlist));
    }

    /** The item menu of a folder bans it: its songs leave the library, and the setting holds the folder. */
    @Test
    public void aBannedFolderLeavesTheLibrary() throws Exception {
        BasePlayerActivity activity = open("folders");
        // The folders screen starts at the filesystem root and shows one row per level. For a root
        // like /tmp/junit1 the segments are "tmp" and "junit1": "tmp" is checked and tapped, then
        // "junit1" is the row that is banned.
        String[] segments = folder.getRoot().getPath().substring(1).split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            assertEquals(Arrays.asList(segments[i]), rows(activity, 1));
            row(activity, 0).performClick();
            idle();
        }
        assertEquals(Arrays.asList(segments[segments.length - 1]), rows(activity, 1));
        option(activity, 0, R.id.menu_ban_folder);
        answer(activity, "BanFolderDialog", null);
        // No song is left in the library once its folder is banned.
        assertEquals(Arrays.asList(), query(NGMediaStore.Media.CONTENT_URI, "Title", null, null));
        // The setting holds exactly the folder's full path.
        assertEquals(new java.util.HashSet<>(Arrays.asList(folder.getRoot().getPath())), com.valreVel.providers.MediaFolders.getBannedFolders(app));
    }

    /** The sort dialog orders the songs by artist; the toolbar search then keeps those whose title matches. */
    @Test
    public void songsSortByArtistAndTheToolbarSearchFiltersThem() throws Exception {
        BasePlayerActivity activity = open("songs");
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(activity, 3));
        shadowOf(activity).clickMenuItem(R.id.sortby_menu_item);
        // The Painters sorts before The Pickers, so Blue Song leads; Apple Song precedes Cherry
        // Song within The Pickers.
        pick(activity, "SortByDialog", activity.getString(R.string.artist));
        assertEquals(Arrays.asList("Blue Song", "Apple Song", "Cherry Song"), rows(activity, 3));

        shadowOf(activity).clickMenuItem(R.id.search_menu_item);
        // "Y SO" matches only "cherrY SOng" when case is ignored; Apple and Blue give "e So" at
        // that spot.
        activity.searchView.setQuery("Y SO", false);
        idle();
        assertEquals(Arrays.asList("Cherry Song"), rows(activity, 1));
        // Clearing the query brings back all three songs, still in artist order, so the sort
        // outlives the search.
        activity.searchView.setQuery("", false);
        idle();
        assertEquals(Arrays.asList("Blue Song", "Apple Song", "Cherry Song"), rows(activity, 3));
    }

    /** The playlists and the folders query on their own: the toolbar search and the reverse order reach them too. */
    @Test
    public void playlistsAndFoldersTakeTheSearchAndTheReverseOrder() throws Exception {
        BasePlayerActivity playlists = open("playlists");
        rows(playlists, 3);
        shadowOf(playlists).clickMenuItem(R.id.search_menu_item);
        // Of the smart playlists, only "Top rated" contains "top".
        playlists.searchView.setQuery("top", false);
        idle();
        assertEquals(Arrays.asList("Top rated"), rows(playlists, 1));

        BasePlayerActivity folders = open("folders");
        // Unlike the ban test, this taps through every segment, ending inside the folder that
        // lists the files.
        for (String segment : folder.getRoot().getPath().substring(1).split("/")) {
            rows(folders, 1);
            row(folders, 0).performClick();
            idle();
        }
        assertEquals(Arrays.asList("Apple Song.wav", "Blue Song.wav", "Cherry Song.wav"), rows(folders, 3));
        shadowOf(folders).clickMenuItem(R.id.sort_reverse_sort);
        idle();
        assertEquals(Arrays.asList("Cherry Song.wav", "Blue Song.wav", "Apple Song.wav"), rows(folders, 3));
        shadowOf(folders).clickMenuItem(R.id.search_menu_item);
        // The lower-case query matches "Blue Song.wav", and the reversed order from the step
        // before is kept.
        folders.searchView.setQuery("blue", false);
        idle();
        assertEquals(Arrays.asList("Blue Song.wav"), rows(folders, 1));
    }

    private Long idOf(String title) {
        // The title is put into the selection as is and the first row's id is returned; no
        // matching song ends in an IndexOutOfBoundsException.
        return Long.valueOf(query(NGMediaStore.Media.CONTENT_URI, "_id", "Title='" + title + "'", null).get(0));
    }

    /** The item menu puts a song after the playing one, and another at the end of the player's queue. */
    @Test
    public void itemMenuQueuesASongNextAndAnotherAtTheEnd() throws Exception {
        startPlayer();
        // The queue holds Cherry then Apple, with Cherry at position 0 as the current song.
        player.setPlayQueue(new ArrayPlayQueue(Arrays.asList(idOf("Cherry Song"), idOf("Apple Song")), 0, NGMediaStore.Domain.class), false);
        BasePlayerActivity activity = open("songs");
        // Waits for at most 3000 rounds of 10 ms main-looper time for the screen to connect to the
        // player.
        for (int i = 0; i < 3000 && activity.playerService == null; i++) {
            MediaLibraryServiceTest.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(activity, 3));
        // Row 1 (Blue) goes right after the current Cherry, and row 2 (Cherry) goes to the end.
        // That gives Cherry, Blue, Apple, Cherry, so a song already queued can be queued again.
        option(activity, 1, R.id.menu_add_to_queue_next);
        option(activity, 2, R.id.menu_add_to_queue);
        assertArrayEquals(new Object[]{idOf("Cherry Song"), idOf("Blue Song"), idOf("Apple Song"), idOf("Cherry Song")},
                ((ArrayPlayQueue) player.getPlayQueue()).getItemsByDomain(NGMediaStore.Domain.class));
    }

    /** The system's media store, which lists the test's songs under id 7. */
    public static class SystemMediaStore extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has the columns that were asked for, and it gets one row holding 7 only when
         * the first selection argument ends in ".wav"; any other query gets no rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (args[0].endsWith(".wav")) cursor.addRow(new Object[]{7});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The item menu adds a song to a new playlist and makes a song the ringtone (the app may change system
     * settings here); a playlist's menu pins a shortcut that opens it.
     */
    @Test
    public void itemMenuAddsToANewPlaylistSetsARingtoneAndPinsAPlaylist() throws Exception {
        // Registered under the media store's authority, so the ringtone step resolves the song's
        // file to id 7.
        Robolectric.setupContentProvider(SystemMediaStore.class, android.provider.MediaStore.AUTHORITY);
        BasePlayerActivity activity = open("songs");
        assertEquals(Arrays.asList("Apple Song", "Blue Song", "Cherry Song"), rows(activity, 3));
        option(activity, 0, R.id.menu_add_to_playlist);
        answer(activity, "NewPlaylistDialog", "Road Trip");
        assertEquals(Arrays.asList("Road Trip"), playlistNames());

        option(activity, 1, R.id.menu_set_as_ringtone);
        // The expected URI is the external audio URI with the 7 that SystemMediaStore returns.
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE));

        long playlist = Long.parseLong(query(NGMediaStore.Collection.CONTENT_URI, "_id", "Name='Road Trip'", null).get(0));
        BasePlayerActivity playlists = open("playlists");
        assertEquals("Road Trip", rows(playlists, 4).get(3));
        option(playlists, 3, R.id.menu_create_shortcut);
        // Exactly one shortcut is pinned; its label is the playlist's name and its intent carries
        // the playlist's id.
        List<android.content.pm.ShortcutInfo> pinned = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Road Trip", pinned.get(0).getShortLabel().toString());
        assertEquals(playlist, pinned.get(0).getIntent().getLongExtra(PlaylistsActivity.Companion.getItemIdExtra(), -1));
        // The new playlist holds only the song from row 0, which the New playlist dialog added.
        assertEquals(Arrays.asList("Apple Song"), members(playlist));
    }
}
