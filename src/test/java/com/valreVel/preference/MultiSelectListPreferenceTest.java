/*
 * Checks that MultiSelectListPreference keeps its selected values when onRestoreInstanceState is
 * handed the framework's own saved-state class rather than a state object of its own.
 */
package com.valreVel.preference;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcelable;
import android.view.AbsSavedState;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectListPreferenceTest {
    @Test
    public void keepsItsValuesWhenHandedTheFrameworkPreferenceState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MultiSelectListPreference preference = new MultiSelectListPreference(context);
        preference.setKey("folders");
        // Attaching it to a screen gives it a PreferenceManager under the key folders before
        // values are set.
        new PreferenceManager(context).createPreferenceScreen(context).addPreference(preference);
        preference.setValues(Set.of("Music", "Podcasts"));

        // The framework's SavedState is a nested, non-public class, so it is built by reflection
        // around the empty superstate.
        Constructor<?> frameworkState = Class.forName("android.preference.MultiSelectListPreference$SavedState")
                .getDeclaredConstructor(Parcelable.class);
        frameworkState.setAccessible(true);
        preference.onRestoreInstanceState((Parcelable) frameworkState.newInstance(AbsSavedState.EMPTY_STATE));

        // The values must be unchanged after the restore.
        assertEquals(Set.of("Music", "Podcasts"), preference.getValues());
    }
}
