// TEMPORARY BRIDGE, not a deliverable: mirroring play counts and ratings to the cloud is issue [13/16]'s.
// Until it lands nothing is mirrored. Delete when PlayStatsSync lands.
package unnamed

import android.content.Context

class PlayStatsSync {
    object Companion {
        @JvmStatic fun onPlayCountChanged(context: Context, dao: MediaDao2, mediaId: Long, playCount: Long) {}
        @JvmStatic fun onRatingChanged(context: Context, dao: MediaDao2, mediaId: Long, rating: Int) {}
    }
}
