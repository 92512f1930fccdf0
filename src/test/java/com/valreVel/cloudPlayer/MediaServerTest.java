/*
 * Checks what happens when a UPnP renderer is chosen as the media route. AudioPlayerService should
 * tell the renderer to open an HTTP URL on the phone's Wi-Fi address, and that URL should serve
 * the current song with DLNA headers and byte ranges, returning 404 for other paths. A renderer
 * entry is placed in MediaController.RENDERERS so route discovery can find it. The Wi-Fi address
 * is pointed at loopback so the test can fetch the URL itself. run() advances fake time in 10 ms
 * steps, draining every background looper at each step. clearRenderers empties the shared renderer
 * list after the test.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.plutonisoft.platinum.MediaController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import unnamed.PlatinumMediaRouteProvider;

/** A UPnP renderer chosen as the route fetches the playing song over HTTP from the player service. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // the framework router, whose statics Robolectric resets between tests, is set up again before the androidx one
    private final Object systemRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE);

    @After
    public void clearRenderers() {
        // RENDERERS is static, so without this the renderer added here would still be listed in
        // the next test.
        MediaController.RENDERERS.clear();
    }

    private static void run(long millis) {
        // For 100 ms this is ten steps. Each step idles every non-main looper once, then moves the
        // main looper on by 10 ms of fake time.
        for (long t = 0; t < millis; t += 10) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void rendererFetchesTheSongWithDlnaHeaders() throws Exception {
        File song = new File(context.getFilesDir(), "song1.wav");
        AudioPlayerServiceTest.writeWav(song, 2);
        // the phone's Wi-Fi address, which the renderer is given, is this machine's
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The route is found below by this friendly name, "Living Room".
        MediaController.Renderer renderer = new MediaController.Renderer("uuid:renderer-1", "Living Room", "http://127.0.0.1:49152/desc.xml");
        MediaController.RENDERERS.add(renderer);

        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        MediaRouter router = MediaRouter.getInstance(context);
        // Registers for remote-playback routes with an active scan. The empty callback does
        // nothing itself.
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(),
                new MediaRouter.Callback() {}, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        run(100);
        MediaRouter.RouteInfo route = null;
        for (MediaRouter.RouteInfo r : router.getRoutes())
            if ("Living Room".equals(r.getName())) route = r;
        assertNotNull(route);

        // A queue holding one song, id 1, at position 0, resolved through the test's WavDomain.
        service.setPlayQueue(new ArrayPlayQueue(Arrays.asList(1L), 0, AudioPlayerServiceTest.WavDomain.class), true);
        route.select();
        // the screen hands the selected route to the service
        service.setMediaRoute(route);
        // Waits up to 30 rounds of 100 ms, three seconds of fake time, for the renderer to record
        // any command.
        for (int i = 0; i < 30 && renderer.commands.isEmpty(); i++)
            run(100);
        String open = null; // the renderer was last told to open
        // The last open command is kept, in case more than one was recorded.
        for (String command : renderer.commands)
            if (command.startsWith("open ")) open = command;
        // The command itself is the assertion message, so a failure shows what was sent.
        assertTrue(open, open.startsWith("open http://127.0.0.1:"));

        HttpURLConnection connection = (HttpURLConnection) new URL(open.substring("open ".length())).openConnection();
        // The request carries a User-Agent in the form a renderer sends.
        connection.setRequestProperty("User-Agent", "Sonos/57.3");
        assertEquals(200, connection.getResponseCode());
        assertEquals("audio/wav", connection.getContentType());
        assertEquals("Streaming", connection.getHeaderField("transferMode.dlna.org"));
        // The expected value comes from getDlnaProfile with the same arguments, so the check ties
        // the header to that method's output rather than to a fixed string.
        assertEquals(PlatinumMediaRouteProvider.getDlnaProfile(3, "audio/wav"), connection.getHeaderField("contentFeatures.dlna.org"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(song.toPath()), in.readAllBytes());
        }
        // a part of the file, as a renderer asks for when it seeks
        connection = (HttpURLConnection) new URL(open.substring("open ".length())).openConnection();
        connection.setRequestProperty("Range", "bytes=44-");
        assertEquals(206, connection.getResponseCode());
        // For a 1000-byte file this reads "bytes 44-999/1000": the end is the length minus one,
        // and the total is the full length.
        assertEquals("bytes 44-" + (song.length() - 1) + "/" + song.length(), connection.getHeaderField("Content-Range"));
        // a path that is not the current song's is refused
        connection = (HttpURLConnection) new URL(open.substring("open ".length(), open.lastIndexOf('/')) + "/other").openConnection();
        // Only the last path segment differs from the open URL, yet the server answers 404.
        assertEquals(404, connection.getResponseCode());
    }
}
