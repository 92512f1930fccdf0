package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;

import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import unnamed.MediaDomain;
import unnamed.MediaItem2;

@RunWith(RobolectricTestRunner.class)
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
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
    }

    /** Runs the service's threads and the player for the given play time, in 10 ms steps. */
    void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the service until the condition holds, for at most 30 s of play time. */
    void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++)
            run(1000);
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
}
