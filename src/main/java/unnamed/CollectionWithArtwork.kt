package unnamed

/** A collection (playlist) with its artwork file. */
class CollectionWithArtwork {
    var collection: CollectionEntity? = null
    var artworkLocalPath: String? = null
    var artworkDateModified: Long? = null
}
