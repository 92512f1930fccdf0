/*
 * Receives each connection-state value of the media session. On the first true value it
 * unsubscribes itself through the shared reference and sends the stored key event to the session's
 * controller. False or null values leave it subscribed and waiting.
 */
package com.valreVel.cloudPlayer;

import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import androidx.lifecycle.Observer;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class MediaKeyObserver extends Lambda implements Function1 {
    public final MediaSessionConnection mediaController;
    public final ObjectRef observer;
    public final KeyEvent keyEvent;

    @Override
    public Object invoke(Object value) {
        this.onMediaReady((Boolean) value);
        return Unit.INSTANCE;
    }

    public final void onMediaReady(Boolean ready) {
        if (Intrinsics.areEqual(ready, true)) {
            // Removing before dispatching means each key event is sent at most once, even if the
            // state turns true again later.
            this.mediaController.getConnected().removeObserver((Observer<Boolean>) observer.element);

            MediaControllerCompat controller = this.mediaController.getController();
            // Without a controller the event is dropped, but the observer has already been
            // removed.
            if (controller != null) {
                controller.dispatchMediaButtonEvent(this.keyEvent);
            }
        }
    }

    public MediaKeyObserver(MediaSessionConnection mediaController, ObjectRef observer, KeyEvent keyEvent) {
        super(1);
        this.mediaController = mediaController;
        this.observer = observer;
        this.keyEvent = keyEvent;
    }
}
