package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The AllPlay button of a screen; the controller enables it and shows buffering on every one shown. */
public class AllPlayButtonView extends ImageButton {
    private static final List<AllPlayButtonView> views = new CopyOnWriteArrayList<>();

    public static List<AllPlayButtonView> getAllPlayButtonViews() {
        return views;
    }

    public AllPlayButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        views.add(this);
        AllPlayControllerInternal.getInstance().updateButton(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        views.remove(this);
        super.onDetachedFromWindow();
    }

    public void setControlsEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void startBuffering() {
        setActivated(true);
    }

    public void stopBuffering() {
        setActivated(false);
    }
}
