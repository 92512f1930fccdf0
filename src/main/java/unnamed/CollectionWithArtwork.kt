package unnamed

/** A collection (playlist) with its artwork file. */
class CollectionWithArtwork : Item {
    var collection: CollectionEntity? = null
    override val id: Long get() = collection?.id ?: 0L
    /** Count and duration of the members, kept once the list has read them. */
    var stats: PlayStats? = null
    var artworkLocalPath: String? = null
    var artworkDateModified: Long? = null
}
