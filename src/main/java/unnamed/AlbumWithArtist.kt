package unnamed

/** An album id and name with its artist name. */
data class AlbumWithArtist(val id: Long, val name: String?, val artistName: String?)
