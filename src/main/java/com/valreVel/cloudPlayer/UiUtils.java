package com.valreVel.cloudPlayer;

/** Toolbar helpers of the screens. */
public final class UiUtils {
    private UiUtils() {
    }

    /** Draws the screen's toolbar title in the given text appearance (a search query fits a smaller one). */
    public static void setTitleTextAppearance(BaseActivity activity, int style) {
        if (activity.toolbar != null) activity.toolbar.setTitleTextAppearance(activity, style);
    }
}
