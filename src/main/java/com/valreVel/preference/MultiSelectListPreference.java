/*
 * Extends the androidx multi-select list preference so it can restore state saved in the framework
 * android.preference SavedState form. The framework SavedState class is looked up once by
 * reflection. When an incoming state is exactly that class, only the super state it wraps goes to
 * the androidx parent. Every restore failure is logged instead of thrown.
 */
package com.valreVel.preference;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.Preference;

public class MultiSelectListPreference extends androidx.preference.MultiSelectListPreference {

    // Framework SavedState class, stays null if it cannot be loaded.
    public static Class<?> savedStateClass;

    static {
        try {
            // Any lookup failure leaves savedStateClass null. The equality check in
            // onRestoreInstanceState is then false, so every state takes the plain restore path.
            savedStateClass = Class.forName("android.preference.MultiSelectListPreference$SavedState");
        } catch (Exception ignored) {
        }
    }

    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(savedStateClass)) {
            // Framework saved state: restore only its super state.
            try {
                // The framework type's own fields are dropped; the cast to AbsSavedState only
                // retrieves the state it wraps.
                super.onRestoreInstanceState(((android.view.AbsSavedState) state).getSuperState());
            } catch (Exception ex) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState SuperState error", ex);
            }
        } else {
            try {
                super.onRestoreInstanceState(state);
            } catch (Exception ex) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState error", ex);
            }
        }
    }
}
