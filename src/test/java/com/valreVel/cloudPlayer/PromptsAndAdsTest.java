/*
 * Drives the app under Robolectric as an unpaid user who starts it from the launcher. Each test
 * builds HomeActivity, then builds whatever screen it started, and checks the rate prompt, the
 * upgrade banner, the ad-bearing radio list and the consent state. setUp creates a real
 * AudioPlayerService, gives its media session to SessionRoute and makes bindService return the
 * service's browse binder, so screens connect to the in-process player. The MediaSessionConnection
 * singleton is cleared before and after each test, and tearDown also clears PlayStore purchases,
 * so tests do not share a connection or a purchase.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PlayStore;
import com.valreVel.androidPlayerPro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import radiotime.DirectoryServer;
import unnamed.AdInsertingAdapter;
import unnamed.AppPreferences;

/** An unpaid user's prompts, screens with ads (the ad service has no fill) and the consent path, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SessionRoute.Controller.class, SessionRoute.Transport.class })
public class PromptsAndAdsTest {
    // One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used to backdate the stored
    // first-launch and last-interstitial times.
    private static final long DAY = 86_400_000L;
    private Application app;
    private ServiceController<AudioPlayerService> player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so the launcher already reads FirstLaunchDisplayed
        // as true.
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        // Granted up front, so the shadow application reports the permission as held whenever a
        // screen checks it.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player = Robolectric.buildService(AudioPlayerService.class).create();
        // SessionRoute's shadows forward every controller call to this session, so it must be set
        // before any screen creates a controller.
        SessionRoute.session = player.get().mediaSession;
        // Under Robolectric a bind to AudioPlayerService would otherwise get no binder; here it
        // receives the binder the service returns for the browse action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                player.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        // Cleared here as well as in tearDown, so the first test of the class also starts without
        // a leftover connection.
        resetSessionConnection();
    }

    @After
    public void tearDown() throws Exception {
        // The player is destroyed before the purchases and the connection are cleared.
        player.destroy();
        PlayStore.clear();
        resetSessionConnection();
    }

    /** The app's session connection is process-wide: each test connects afresh. */
    private static void resetSessionConnection() throws Exception {
        // Reads the private static field by name; the test fails with NoSuchFieldException if
        // MediaSessionConnection has no field called instance.
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        // Runs the queued tasks of every looper once, then moves the main looper's clock 300 ms
        // forward so posts delayed within that window also run; callers repeat it where work
        // passes between threads.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The launcher opens the start screen, as a user starting the app sees it. */
    private BasePlayerActivity startScreen() throws Exception {
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The intent HomeActivity started; if it started none this is null and the next line
        // fails.
        Intent start = shadowOf(app).getNextStartedActivity();
        // Builds whichever class the intent names, passing the intent so its extras arrive;
        // asSubclass throws ClassCastException if that class is not a BasePlayerActivity.
        BasePlayerActivity screen = (BasePlayerActivity) Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(BasePlayerActivity.class), start).setup().get();
        idle();
        return screen;
    }

    /** A week after the first start the rate prompt shows, once; the drawer's upgrade button opens the store. */
    @Test
    public void rateAndUpgradePromptsShowWhenDueAndAct() throws Exception {
        // Backdated one day: the prompt is not yet due, so no fragment carries the RateAppDialog
        // tag.
        AppPreferences.putLong(app, "FirstLaunchTime", System.currentTimeMillis() - DAY);
        assertNull(startScreen().getSupportFragmentManager().findFragmentByTag("RateAppDialog"));

        // Eight days back is past the due point that one day did not reach, so the start screen
        // adds the dialog fragment.
        AppPreferences.putLong(app, "FirstLaunchTime", System.currentTimeMillis() - 8 * DAY);
        BasePlayerActivity screen = startScreen();
        DialogFragment rate = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("RateAppDialog");
        rate.getDialog().findViewById(R.id.positive).performClick();
        idle();
        // The store is opened by a market URI built from this app's package name, not by an in-app
        // screen.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
        // A third start after the prompt was acted on shows no prompt, which is the once-only
        // rule.
        assertNull(startScreen().getSupportFragmentManager().findFragmentByTag("RateAppDialog"));

        TextView upgrade = screen.findViewById(R.id.navigation).findViewById(R.id.upgrade_banner);
        assertEquals(app.getString(R.string.upgrade), upgrade.getText().toString());
        upgrade.performClick();
        idle();
        // Unlike the rate prompt, the banner opens the in-app StoreActivity.
        assertEquals(StoreActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // bought, the drawer offers no upgrade
        PlayStore.addPurchase("pro", 1L);
        // After a "pro" purchase a fresh start screen has no upgrade_banner view at all, so
        // findViewById returns null rather than a hidden banner.
        assertNull(startScreen().findViewById(R.id.navigation).findViewById(R.id.upgrade_banner));
    }

    /** Radio as the start screen, its interstitial due: the ad service fills nothing, the lists and playback work. */
    @Test
    public void adScreensShowNoAdAndKeepWorking() throws Exception {
        // Serves the stations stub from a local server; the finally block stops it even when an
        // assertion fails.
        DirectoryServer directory = new DirectoryServer(new File("stubs/radiotime/stations.json"));
        try {
            AppPreferences.putString(app, "RadioTimeBaseUrl", directory.getBaseUrl());
            // With "radio" as the default screen, the launcher starts the radio screen.
            AppPreferences.putString(app, "DefaultScreen", "radio");
            // Two days since the last interstitial makes one due; with no fill, getInterstitialAd
            // below stays null.
            AppPreferences.putLong(app, "RadioActivityLastInterstitialAd", System.currentTimeMillis() - 2 * DAY);
            BasePlayerActivity radio = startScreen();
            tap(rowWhenListed(radio, "Music"));
            View jazz = rowWhenListed(radio, "Jazz");
            // The row's parent list uses the ad-inserting adapter even though no ad arrives.
            assertTrue(((RecyclerView) jazz.getParent()).getAdapter() instanceof AdInsertingAdapter);
            assertNull(BasePlayerActivity.getInterstitialAd(radio));
            tap(jazz);
            tap(rowWhenListed(radio, "Blue Note Radio"));
            // One hundred idle passes, each moving the main clock 300 ms, give the player time to
            // resolve and queue the station.
            for (int i = 0; i < 100; i++) idle();
            // The queue's current item carries the chosen station's id with the RadioTime: prefix.
            assertEquals("RadioTime:s101", player.get().getPlayQueue().getCurrentItem().getId());
        } finally {
            directory.stop();
        }
    }

    private static void tap(View row) {
        row.performClick();
        idle();
    }

    /** Waits (the directory answers on its own thread) until a row of the shown list has the text. */
    private static View rowWhenListed(BasePlayerActivity activity, String text) {
        // Up to 100,000 polls; each idles all loopers and yields so the directory's thread can
        // deliver its answer.
        for (int i = 0; i < 100_000; i++) {
            idle();
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // The list may not exist yet on early polls, so a null list means no rows to check
            // this pass.
            for (int row = 0; list != null && row < list.getChildCount(); row++) {
                TextView line1 = list.getChildAt(row).findViewById(R.id.line1);
                // contentEquals compares against the CharSequence itself, so a styled text still
                // matches its plain characters.
                if (line1 != null && text.contentEquals(line1.getText()))
                    return list.getChildAt(row);
            }
            Thread.yield();
        }
        // Reached only when every poll ran without the text showing.
        throw new AssertionError(text + " not listed");
    }

    /** Due on the start screen, the consent path learns that no form is needed and leaves the screen usable. */
    @Test
    public void consentPathDoesNotBlock() throws Exception {
        BasePlayerActivity screen = startScreen();
        // The default passed is false, so a true result means the preference was written during
        // the start.
        assertTrue(AppPreferences.getBoolean(app, "LocationNotInEEA", false));
        assertNull(screen.consentForm);
        // shouldShowConsent answers false once the location is known to be outside the region
        // needing the form.
        assertFalse(screen.shouldShowConsent(app));
        assertFalse(screen.isFinishing());
    }
}
