/*
 * Checks first-start routing: with the first-launch flag set, the launcher intent makes
 * HomeActivity finish and start FirstLaunchActivity, whose skip button starts HomeActivity,
 * finishes the onboarding and clears the flag.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The onboarding screen of the first start. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchActivityTest {
    /** The launcher's first start opens the onboarding; skipping the sign-in opens the home screen, and the onboarding is not shown again. */
    @Test
    public void skipOpensTheHomeScreenOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Precondition: the application is fresh in each Robolectric test, so the first-launch
        // flag starts set.
        assertTrue(FirstLaunchActivity.Companion.isFirstLaunch(context));
        // Only create() is run; HomeActivity has already finished and started the onboarding by
        // then.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).create().get();
        assertTrue(home.isFinishing());
        Intent onboarding = shadowOf(home).getNextStartedActivity();
        assertEquals(FirstLaunchActivity.class.getName(), onboarding.getComponent().getClassName());
        FirstLaunchActivity activity = Robolectric.buildActivity(FirstLaunchActivity.class, onboarding).setup().get();
        activity.findViewById(R.id.google_skip).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The flag is cleared by the skip, so a later launcher start goes past the onboarding.
        assertFalse(FirstLaunchActivity.Companion.isFirstLaunch(context));
    }
}
