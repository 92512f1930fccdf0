package unnamed

/** A media row with its file, artist and artwork, as the collection queries list it. */
data class DetailedTrack(override val id: Long, val localPath: String?, val fileName: String?, val size: Long?, val title: String?, val artistName: String?, val artworkPath: String?, val artworkDateModified: Long?, val sourceType: Int, val pinned: Boolean?, val mediaId: Long?) : Item
