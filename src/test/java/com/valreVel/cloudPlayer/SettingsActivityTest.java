/*
 * Opens SettingsActivity directly and drives its preferences, dialogs and follow-up screens,
 * checking results through SettingsUtils readers, the NGMediaStore provider, started activities
 * and services, and local broadcasts. setUp clears the MediaDatabase instance and PlayStore
 * purchases and binds the library service through MediaLibraryServiceTest; tearDown runs that
 * service's queued work before destroying it. idle() runs the main looper, then BaseActivity's
 * background looper, then main again, so background jobs and the results they post back both
 * complete. A PlayStore.addPurchase turns premium preferences from opening the store into changing
 * their value.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.android.vending.billing.PlayStore;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StorageLocator;

/** Drawer -> Settings: the SettingsActivity that the drawer's Settings item starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context context;
    private SettingsActivity activity;
    /**
     * Kept so a test can pause and resume the open screen.
     */
    private ActivityController<SettingsActivity> controller;
    /**
     * Bound in setUp so settings' scans, clean-up and reset reach a running library service.
     */
    private org.robolectric.android.controller.ServiceController<MediaLibraryService> libraryService;

    @Before
    public void setUp() throws Exception {
        // Clears the database singleton, so this test starts from a new database.
        MediaDatabase.setInstance(null);
        PlayStore.clear();
        context = RuntimeEnvironment.getApplication();
        // the library service that settings' scans and resets reach
        libraryService = MediaLibraryServiceTest.bindLibraryService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        PlayStore.clear();
        // Runs the service work still queued, so none of it runs after the service is destroyed.
        MediaLibraryServiceTest.runServices();
        libraryService.destroy();
    }

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class));
        activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Main, then the background thread (work the main thread posted), then main again (the results). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the looper of BaseActivity's static background handler, where settings post their
        // slow work.
        shadowOf(BaseActivity.backgroundHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(String key) {
        return activity.settingsFragment.findPreference(key);
    }

    private AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag as its message when no fragment carries it.
        assertNotNull(tag, f);
        // The dialog must be an androidx AlertDialog, or the cast throws.
        return (AlertDialog) f.getDialog();
    }

    private void click(AlertDialog dialog, int which) {
        // which is a button constant such as AlertDialog.BUTTON_POSITIVE; idling afterwards lets
        // the click's work finish.
        dialog.getButton(which).performClick();
        idle();
    }

    private String startedActivityClass() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started or the intent names no component, as with an implicit
        // share intent.
        return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
    }

    /** Every preference of this build is shown; changes are saved where SettingsUtils' readers find them. */
    @Test
    public void preferencesChangeWhatTheReadersGet() {
        open();
        // App.IS_DEBUG: the player without cloud storage, with podcasts and AirSync
        String[] keys = {"general", "advanced", "podcast", "podcast_download_count", "podcast_refresh_interval", "airsync",
                "airsync_enabled", "airsync_passcode", "app_theme", "default_screen", "configure_nav", "grid_columns",
                "flat_grid", "listview", "portrait_lock", "lock_player", "cellular_data", "scan_folder", "gapless_playback", "loudness_norm", "remember_shuffle",
                "respect_audiofocus", "respect_audioducking", "headset_autoplay", "bluetooth_autoplay", "lastfm_scrobble",
                "bookmarking", "bookmark_threshold", "streaming_cache",
                "extract_artwork", "cleanup", "reset", "send_logs", "community", "rating", "about"};
        // Each missing preference fails with its own key as the message.
        for (String key : keys) assertNotNull(key, pref(key));
        assertNull("no cloud storage in this product", pref("cloud_storage"));

        ListPreference screen = (ListPreference) pref("default_screen");
        // callChangeListener only runs the listener and saves nothing itself, so reading "songs"
        // back shows the listener saved it.
        assertTrue(screen.callChangeListener("songs"));
        assertEquals("songs", SettingsUtils.getDefaultScreen(context));
        // The listener also updates the title to the chosen screen.
        assertEquals("Start screen: Songs", screen.getTitle().toString());

        TwoStatePreference shuffle = (TwoStatePreference) pref("remember_shuffle");
        boolean before = SettingsUtils.isRememberShuffle(context);
        // A click toggles the switch and saves it; the test compares against the value read
        // before, whatever it was.
        shuffle.performClick();
        assertEquals(!before, SettingsUtils.isRememberShuffle(context));

        // streaming cache: its number picker dialog
        pref("streaming_cache").performClick();
        idle();
        // The number picker dialog is found under this fragment tag.
        AlertDialog cache = dialog("android.support.v7.preference.PreferenceFragment.DIALOG");
        NumberPicker picker = cache.findViewById(R.id.number_picker);
        // 250 is saved on the positive button and shown in the title as 250 MB.
        picker.setValue(250);
        click(cache, AlertDialog.BUTTON_POSITIVE);
        assertEquals(250, SettingsUtils.getStreamingCache(context));
        assertEquals("Streaming cache: 250 MB", pref("streaming_cache").getTitle().toString());

        // grid columns, paid: both pickers are saved
        PlayStore.addPurchase("pro", 1L);
        // With the purchase recorded, the grid dialog's pickers are enabled.
        pref("grid_columns").performClick();
        idle();
        AlertDialog grid = dialog("GridColumnsDialog");
        ((NumberPicker) grid.findViewById(R.id.number_picker_p)).setValue(4);
        ((NumberPicker) grid.findViewById(R.id.number_picker_l)).setValue(7);
        click(grid, AlertDialog.BUTTON_POSITIVE);
        // Portrait and landscape are saved separately, 4 and 7.
        assertEquals(4, SettingsUtils.getGridColumnsPortrait(context));
        assertEquals(7, SettingsUtils.getGridColumnsLandscape(context));

        // theme: the screen is made again in the new theme
        assertTrue(((ListPreference) pref("app_theme")).callChangeListener("dark"));
        // The dark theme is accepted and saved.
        assertEquals("dark", SettingsUtils.getAppTheme(context));
    }

    /** Unpaid, the premium preferences open the store and keep their value. */
    @Test
    public void premiumPreferencesShowTheUpgradePath() {
        open();
        TwoStatePreference gapless = (TwoStatePreference) pref("gapless_playback");
        // Unpaid, the click leaves the switch off, saves nothing and opens the store.
        gapless.performClick();
        assertFalse(gapless.isChecked());
        assertFalse(SettingsUtils.isGaplessPlayback(context));
        assertEquals(StoreActivity.class.getName(), startedActivityClass());

        // The listener returns false, so the preference keeps its old value.
        assertFalse(((ListPreference) pref("app_theme")).callChangeListener("red"));
        assertEquals(StoreActivity.class.getName(), startedActivityClass());
        assertNotEquals("red", SettingsUtils.getAppTheme(context));

        pref("grid_columns").performClick();
        idle();
        AlertDialog grid = dialog("GridColumnsDialog");
        // Unpaid, the picker is disabled and the positive button reads open_store instead of
        // saving.
        assertFalse(grid.findViewById(R.id.number_picker_p).isEnabled());
        assertEquals(context.getString(R.string.open_store), grid.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(grid, AlertDialog.BUTTON_POSITIVE);
        assertEquals(StoreActivity.class.getName(), startedActivityClass());

        PlayStore.addPurchase("pro", 1L);
        // After the purchase the same click turns the switch on and saves it.
        gapless.performClick();
        assertTrue(gapless.isChecked());
        assertTrue(SettingsUtils.isGaplessPlayback(context));
    }

    /** AirSync: unpaid the switch opens the store; paid it starts the sync server; the passcode preference makes a new passcode. */
    @Test
    public void airSyncSwitchStartsTheServerAndThePasscodeIsRenewed() {
        open();
        TwoStatePreference airSync = (TwoStatePreference) pref("airsync_enabled");
        // Unpaid, the switch stays off and the store opens.
        airSync.performClick();
        assertFalse(SettingsUtils.isAirSyncEnabled(context));
        assertEquals(StoreActivity.class.getName(), startedActivityClass());

        // bought in the store; back on the settings screen
        PlayStore.addPurchase("airsync", 1L);
        // A pause and resume between the purchase and the next click, as coming back from the
        // store would cause.
        controller.pause().resume();
        idle();
        airSync.performClick();
        assertTrue(SettingsUtils.isAirSyncEnabled(context));
        // Enabling starts SyncService; its intent is read from the application's started services.
        Intent server = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(com.valreVel.sync.SyncService.class.getName(), server.getComponent().getClassName());
        // The service receives the encoded passcode, not the plain number.
        assertEquals(com.valreVel.sync.AuthUtils.getPasscodeEncoded(context), server.getStringExtra("passcode_hash"));

        int passcode = com.valreVel.sync.AuthUtils.getPasscode(context);
        // The title is airsync_passcode_title formatted with the current passcode.
        assertEquals(String.format(context.getString(R.string.airsync_passcode_title), passcode), pref("airsync_passcode").getTitle().toString());
        pref("airsync_passcode").performClick();
        int renewed = com.valreVel.sync.AuthUtils.getPasscode(context);
        // A click makes a different passcode, and the title shows it.
        assertNotEquals(passcode, renewed);
        assertEquals(String.format(context.getString(R.string.airsync_passcode_title), renewed), pref("airsync_passcode").getTitle().toString());
    }

    /** Scan a folder: the folder chooser returns the folder, and the library service imports its songs. */
    @Test
    public void scanFolderThroughTheFolderChooser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // no system folder picker here: the app's own chooser opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A Music/Rock folder on external storage holding one WAV with title, artist and album
        // tags.
        File rock = new File(Environment.getExternalStorageDirectory(), "Music/Rock");
        assertTrue(rock.mkdirs());
        com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav(new File(rock, "one.wav"), "Blue Song", "The Painters", "Colours");
        open();
        pref("scan_folder").performClick();
        // The scan preference opens the app's own DirectoryChooserActivity.
        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());

        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooserIntent).setup().get();
        idle();
        ListView list = chooser.findViewById(R.id.directory_list);
        // The chooser's first entry is Rock.
        assertEquals("Rock", list.getAdapter().getItem(0));
        // Picks the first entry by position; no row view is passed.
        list.performItemClick(null, 0, 0);
        chooser.findViewById(R.id.directory_select).performClick();
        assertTrue(chooser.isFinishing());
        // Result code 1 is Activity.RESULT_FIRST_USER.
        assertEquals(1, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The result holds the chosen folder's path under selected_dir.
        assertEquals(rock.getPath(), result.getStringExtra("selected_dir"));

        // Delivers the chooser's result to the settings screen with request code 1.
        shadowOf(activity).receiveResult(chooserIntent, 1, result);
        // Runs the library service's work, so the import finishes before the query.
        MediaLibraryServiceTest.runServices();
        List<String> titles = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[]{"Title"}, null, null, null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        // Only the WAV's title is in the library.
        assertEquals(List.of("Blue Song"), titles);
    }

    /** Library clean-up: after its confirmation, the entries whose files are gone leave the library. */
    @Test
    public void cleanupRemovesEntriesWhoseFilesAreGone() throws Exception {
        // kept.wav exists on disk, while gone.wav is never created, so only the second entry is
        // missing.
        File kept = new File(context.getFilesDir(), "kept.wav");
        assertTrue(kept.createNewFile());
        long keptId = insertMedia("Kept", kept.getPath());
        long goneId = insertMedia("Gone", new File(context.getFilesDir(), "gone.wav").getPath());
        open();

        pref("cleanup").performClick();
        idle();
        AlertDialog prompt = dialog("CleanupDialog");
        // The prompt counts one missing entry before anything is removed.
        assertEquals(context.getString(R.string.library_cleanup_prompt, 1), ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        // The toast reports one removed item.
        assertEquals(context.getString(R.string.items_removed, 1), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Only the entry whose file exists remains.
        assertEquals(List.of(keptId), mediaIds());
    }

    /** Reset asks first, then resets the library and the settings; send logs shares the collected files. */
    @Test
    public void resetAndSendLogs() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        // Records the action of every local broadcast for the reset database action.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.valreVel.action.RESET_DATABASE"));
        // A value other than 100, so the reset is visible.
        SettingsUtils.setStreamingCache(context, 300);
        open();

        pref("reset").performClick();
        idle();
        // Cancelling first: no broadcast is sent.
        click(dialog("ResetDialog"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue("cancel keeps everything", broadcasts.isEmpty());
        pref("reset").performClick();
        idle();
        click(dialog("ResetDialog"), AlertDialog.BUTTON_POSITIVE);
        // Confirming sends the reset broadcast exactly once.
        assertEquals(List.of("com.valreVel.action.RESET_DATABASE"), broadcasts);
        // The reset returns the streaming cache to 100.
        assertEquals(100, SettingsUtils.getStreamingCache(context));

        File logs = new File(StorageLocator.getSyncDirectory(context), "logs");
        assertTrue(logs.mkdirs());
        // A log file in the sync directory's logs folder, which the share must include.
        assertTrue(new File(logs, "player.log").createNewFile());
        pref("send_logs").performClick();
        idle();
        // Confirming the first dialog opens a second one, where the user types a description.
        click(dialog("SendLogsDialog"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog prompt = dialog("SendLogsPromptDialog");
        ((EditText) prompt.findViewById(R.id.edittext)).setText("The player stops after each song.");
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        idle();

        Intent send = shadowOf(activity).getNextStartedActivity();
        // The share is one ACTION_SEND_MULTIPLE intent carrying the typed text and the file URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("The player stops after each song.", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        boolean hasLog = false;
        for (Uri uri : files) {
            // Every shared file goes through the app's provider, whose authority is the package
            // name plus ".provider".
            assertEquals(context.getPackageName() + ".provider", uri.getAuthority());
            // |= keeps the flag true once any URI ends in player.log.
            hasLog |= uri.getPath().endsWith("player.log");
        }
        assertTrue(files.toString(), hasLog);
    }

    private long insertMedia(String title, String path) {
        ContentValues values = new ContentValues();
        // The signature differs per title, so two inserts make two rows.
        values.put("Signature", "sig-" + title);
        values.put("DateAdded", System.currentTimeMillis());
        values.put("Size", 1000);
        values.put("Type", NGMediaStore.MediaType.Audio.getValue());
        values.put("Title", title);
        values.put("SortTitle", title);
        values.put("LocalPath", path);
        values.put("ArtistName", "Band");
        values.put("AlbumName", "First");
        values.put("AlbumArtistName", "Band");
        values.put("GenreName", "Rock");
        values.put("ComposerName", "Writer");
        // The folder path is the file's parent directory.
        values.put("FolderPath", new File(path).getParent());
        Uri uri = context.getContentResolver().insert(NGMediaStore.Media.CONTENT_URI, values);
        // The new row's id is the last segment of the URI the insert returns.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private List<Long> mediaIds() {
        List<Long> ids = new ArrayList<>();
        // Reads every media row's _id, in the provider's default order.
        try (Cursor c = context.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }
}
