package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import unnamed.AppPreferences;
import unnamed.DebugFlags;
import unnamed.RouteLog;

/**
 * The Application: product flags, the shared HTTP client and image loader, analytics events (logged only),
 * the intent that brings the player back, the current activity and the list-mode choices of the list screens.
 */
public class App extends Application {
    /**
     * The product flavour: true is the Classic player (podcasts, AirSync, the "pro" SKUs, package
     * com.valreVel.androidPlayerPro), false the cloud-storage player. This build is the Classic player.
     */
    public static final boolean IS_DEBUG = true;
    public static final boolean IS_RELEASE = true;
    public static final boolean isClassic = IS_DEBUG;

    public static App instance = null;
    public static AppManager appManager = null;
    public static boolean artworkDeferred = false;

    private static OkHttpClient httpClient = null;
    private static Picasso picasso = null;

    private Class<?> currentActivityClass = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appManager = new AppManager(this);
        DebugFlags.getFirstLaunchTime(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivityClass = activity.getClass();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity.getClass().equals(currentActivityClass))
                    currentActivityClass = null;
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * The class of the resumed activity of the app, or null while none is in front.
     */
    public Class<?> getCurrentActivityClass() {
        return currentActivityClass;
    }

    /**
     * Opens the launcher screen again, on top of the existing task.
     */
    public Intent getRestartIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(getHttpClient()))
                    .build();
        }
        return picasso;
    }

    /**
     * Analytics events are written to the log only.
     */
    public static void logEvent(Context context, String name) {
        logEventWithParams(context, name, null);
    }

    public static void logEventWithParams(Context context, String name, Bundle params) {
        RouteLog.info("App", "event " + name + (params != null ? " " + params : ""));
    }

    public static boolean isAlbumsListView() {
        return appManager.isListMode("AlbumsListView");
    }

    public static void setAlbumsListView(boolean listView) {
        appManager.setListMode("AlbumsListView", listView);
    }

    public static boolean isListViewEnabled() {
        return appManager.isListMode("VideosListView");
    }

    public static void setListViewEnabled(boolean listView) {
        appManager.setListMode("VideosListView", listView);
    }

    /**
     * The view modes of the list screens. A screen without a choice follows the "DefaultToListView" setting,
     * which clears the choices when it changes (SettingsUtils.setDefaultToListView).
     */
    public static class AppManager {
        private final Context context;

        public AppManager(Context context) {
            this.context = context.getApplicationContext();
        }

        public boolean isListMode(String key) {
            return AppPreferences.getBoolean(context, key, AppPreferences.getBoolean(context, "DefaultToListView", false));
        }

        public void setListMode(String key, boolean listMode) {
            AppPreferences.putBoolean(context, key, listMode);
        }

        public boolean getPlaylistsListMode() {
            return isListMode("PlaylistsListView");
        }

        public void setPlaylistsListMode(boolean listMode) {
            setListMode("PlaylistsListView", listMode);
        }

        public boolean isArtistSongsMode() {
            return AppPreferences.getBoolean(context, "ArtistSongsMode", false);
        }

        public void setArtistSongsMode(boolean songsMode) {
            AppPreferences.putBoolean(context, "ArtistSongsMode", songsMode);
        }
    }
}
