package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.preference.NumberPickerPreference;

/**
 * The dialog of a NumberPickerPreference: a NumberPicker between the preference's minimum and maximum. OK
 * offers the picked number to the preference's change listener and stores it when the listener accepts.
 */
public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
    private NumberPicker picker;

    public static NumberPickerPreferenceDialog newInstance(String key) {
        NumberPickerPreferenceDialog dialog = new NumberPickerPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        NumberPickerPreference preference = (NumberPickerPreference) getPreference();
        picker = view.findViewById(R.id.number_picker);
        picker.setMinValue(preference.minValue);
        picker.setMaxValue(preference.maxValue);
        picker.setValue(preference.value);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult)
            return;
        picker.clearFocus();
        int value = picker.getValue();
        NumberPickerPreference preference = (NumberPickerPreference) getPreference();
        if (preference.callChangeListener(value))
            preference.setValue(value);
    }
}
