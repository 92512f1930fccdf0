package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import org.robolectric.RuntimeEnvironment;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.plutonisoft.platinum.MediaController;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.qualcomm.qce.allplay.clicksdk.AllPlayControllerInternal;
import com.valreVel.cloudPlayer.SettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The UPnP and Fire TV providers publish the stand-in devices as routes, and a selected route takes remote-playback requests. */
@RunWith(RobolectricTestRunner.class)
public class RouteProvidersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // the framework router, whose statics Robolectric resets between tests, is set up again before the androidx one
    private final Object systemRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    private final MediaRouter router = MediaRouter.getInstance(context);
    private Bundle lastResult;

    @After
    public void clearDevices() {
        MediaController.RENDERERS.clear();
        DiscoveryController.PLAYERS.clear();
        SettingsUtils.setAllPlaySupport(context, false);
        PlayerManager.PLAYERS.clear();
        Routes.removeProviders(router);
    }

    private void idle() {
        Routes.idle(router);
    }

    private MediaRouter.RouteInfo discover(String name) {
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        router.addCallback(selector, new MediaRouter.Callback() {}, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        idle();
        return Routes.find(router, name);
    }

    private Bundle send(MediaRouter.RouteInfo route, String action, String sessionId, String itemId, long position) {
        Intent intent = new Intent(action).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        if (MediaControlIntent.ACTION_PLAY.equals(action)) {
            Bundle metadata = new Bundle();
            metadata.putString("android.media.metadata.TITLE", "Song");
            metadata.putString("android.media.metadata.ARTIST", "Artist");
            intent.setDataAndType(Uri.parse("http://127.0.0.1:8080/song.mp3"), "audio/mpeg")
                    .putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
        }
        if (sessionId != null) intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        if (itemId != null) intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position);
        lastResult = null;
        route.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                lastResult = data;
            }
        });
        idle();
        return lastResult;
    }

    private static int state(Bundle result) {
        return MediaItemStatus.fromBundle(result.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS)).getPlaybackState();
    }

    @Test
    public void upnpRendererTakesPlayPauseSeekAndVolume() {
        MediaController.Renderer renderer = new MediaController.Renderer("uuid:renderer-1", "Living Room", "http://127.0.0.1:49152/desc.xml");
        MediaController.RENDERERS.add(renderer);
        PlatinumMediaRouteProvider.initialize(context);
        MediaRouter.RouteInfo route = discover("Living Room");
        assertNotNull(route);
        assertEquals("DLNA", route.getDescription());
        assertEquals(20, route.getVolume());

        route.select();
        idle();
        Bundle played = send(route, MediaControlIntent.ACTION_PLAY, null, null, 0);
        String sessionId = played.getString(MediaControlIntent.EXTRA_SESSION_ID);
        String itemId = played.getString(MediaControlIntent.EXTRA_ITEM_ID);
        assertEquals(MediaItemStatus.PLAYBACK_STATE_BUFFERING, state(played));
        assertEquals("open http://127.0.0.1:8080/song.mp3", renderer.commands.get(0));
        // play follows the open a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertTrue(renderer.commands.contains("play"));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING,
                state(send(route, MediaControlIntent.ACTION_GET_STATUS, sessionId, itemId, 0)));

        send(route, MediaControlIntent.ACTION_PAUSE, sessionId, null, 0);
        assertTrue(renderer.commands.contains("pause"));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED,
                state(send(route, MediaControlIntent.ACTION_GET_STATUS, sessionId, itemId, 0)));
        send(route, MediaControlIntent.ACTION_SEEK, sessionId, itemId, 90500);
        assertTrue(renderer.commands.contains("seek 0:01:30"));

        route.requestSetVolume(25);
        idle();
        assertTrue(renderer.commands.contains("volume Master 50"));
        assertEquals(25, route.getVolume());

        // a play request under a session id that is not the route's own is refused
        assertEquals(null, send(route, MediaControlIntent.ACTION_PLAY, "other", null, 0));
        send(route, MediaControlIntent.ACTION_STOP, sessionId, null, 0);
        assertEquals("stop", renderer.commands.get(renderer.commands.size() - 1));
    }

    @Test
    public void fireTvTakesPlayPauseAndSeek() {
        RemoteMediaPlayer player = new RemoteMediaPlayer("ftv-1", "Fire TV Stick");
        DiscoveryController.PLAYERS.add(player);
        FireTvRouteProvider.registerProvider(context);
        MediaRouter.RouteInfo route = discover("Fire TV Stick");
        assertNotNull(route);
        assertEquals("Fire TV", route.getDescription());

        route.select();
        idle();
        Bundle played = send(route, MediaControlIntent.ACTION_PLAY, null, null, 0);
        String sessionId = played.getString(MediaControlIntent.EXTRA_SESSION_ID);
        String itemId = played.getString(MediaControlIntent.EXTRA_ITEM_ID);
        assertTrue(player.commands.get(0).startsWith("source http://127.0.0.1:8080/song.mp3 "));
        assertTrue(player.commands.get(0).contains("\"description\":\"Artist\""));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING,
                state(send(route, MediaControlIntent.ACTION_GET_STATUS, sessionId, itemId, 0)));

        send(route, MediaControlIntent.ACTION_PAUSE, sessionId, null, 0);
        assertEquals("pause", player.commands.get(player.commands.size() - 1));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED,
                state(send(route, MediaControlIntent.ACTION_GET_STATUS, sessionId, itemId, 0)));
        send(route, MediaControlIntent.ACTION_RESUME, sessionId, null, 0);
        assertEquals("play", player.commands.get(player.commands.size() - 1));
        send(route, MediaControlIntent.ACTION_SEEK, sessionId, itemId, 30000);
        assertEquals("seek Absolute 30000", player.commands.get(player.commands.size() - 1));
    }

    @Test
    public void allPlayZoneTakesPlayPauseSeekAndVolume() throws Exception {
        PlayerManager.PLAYERS.add(new Player("kitchen", "Kitchen"));
        SettingsUtils.setAllPlaySupport(context, true);
        AllPlayProvider.initialize(context);
        MediaRouter.RouteInfo route = discover("Kitchen");
        assertNotNull(route);
        assertEquals("AllPlay", route.getDescription());
        Zone zone = AllPlayControllerInternal.getInstance().getAvailableZones2().get(0);

        route.select();
        idle();
        Bundle played = send(route, MediaControlIntent.ACTION_PLAY, null, null, 0);
        String sessionId = played.getString(MediaControlIntent.EXTRA_SESSION_ID);
        String itemId = played.getString(MediaControlIntent.EXTRA_ITEM_ID);
        assertEquals("play 1 items from 0 at 0", zone.commands.poll(10, TimeUnit.SECONDS));
        idle();
        assertEquals("Song", zone.getPlaylist().getCurrentItem().title);
        assertEquals("http://127.0.0.1:8080/song.mp3", zone.getPlaylist().getCurrentItem().getStreamUrl());
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING,
                state(send(route, MediaControlIntent.ACTION_GET_STATUS, sessionId, itemId, 0)));

        send(route, MediaControlIntent.ACTION_SEEK, sessionId, itemId, 30000);
        assertEquals("seek 30000", zone.commands.poll(10, TimeUnit.SECONDS));
        send(route, MediaControlIntent.ACTION_PAUSE, sessionId, null, 0);
        assertEquals("pause", zone.commands.poll(10, TimeUnit.SECONDS));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED,
                state(send(route, MediaControlIntent.ACTION_GET_STATUS, sessionId, itemId, 0)));
        send(route, MediaControlIntent.ACTION_RESUME, sessionId, null, 0);
        assertEquals("play", zone.commands.poll(10, TimeUnit.SECONDS));

        route.requestSetVolume(30);
        idle();
        assertEquals("volume 30", zone.commands.poll(10, TimeUnit.SECONDS));
        assertEquals(30, route.getVolume());
    }
}
