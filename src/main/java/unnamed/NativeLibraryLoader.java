package unnamed;

/**
 * Loads the app's native media library (decoders, the ALAC encoder, the tag reader) once. Where it
 * is not there, as on this JVM host, isLoaded answers false and the native methods stay unbound.
 */
public final class NativeLibraryLoader {
	private static Boolean loaded = null;

	public static synchronized boolean isLoaded() {
		if (loaded == null) {
			try {
				System.loadLibrary("dtmedia");
				loaded = true;
			} catch (UnsatisfiedLinkError e) {
				loaded = false;
			}
		}
		return loaded;
	}
}
