/*
 * Checks the upgrade entry in a player screen's drawer from start to finish. SongsActivity is set
 * up with its audio service refusing to bind, and every activity started during setup is drained.
 * The test then confirms the upgrade item and its badge (the item's action view) are visible,
 * opens the store through the item and captures the intent it starts. It shows the store from that
 * intent, resumes the player screen and expects the badge to be gone.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The drawer of a player screen offers the store to an unpaid user, with a badge while the store has news. */
@RunWith(RobolectricTestRunner.class)
public class StoreFromPlayerTest {

    @Test
    public void drawerUpgradeOpensTheStoreAndTheBadgeGoesOnceSeen() {
        Application app = RuntimeEnvironment.getApplication();
        ArtworkCache.getInstance(app);
        // Unbindable makes binding to the audio service fail, so the player screen runs without a
        // connected service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        ActivityController<SongsActivity> controller = Robolectric.buildActivity(SongsActivity.class).setup();
        SongsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        NavigationView drawer = activity.findViewById(R.id.navigation);
        MenuItem upgrade = drawer.getMenu().findItem(R.id.nav_upgrade);
        assertTrue(upgrade.isVisible());
        assertEquals(View.VISIBLE, upgrade.getActionView().getVisibility());

        // Because every earlier start was drained, the next started intent is the one the upgrade
        // item sends; idling 250 ms lets a delayed start run.
        drawer.getMenu().performIdentifierAction(R.id.nav_upgrade, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());

        // the store, once open, has no news left: back on the player screen the badge is gone
        controller.pause();
        // The player screen is paused while the store is set up and then resumed, so the badge is
        // read after the player screen has resumed.
        Robolectric.buildActivity(StoreActivity.class, store).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        assertEquals(View.GONE, upgrade.getActionView().getVisibility());
    }
}
