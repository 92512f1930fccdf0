package com.valreVel.cloudPlayer;

import android.app.Application;

/**
 * The application. Only the build flags the media data layer reads; the core developer's fuller
 * version replaces this file (same values).
 */
public class App extends Application {
    public static final boolean IS_DEBUG = true;
    public static final boolean IS_RELEASE = true;
}
