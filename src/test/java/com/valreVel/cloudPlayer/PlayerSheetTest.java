package com.valreVel.cloudPlayer;

import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.vending.billing.PlayStore;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;
import unnamed.EpisodeQuery;
import unnamed.PremiumUtils;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.Rating;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AppPreferences;

/** The player's now-playing sheet, its queue panel and its menu, over library songs that the launcher plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HomeActivityTest.Session.class, HomeActivityTest.Controller.class, PlayerSheetTest.Transport.class })
public class PlayerSheetTest {
    /** The rating bar's rating reaches the session as the system's session service hands it on. */
    @Implements(android.media.session.MediaController.TransportControls.class)
    public static class Transport extends HomeActivityTest.Transport {
        @Implementation
        protected void setRating(Rating rating) { SessionRoute.dispatch("dispatchRate", new Class<?>[] { Rating.class }, rating); }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ServiceController<AudioPlayerService> player;
    private AudioPlayerService service;
    private final List<File> songs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        for (String title : new String[] { "Apple Song", "Blue Song", "Cherry Song" }) {
            songs.add(writeWav(folder.newFile(title + ".wav"), title, "The Pickers", "Orchard"));
            MediaLibraryService.controller.scanUri(app, Uri.fromFile(songs.get(songs.size() - 1)));
            MediaLibraryServiceTest.runServices();
        }
        player = Robolectric.buildService(AudioPlayerService.class).create();
        service = player.get();
        SessionRoute.session = service.mediaSession;
        HomeActivityTest.controllers.clear();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        resetConnection();
        // songs play on (Robolectric's audio output takes a song at once): repeat one keeps the current song
        service.setPlayQueue(new ArrayPlayQueue(), false);
        for (int i = 0; i < 2; i++)
            player.withIntent(new Intent(app, AudioPlayerService.class).setAction("com.valreVel.player.toggle_repeat")).startCommand(0, i + 1);
    }

    /** The player stops (its song files go with the test), and the next test connects afresh. */
    @After
    public void tearDown() throws Exception {
        player.destroy();
        resetConnection();
    }

    /** The app's session connection is process-wide. */
    private static void resetConnection() throws Exception {
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the service's threads and the main looper in 10 ms steps until the condition holds (at most 30 s). */
    private static void runUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        for (int i = 0; (i < 3000 || System.nanoTime() < deadline) && !done.getAsBoolean(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The launcher, opened with the intent, once the service plays and the sheet shows. */
    private HomeActivity open(Intent intent) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Playing
                && activity.findViewById(R.id.player_sheet).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The launcher playing every song that a voice search for "Song" finds, its now-playing sheet open. */
    private HomeActivity playAll() {
        HomeActivity activity = open(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Song"));
        activity.findViewById(R.id.player_bar).performClick();
        runUntil(activity::isBottomSheetExpanded);
        return activity;
    }

    private int userRating(String title) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[] { "UserRating" }, "Title=?", new String[] { title }, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private List<String> queueTitles() {
        ArrayPlayQueue queue = (ArrayPlayQueue) service.getPlayQueue();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < queue.getSize(); i++)
            titles.add(queue.getItemAt(i).getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        return titles;
    }

    private static long downTime;

    /** A touch on the view at (x, y) in its own coordinates. */
    private static void touch(View view, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A finger put down on the seek bar at the fraction of its track and lifted there. */
    static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /** The sheet's seek bar, dragged to 60% of the paused song, moves the player to 60% of it. */
    @Test
    public void seekBarMovesThePlayerToTheChosenPlace() {
        HomeActivity activity = playAll();
        activity.findViewById(R.id.button_playpause).performClick();
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Paused);
        drag(activity.findViewById(R.id.time_progress), 0.6f);
        // the player, paused somewhere short of it, moves there on its own thread; a finger that lands
        // on the thumb keeps the thumb's offset from it, so the place is met within a few milliseconds
        runUntil(() -> Math.abs(service.player.getCurrentPosition() - 300) <= 10);
    }

    /** Stars set on the sheet's rating bar and the favourite button rate the playing song in the library. */
    @Test
    public void ratingAndFavouriteRateThePlayingSong() {
        HomeActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(songs.get(1)), "audio/wav"));
        activity.findViewById(R.id.player_bar).performClick();
        runUntil(activity::isBottomSheetExpanded);

        activity.ratingBar.getOnRatingBarChangeListener().onRatingChanged(activity.ratingBar, 3, true);
        runUntil(() -> userRating("Blue Song") == 3 && activity.ratingBar.getRating() == 3);

        activity.findViewById(R.id.button_favorite).performClick();
        runUntil(() -> userRating("Blue Song") == 5 && activity.favoriteButton.getDrawable().getLevel() == 1);
        activity.findViewById(R.id.button_favorite).performClick();
        runUntil(() -> userRating("Blue Song") == 0 && activity.favoriteButton.getDrawable().getLevel() == 0);
    }

    /** The queue panel lists the queue; a drag by a row's handle moves the song, a swipe removes it. */
    @Test
    @Config(qualifiers = "h800dp")
    public void queuePanelReordersAndRemovesSongs() {
        HomeActivity activity = playAll();
        activity.findViewById(R.id.npbar_play_pause).performClick();
        RecyclerView list = activity.findViewById(R.id.play_queue_recyclerview);
        runUntil(() -> list.getChildCount() == 3 && "Cherry Song".equals(((TextView) list.getChildAt(2).findViewById(R.id.line1)).getText().toString()));
        assertEquals(List.of("Apple Song", "Blue Song", "Cherry Song"), queueTitles());

        // the first row's handle is dragged down past the second row
        View first = list.getChildAt(0);
        float x = first.findViewById(R.id.reorder).getWidth() / 2f, y = first.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++)
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.15f);
        touch(list, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f);
        runUntil(() -> List.of("Blue Song", "Apple Song", "Cherry Song").equals(queueTitles()) && activity.mLastPosition == null);

        // the last row is swiped to the end
        View last = list.getChildAt(2);
        x = list.getWidth() / 2f;
        y = last.getTop() + last.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++)
            touch(list, MotionEvent.ACTION_MOVE, x + step * list.getWidth() * 0.04f, y);
        touch(list, MotionEvent.ACTION_UP, x + list.getWidth() * 0.4f, y);
        runUntil(() -> List.of("Blue Song", "Apple Song").equals(queueTitles()) && list.getChildCount() == 2);
    }

    /** PUI opens the now-playing sheet, UP_NEXT its queue; a tap on the bar closes the sheet again. */
    @Test
    public void playerShortcutsOpenNowPlayingAndTheQueue() {
        open(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Song"));

        HomeActivity nowPlaying = Robolectric.buildActivity(HomeActivity.class, new Intent("com.valreVel.cloudPlayer.PUI")).setup().get();
        runUntil(nowPlaying::isBottomSheetExpanded);
        assertEquals(View.GONE, nowPlaying.findViewById(R.id.play_queue_container).getVisibility());
        assertFalse(nowPlaying.isFinishing());

        HomeActivity upNext = Robolectric.buildActivity(HomeActivity.class, new Intent("com.valreVel.cloudPlayer.UP_NEXT")).setup().get();
        runUntil(() -> upNext.isBottomSheetExpanded() && upNext.findViewById(R.id.play_queue_container).getVisibility() == View.VISIBLE);

        upNext.findViewById(R.id.player_bar).performClick();
        runUntil(() -> BottomSheetBehavior.from(upNext.findViewById(R.id.player_sheet)).getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals(View.VISIBLE, upNext.findViewById(R.id.player_bar).getVisibility());
    }

    /** Opens the player menu from the bar's more button and taps the item with the title. */
    private void menu(HomeActivity activity, int title) {
        activity.findViewById(R.id.npbar_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BasePlayerActivityTest.tap((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerMenu"), activity.getString(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(HomeActivity activity, String tag) {
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private List<String> playlist(String name) {
        List<String> titles = new ArrayList<>();
        long id = EpisodeQuery.queryLong(app, NGMediaStore.Collection.CONTENT_URI, "_id", "Name=?", new String[] { name }, null, -1);
        if (id == -1) return titles;
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Collection.Members.getMembersUriById(id), new String[] { "Title" }, null, null, "PlayOrder")) {
            while (c != null && c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    private long songId(String title) {
        return EpisodeQuery.queryLong(app, NGMediaStore.Media.CONTENT_URI, "_id", "Title=?", new String[] { title }, null, -1);
    }

    /** The player menu adds the playing song to a playlist, saves the queue as a new playlist and clears the queue. */
    @Test
    public void playerMenuAddsToAPlaylistSavesAndClearsTheQueue() {
        app.getContentResolver().insert(NGMediaStore.Collection.CONTENT_URI, LibraryScreensTest.values("Name", "Mix", "Type", NGMediaStore.PlaylistType.Normal.getValue()));
        HomeActivity activity = playAll();

        menu(activity, R.string.add_to_playlist);
        ListView choices = dialog(activity, "AddToPlaylistDialog").getListView();
        assertEquals("Mix", choices.getAdapter().getItem(0));
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        runUntil(() -> List.of("Apple Song").equals(playlist("Mix")));

        menu(activity, R.string.save_play_queue);
        AlertDialog name = dialog(activity, "NewPlaylistDialog");
        ((EditText) name.findViewById(R.id.edittext)).setText("Road Trip");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> List.of("Apple Song", "Blue Song", "Cherry Song").equals(playlist("Road Trip")));

        menu(activity, R.string.clear_play_queue);
        runUntil(() -> !(service.getPlayQueue() instanceof ArrayPlayQueue) || ((ArrayPlayQueue) service.getPlayQueue()).getSize() == 0);
        assertNotEquals(AudioPlayerService.PlayState.Playing, service.playState);
    }

    /**
     * A song opened from outside the library, then library songs queued after it: skipped on to the first of
     * them and shuffled, the queue saved as a playlist holds the library songs in the order they play.
     */
    @Test
    public void shuffledQueueSavesItsLibrarySongsInPlayOrder() throws Exception {
        File outside = writeWav(folder.newFile("Dune Song.wav"), "Dune Song", "The Pickers", "Orchard");
        HomeActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outside), "audio/wav"));
        // a song list's item menu adds two library songs to the queue
        activity.onMediaCommand(NGMediaStore.Media.CONTENT_URI, new Long[] { songId("Apple Song"), songId("Blue Song") }, R.id.menu_add_to_queue);
        runUntil(() -> ((ArrayPlayQueue) service.getPlayQueue()).getSize() == 3);
        activity.findViewById(R.id.player_bar).performClick();
        runUntil(activity::isBottomSheetExpanded);

        // the notification's next button moves on to Apple Song
        player.withIntent(new Intent(app, AudioPlayerService.class).setAction("com.valreVel.player.next")).startCommand(0, 3);
        runUntil(() -> "Apple Song".equals(service.getPlayQueue().getCurrentItem().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        activity.findViewById(R.id.button_shuffle).performClick();
        runUntil(() -> service.getPlayQueue().isShuffleEnabled());

        menu(activity, R.string.save_play_queue);
        AlertDialog name = dialog(activity, "NewPlaylistDialog");
        ((EditText) name.findViewById(R.id.edittext)).setText("Road Trip");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the playing song plays first; Blue Song follows it, before or after the outside song
        runUntil(() -> List.of("Apple Song", "Blue Song").equals(playlist("Road Trip")));
    }

    /** Unpaid, the speed and skip-silence buttons offer the upgrade, and its button starts the purchase. */
    @Test
    public void unpaidSpeedAndSkipSilenceOfferTheUpgrade() {
        HomeActivity activity = playAll();
        activity.findViewById(R.id.button_speed).performClick();
        dialog(activity, "PlaybackSpeedDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> PremiumUtils.UPGRADE_SKU.equals(PlayStore.getLastPurchaseFlowSku()));
        activity.findViewById(R.id.button_skipsilence).performClick();
        dialog(activity, "SkipSilenceUpgradeDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> PremiumUtils.defaultSku.equals(PlayStore.getLastPurchaseFlowSku()));
    }

    /** Paid, the player menu sets the sleep timer, opens the equalizer and picks a SuperSound mode; the speed button sets the speed. */
    @Test
    public void playerMenuSetsSleepTimerSpeedEqualizerAndSuperSound() throws Exception {
        PlayStore.addPurchase("pro", 1L);
        try {
            HomeActivity activity = playAll();
            menu(activity, R.string.sleep_timer);
            dialog(activity, "SleepTimerDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
            runUntil(() -> alarms.getScheduledAlarms().size() == 1);
            assertEquals(SystemClock.elapsedRealtime() + 15 * 60_000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs(), 1000);

            activity.findViewById(R.id.button_speed).performClick();
            SeekBar speed = dialog(activity, "PlaybackSpeedDialog").findViewById(R.id.seekbar);
            speed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            runUntil(() -> Math.abs(service.player.getPlaybackParameters().speed - 1.1f) < 1e-4);

            menu(activity, R.string.equalizer);
            assertEquals(EqualizerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            menu(activity, R.string.supersound);
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_supersound_crossfeed_chumoy, 0);
            runUntil(() -> !service.superSoundProcessors.isEmpty() && configOf(service.superSoundProcessors.get(0)).getMode() == 3);
        } finally {
            PlayStore.clear();
        }
    }

    private static SuperSoundProcessor.Config configOf(SuperSoundProcessor processor) {
        try {
            java.lang.reflect.Field field = SuperSoundProcessor.class.getDeclaredField("config");
            field.setAccessible(true);
            return (SuperSoundProcessor.Config) field.get(processor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
