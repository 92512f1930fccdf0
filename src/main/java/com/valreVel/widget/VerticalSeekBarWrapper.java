/*
 * Lays out a single child SeekBar on its side. onMeasure swaps the width and height specs when
 * asking the child for its size. onSizeChanged gives the bar a width equal to the wrapper's height
 * and offsets it back into the wrapper's bounds. The first child is cast to SeekBar, so it must be
 * one.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import unnamed.ViewUtils;

/**
 * Used to wrap a seekbar to create a seekbar that is aligned vertically with it still being treated
 * as a horizontal one
 */
public class VerticalSeekBarWrapper extends FrameLayout {
    public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		View child = getChildAt(0);
		// If the parent gives an exact width, or there is no child, FrameLayout does the
		// measuring.
		if (child == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

        // Start with the child's desired size.
        child.measure(heightMeasureSpec, widthMeasureSpec);
        
        // The child's height becomes this view's width, and the child's width becomes this view's
        // height.
        int widthSize = child.getMeasuredHeight();
        int heightSize = child.getMeasuredWidth();

        // Take whatever size we got.
        setMeasuredDimension(ViewUtils.resolveSizeAndState(widthSize, widthMeasureSpec, 0),
    			ViewUtils.resolveSizeAndState(heightSize, heightMeasureSpec, 0));

	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		SeekBar seekBar = (SeekBar)getChildAt(0);
		if (seekBar != null) {
        	seekBar.measure(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST));
        	// The smallest band that fits the thumb: the bar's vertical padding plus the thumb
        	// offset on both sides.
        	int thumbSize = seekBar.getPaddingTop() + seekBar.getPaddingBottom() + seekBar.getThumbOffset()*2;

        	ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
        	lp.width = h;
        	lp.height = LayoutParams.WRAP_CONTENT;
			seekBar.setLayoutParams(lp);
			
			// The bar is h wide, so shifting it left by half of h - w centres it horizontally;
			// with w 40 and h 300 that is -130. The vertical shift is half the height left over
			// after a band of max(w, thumbSize), and it is never negative; with thumbSize 30 it is
			// (300 - 40) / 2 = 130.
			ViewUtils.setTranslationX(seekBar, -(h - w)*0.5f);
			ViewUtils.setTranslationY(seekBar, Math.max(0.f, (h - Math.max(w, thumbSize))*0.5f));
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}
}
