/*
 * Runs HomeActivity against a real AudioPlayerService created in Robolectric, with three shadows
 * joining MediaSession, MediaController and its TransportControls so the activity's controllers
 * see the service's session. Setup marks onboarding as shown, binds the service for the browse
 * action, points SessionRoute at the service's session, and clears both the controller list and
 * MediaSessionConnection's static instance. Teardown destroys the service and clears that instance
 * again. Tests drive the UI and poll with runUntil, which steps every non-main looper and advances
 * main-looper time until a condition holds.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.media.DTMediaMetadataRetrieverTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSession;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AppPreferences;

/** The program's start: the launcher, and its player (bar, now-playing sheet, queue) for a file it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HomeActivityTest.Session.class, HomeActivityTest.Controller.class, HomeActivityTest.Transport.class })
public class HomeActivityTest {
    /** The system's session service tells the app's controllers of the session's new metadata (SessionRoute routes the rest). */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setMetadata(MediaMetadata value) {
            // Sends the new metadata to every controller created since setUp, which is how the bar
            // learns the playing song's tags.
            for (Controller controller : controllers)
                controller.executeOnMetadataChanged(value);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport extends SessionRoute.Transport {
        @Implementation
        protected void pause() { SessionRoute.dispatch("dispatchPause", new Class<?>[0]); }
    }

    // Robolectric creates the shadows itself, so each Controller records itself here; setUp
    // empties the list before each test.
    static final List<Controller> controllers = new ArrayList<>();

    @Implements(MediaController.class)
    public static class Controller extends SessionRoute.Controller {
        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // The parent shadow sets the controller up for the token first; then it is registered
            // to receive metadata.
            super.__constructor__(context, token);
            controllers.add(this);
        }
    }

    private Context context;
    private ServiceController<AudioPlayerService> player;
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Marks onboarding as shown so the launcher does not route to FirstLaunchActivity, as it
        // does on a first start.
        AppPreferences.putBoolean(context, "FirstLaunchDisplayed", true);
        player = Robolectric.buildService(AudioPlayerService.class).create();
        service = player.get();
        // SessionRoute routes the controllers' calls to this session.
        SessionRoute.session = service.mediaSession;
        controllers.clear();
        // Any bindService to AudioPlayerService returns the binder this service gives for the
        // media browser action, so the activity connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioPlayerService.class), service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static connection by reflection so this test's activity connects to the new
        // service.
        instance.set(null, null);
    }

    /** The app's session connection is process-wide: the next test connects afresh. */
    @After
    public void tearDown() throws Exception {
        // Destroys the service built in setUp, so one test's player does not outlive it.
        player.destroy();
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the service's threads and the main looper in 10 ms steps until the condition holds (at most 30 s). */
    private void runUntil(BooleanSupplier done) {
        // 30 s expressed in nanoseconds.
        long deadline = System.nanoTime() + 30_000_000_000L;
        // The loop runs while fewer than 3000 steps have passed or the real deadline is ahead, so
        // it stops only after both 3000 steps (3000 x 10 ms = 30 s of looper time) and 30 s of
        // real time, or as soon as the condition holds.
        for (int i = 0; (i < 3000 || System.nanoTime() < deadline) && !done.getAsBoolean(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Fails the test when neither bound brought the condition about.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Songs play on (Robolectric's audio output takes a song at once): repeat one, set with the notification's
     * button on an earlier queue, carries over to the queues that follow.
     */
    private void repeatOne() {
        // Starts from a new ArrayPlayQueue so the two toggles begin from that queue's mode.
        service.setPlayQueue(new ArrayPlayQueue(), false);
        for (int i = 0; i < 2; i++)
            player.withIntent(new Intent(context, AudioPlayerService.class).setAction("com.valreVel.player.toggle_repeat")).startCommand(0, i + 1);
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, service.getPlayQueue().getRepeatMode());
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opened with an audio file (VIEW), the launcher plays it; the bar shows it, and its button pauses and plays. */
    @Test
    public void playsAFileAndTheBarPausesIt() throws Exception {
        // Writes a WAV file carrying the given title, artist and album tags, which the bar is
        // later checked against.
        File song = DTMediaMetadataRetrieverTest.writeWav(new File(context.getFilesDir(), "blue.wav"), "Blue Song", "The Painters", "Colours");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/wav");
        // Repeat mode is set before the activity opens the file, so the song keeps playing while
        // the test waits.
        repeatOne();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, view).setup().get();
        // Waits for playback first, then for the player sheet to be shown, since the sheet may
        // appear only after the session reports the song.
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Playing);
        runUntil(() -> activity.findViewById(R.id.player_sheet).getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertEquals("Blue Song", text(activity, R.id.npbar_title));
        assertEquals("The Painters", text(activity, R.id.npbar_artist));

        // The bar's button toggles playback: the first click pauses and the second plays again.
        activity.findViewById(R.id.npbar_play_pause).performClick();
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Paused);
        activity.findViewById(R.id.npbar_play_pause).performClick();
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Playing);
    }

    /** A document provider's file: the player reads its tags through the descriptor the provider opens. */
    public static class Documents extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // getLastPathSegment returns the decoded segment, so "primary%3Agreen.wav" arrives as
            // "primary:green.wav".
            String path = uri.getLastPathSegment(); // primary:<path under the files folder>
            // Keeps what follows the first colon, so "primary:green.wav" opens green.wav in the
            // files folder, read-only.
            return android.os.ParcelFileDescriptor.open(new File(getContext().getFilesDir(), path.substring(path.indexOf(':') + 1)),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "audio/wav"; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opened with a document provider's audio file, the launcher shows the file's tagged title and artist in the bar. */
    @Test
    public void theBarShowsTheTagsOfADocumentProvidersFile() throws Exception {
        // Registers the provider under the external-storage documents authority that the VIEW
        // intent's content URI uses.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        DTMediaMetadataRetrieverTest.writeWav(new File(context.getFilesDir(), "green.wav"), "Green Song", "The Gardeners", "Leaves");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3Agreen.wav"), "audio/wav");
        repeatOne();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, view).setup().get();
        runUntil(() -> activity.findViewById(R.id.player_sheet).getVisibility() == View.VISIBLE);
        assertEquals("Green Song", text(activity, R.id.npbar_title));
        assertEquals("The Gardeners", text(activity, R.id.npbar_artist));
    }

    /** The start asks for storage to import the library: each permission it asks for is declared (a device refuses the others unasked). */
    @Test
    public void theStorageRequestAsksForDeclaredPermissions() throws Exception {
        BasePlayerActivity.drawerEnabled = false; // an earlier test's start may have asked already
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // The last permission request that the activity made on start.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // The permissions the manifest requests; each permission the activity asked for must
        // appear among them.
        List<String> declared = java.util.Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String permission : request.requestedPermissions)
            assertTrue(permission + " not declared", declared.contains(permission));
    }

    /** A tap on the bar opens the now-playing sheet; there the bar's button opens the queue, which lists the song. */
    @Test
    public void theBarOpensNowPlayingAndItsQueue() throws Exception {
        File song = DTMediaMetadataRetrieverTest.writeWav(new File(context.getFilesDir(), "blue.wav"), "Blue Song", "The Painters", "Colours");
        repeatOne();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/wav")).setup().get();
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Playing
                && activity.findViewById(R.id.player_sheet).getVisibility() == View.VISIBLE);

        // Tapping the bar expands the bottom sheet; while expanded, the queue starts hidden.
        activity.findViewById(R.id.player_bar).performClick();
        runUntil(activity::isBottomSheetExpanded);
        assertEquals("Blue Song - The Painters", text(activity, R.id.title_artist));
        assertEquals(View.GONE, activity.findViewById(R.id.play_queue_container).getVisibility());

        // In the expanded sheet the same button id opens the queue, and the assertion at the end
        // confirms playback was not paused.
        activity.findViewById(R.id.npbar_play_pause).performClick();
        runUntil(() -> activity.findViewById(R.id.play_queue_container).getVisibility() == View.VISIBLE);
        RecyclerView queue = activity.findViewById(R.id.play_queue_recyclerview);
        // Waits until the queue's list has bound exactly one row, whose first line shows the
        // song's title.
        runUntil(() -> queue.getChildCount() == 1 && "Blue Song".equals(((TextView) queue.getChildAt(0).findViewById(R.id.line1)).getText().toString()));
        assertEquals(AudioPlayerService.PlayState.Playing, service.playState);
    }

    /** A plain start opens the start screen that the settings name, and leaves the launcher. */
    @Test
    public void startOpensTheStartScreen() {
        // The DefaultScreen setting "genres" makes a plain start open GenresActivity.
        AppPreferences.putString(context, "DefaultScreen", "genres");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenresActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes once it has started the start screen.
        assertTrue(activity.isFinishing());
    }
}
