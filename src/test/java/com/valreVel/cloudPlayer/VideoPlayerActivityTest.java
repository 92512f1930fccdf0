/*
 * Plays a short WAV clip through VideoPlayerActivity, opened with the clip's URI as the intent
 * data, from two sources: a local file and a loopback HTTP server. runUntil advances the player's
 * loopers and the main looper together, because loading, seeking and reaching the end happen on
 * the player's thread while the UI reacts on the main one. The file test adds the storage
 * permission step and then exercises the play/pause button, the seek bar listener and media key
 * events. The HTTP test only checks that the stream loads with no permission request.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;
import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /** Opened as BasePlayerActivity.openVideoPlayer opens it: the item's URI as the intent's data. */
    private static VideoPlayerActivity open(Uri uri) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, VideoPlayerActivity.class).setData(uri);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /**
     * Runs the activity's and the player's loopers until the condition holds: at least 30 s of play
     * time, and while a socket read is under way at most 20 s on the clock.
     */
    private static void runUntil(BooleanSupplier done) {
        // The loop keeps going while the condition is false and either fewer than 3000 steps have
        // run or the 20 s wall-clock deadline has not passed; 3000 steps of 10 ms give at least 30
        // s of looper time.
        long deadline = System.nanoTime() + 20_000_000_000L;
        for (int step = 0; !done.getAsBoolean() && (step < 3000 || System.nanoTime() < deadline); step++) {
            // Each other looper is drained in full, but the main looper is only moved 10 ms per
            // step, so timed UI updates advance in step with playback.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * A file: the player asks for storage access, then takes the file; the play/pause button, the
     * seek bar and the media keys reach the player, and playing to the end closes the screen.
     */
    @Test
    public void playsAFileAndTakesPausePlayAndSeek() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = new File(context.getFilesDir(), "clip.wav");
        // The clip is 20 seconds long, as the duration asserts below expect.
        AudioPlayerServiceTest.writeWav(clip, 20);
        Uri uri = Uri.fromFile(clip);

        VideoPlayerActivity activity = open(uri);
        // A file URI makes the activity ask for storage access, and no player exists until the
        // answer arrives.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.player);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted first and the result is then delivered by hand, since no
        // dialog runs under the test runner.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Player player = activity.player;
        assertSame(player, activity.playerView.getPlayer());
        // The player starts with playWhenReady set, and the button clears it, so the clip loads
        // paused.
        assertTrue(player.getPlayWhenReady());
        activity.findViewById(R.id.button_playpause).performClick();
        assertFalse(player.getPlayWhenReady());

        runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(uri, player.getCurrentMediaItem().playbackProperties.uri);
        assertEquals(20000, player.getDuration(), 100);
        assertEquals("00:20", activity.timeTotalView.getText().toString());

        SeekBar seekBar = activity.findViewById(android.R.id.progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Progress 500 with fromUser true is expected to land at 10000 ms, halfway through the
        // 20000 ms clip.
        listener.onProgressChanged(seekBar, 500, true);
        listener.onStopTrackingTouch(seekBar);
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() >= 9900);
        assertEquals(10000, player.getCurrentPosition(), 100);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // A key-down for media play leaves the player paused, while the key-up starts it, so the
        // key takes effect on release.
        assertFalse(player.getPlayWhenReady());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(player.getPlayWhenReady());
        // About 10 s of clip remain after the seek; reaching its end should put the player in
        // STATE_ENDED and close the activity.
        runUntil(activity::isFinishing);
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    }

    /** An http address: the player streams it from the server, with no storage request. */
    @Test
    public void streamsAnHttpAddress() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.wav");
        AudioPlayerServiceTest.writeWav(clip, 20);
        byte[] body = Files.readAllBytes(clip.toPath());
        // Port 0 lets the system choose a free port, and backlog 0 keeps the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The fixed length matches the body, so the player gets a Content-Length for the clip.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.wav");
            VideoPlayerActivity activity = open(uri);
            assertNull(shadowOf(activity).getLastRequestedPermission());
            Player player = activity.player;
            // Loading paused is enough here, because the test only needs STATE_READY and the
            // duration.
            player.setPlayWhenReady(false);
            runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
            assertEquals(uri, player.getCurrentMediaItem().playbackProperties.uri);
            assertEquals(20000, player.getDuration(), 100);
        } finally {
            // Stopping with no delay in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }
}
