package unnamed;

import androidx.mediarouter.media.MediaRouter;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Test set-up: androidx's MediaRouter keeps one router per process, and Robolectric reuses the process, so a
 * router made in one test (for the framework router of that test) would serve the next. Each test starts
 * without one.
 */
public class ResetMediaRouter implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            java.lang.reflect.Field global = MediaRouter.class.getDeclaredField("sGlobal");
            global.setAccessible(true);
            global.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
