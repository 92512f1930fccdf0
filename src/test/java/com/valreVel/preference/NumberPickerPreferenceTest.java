/*
 * Builds NumberPickerPreference from an attribute set and checks its default and limits, and that
 * a value it is given is stored and then read back by a second instance.
 */
package com.valreVel.preference;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerPreferenceTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Key, default 30, minimum 5 and maximum 60 come in as attributes, the way a preferences
     * layout would set them.
     */
    final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.key, "bookmark_threshold")
            .addAttribute(android.R.attr.defaultValue, "30")
            .addAttribute(R.attr.minValue, "5").addAttribute(R.attr.maxValue, "60").build();

    /**
     * Each call makes a new manager, screen and preference, but all of them use the context's
     * default shared preferences, which is where the second instance finds the stored value.
     */
    NumberPickerPreference addToScreen() {
        PreferenceManager manager = new PreferenceManager(context);
        PreferenceScreen screen = manager.createPreferenceScreen(context);
        NumberPickerPreference preference = new NumberPickerPreference(context, attrs);
        screen.addPreference(preference);
        return preference;
    }

    @Test
    public void startsAtItsDefaultAndKeepsTheValueItIsGiven() {
        NumberPickerPreference first = addToScreen();
        assertEquals(30, first.value);
        assertEquals(5, first.minValue);
        assertEquals(60, first.maxValue);
        first.setValue(45);
        // Reading with getInt shows the value is stored as an int under the key.
        assertEquals(45, PreferenceManager.getDefaultSharedPreferences(context).getInt("bookmark_threshold", 0));
        // A fresh instance starts from the stored 45, not the default 30.
        assertEquals(45, addToScreen().value);
    }
}
