/*
 * Forwards a media button key event to the player's media session, waiting until the session is
 * connected. onReceive checks the intent, wraps the event in a MediaKeyObserver and subscribes it
 * to the connection LiveData with observeForever. A shared ObjectRef lets that callback
 * unsubscribe the exact registered observer once a connected value arrives.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import unnamed.RouteLog;

public final class MediaButtonReceiver extends BroadcastReceiver {

    public static final class Companion {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents, other actions and intents without a key event are logged and dropped.
        if (intent == null || !Intrinsics.areEqual(Intent.ACTION_MEDIA_BUTTON, intent.getAction()) || !intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            RouteLog.log("MediaButtonReceiver", "Ignore unsupported intent: " + intent);
            return;
        }

        KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        final MediaSessionConnection mediaController = MediaSessionConnection.Companion.getInstance(context);
        // The callback is given this holder while it still points at the callback itself; it is
        // overwritten below with the wrapping Observer before registration.
        final ObjectRef observer = new ObjectRef();
        observer.element = new MediaKeyObserver(mediaController, observer, keyEvent);

        LiveData data = mediaController.getConnected();
        Function1 observeFunc = (Function1) observer.element;

        // the same observer instance has to be handed to the removal once connected
        Observer<Boolean> connectedObserver = value -> observeFunc.invoke(value);
        observer.element = connectedObserver;
        // observeForever is not bound to a lifecycle, so the observer stays until MediaKeyObserver
        // removes it; a value that is already set is delivered at once.
        data.observeForever(connectedObserver);
    }

    public static final MediaButtonReceiver.Companion Companion = new MediaButtonReceiver.Companion();
}
