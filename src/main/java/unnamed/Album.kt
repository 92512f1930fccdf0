package unnamed

import java.util.Date

/** Row of the Albums table. */
data class Album(var id: Long?, var name: String, var sortName: String, var dateAdded: Date?, var artistId: Long, var artworkId: Long?, var artworkLocalSearchDate: Date?, var artworkOnlineSearchDate: Date?, var pinned: Boolean?, var flags: Long?)
