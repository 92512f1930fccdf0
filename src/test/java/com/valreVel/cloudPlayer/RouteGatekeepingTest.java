/*
 * Registers two providers of remote media routes, each fed by an in-memory list holding one
 * device, and checks that picking either route on the songs screen opens StoreActivity and leaves
 * the default route selected until a "pro" purchase exists. setUp fills MediaController.RENDERERS
 * and DiscoveryController.PLAYERS, registers both providers, then builds SongsActivity, whose
 * route callback does the check. select() picks a route by name through Routes, lets the router
 * work, and reports which activity was started; tearDown empties the lists, purchases and
 * providers.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.android.vending.billing.PlayStore;
import com.plutonisoft.platinum.MediaController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FireTvRouteProvider;
import unnamed.PlatinumMediaRouteProvider;
import unnamed.Routes;

/** Routes that casting needs paid for: the player screen's route callback sends an unpaid user to the store. */
@RunWith(RobolectricTestRunner.class)
public class RouteGatekeepingTest {
    /**
     * JUnit creates a new instance for each test, so these initialisers run again before each
     * setUp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // the framework router, whose statics Robolectric resets between tests, is set up again before the androidx one
    private final Object systemRouter = app.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    /**
     * Created after the framework router above, as the comment on that field requires.
     */
    private final MediaRouter router = MediaRouter.getInstance(app);
    private Activity activity;

    @Before
    public void setUp() {
        // Called only to create the cache before the activity needs it; the returned instance is
        // dropped.
        ArtworkCache.getInstance(app);
        // Binding to AudioPlayerService fails here, so the songs screen runs without the player
        // service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        // One renderer whose name, Living Room, is what select() looks up.
        MediaController.RENDERERS.add(new MediaController.Renderer("uuid:renderer-1", "Living Room", "http://127.0.0.1:49152/desc.xml"));
        DiscoveryController.PLAYERS.add(new RemoteMediaPlayer("ftv-1", "Fire TV Stick"));
        // Both providers are registered after their device lists are filled.
        PlatinumMediaRouteProvider.initialize(app);
        FireTvRouteProvider.registerProvider(app);
        // the player screen, started, asks the router for the remote routes
        activity = Robolectric.buildActivity(SongsActivity.class).setup().get();
        // Lets the router deliver the routes found, before the loop below drains the activities
        // started during setup.
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    @After
    public void tearDown() {
        PlayStore.clear();
        MediaController.RENDERERS.clear();
        DiscoveryController.PLAYERS.clear();
        Routes.removeProviders(router);
    }

    private void idle() {
        // Idling goes through Routes so the router's pending work runs before the test reads its
        // state.
        Routes.idle(router);
    }

    /** The activity the selection opened, or null. */
    private String select(String name) {
        // Routes.find must find the named route, or this call throws.
        Routes.find(router, name).select();
        idle();
        // Null when the selection started nothing, which is the paid case.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void unpaidRoutesFallBackToThePhoneAndOpenTheStore() {
        assertEquals(StoreActivity.class.getName(), select("Living Room"));
        // After the unpaid pick the router is back on the phone's default route.
        assertTrue(router.getSelectedRoute().isDefault());
        // Fire TV offers its own upgrade
        assertEquals(StoreActivity.class.getName(), select("Fire TV Stick"));
        assertTrue(router.getSelectedRoute().isDefault());

        // Once the purchase is recorded, the same two selections start no activity and stay
        // selected.
        PlayStore.addPurchase("pro", System.currentTimeMillis());
        assertNull(select("Living Room"));
        assertEquals("Living Room", router.getSelectedRoute().getName());
        assertNull(select("Fire TV Stick"));
        assertEquals("Fire TV Stick", router.getSelectedRoute().getName());
    }
}
