/*
 * DRM hooks that supply no DRM: attach and detach do nothing.
 */
package unnamed;

import android.os.Looper;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;

public final class DrmSessions {
   static {
      DrmSessionManager manager = DrmSessionManager.DRM_UNSUPPORTED;
   }

   public static void attachSession(DrmSessionManager manager) {
   }

   /**
    * Ignores every argument and returns DrmSessionManager.DrmSessionReference.EMPTY on each call.
    */
   public static DrmSessionManager.DrmSessionReference acquireSession(DrmSessionManager manager, Looper looper, DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
      return DrmSessionManager.DrmSessionReference.EMPTY;
   }

   public static void detachSession(DrmSessionManager manager) {
   }
}
