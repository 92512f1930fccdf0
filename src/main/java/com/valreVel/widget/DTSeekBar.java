/*
 * Draws an optional background drawable over the inner track area and a progress drawable sized to
 * progress / max, on top of the standard seek bar. On touch, a press that starts outside the
 * accepted area is refused. Once the finger moves more than 100 px above the bar, horizontal
 * movement is scaled down before the standard seek bar handles it, giving finer seeking the higher
 * the finger goes. The dragging flag and dragStartX carry this state between events, and a lifted
 * finger clears it.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.Styleables;

/**
 * A {@link SeekBar} with support for separate progress- and background drawables, and finer
 * seeking while the finger is dragged above the bar.
 */
public final class DTSeekBar extends SeekBar {
    public Drawable backgroundDrawable;
    public Drawable progressDrawable;
    public boolean allowOutsideTouch;
    public volatile boolean dragging;
    public volatile float dragStartX;
    /**
     * Distances above the top edge, in pixels, at which movement is scaled by 0.5, 0.25 and 0.1.
     */
    public final int dragThresholdLow = 100;
    public final int dragThresholdMid = 200;
    public final int dragThresholdHigh = 400;
    public Map<Integer, View> viewCache;

    public DTSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DTSeekBar);

        try {
            progressDrawable = a.getDrawable(Styleables.DTSeekBar_progressDrawable);
            backgroundDrawable = a.getDrawable(Styleables.DTSeekBar_backgroundDrawable);
            allowOutsideTouch = a.getBoolean(Styleables.DTSeekBar_allowOutsideTouch, false);
        } finally {
            a.recycle();
        }

        viewCache = new LinkedHashMap<Integer, View>();
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);

        int x = getPaddingLeft();
        int y = getPaddingTop();
        int w = getWidth() - x - getPaddingRight();
        int h = getHeight() - y - getPaddingBottom();

        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(x, y, x + w, y + h);
            backgroundDrawable.draw(c);
        }

        if (progressDrawable != null) {
            // Example: progress 30 of max 120 on a 400 px track fills 100 px from the left padding
            // edge.
            int fw = (int) Math.floor((double) getProgress() / (double) getMax() * w);
            progressDrawable.setBounds(x, y, x + fw, y + h);
            progressDrawable.draw(c);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ignore touches that start outside the track
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            int iy = (int) ev.getY();
            int ix = (int) ev.getX();

            if (!allowOutsideTouch) {
                // Without outside touch, a press is refused when it lands in the top or bottom
                // padding or at or left of the left padding edge. Refusing the down event means
                // the rest of that gesture does not reach this view.
                if ((iy >= 0 && iy < getPaddingTop())
                        || iy > getHeight() - getPaddingBottom()
                        || ix <= getPaddingLeft()
                        || ix > getWidth() - getPaddingRight()) {
                    return false;
                }
            } else {
                // With outside touch allowed, only presses beyond the view's own bounds are
                // refused, so the padding areas accept a press.
                if (iy < 0 || iy > getHeight() || ix < 0 || ix > getWidth()) {
                    return false;
                }
            }
        }

        // dragStartX is the X where the finger first rose past the low threshold, and every scaled
        // move is measured from it.
        if (!dragging && ev.getY() * -1 > dragThresholdLow) {
            dragging = true;
            dragStartX = ev.getX();
        }

        if (dragging) {
            float f = 1;
            // A negative Y is above the bar, so this is the height above the top edge. Example: Y
            // = −250 gives 250, which picks 0.25.
            int i = (int) ev.getY() * -1;

            if (i > dragThresholdHigh) {
                f = 0.1f;
            } else if (i > dragThresholdMid) {
                f = 0.25f;
            } else if (i > dragThresholdLow) {
                f = 0.5f;
            } else {
                // Falling back within 100 px ends fine seeking, and the event's real X goes
                // through unchanged.
                dragging = false;
            }

            if (dragging) {
                // Example: with a factor of 0.25, a finger 100 px right of dragStartX is reported
                // 25 px right of it.
                float x = (ev.getX() - dragStartX) * f;
                ev.setLocation(dragStartX + x, ev.getY());
            }
        }

        super.onTouchEvent(ev);

        // fine seeking ends when the finger is lifted
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }

        // Always true, so this view keeps receiving the gesture whatever the superclass returned.
        return true;
    }
}
