package unnamed

/** A collection id with its artwork id and artwork file. */
data class ArtworkInfo(val id: Long, val artworkId: Long?, val artworkLocalPath: String?)
