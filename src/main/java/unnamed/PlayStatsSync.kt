package unnamed

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * Mirrors a track's play count (pc) and rating (r) to the signed-in user's cloud copy of the library,
 * users/<uid>/media/<signature>, as the media provider does for edited tags.
 */
class PlayStatsSync {
    companion object {
        @JvmStatic fun onPlayCountChanged(context: Context, dao: MediaDao2, mediaId: Long, playCount: Long) =
            save(context, dao, mediaId, "pc", playCount)

        @JvmStatic fun onRatingChanged(context: Context, dao: MediaDao2, mediaId: Long, rating: Int) =
            save(context, dao, mediaId, "r", rating)

        private fun save(context: Context, dao: MediaDao2, mediaId: Long, key: String, value: Any) {
            if (!PremiumUtils.hasTwistpassSku(context)) return
            val user = FirebaseAuth.getInstance().currentUser ?: return
            val signature = dao.findSourceOf(mediaId)?.signature ?: return
            FirebaseFirestore.getInstance().collection("users").document(user.uid).collection("media")
                .document(signature).set(mapOf(key to value), SetOptions.merge())
                .addOnCompleteListener { if (!it.isSuccessful) RouteLog.error("PlayStatsSync", "error saving $key", it.exception) }
        }
    }
}
