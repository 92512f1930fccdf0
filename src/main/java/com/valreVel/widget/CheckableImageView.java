/*
 * Image view that keeps a checked flag and, while checked, dims its image and draws an optional
 * checkmark drawable centred on top. The checked flag enters Android's drawable-state system
 * through onCreateDrawableState, so state_checked selectors apply, and drawableStateChanged passes
 * the state on to a stateful checkmark. The checkmark's bounds are recomputed at 70% of the view
 * size on every measure and size change. Any click listener is wrapped so the view toggles before
 * the listener runs.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckableImageView extends AppCompatImageView implements Checkable {

    /**
     * Merged into the drawable state only while checked.
     */
    public static final int CHECKED_STATE[] = new int[] { android.R.attr.state_checked };

    public boolean checked;
    public Drawable checkmarkDrawable;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.checked = false;
    }

    /**
     * Does nothing when the state does not change. refreshDrawableState re-runs
     * onCreateDrawableState and drawableStateChanged. The Animatable start happens only on
     * becoming checked with animate true; in every other case the view just redraws.
     */
    public void setCheckedAnimated(boolean checked, boolean animate) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();

            Drawable checkmarkDrawable = this.checkmarkDrawable;
            if (checkmarkDrawable != null) {
                if (this.checked && animate && checkmarkDrawable instanceof Animatable) {
                    ((Animatable) checkmarkDrawable).start();
                } else {
                    invalidate();
                }
            }
        }
    }

    public final void updateCheckmarkBounds(int width, int height) {
        Drawable checkmarkDrawable = this.checkmarkDrawable;
        if (checkmarkDrawable == null)
            return;

        // For a 100x60 view: icon 70x42, left 15, top 9, right 85, bottom 51, which centres the
        // icon.
        final int iconWidth = (int) ((double) width * 0.7);
        final int iconHeight = (int) ((double) height * 0.7);

        final int left = (width - iconWidth) / 2;
        final int top = (height - iconHeight) / 2;
        final int right = left + iconWidth;
        final int bottom = top + iconHeight;

        checkmarkDrawable.setBounds(left, top, right, bottom);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The overlay needs an image, a checkmark and the checked state all together.
        if (getDrawable() != null && checkmarkDrawable != null && checked) {
            // Draw a semi transparent black over the icon
            canvas.drawARGB(0x90, 0, 0, 0);
            try {
                checkmarkDrawable.draw(canvas);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable checkmarkDrawable = this.checkmarkDrawable;
        if (checkmarkDrawable != null && checkmarkDrawable.isStateful()) {
            checkmarkDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        Drawable checkmarkDrawable = this.checkmarkDrawable;
        if (checkmarkDrawable != null)
            checkmarkDrawable.jumpToCurrentState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Requesting one extra slot leaves room for mergeDrawableStates to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE);

        return drawableState;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateCheckmarkBounds(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldwidth, int oldheight) {
        super.onSizeChanged(w, h, oldwidth, oldheight);
        updateCheckmarkBounds(w, h);
    }

    public void setChecked(boolean checked) {
        setCheckedAnimated(checked, false);
    }

    public void setCheckmarkDrawable(Drawable checkmarkDrawable) {
        Drawable oldCheckmark = this.checkmarkDrawable;
        if (oldCheckmark == checkmarkDrawable)
            return;

        if (oldCheckmark != null) {
            // Clearing the callback and unscheduling stop the old drawable from invalidating or
            // animating this view.
            oldCheckmark.setCallback(null);
            unscheduleDrawable(this.checkmarkDrawable);
        }

        this.checkmarkDrawable = checkmarkDrawable;
        if (checkmarkDrawable != null) {
            // With setCallback(this) and verifyDrawable accepting the checkmark, its invalidations
            // and scheduled frames reach this view.
            checkmarkDrawable.setCallback(this);
            if (checkmarkDrawable.isStateful())
                checkmarkDrawable.setState(getDrawableState());
        }

        // The relayout runs onMeasure, which sizes the new checkmark through
        // updateCheckmarkBounds.
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // toggle runs before the caller's listener, so isChecked already returns the new state
        // inside onClick.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
                listener.onClick(v);
            }
        });
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || (who == checkmarkDrawable);
    }
}
