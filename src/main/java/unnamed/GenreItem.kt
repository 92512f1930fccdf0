package unnamed

/** A genre row of the genres list, with how many albums and songs it holds. */
data class GenreItem(override val id: Long, val name: String, val albumCount: Int, val songCount: Int) : Item
