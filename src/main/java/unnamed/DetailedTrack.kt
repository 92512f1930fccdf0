package unnamed

/** A media row with its file, artist and artwork, as the collection queries list it. */
data class DetailedTrack(override val id: Long, val localPath: String?, val fileName: String?, val size: Long?, val title: String?, val artistName: String?, val artworkPath: String?, val artworkDateModified: Long?, val sourceType: Int, val pinned: Boolean?, val mediaId: Long?) : Item {
    /** The item menu's flags: 1 on this device (ringtone, no data-use check), 2 in the cloud (can be kept offline), 4 kept offline. */
    val source: Int get() = (if (localPath != null) 1 else 0) or (if (sourceType != 0) 2 else 0) or (if (pinned == true) 4 else 0)
}
