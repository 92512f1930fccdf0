package unnamed;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

/**
 * Base of the app's route providers (AirPlay, UPnP, Fire TV): an androidx MediaRouteProvider
 * that registers itself with the app's MediaRouter.
 */
public abstract class BaseRouteProvider extends MediaRouteProvider {
    public BaseRouteProvider(Context context) {
        super(context);
    }

    /**
     * Creates the provider of the given class with its (Context) constructor and adds it to the
     * MediaRouter, which then asks it for discovery and publishes its routes. Runs on the main
     * thread, as MediaRouter requires.
     */
    public static void registerProvider(Context context, Class<? extends BaseRouteProvider> providerClass) {
        try {
            MediaRouteProvider provider = providerClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
            MediaRouter.getInstance(context).addProvider(provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + providerClass.getName(), e);
        }
    }
}
