package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import unnamed.MediaDomain;
import unnamed.MediaItem2;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SessionRoute.Controller.class, SessionRoute.Transport.class })
public class AudioPlayerServiceTest {
    /** Songs of the test: ids 1..3, each a WAV file of the given seconds, made by the test. */
    public static final class WavDomain extends MediaDomain {
        public WavDomain(Context context) { super(context); }

        @Override
        public MediaItem2 getItem(Object id) {
            File file = new File(context.getFilesDir(), "song" + id + ".wav");
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "wav:" + id)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Song " + id)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 60000)
                    .build();
            MediaItem2 item = new MediaItem2(context, Uri.fromFile(file), NGMediaStore.SourceType.values()[0], null, file.length(), null, "audio/wav", metadata);
            item.setDomain(id, this);
            return item;
        }

        @Override public long getPlayCount(Object id) { return 0; }
        @Override public boolean incrementPlayCount(Object id) { return true; }
        @Override public boolean setBookmark(Object id, long position) { return true; }
        @Override public boolean setLastPosition(Object id, long position) { return true; }
        @Override public boolean setRating(Object id, RatingCompat rating) { return true; }
    }

    private Context context;
    private ServiceController<AudioPlayerService> controller;
    private AudioPlayerService service;

    static void writeWav(File file, int seconds) throws IOException {
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.array()); }
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        for (int id = 1; id <= 3; id++)
            writeWav(new File(context.getFilesDir(), "song" + id + ".wav"), 60);
        start();
    }

    @After
    public void tearDown() {
        shadowOf(service.workerHandler.getLooper()).idle();
        controller.destroy();
    }

    /** Starts the service as the system does, and lets a media browser client bind to it. */
    void start() {
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
        SessionRoute.session = service.mediaSession;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioPlayerService.class), service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        try {
            java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's connection to the player's session, once it has connected. */
    MediaSessionConnection connection() {
        MediaSessionConnection connection = MediaSessionConnection.Companion.getInstance(context);
        runUntil(() -> Boolean.TRUE.equals(connection.getConnected().getValue()));
        assertSame(service, connection.getService());
        return connection;
    }

    ArrayPlayQueue queue() {
        return (ArrayPlayQueue) service.getPlayQueue();
    }

    List<Object> ids() {
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < queue().getSize(); i++) ids.add(queue().getItemIdAt(i));
        return ids;
    }

    /** Sets a queue of the test's songs, paused at the given position, and waits until it is loaded. */
    void paused(int position) {
        service.setPlayQueue(new ArrayPlayQueue(Arrays.asList(1L, 2L, 3L), position, WavDomain.class), false);
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Ready);
        assertEquals("Song " + (position + 1), title());
    }

    /** Runs the service's threads and the player for 10 ms of play time. */
    void step() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the service's threads and the player for the given play time, in 10 ms steps. */
    void run(long millis) {
        for (long t = 0; t < millis; t += 10)
            step();
    }

    /**
     * Runs the service until the condition holds, for at least 30 s of play time and, while the loading threads
     * (real threads) lag on a busy machine, until 30 s of real time have passed.
     */
    void runUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        for (int i = 0; (i < 3000 || System.nanoTime() < deadline) && !done.getAsBoolean(); i++)
            step();
    }

    /** Sends a player action to the service as the notification and widget buttons do. */
    void command(String action) {
        controller.withIntent(new Intent(context, AudioPlayerService.class).setAction(action)).startCommand(0, 1);
    }

    String title() {
        MediaMetadataCompat m = service.currentItem == null ? null : service.currentItem.item.getMetadata();
        return m == null ? null : m.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /**
     * A queue set paused loads its first song and takes a seek; "next" moves on and plays, and as
     * Robolectric's audio output takes the samples at once, each song ends at once and the queue
     * moves on to the next until its end.
     */
    @Test
    public void playsAQueueAndMovesOnAtTheEndOfEachSong() {
        service.setPlayQueue(new ArrayPlayQueue(Arrays.asList(1L, 2L, 3L), 0, WavDomain.class), false);
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Ready);
        assertEquals("Song 1", title());
        assertFalse(service.player.getPlayWhenReady());

        service.sessionCallback.onSeekTo(20000);
        runUntil(() -> service.player.getCurrentPosition() >= 19500);
        assertEquals(20000, service.player.getCurrentPosition(), 500);

        command("com.valreVel.player.next");
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Stopped);
        assertEquals("Song 3", title());
        assertEquals(AudioPlayerService.PlayState.Stopped, service.playState);
        assertEquals(2, ((ArrayPlayQueue) service.getPlayQueue()).getCurrentPosition());
    }

    /**
     * Shuffle keeps the current song and puts it first; turning it off brings the order back.
     * Repeat cycles none, all, one: with all, "next" on the last song goes back to the first; with
     * one, the player repeats the song.
     */
    @Test
    public void shuffleAndRepeatActions() {
        paused(2);
        command("com.valreVel.player.toggle_shuffle");
        assertTrue(queue().isShuffleEnabled());
        assertEquals(0, queue().getCurrentPosition());
        assertEquals(3L, queue().getItemIdAt(0));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), new HashSet<>(ids()));
        command("com.valreVel.player.toggle_shuffle");
        assertFalse(queue().isShuffleEnabled());
        assertEquals(Arrays.asList(1L, 2L, 3L), ids());
        assertEquals(2, queue().getCurrentPosition());

        command("com.valreVel.player.toggle_repeat");
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, queue().getRepeatMode());
        command("com.valreVel.player.next");
        assertEquals(0, queue().getCurrentPosition());

        command("com.valreVel.player.toggle_repeat");
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, queue().getRepeatMode());
        assertEquals(com.google.android.exoplayer2.Player.REPEAT_MODE_ONE, service.player.getRepeatMode());
    }

    /** The queue, its position, shuffle and repeat are saved and come back when the service starts again. */
    @Test
    public void queueIsRestoredWhenTheServiceStartsAgain() {
        paused(1);
        command("com.valreVel.player.toggle_shuffle");
        command("com.valreVel.player.toggle_repeat");
        List<Object> order = ids();
        run(3000);
        controller.destroy();

        start();
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Ready);
        assertEquals(order, ids());
        assertTrue(queue().isShuffleEnabled());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, queue().getRepeatMode());
        assertEquals(0, queue().getCurrentPosition());
        assertEquals("Song 2", title());
        assertFalse(service.player.getPlayWhenReady());
    }

    /**
     * Songs deleted from the library leave the queue, also while it is shuffled; deleting the current
     * song moves on to the next.
     */
    @Test
    public void songsDeletedFromTheLibraryLeaveTheQueue() throws IOException {
        MediaDatabase.setInstance(null);
        writeWav(new File(context.getFilesDir(), "song4.wav"), 60);
        List<Long> songs = new ArrayList<>();
        for (int id = 1; id <= 4; id++) {
            ContentValues v = new ContentValues();
            v.put("Signature", "sig-" + id);
            v.put("DateAdded", 1L);
            v.put("Size", 1000);
            v.put("Type", NGMediaStore.MediaType.Audio.getValue());
            v.put("Title", "Track " + id);
            v.put("SortTitle", "Track " + id);
            for (String name : new String[] { "ArtistName", "AlbumName", "AlbumArtistName", "GenreName", "ComposerName" })
                v.put(name, "Band");
            v.put("FolderPath", context.getFilesDir().getPath());
            v.put("LocalPath", new File(context.getFilesDir(), "song" + id + ".wav").getPath());
            v.put("MimeType", "audio/wav");
            songs.add(Long.parseLong(context.getContentResolver().insert(NGMediaStore.Media.CONTENT_URI, v).getLastPathSegment()));
        }
        service.setPlayQueue(new ArrayPlayQueue(songs, 0, NGMediaStore.Domain.class), false);
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Ready);
        assertEquals("Track 1", title());

        context.getContentResolver().delete(NGMediaStore.Media.getMediaUriById(songs.get(1)), null, null);
        run(100);
        assertEquals(Arrays.asList(songs.get(0), songs.get(2), songs.get(3)), ids());

        command("com.valreVel.player.toggle_shuffle");
        context.getContentResolver().delete(NGMediaStore.Media.getMediaUriById(songs.get(2)), null, null);
        run(100);
        assertEquals(new HashSet<>(Arrays.asList(songs.get(0), songs.get(3))), new HashSet<>(ids()));
        assertEquals(songs.get(0), queue().getItemIdAt(queue().getCurrentPosition()));
        assertEquals("Track 1", title());

        context.getContentResolver().delete(NGMediaStore.Media.getMediaUriById(songs.get(0)), null, null);
        runUntil(() -> "Track 4".equals(title()));
        assertEquals(Arrays.asList(songs.get(3)), ids());

        // a pause keeps the place to resume from in the library, and leaves the song's duration be
        String duration = column(songs.get(3), "Duration");
        service.sessionCallback.onSeekTo(20000);
        runUntil(() -> service.player.getCurrentPosition() >= 19500);
        service.sessionCallback.onPlay();
        run(100);
        service.sessionCallback.onPause();
        run(100);
        assertEquals(service.player.getCurrentPosition(), Long.parseLong(column(songs.get(3), "LastPlayPosition")));
        assertEquals(duration, column(songs.get(3), "Duration"));
    }

    private String column(long mediaId, String column) {
        try (android.database.Cursor c = context.getContentResolver().query(NGMediaStore.Media.getMediaUriById(mediaId), new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Speed and skip silence, sent as session commands as the player screen does, reach the player. */
    @Test
    public void speedAndSkipSilenceReachThePlayer() {
        paused(0);
        android.support.v4.media.session.MediaControllerCompat session = connection().getController();
        Bundle speed = new Bundle();
        speed.putFloat("Speed", 1.5f);
        session.sendCommand("SetSpeed", speed, null);
        run(100);
        assertEquals(1.5f, service.player.getPlaybackParameters().speed, 0);
        speed.putFloat("Speed", 3f);
        session.sendCommand("SetSpeed", speed, null);
        run(100);
        assertEquals(1.5f, service.player.getPlaybackParameters().speed, 0);

        boolean[] skipSilence = new boolean[1];
        session.sendCommand("ToggleSkipSilence", null, new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle data) { skipSilence[0] = data.getBoolean("SkipSilence"); }
        });
        run(100);
        assertTrue(skipSilence[0]);
        assertTrue(service.player.getSkipSilenceEnabled());
        assertTrue(SettingsUtils.isSkipSilence(context));
    }

    /** The sleep timer sets an alarm and shows its notification; when the alarm goes off, playback pauses. */
    @Test
    public void sleepTimerPausesPlaybackWhenItExpires() {
        paused(0);
        Bundle args = new Bundle();
        args.putInt("Minutes", 30);
        connection().getController().sendCommand("SetSleepTimer", args, null);
        run(100);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000, alarm.getTriggerAtMs(), 1000);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(23821984));

        service.sessionCallback.onPlay();
        assertTrue(service.player.getPlayWhenReady());
        controller.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        assertFalse(service.player.getPlayWhenReady());
        assertNull(shadowOf(notifications).getNotification(23821984));
        assertNull(alarms.getNextScheduledAlarm());

        // a tap on the timer's notification cancels it
        connection().getController().sendCommand("SetSleepTimer", args, null);
        run(100);
        assertNotNull(alarms.getNextScheduledAlarm());
        controller.withIntent(shadowOf(shadowOf(notifications).getNotification(23821984).contentIntent).getSavedIntent()).startCommand(0, 3);
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(23821984));
    }

    /** Sets repeat one, so that a playing song keeps playing (the test's audio output takes a song at once). */
    void repeatOne() {
        command("com.valreVel.player.toggle_repeat");
        command("com.valreVel.player.toggle_repeat");
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, queue().getRepeatMode());
    }

    Notification notification() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(43894823);
    }

    String notificationTitle() {
        return notification() == null ? null : notification().extras.getString(Notification.EXTRA_TITLE);
    }

    /** The session and the notification show the current song; the notification's buttons control playback. */
    @Test
    public void sessionAndNotificationShowTheCurrentSong() {
        paused(0);
        repeatOne();
        MediaSessionConnection connection = connection();
        assertEquals("Song 1", connection.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        connection.getTransportControls().play();
        runUntil(() -> notification() != null && service.playState == AudioPlayerService.PlayState.Playing);
        assertEquals("Song 1", notificationTitle());

        controller.withIntent(shadowOf(action(notification(), "Next").actionIntent).getSavedIntent()).startCommand(0, 2);
        runUntil(() -> "Song 2".equals(notificationTitle()));
        assertEquals("Song 2", notificationTitle());
        assertEquals("Song 2", connection.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        controller.withIntent(shadowOf(action(notification(), "Pause").actionIntent).getSavedIntent()).startCommand(0, 3);
        runUntil(() -> !service.player.getPlayWhenReady());
        assertFalse(service.player.getPlayWhenReady());
    }

    static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions)
            if (title.contentEquals(action.title)) return action;
        throw new AssertionError(title + " not in the notification");
    }

    /** Media buttons reach the player through MediaButtonReceiver and the session: next, then play/pause. */
    @Test
    public void mediaButtonsControlPlayback() {
        paused(0);
        repeatOne();
        new MediaButtonReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Playing);
        assertEquals("Song 2", title());
        new MediaButtonReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        runUntil(() -> !service.player.getPlayWhenReady());
        assertFalse(service.player.getPlayWhenReady());
    }

    /** A Bluetooth A2DP device that connects starts playback, only when the setting says so. */
    @Test
    public void bluetoothConnectionStartsPlaybackWhenSet() {
        paused(0);
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        new BluetoothStateChangeReceiver().onReceive(context, connected);
        run(1000);
        assertFalse(service.player.getPlayWhenReady());

        SettingsUtils.setBluetoothAutoplay(context, true);
        new BluetoothStateChangeReceiver().onReceive(context, connected);
        runUntil(() -> service.player.getPlayWhenReady());
        assertTrue(service.player.getPlayWhenReady());
    }

    /** The widgets show the playing song; their buttons send the player's actions to the service. */
    @Test
    public void widgetsShowTheSongAndTheirButtonsWork() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int small = widgets.createWidget(SmallWidgetProvider.class, R.layout.small_widget);
        int dark = widgets.createWidget(SmallDarkWidgetProvider.class, R.layout.small_dark_widget);
        int large = widgets.createWidget(LargeWidgetProvider.class, R.layout.large_widget);
        paused(0);
        runUntil(() -> "Song 1".equals(((TextView) widgets.getViewFor(large).findViewById(R.id.title)).getText().toString()));
        for (int id : new int[] { small, dark, large })
            assertEquals("Song 1", ((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString());

        widgets.getViewFor(large).findViewById(R.id.button_next).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (AudioPlayerService.SERVICE_INTERFACE.equals(next.getAction()))
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.valreVel.player.next", next.getAction());
        controller.withIntent(next).startCommand(0, 2);
        runUntil(() -> "Song 2".equals(((TextView) widgets.getViewFor(small).findViewById(R.id.title)).getText().toString()));
        assertEquals("Song 2", ((TextView) widgets.getViewFor(small).findViewById(R.id.title)).getText().toString());
    }

    /** A podcast episode whose feed item has no title shows on the widget by its podcast's name. */
    @Test
    public void widgetShowsAnEpisodeWithoutATitle() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int large = widgets.createWidget(LargeWidgetProvider.class, R.layout.large_widget);
        ContentValues podcast = new ContentValues();
        podcast.put("Title", "The Show");
        podcast.put("FeedUrl", "http://127.0.0.1/show.xml");
        ContentValues episode = new ContentValues();
        episode.put("PodcastId", Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), podcast).getLastPathSegment()));
        episode.put("SourceUri", "http://127.0.0.1/episode.wav");
        episode.put("Location", new File(context.getFilesDir(), "song1.wav").getPath());
        long id = Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Episodes.getEpisodesUri(), episode).getLastPathSegment());
        service.setPlayQueue(new ArrayPlayQueue(Arrays.asList(id), 0, NGPodcastStore.Domain.class), false);
        runUntil(() -> " - The Show".equals(((TextView) widgets.getViewFor(large).findViewById(R.id.title)).getText().toString()));
        assertEquals(" - The Show", ((TextView) widgets.getViewFor(large).findViewById(R.id.title)).getText().toString());
    }

    /**
     * Replay 10 s and forward 30 s move from the position, and a forward past the end is ignored;
     * "previous" goes to the song before near the start of a song and restarts it after 5 s.
     */
    @Test
    public void replayForwardAndPrevious() {
        paused(1);
        repeatOne();
        command("com.valreVel.player.previous");
        assertEquals(0, queue().getCurrentPosition());
        runUntil(() -> "Song 1".equals(title()) && service.playState == AudioPlayerService.PlayState.Playing);
        command("com.valreVel.player.next");
        runUntil(() -> "Song 2".equals(title()) && service.playState == AudioPlayerService.PlayState.Playing);
        command("com.valreVel.player.pause");
        runUntil(() -> !service.player.getPlayWhenReady());

        android.support.v4.media.session.MediaControllerCompat session = connection().getController();
        service.sessionCallback.onSeekTo(20000);
        runUntil(() -> service.player.getCurrentPosition() >= 19500);
        session.sendCommand("Replay10", null, null);
        runUntil(() -> service.player.getCurrentPosition() < 15000);
        assertEquals(10000, service.player.getCurrentPosition(), 500);
        session.sendCommand("Forward30", null, null);
        runUntil(() -> service.player.getCurrentPosition() > 35000);
        assertEquals(40000, service.player.getCurrentPosition(), 500);
        session.sendCommand("Forward30", null, null);
        run(100);
        assertEquals(40000, service.player.getCurrentPosition(), 500);

        command("com.valreVel.player.previous");
        assertEquals(1, queue().getCurrentPosition());
    }

    /** A seek past the audio loaded so far reads the song again from the new position. */
    @Test
    public void seekPastTheLoadedAudio() throws IOException {
        writeWav(new File(context.getFilesDir(), "song3.wav"), 180);
        paused(2);
        service.sessionCallback.onSeekTo(150000);
        runUntil(() -> service.player.getCurrentPosition() >= 149500 && service.playState == AudioPlayerService.PlayState.Ready);
        assertEquals(150000, service.player.getCurrentPosition(), 500);
        assertEquals(180000, service.player.getDuration(), 500);
    }

    /** A song that can't be read is skipped while the queue plays; a paused queue stops at it. */
    @Test
    public void unreadableSongIsSkippedWhilePlaying() throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "song1.wav"))) {
            out.write(new byte[4096]);
        }
        service.setPlayQueue(new ArrayPlayQueue(Arrays.asList(1L, 2L, 3L), 0, WavDomain.class), false);
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Error);
        assertEquals(AudioPlayerService.PlayState.Error, service.playState);
        assertEquals(0, queue().getCurrentPosition());

        service.setPlayQueue(new ArrayPlayQueue(Arrays.asList(1L, 2L, 3L), 0, WavDomain.class), true);
        // the queue moves on before the service takes up the next song
        runUntil(() -> queue().getCurrentPosition() > 0 && title() != null && !"Song 1".equals(title()));
        assertEquals("Song 2", title());
    }

    /**
     * SuperSound settings reach the audio output once the user has SuperSound (here a pro purchase
     * made by the test); without it the player keeps the default, which leaves the audio as it is.
     */
    @Test
    public void superSoundSettingsReachTheAudioOutput() {
        int[] peak = new int[1];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() >= 2)
                peak[0] = Math.max(peak[0], Math.abs(samples.getShort()));
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            SuperSoundProcessor.Config quieter = new SuperSoundProcessor.Config.a().e(true).f(-12).a();
            SettingsUtils.setSuperSoundConfig(context, quieter);
            paused(0);
            repeatOne();
            command("com.valreVel.player.play");
            runUntil(() -> peak[0] > 0);
            run(200);
            assertEquals(8000, peak[0], 100);

            PlayStore.addPurchase("pro", 1L);
            SettingsUtils.setSuperSoundConfig(context, quieter);
            run(200);
            peak[0] = 0;
            run(200);
            assertEquals(8000 * Math.pow(10, -12 / 20.0), peak[0], 100);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
            PlayStore.clear();
        }
    }

    /** When the screen turns off while a song plays, the player opens over the lock screen if the setting says so; its unlock button closes it. */
    @Test
    public void screenOffOpensTheLockScreenPlayer() {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        paused(0);
        repeatOne();
        command("com.valreVel.player.play");
        runUntil(() -> service.playState == AudioPlayerService.PlayState.Playing);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(10);
        assertNull(app.getNextStartedActivity());

        SettingsUtils.setLockPlayer(context, true);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(10);
        Intent started = app.getNextStartedActivity();
        assertEquals(LockPlayerActivity.class.getName(), started.getComponent().getClassName());
        // its unlock button closes it
        LockPlayerActivity lock = Robolectric.buildActivity(LockPlayerActivity.class, started).setup().get();
        runUntil(() -> lock.mediaController != null && lock.mediaCallback != null);
        lock.findViewById(R.id.button_unlock).performClick();
        assertTrue(lock.isFinishing());
        app.clearNextStartedActivities(); // the player screen's permission request

        command("com.valreVel.player.pause");
        runUntil(() -> !service.player.getPlayWhenReady());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(10);
        assertNull(app.getNextStartedActivity());
    }
}
