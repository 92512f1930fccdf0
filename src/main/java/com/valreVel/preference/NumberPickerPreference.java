/*
 * Dialog preference holding one int with configurable min and max bounds, shown through the number
 * picker dialog layout. Initial setup and state restore both change the value through setValue,
 * which persists it and notifies listeners. When the preference is not persistent, the value
 * survives configuration changes through the nested SavedState parcel.
 */
package com.valreVel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.valreVel.androidPlayerPro.R;

import unnamed.Styleables;

public class NumberPickerPreference extends DialogPreference {
    /**
     * Stays false until the first setValue call, so that call persists its value even when it
     * equals the field's default of 0.
     */
    public boolean valueSet;
    public int value;
    public int maxValue;
    public int minValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.number_picker_dialog);
        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.numberPickerPreference, 0, 0);
        try {
            // Indices 0 and 1 follow the order of Styleables.numberPickerPreference; unset
            // attributes give max 100 and min 0.
            maxValue = a.getInt(0, 100);
            minValue = a.getInt(1, 0);
        } finally {
            a.recycle();
        }
    }

    public void setValue(int newValue) {
        boolean changed = value != newValue;
        // Example: on a fresh preference, setValue(0) finds changed false but valueSet false, so 0
        // is persisted with no change notification; a second setValue(0) then does nothing.
        if(changed || !valueSet) {
            value = newValue;
            valueSet = true;
            if(shouldPersist()) {
                persistInt(value);
            }
            if(changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setValue(myState.value);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field value is the fallback if nothing is persisted;
        // otherwise defaultValue is the Integer returned by onGetDefaultValue.
        setValue(restoreValue ? getPersistedInt(value) : ((Integer) defaultValue));
    }

    public static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        public int value;

        public SavedState(Parcel source) {
            super(source);
            // Reads must follow the order writeToParcel writes: super state first, then value.
            value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }
    }
}
