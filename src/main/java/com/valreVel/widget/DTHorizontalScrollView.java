/*
 * Makes a horizontal scroller whose content items snap so that an item's centre sits at the view's
 * centre. Each layout pass sizes and spaces the items of the single content ViewGroup, optionally
 * pads it so the end items can be centred, and re-measures it. It then records each item's
 * horizontal midpoint in snapPoints. Lifting a finger or calling moveNext runs snapBy, which
 * scrolls smoothly to a chosen point. Scroll changes report a fractional item position to the
 * listener. Saved state keeps an item index that is scrolled back to after a restore.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import unnamed.Styleables;

/**
 * Extended {@link HorizontalScrollView} that snaps to the closest item when a touch ends. In
 * addition, this class can size, space and center the items of its content.
 */
public class DTHorizontalScrollView extends HorizontalScrollView {
    public ViewGroup contentView;
    public OffsetListener listener;
    /**
     * A value of -1 means unset. The ratio fields, when 0 or more, are multiplied by the current
     * view width on each layout and override the fixed pixel values.
     */
    public int itemWidth = -1;
    public float itemWidthRatio = -1;
    public int itemMargin = -1;
    public float itemMarginRatio = -1;
    public boolean centered = false;
    public int selectedIndex = 0;
    /**
     * Stays null until the first layout; it holds one midpoint per content item, in item order.
     */
    public int[] snapPoints = null;
    public int lastWidthSpec;
    public int lastHeightSpec;
    public float offsetPosition;
    public float centerX;

    public DTHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Missing attributes keep the -1 unset sentinels, and centering stays off.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DTHorizontalScrollView, defStyle, 0);

        try {
            itemWidth = a.getDimensionPixelSize(3, -1);
            itemWidthRatio = a.getFloat(4, -1);
            itemMargin = a.getDimensionPixelSize(1, -1);
            itemMarginRatio = a.getFloat(2, -1);
            centered = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Must run after layout so that item left and right edges are final; it expects the scroll
     * view to have a child at index 0.
     */
    public final void computeSnapPoints() {
        View child = getChildAt(0);

        if (child instanceof ViewGroup) {
            contentView = (ViewGroup) child;

            int count = contentView.getChildCount();
            snapPoints = new int[count];
            for (int i = 0; i < count; i++) {
                child = contentView.getChildAt(i);

                // Example: an item spanning 108 to 972 gives a snap point of 540.
                int mid = (child.getRight() + child.getLeft()) / 2;
                snapPoints[i] = mid;
            }
        } else {
            // When the child is not a ViewGroup, the whole child is one item with a single snap
            // point.
            snapPoints = new int[]{(child.getRight() + child.getLeft()) / 2};
        }
    }

    /**
     * Runs from onLayout, so every change below is applied only when a value actually differs;
     * each setLayoutParams or requestLayout schedules yet another layout pass.
     */
    public final void layoutChildren() {
        View child = getChildAt(0);

        if (!(child instanceof ViewGroup)) {
            return;
        }

        contentView = (ViewGroup) child;
        int count = contentView.getChildCount();

        if (itemWidthRatio >= 0) {
            // Example: a width of 1080 with a ratio of 0.8 gives items 864 px wide.
            itemWidth = Math.round(getWidth() * itemWidthRatio);
        }

        if (itemMarginRatio >= 0) {
            itemMargin = Math.round(getWidth() * itemMarginRatio);
        }

        if (itemWidth >= 0) {
            // First set general width if set
            for (int i = 0; i < count; i++) {
                View v = contentView.getChildAt(i);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp.width != itemWidth) {
                    lp.width = itemWidth;
                    v.setLayoutParams(lp);
                    v.requestLayout();
                }
            }
        }

        if (itemMargin >= 0) {
            // Then handle margins
            for (int i = 0; i < count; i++) {
                View v = contentView.getChildAt(i);
                // Every item must use MarginLayoutParams, or this cast throws.
                MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
                if (lp.leftMargin != itemMargin && lp.rightMargin != itemMargin) {
                    // The first item gets no left margin and the last no right margin, so inner
                    // gaps are 2 × itemMargin while the outer edges stay flush.
                    if (i != 0) {
                        lp.leftMargin = itemMargin;
                    }
                    if (i < count - 1) {
                        lp.rightMargin = itemMargin;
                    }
                    v.setLayoutParams(lp);
                    v.requestLayout();
                }
            }
        }

        // lastly, center if needed
        if (centered) {
            // Pads the content on both sides by half the leftover width so the first and last
            // items can reach the centre. Example: (1080 − 864) / 2 = 108.
            int padding = (getWidth() - itemWidth) / 2;
            if (padding != child.getPaddingLeft() || padding != child.getPaddingRight()) {
                child.setPadding(padding, child.getPaddingTop(), padding, child.getPaddingBottom());
                child.requestLayout();
            }
        }

        int availHeigth = getHeight() - getPaddingBottom() - getPaddingTop();
        int h = MeasureSpec.makeMeasureSpec(availHeigth, MeasureSpec.AT_MOST);
        // A width spec of 0 is UNSPECIFIED, so the content can grow to the sum of its item widths;
        // its height is capped at the view's inner height.
        contentView.measure(0, h);
    }

    public void moveNext() {
        snapBy(1);
    }

    /**
     * Finds the snap point nearest the view centre, then moves offset items from it. 0 realigns
     * the current item and 1 advances to the next one. It never wraps: a target outside the array
     * does nothing.
     */
    public final void snapBy(int offset) {
        // The centre in content coordinates, which is the same space as snapPoints.
        int center = getWidth() / 2 + getScrollX();
        int nearest = -1;
        int minDiff = Integer.MAX_VALUE;

        for (int i = 0; i < snapPoints.length; i++) {
            int diff = Math.abs(center - snapPoints[i]);
            // The current item's distance is multiplied by 5, so a small drag away already favours
            // a neighbour. Example: points 200, 600 and 1000, selectedIndex 1 and centre 700 give
            // distances 500, 500 and 300, so index 2 wins.
            if (i == selectedIndex) {
                // Weigh the distance to the current selection five times
                diff *= 5;
            }
            if (diff < minDiff) {
                nearest = i;
                minDiff = diff;
            }
        }

        if (nearest == -1) {
            // No snap points to settle on
            return;
        }

        // Ties keep the lower index because the comparison is strict.
        int selected = nearest + offset;
        if (selected < 0 || selected > snapPoints.length - 1) {
            return;
        }

        selectedIndex = selected;
        int dx = snapPoints[selectedIndex] - center;

        // This holds only when dx is 0, which means the centre is already on the target point and
        // nothing is scrolled.
        if (dx + getScrollX() == getScrollX()) {
            return;
        }
        smoothScrollTo(dx + getScrollX(), 0);
    }


    /**
     * Snaps to the closest item once the touch ends.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Runs after the normal dispatch, so a fling or scroll the parent started is replaced
            // by the smooth snap.
            snapBy(0); // make sure we're aligned
        }

        return handled;
    }

    /**
     * Returns 0 before snap points exist and -1 when there are no items. Otherwise it returns the
     * index of the interval holding the view centre plus its fraction. If no interval up to the
     * second-to-last point contains the centre, it returns the last index.
     */
    public float getOffsetPosition() {
        if (snapPoints == null) {
            return 0F;
        }

        // determine position between snap points
        offsetPosition = -1;
        centerX = getScrollX() + getWidth() * 0.5f;
        for (int i = 0; i < snapPoints.length; i++) {
            if (i >= snapPoints.length - 1) {
                offsetPosition = i;
                break;
            } else if (centerX >= snapPoints[i] && centerX < snapPoints[i + 1]) {
                // Example: points 540 and 1404 with a centre of 972 give 0 + 432 / 864 = 0.5.
                offsetPosition = (i + (centerX - snapPoints[i]) / (float) (snapPoints[i + 1] - snapPoints[i]));
                break;
            }
        }

        return offsetPosition;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // First lay out as usual
        super.onLayout(changed, l, t, r, b);
        // ...then set padding, sizes and re-measure
        layoutChildren();
        // ...and finally compute snap points
        computeSnapPoints();

        if (changed) {
            // Lays out again with the same bounds so the content is placed using the sizes and
            // padding set just above.
            layout(l, t, r, b);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Remember the last measure specs
        lastWidthSpec = widthMeasureSpec;
        lastHeightSpec = heightMeasureSpec;
        super.onMeasure(lastWidthSpec, lastHeightSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        selectedIndex = savedState.selectedPosition;

        // Posted so the scroll happens on a later UI-thread pass, after layout has had a chance to
        // fill snapPoints. If they are still null, the saved index is kept but nothing scrolls.
        post(new Runnable() {
            @Override
            public void run() {
                if (snapPoints == null) {
                    return;
                }

                int center = getWidth() / 2;
                // Puts the saved item's midpoint at the view centre.
                scrollTo(snapPoints[selectedIndex] - center, 0);
            }
        });
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // The cast truncates the fraction, so a centre 70% of the way from item 1 to item 2 (1.7)
        // is saved as 1.
        savedState.selectedPosition = (int) getOffsetPosition();
        return savedState;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener == null) {
            return;
        }

        // The listener receives the fractional position on every scroll step, including those from
        // smooth snapping.
        offsetPosition = getOffsetPosition();
        listener.onOffsetChanged(offsetPosition);
    }

    /**
     * Sets a listener that receives updates when position changes.
     *
     * @param listener The listener to receive updates.
     */
    public void setListener(OffsetListener listener) {
        this.listener = listener;
    }

    /**
     * An interface which receives updates when an item is scrolled.
     */
    public interface OffsetListener {
        /**
         * Notifies this listener that selected anchor (offset) position was changed.
         *
         * @param offset The current offset position.
         */
        void onOffsetChanged(float offset);
    }

    public static class SavedState extends BaseSavedState {
        public int selectedPosition;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            selectedPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selectedPosition);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
