/*
 * Keeps one process-wide connection to AudioPlayerService's media session and publishes connection
 * state, metadata and playback state as LiveData. The constructor starts a MediaBrowserCompat
 * connect; onConnected builds a controller, registers for metadata and state changes, and sends a
 * "GetBinder" command whose reply gives direct access to the service. Connected becomes true only
 * after that reply arrives. On suspension or session destruction the controller and service are
 * cleared, and reconnecting happens at once if connected has observers, or else at the next
 * getInstance call.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.BundleCompat;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import unnamed.RouteLog;

public final class MediaSessionConnection {
    public static final Companion Companion = new Companion();
    /**
     * Created lazily under the Companion class lock.
     */
    private static volatile MediaSessionConnection instance = null;
    /**
     * Set when the connection dropped while nobody observed connected; the next getInstance call
     * consumes it.
     */
    private volatile boolean reconnectPending = false;
    private final MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    private AudioPlayerService service;
    private final ControllerCallback controllerCallback = new ControllerCallback();

    private final MutableLiveData<Boolean> connected = new MutableLiveData<>();
    private final MutableLiveData<MediaMetadataCompat> metadata = new MutableLiveData<>();
    private final MutableLiveData<PlaybackStateCompat> playbackState = new MutableLiveData<>();

    private final ConnectionCallback callback;

    public MediaControllerCompat getController() { return controller; }
    public AudioPlayerService getService() { return service; }
    public MutableLiveData<MediaMetadataCompat> getMetadata() { return metadata; }
    public MutableLiveData<PlaybackStateCompat> getPlaybackState() { return playbackState; }
    public MediaControllerCompat.TransportControls getTransportControls() {
        return controller == null ? null : controller.getTransportControls();
    }

    public MutableLiveData<Boolean> getConnected() { return connected; }

    public static final class Companion {
        public static MediaSessionConnection getInstance(Context context) {
            synchronized (Companion.class) {
                if(instance == null) {
                    // The application context is used so the singleton holds no shorter-lived
                    // context; later callers' contexts are not used.
                    Context appContext = context.getApplicationContext();
                    instance = new MediaSessionConnection(appContext);
                } else if(instance.reconnectPending) {
                    instance.reconnectPending = false;
                    instance.browser.disconnect();
                    instance.browser.connect();
                }
                return instance;
            }
        }
    }

    public MediaSessionConnection(Context context) {
        connected.postValue(false);
        callback = new ConnectionCallback(context);
        browser = new MediaBrowserCompat(
                context, new ComponentName(context, AudioPlayerService.class), callback, null);
        browser.connect();
    }

    public final class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // postValue delivers on the main thread; posts made before delivery collapse into the
            // latest value.
            MediaSessionConnection.this.metadata.postValue(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            MediaSessionConnection.this.playbackState.postValue(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> list) {
        }

        @Override
        public void onSessionDestroyed() {
            RouteLog.log("MediaSessionConnection", "onSessionDestroyed");
            // Handled the same as a suspension, so state is cleared and a reconnect follows.
            callback.onConnectionSuspended();
        }
    }

    public final class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        private final Context context;

        public ConnectionCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onConnected() {
            // The session token is available only once the browser has connected, which is why the
            // controller is built here.
            MediaControllerCompat newController = new MediaControllerCompat(context, browser.getSessionToken());
            newController.registerCallback(controllerCallback);
            controller = newController;

            if(controller != null) {
                // ask the service for its binder to get direct access to it
                controller.sendCommand("GetBinder", null, new ResultReceiver(new Handler()) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        // A null bundle, a missing "Binder" entry or a reply for a controller that
                        // has since been replaced or cleared leaves service and connected untouched.
                        IBinder binder = resultData == null ? null : BundleCompat.getBinder(resultData, "Binder");
                        if (binder == null || controller != newController) {
                            return;
                        }
                        // The binder is the service's in-process LocalBinder, so it can be cast
                        // and unwrapped directly.
                        service = ((AudioPlayerService.LocalBinder) binder).getService();
                        // The controller is read again; it is the one this command was sent on.
                        playbackState.postValue(controller == null ? null : controller.getPlaybackState());
                        metadata.postValue(controller == null ? null : controller.getMetadata());
                        // Posted last, so observers that see true can already call getService.
                        connected.postValue(true);
                    }
                });
            }
        }

        @Override
        public void onConnectionFailed() {
            RouteLog.log("MediaSessionConnection", "onConnectionFailed");
            // A failure only reports false; nothing here retries.
            connected.postValue(false);
        }

        @Override
        public void onConnectionSuspended() {
            RouteLog.log("MediaSessionConnection", "onConnectionSuspended");
            service = null;
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            controller = null;
            connected.postValue(false);
            // Reconnecting only while someone observes connected; otherwise getInstance reconnects
            // later.
            if (connected.hasObservers()) {
                browser.disconnect();
                browser.connect();
            } else {
                reconnectPending = true;
            }
        }
    }
}
