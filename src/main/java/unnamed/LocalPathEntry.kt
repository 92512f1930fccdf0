package unnamed

/** An id with a local file path. */
data class LocalPathEntry(val id: Long, val path: String?)
