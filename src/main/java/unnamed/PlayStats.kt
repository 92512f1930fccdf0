package unnamed

/** Count and total duration of the media a DAO query matched. */
data class PlayStats(val mediaCount: Int, val duration: Long)
