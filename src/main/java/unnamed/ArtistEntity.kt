package unnamed

import java.util.Date

/** Row of the Artists table. */
data class ArtistEntity(var id: Long?, var name: String, var sortName: String, var dateAdded: Date?, var artworkId: Long?, var artworkSearchDate: Date?, var biography: String?, var biographySearchDate: Date?, var pinned: Boolean?, var flags: Long?)
