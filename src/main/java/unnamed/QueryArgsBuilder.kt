package unnamed

/** What a list screen asks the DAO queries for: filters, search text and order. */
data class QueryArgsBuilder(
    var artistId: Long? = null,
    var albumId: Long? = null,
    var composerId: Long? = null,
    var genreId: Long? = null,
    var folderId: Long? = null,
    var collectionId: Long? = null,
    var sourceIds: List<Long>? = null,
    var filter: String? = null,
    var orderBy: String? = null,
    var localOnly: Boolean? = null,
    /** The sort a list screen asks for by name; its view model turns it into orderBy. */
    var source: String? = null,
) {
    /** The browser's name for localOnly: only media with a local copy. */
    var downloadedOnly: Boolean?
        get() = localOnly
        set(value) { localOnly = value }
}
