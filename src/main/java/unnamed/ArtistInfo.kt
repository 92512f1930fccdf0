package unnamed

/** An artist with the figures the artist list shows. */
class ArtistInfo : Item {
    override val id: Long get() = entity?.id ?: 0L
    var entity: ArtistEntity? = null
    var artworkLocalPath: String? = null
    var artworkVibrantColor: Int? = null
    var artworkDateModified: Long? = null
    var albumCount: Int? = null
    var mediaCount: Int = 0
    var maxSourceType: Int = 0
}
