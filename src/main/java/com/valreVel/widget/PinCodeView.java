package com.valreVel.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A field for a numeric pin code; its length (android:maxLength, 4 without one) is the number of digits.
 */
public class PinCodeView extends AppCompatEditText {
    public PinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNumChars() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter)
                return ((InputFilter.LengthFilter) filter).getMax();
        }
        return 4;
    }
}
