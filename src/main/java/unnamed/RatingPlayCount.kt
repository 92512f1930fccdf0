package unnamed

/** User rating and play count of one media item; id is its Signature (the cloud document id). */
data class RatingPlayCount(val id: String?, val rating: Int, val playCount: Long)
