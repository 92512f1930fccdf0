/*
 * Wraps the media route button so that its measured width never exceeds maxWidthPx, which the
 * styled attribute at index 0 sets and which otherwise has no cap. Calls to setEnabled are
 * ignored. The route chooser and controller dialogs come from a factory that builds plain dialog
 * fragments. showDialog reports false instead of throwing an IllegalStateException.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.valreVel.androidPlayerPro.R;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;
import unnamed.Styleables;

/**
 * A media route button that caps its measured width, uses the app's own route dialogs and ignores
 * changes to its enabled state.
 */
public class DTMediaRouteButton extends MediaRouteButton {
    public int maxWidthPx = Integer.MAX_VALUE;

    public DTMediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public DTMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DTMediaRouteButton, defStyle, 0);

        try {
            // Without the attribute, the Integer.MAX_VALUE default leaves the width uncapped.
            maxWidthPx = a.getDimensionPixelSize(0, maxWidthPx);
        } finally  {
            a.recycle();
        }

        setDialogFactory(new MediaRouteDialogFactory() {
            @Override
            public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
                return new MediaRouteChooserDialogFragment();
            }

            @Override
            public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
                return new MediaRouteControllerDialogFragment();
            }
        });
    }
    /**
     * Overridden with an empty body, so callers can never enable or disable the button through
     * this method.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // do nothing - the enabled state is left unchanged.
    }

    @Override
    public boolean showDialog() {
        // An IllegalStateException from showing the dialog is swallowed and reported as false,
        // which means no dialog was shown.
        try {
            return super.showDialog();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Only the width is clamped and the measured height is kept. Example: a measured width of
        // 180 with a cap of 120 gives 120.
        if (w > maxWidthPx) {
            w = w > maxWidthPx ? maxWidthPx : w;
            setMeasuredDimension(w, h);
        }
    }
}
