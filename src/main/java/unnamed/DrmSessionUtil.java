package unnamed;

import com.google.android.exoplayer2.drm.DrmSession;

/** Utility methods for working with {@link DrmSession} instances. */
public final class DrmSessionUtil {

  /**
   * Calls {@link DrmSession#acquire} on {@code newSession} and {@link DrmSession#release} on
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
    // acquire on the new session runs before release on the old one.
    if (newSession != null) {
      newSession.acquire(null);
    }
    if (oldSession != null) {
      oldSession.release(null);
    }
  }
}
