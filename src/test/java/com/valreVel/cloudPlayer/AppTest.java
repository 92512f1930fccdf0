/*
 * Checks that the application under test is the app's App class and that its start-up work ran.
 * The first test also follows the current activity through resume and pause and inspects the
 * restart intent. The second test shows that the list-view choice falls back to the
 * DefaultToListView setting when no per-screen value is stored.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** The manifest's Application starts and sets up what its onCreate sets up. */
    @Test
    public void applicationStartsAndTracksTheActivityInFront() {
        App app = (App) RuntimeEnvironment.getApplication();
        // A positive first-launch time shows that onCreate recorded it; the default of 0 would
        // mean it did not.
        assertTrue(AppPreferences.getLong(app, "FirstLaunchTime", 0) > 0);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Activity.class, app.getCurrentActivityClass());
        controller.pause();
        assertNull(app.getCurrentActivityClass());

        Intent restart = app.getRestartIntent();
        // The intent may name the app by package or by component, so either is accepted. It must
        // carry FLAG_ACTIVITY_NEW_TASK, because it is started from the application rather than
        // from an activity.
        assertEquals(app.getPackageName(), restart.getPackage() != null ? restart.getPackage() : restart.getComponent().getPackageName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A setting written through AppPreferences is read back by the list screens' view-mode choice. */
    @Test
    public void defaultToListViewSettingIsReadByTheListModes() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertFalse(App.isAlbumsListView());
        AppPreferences.putBoolean(app, "DefaultToListView", true);
        assertTrue(App.isAlbumsListView());
        assertTrue(App.appManager.getPlaylistsListMode());
        App.setAlbumsListView(false);
        assertFalse(App.isAlbumsListView());
        // a reset of the per-screen choices brings back the default
        AppPreferences.resetAll(app, new String[]{"AlbumsListView"});
        // resetAll removes the per-screen key, so the value falls back to DefaultToListView, which
        // is still true. resetExcept then removes every other key, including that default.
        assertTrue(App.isAlbumsListView());
        AppPreferences.resetExcept(app, new String[]{"AlbumsListView"});
        assertFalse(AppPreferences.contains(app, "DefaultToListView"));
    }
}
