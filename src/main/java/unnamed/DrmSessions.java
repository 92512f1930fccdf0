package unnamed;

import android.os.Looper;

/**
 * attachSession and detachSession have empty bodies, so calling them has no effect.
 */
public final class DrmSessions {
   static {
      com.google.android.exoplayer2.drm.d manager = com.google.android.exoplayer2.drm.d.a;
   }

   public static void attachSession(com.google.android.exoplayer2.drm.d manager) {
   }

   public static com.google.android.exoplayer2.drm.d.b acquireSession(com.google.android.exoplayer2.drm.d manager, Looper looper, com.google.android.exoplayer2.drm.c.a eventDispatcher, FormatHolder format) {
      return ((com.google.android.exoplayer2.drm.d.b) null).a;
   }

   public static void detachSession(com.google.android.exoplayer2.drm.d manager) {
   }
}
