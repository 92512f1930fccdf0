package unnamed;

import com.google.android.exoplayer2.drm.DrmSession;

/** Utility methods for working with {@link DrmSession} instances. */
public final class DrmSessionUtil {

  /**
   * Calls {@link DrmSession#b} on {@code newSession} and {@link DrmSession#c} on
   * {@code oldSession}, if any, unless both are the same session.
   *
   * @param oldSession The previous session.
   * @param newSession The new session.
   */
  public static void replaceSession(
      final DrmSession oldSession, final DrmSession newSession) {

    // When both are null or the same object, nothing is called.
    if (oldSession == newSession) {
      return;
    }
    // b on the new session runs before c on the old one.
    if (newSession != null) {
      newSession.b(null);
    }
    if (oldSession != null) {
      oldSession.c(null);
    }
  }
}
