/*
 * Builds two header-only MP4 files and one WAV in a temporary folder, scans each into the media
 * library, and before each test reaches VideosActivity from the launcher's screen through the
 * navigation drawer. The tests then drive that activity's list: the two videos sorted by title and
 * narrowed by search, a tap that opens VideoPlayerActivity on the file, and a delete through the
 * row's option menu and its confirmation dialog. The WAV is scanned alongside the videos, so each
 * expected row count of two also shows that audio stays off this list.
 */
package com.valreVel.cloudPlayer;

import static com.valreVel.cloudPlayer.LibraryScreensTest.rows;
import static com.valreVel.cloudPlayer.MediaLibraryServiceTest.runServices;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import unnamed.AppPreferences;

/** Drawer -> Videos, over video files that the library's scan takes in once the videos screen is on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideosActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private File holiday;
    private VideosActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the instance MediaDatabase holds before the service binding and the scans below
        // use the library.
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        // The scans read files in the temporary folder, so storage permissions are granted up
        // front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        ArtworkCache.getInstance(app);
        // With this Robolectric declaration, binding to AudioPlayerService fails instead of
        // connecting, so the screens run without that service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        HashSet<String> screens = new HashSet<>(SettingsUtils.getEnabledScreens(app));
        screens.add("videos");
        // Done before the scan loop, since the class comment ties taking in the video files to
        // this screen being on.
        SettingsUtils.setEnabledScreens(app, screens);
        // The 5 and 7 go into the MP4 headers as durations; the list shows each title as the file
        // name without its extension.
        holiday = writeMp4(folder.newFile("Holiday Clip.mp4"), 5);
        File[] files = {holiday, writeMp4(folder.newFile("Birthday Clip.mp4"), 7),
                com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav(folder.newFile("song.wav"), "A Song", "Band", "Album")};
        for (File file : files) {
            // runServices after each scan lets that file's queued service work run before the next
            // file is scanned.
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(file));
            runServices();
        }

        // the launcher's screen, then drawer -> Videos
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // HomeActivity's setup can record several start intents; those without an explicit
        // component are skipped until one names an activity class, and if none does, start becomes
        // null and the loop throws.
        Intent start = shadowOf(app).getNextStartedActivity();
        while (start.getComponent() == null) start = shadowOf(app).getNextStartedActivity();
        // The named class is loaded by reflection and must extend BasePlayerActivity or asSubclass
        // throws; its navigation menu is then driven directly as a drawer tap would be.
        BasePlayerActivity screen = (BasePlayerActivity) Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(BasePlayerActivity.class), start).setup().get();
        ((NavigationView) screen.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_videos, 0);
        runServices();
        // After the drawer action and its service work, the next recorded start is taken as the
        // VideosActivity intent and built through setup.
        activity = Robolectric.buildActivity(VideosActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** An MP4 of the given length with a video track and an AAC audio track (their headers, no samples). */
    static File writeMp4(File file, int seconds) throws Exception {
        byte[] mvhd = new byte[100];
        // Version-0 movie header body: offset 12 is the timescale, 1000 units per second, offset
        // 16 the duration in those units (5 s gives 5000), offset 20 the rate field; ByteBuffer
        // writes big-endian, as MP4 fields are.
        ByteBuffer.wrap(mvhd).putInt(12, 1000).putInt(16, seconds * 1000).putInt(20, 0x10000);
        byte[] mdhd = new byte[24];
        ByteBuffer.wrap(mdhd).putInt(12, 1000).putInt(16, seconds * 1000);
        // ftyp, then moov holding mvhd and two trak boxes, one with handler vide and sample entry
        // avc1, one with soun and mp4a; no sample data follows.
        Files.write(file.toPath(), concat(box("ftyp", ascii("isom"), new byte[4], ascii("isommp41")),
                box("moov", box("mvhd", mvhd), track("vide", box("vmhd", new byte[12]), "avc1", mdhd),
                        track("soun", box("smhd", new byte[8]), "mp4a", mdhd))));
        return file;
    }

    private static byte[] track(String handler, byte[] mediaHeader, String format, byte[] mdhd) throws Exception {
        // After 8 zero bytes and the four-letter handler type come 13 zero bytes: the reserved
        // words and an empty, NUL-terminated name.
        byte[] hdlr = box("hdlr", new byte[8], ascii(handler), new byte[13]);
        // Version/flags zero and an entry count of 1, followed by an empty box of the given format
        // as that one entry.
        byte[] stsd = box("stsd", new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, box(format));
        return box("trak", box("mdia", box("mdhd", mdhd), hdlr, box("minf", mediaHeader, box("stbl", stsd))));
    }

    /**
     * The 4-byte big-endian size counts the 8 header bytes too: an empty box("avc1") is 8 bytes,
     * and a box around a 100-byte body is 108.
     */
    private static byte[] box(String type, byte[]... parts) throws Exception {
        byte[] body = concat(parts);
        return concat(ByteBuffer.allocate(4).putInt(body.length + 8).array(), ascii(type), body);
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private View row(int index) {
        // getChildAt indexes the RecyclerView's attached child views, not adapter positions, so
        // the index matches list order only while every row is laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(index);
    }

    @Test
    public void scannedVideosAreListedByTitleAndFoundBySearch() {
        // Birthday sorts before Holiday by title, and the WAV does not appear, so exactly two rows
        // come back.
        assertEquals(Arrays.asList("Birthday Clip", "Holiday Clip"), rows(activity, 2));
        // Lower-case "holi" must still match "Holiday Clip", so the search is expected to ignore
        // case.
        activity.searchView.setQuery("holi", false);
        assertEquals(Arrays.asList("Holiday Clip"), rows(activity, 1));
    }

    @Test
    public void tappingAVideoPlaysItsFileInThePlayer() {
        assertEquals("Holiday Clip", rows(activity, 2).get(1));
        row(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The intent addresses the video through the library provider's authority, while the
        // player's media item ends up with the plain file URI.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(NGMediaStore.authority, open.getData().getAuthority());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
        // Each round idles every background looper and advances the main looper 10 ms, until the
        // player exists or 1000 rounds pass; if it never appears, the next line throws on the null
        // player.
        for (int i = 0; i < 1000 && player.player == null; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(Uri.fromFile(holiday), player.player.getCurrentMediaItem().playbackProperties.uri);
        // The state is read before the click, so the check holds whether or not playback had
        // started by itself.
        boolean playing = player.player.getPlayWhenReady();
        player.findViewById(R.id.button_playpause).performClick();
        assertEquals(!playing, player.player.getPlayWhenReady());
    }

    @Test
    public void aVideoDeletedFromItsMenuLeavesTheList() {
        assertEquals("Holiday Clip", rows(activity, 2).get(1));
        row(1).findViewById(R.id.overflow).performClick();
        runServices();
        GridView grid = find(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OptionMenu"))
                .getDialog().getWindow().getDecorView(), GridView.class);
        // Clicks the entry whose id is menu_delete, passing no view; with no such entry nothing is
        // clicked and the DeleteDialog lookup below returns null.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == R.id.menu_delete)
                grid.performItemClick(null, i, R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runServices();
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeleteDialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Repeated service rounds let the deletion's queued work run before the list and the
        // provider are checked.
        for (int i = 0; i < 20; i++) runServices();
        assertEquals(Arrays.asList("Birthday Clip"), rows(activity, 1));
        // Querying the provider as well requires the row to be gone from the library and not only
        // from the adapter.
        try (Cursor cursor = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[] {"Title"}, "Type=1", null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    /**
     * Depth-first, checking the view itself before its children; returns the first match in that
     * order, or null when nothing in the tree matches.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
