package unnamed

/** A media row as the song lists show it. */
data class TrackSummary(val id: Long, val localPath: String?, val title: String?, val duration: Long?, val artworkPath: String?, val sourceType: Int, val pinned: Boolean?)
