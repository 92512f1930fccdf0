/*
 * Lets the test classes that name Controller and Transport in their Robolectric shadows drive the
 * app's player session through the framework controller API. Each shadowed call becomes a
 * reflective call to the MediaSession dispatch method of the same name, with a RemoteUserInfo for
 * this process placed before the call's own arguments; getMetadata instead reads the metadata
 * field inside the compat session. Tests must set session before any controller is used, and any
 * reflection failure becomes an AssertionError.
 */
package com.valreVel.cloudPlayer;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The system's media session service, which Robolectric leaves out: a controller's calls reach the
 * session (there is one player session in a test) through the session's own dispatch, and the
 * controller reads the metadata that the session holds.
 */
public final class SessionRoute {
    /**
     * Static because Robolectric creates the shadows itself; it stays null until a test sets it,
     * and dispatch fails until then.
     */
    static MediaSessionCompat session;

    /**
     * name and types must match a method declared on MediaSession once RemoteUserInfo is put
     * first; for example play() looks up dispatchPlay(RemoteUserInfo).
     */
    static void dispatch(String name, Class<?>[] types, Object... args) {
        try {
            // One slot longer than the call's own arguments, for the caller info at index 0.
            Class<?>[] all = new Class<?>[types.length + 1];
            Object[] values = new Object[args.length + 1];
            all[0] = MediaSessionManager.RemoteUserInfo.class;
            // The caller identity is this test process's pid and uid.
            values[0] = new MediaSessionManager.RemoteUserInfo("com.valreVel.androidPlayerPro", Process.myPid(), Process.myUid());
            System.arraycopy(types, 0, all, 1, types.length);
            System.arraycopy(args, 0, values, 1, args.length);
            // getDeclaredMethod searches MediaSession itself, not its superclasses, and finds
            // private methods too.
            Method method = MediaSession.class.getDeclaredMethod(name, all);
            method.setAccessible(true);
            // Invoked on the framework session that the compat session wraps.
            method.invoke(session.getMediaSession(), values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // Becomes dispatchCommand(info, command, args, cb), so the session's command callback
            // and its ResultReceiver run.
            dispatch("dispatchCommand", new Class<?>[] { String.class, Bundle.class, ResultReceiver.class }, command, args, cb);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // The key event is wrapped in an ACTION_MEDIA_BUTTON intent as the dispatch method
            // takes it; the result is true whether or not the session handled it.
            dispatch("dispatchMediaButton", new Class<?>[] { Intent.class }, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
            return true;
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            try {
                // mImpl holds the compat session's implementation object.
                Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
                impl.setAccessible(true);
                // The field is looked up on the Api21 implementation class, so the object in mImpl
                // must be an instance of that class.
                Field field = Class.forName("android.support.v4.media.session.MediaSessionCompat$MediaSessionImplApi21").getDeclaredField("mMetadata");
                field.setAccessible(true);
                MediaMetadataCompat metadata = (MediaMetadataCompat) field.get(impl.get(session));
                // Converted to the framework MediaMetadata the controller API returns; null when
                // the session has none.
                return metadata == null ? null : (MediaMetadata) metadata.getMediaMetadata();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @Implementation
        protected void play() { dispatch("dispatchPlay", new Class<?>[0]); }

        @Implementation
        protected void seekTo(long position) { dispatch("dispatchSeekTo", new Class<?>[] { long.class }, position); }
    }
}
