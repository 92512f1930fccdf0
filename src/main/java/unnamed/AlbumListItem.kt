package unnamed

/** An album with the figures the album list shows. */
class AlbumListItem : Item {
    var album: Album? = null
    override val id: Long get() = album?.id ?: 0L
    var artistName: String? = null
    var artworkLocalPath: String? = null
    var artworkVibrantColor: Int? = null
    var artworkDateModified: Long? = null
    var mediaCount: Int? = null
    var year: Int? = null
    var maxSourceType: Int = 0
}
