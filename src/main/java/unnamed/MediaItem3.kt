package unnamed

import java.util.Date

/** Row of the Media table. */
data class MediaItem3(var id: Long?, var signature: String, var dateAdded: Date?, var sourceId: Long?, var remoteId: String?, var isPinned: Boolean?, var localPath: String?, var remotePath: String?, var fileName: String?, var folderId: Long?, var size: Long, var type: Int, var mimeType: String?, var audioCodec: Int?, var title: String, var sortTitle: String, var artistId: Long, var composerId: Long, var albumId: Long, var genreId: Long, var trackNumber: Int?, var duration: Long?, var year: Int?, var playCount: Long?, var userRating: Int?, var lastPlayPosition: Long?, var lastPlayDate: Date?, var artworkId: Long?, var flags: Long?)
