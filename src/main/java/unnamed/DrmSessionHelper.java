package unnamed;

public final class DrmSessionHelper {
    /**
     * The body is empty, so calling it has no effect.
     */
    @Deprecated
    public static void dispatch(com.google.android.exoplayer2.drm.c session, int code, DrmSessionEvents.Dispatcher dispatcher) {
    }
}
