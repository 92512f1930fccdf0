package com.valreVel.cloudPlayer;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.lang.reflect.Method;

/**
 * The system's media session service, which Robolectric leaves out: a controller's calls reach the
 * session (there is one player session in a test) through the session's own dispatch, and the
 * controller reads the metadata that the session last set.
 */
public final class SessionRoute {
    static MediaSession session;
    static MediaMetadata metadata;

    static void dispatch(String name, Class<?>[] types, Object... args) {
        try {
            Class<?>[] all = new Class<?>[types.length + 1];
            Object[] values = new Object[args.length + 1];
            all[0] = MediaSessionManager.RemoteUserInfo.class;
            values[0] = new MediaSessionManager.RemoteUserInfo("com.valreVel.androidPlayerPro", Process.myPid(), Process.myUid());
            System.arraycopy(types, 0, all, 1, types.length);
            System.arraycopy(args, 0, values, 1, args.length);
            Method method = MediaSession.class.getDeclaredMethod(name, all);
            method.setAccessible(true);
            method.invoke(session, values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setMetadata(MediaMetadata value) { metadata = value; }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            dispatch("dispatchCommand", new Class<?>[] { String.class, Bundle.class, ResultReceiver.class }, command, args, cb);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            dispatch("dispatchMediaButton", new Class<?>[] { Intent.class }, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
            return true;
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() { return metadata; }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @Implementation
        protected void play() { dispatch("dispatchPlay", new Class<?>[0]); }
    }
}
