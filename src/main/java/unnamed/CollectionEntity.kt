package unnamed

import java.util.Date

/** Row of the Collections table (playlists; Type 1 = smart). */
data class CollectionEntity(var id: Long?, var remoteId: String?, var name: String, var sortName: String, var type: Int, var artworkId: Long?, var dateAdded: Date?, var dateModified: Date?, var pinned: Boolean?)
