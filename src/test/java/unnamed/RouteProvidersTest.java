/*
 * Drives the UPnP route provider through androidx MediaRouter. A renderer placed in
 * MediaController.RENDERERS is found by an active scan for remote-playback routes, selected, and
 * sent control intents. Each send idles the router's loopers through Routes and returns the result
 * Bundle, or null when no result came. After each test the renderer list and the providers are
 * cleared, because the router outlives the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import org.robolectric.RuntimeEnvironment;

import com.plutonisoft.platinum.MediaController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A selected route's remote-playback session, through the UPnP provider. */
@RunWith(RobolectricTestRunner.class)
public class RouteProvidersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // the framework router, whose statics Robolectric resets between tests, is set up again before the androidx one
    private final Object systemRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    private final MediaRouter router = MediaRouter.getInstance(context);
    /**
     * Written only by onResult and reset before each send, so a request that gets no result leaves
     * null.
     */
    private Bundle lastResult;

    @After
    public void clearDevices() {
        MediaController.RENDERERS.clear();
        Routes.removeProviders(router);
    }

    private void idle() {
        Routes.idle(router);
    }

    private MediaRouter.RouteInfo discover(String name) {
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        // The active-scan flag has the providers publish their routes; the callback itself does
        // nothing.
        router.addCallback(selector, new MediaRouter.Callback() {}, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        idle();
        // Gives null if no route of that name was published.
        return Routes.find(router, name);
    }

    private Bundle send(MediaRouter.RouteInfo route, String action, String sessionId, String itemId, long position) {
        Intent intent = new Intent(action).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        // Only a play request carries the media URI, its MIME type and title and artist metadata.
        if (MediaControlIntent.ACTION_PLAY.equals(action)) {
            Bundle metadata = new Bundle();
            metadata.putString("android.media.metadata.TITLE", "Song");
            metadata.putString("android.media.metadata.ARTIST", "Artist");
            intent.setDataAndType(Uri.parse("http://127.0.0.1:8080/song.mp3"), "audio/mpeg")
                    .putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
        }
        if (sessionId != null) intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        if (itemId != null) intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        // The content position is sent with every request, 0 throughout this test.
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position);
        lastResult = null;
        // Only onResult is overridden, so a request that fails leaves lastResult null.
        route.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                lastResult = data;
            }
        });
        idle();
        return lastResult;
    }

    /** A selected route refuses a play request under a session that is not its own; stop ends its session. */
    @Test
    public void routeRefusesAnotherSessionsRequest() {
        MediaController.Renderer renderer = new MediaController.Renderer("uuid:renderer-1", "Living Room", "http://127.0.0.1:49152/desc.xml");
        MediaController.RENDERERS.add(renderer);
        PlatinumMediaRouteProvider.initialize(context);
        MediaRouter.RouteInfo route = discover("Living Room");
        route.select();
        idle();
        // The first play has no session id; the session it opens is read from the result and
        // reused for stop.
        String sessionId = send(route, MediaControlIntent.ACTION_PLAY, null, null, 0).getString(MediaControlIntent.EXTRA_SESSION_ID);

        // Null means the route gave no result. The single "open " command below shows the refused
        // play never reached the renderer.
        assertNull(send(route, MediaControlIntent.ACTION_PLAY, "other", null, 0));
        assertEquals(1, renderer.commands.stream().filter(c -> c.startsWith("open ")).count());
        send(route, MediaControlIntent.ACTION_STOP, sessionId, null, 0);
        // Stop must arrive as the renderer's latest command.
        assertEquals("stop", renderer.commands.get(renderer.commands.size() - 1));
    }
}
