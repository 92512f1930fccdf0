package unnamed

/** An album with the figures the album list shows. */
class AlbumListItem {
    var album: Album? = null
    var artistName: String? = null
    var artworkLocalPath: String? = null
    var artworkVibrantColor: Int? = null
    var artworkDateModified: Long? = null
    var mediaCount: Int? = null
    var year: Int? = null
    var maxSourceType: Int = 0
}
