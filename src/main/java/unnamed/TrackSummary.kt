package unnamed

/** A video row as the videos list shows it. */
data class TrackSummary(override val id: Long, val localPath: String?, val title: String?, val duration: Long?, val artworkPath: String?, val sourceType: Int, val pinned: Boolean?) : Item
