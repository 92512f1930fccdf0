package unnamed

import java.util.Date

/** A row of the Artwork table: an artwork file, the hash of its bytes and its vibrant colour. */
data class Artwork(val id: Long?, val path: String, val signature: String?, val dateModified: Date, val vibrantColor: Int?)
