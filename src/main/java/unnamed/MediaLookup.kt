package unnamed

/** What a lookup of one media row by name or id returns. */
data class MediaLookup(val id: Long, val type: Int, val signature: String?, val path: String?, val albumId: Long, val flags: Long?)
