package unnamed;

/**
 * Stand-in for the loader of the app's native media library, which can't be had here. That library is
 * not loaded, so its callers take their "not loaded" paths; the part of that library the library import
 * needs (reading tags) is replaced in Java by com.valreVel.media.NativeTagReader, and its ALAC encoder
 * (com.valreVel.media.ALACEncoder, for AirPlay) by a JNI shim over Debian's libavcodec
 * (stubs/native/alac_jni.c), loaded here where it was built.
 */
public final class NativeLibraryLoader {
    static {
        try {
            System.loadLibrary("alacjni");
        } catch (UnsatisfiedLinkError e) {
            // not built: AirPlay streaming stops at its encoder
        }
    }

    private static final UnsatisfiedLinkError ERROR = new UnsatisfiedLinkError("the native media library is not part of this build");

    public static boolean load() {
        return false;
    }

    public static boolean isLoaded() {
        return false;
    }

    public static Throwable loadError() {
        return ERROR;
    }
}
