/*
 * Sizes an image view from its measured width. With a non-zero extra height, it forces an exact
 * width of the width plus horizontal padding and an exact height of the width plus extraHeight
 * plus vertical padding.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.Styleables;

/**
 * An {@link AppCompatImageView} whose height follows its width plus a configurable extra height.
 */
public class SquareImageView extends AppCompatImageView {

	public int extraHeight = 0;
	
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.SquareImageView);
        try {
        	// Reads the first attribute of the styleable as a dimension, rounded to whole pixels,
        	// with a default of 0. The finally block recycles the array even if the read throws.
        	extraHeight = Math.round(ta.getDimension(0, 0.f));
        } finally {
        	ta.recycle();
        }
    }
    
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // If extraHeight is 0 or either size is 0, the view measures as normal. For example, width
        // 100, extraHeight 20 and no padding give 100 by 120.
        if (extraHeight != 0 && width != 0 && height != 0) {
	        super.onMeasure(MeasureSpec.makeMeasureSpec(getPaddingLeft()+width+getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width + extraHeight + getPaddingTop() + getPaddingBottom(),MeasureSpec.EXACTLY));
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
}
