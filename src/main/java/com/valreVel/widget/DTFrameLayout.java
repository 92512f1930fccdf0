/*
 * Measures as an ordinary frame unless square is set; then both measure specs become EXACTLY, with
 * the smaller offered dimension as the width and that size plus extraHeight as the height.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.Styleables;

/**
 * Very simple {@link FrameLayout} that can measure itself square, optionally adding extra height.
 * See the styleable DTFrameLayout for available attributes.
 */
public class DTFrameLayout extends FrameLayout {
	public boolean square = false;
	public int extraHeight = 0;

	public DTFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The value at index 0 becomes square and the dimension at index 1 becomes extraHeight,
		// rounded to whole pixels.
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DTFrameLayout);

		try {
			square = a.getBoolean(0, false);
			extraHeight = Math.round(a.getDimension(1, 0));
		} finally {
			a.recycle();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (square) {
			// Example: offered 300 by 500 with extraHeight 40 gives an exact 300 by 340.
			int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(size + extraHeight, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
