package unnamed

/** A composer row of the composers list, with how many albums and songs it holds. */
data class ComposerInfo(override val id: Long, val name: String, val albumCount: Int, val mediaCount: Int) : Item
