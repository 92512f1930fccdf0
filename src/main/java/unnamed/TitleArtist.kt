package unnamed

/** Title and artist name of one media row. */
data class TitleArtist(val title: String?, val artistName: String?)
