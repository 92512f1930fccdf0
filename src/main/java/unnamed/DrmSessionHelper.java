/*
 * Holds one deprecated static dispatch method whose body is empty, so calling it has no effect.
 */
package unnamed;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;

public final class DrmSessionHelper {
    @Deprecated
    public static void dispatch(DrmSession session, int code, DrmSessionEventListener.EventDispatcher dispatcher) {
    }
}
