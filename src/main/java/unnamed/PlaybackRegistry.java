package unnamed;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.List;

/**
 * The app's registry of playback routes over androidx MediaRouter. Only the members that
 * AudioPlayerService calls are here.
 */
public final class PlaybackRegistry {
    private static PlaybackRegistry instance;
    private final MediaRouter router;
    private MediaRouter.Callback routeListener;

    private PlaybackRegistry(Context context) {
        router = MediaRouter.getInstance(context);
    }

    public static synchronized PlaybackRegistry getInstance(Context context) {
        if (instance == null)
            instance = new PlaybackRegistry(context.getApplicationContext());
        return instance;
    }

    public List<MediaRouter.ProviderInfo> getProviders() {
        return router.getProviders();
    }

    public void removeProvider(MediaRouteProvider provider) {
        router.removeProvider(provider);
    }

    /** Replaces the listener told of route changes; null only removes the old one. */
    public void setRouteListener(MediaRouter.Callback listener) {
        if (routeListener != null)
            router.removeCallback(routeListener);
        routeListener = listener;
        if (listener != null)
            router.addCallback(MediaRouteSelector.EMPTY, listener);
    }

    /** The session whose volume and transport the selected remote route follows. */
    public void setMediaSession(MediaSessionCompat session) {
        router.setMediaSessionCompat(session);
    }

    /** The remote route's playback position as last known (a UPnP renderer that moved to another track resets it). */
    public volatile long position;

    public void setPosition(long position) {
        this.position = position;
    }
}
