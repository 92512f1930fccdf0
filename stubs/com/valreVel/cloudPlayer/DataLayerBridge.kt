// TEMPORARY BRIDGE, not a deliverable: members that the media data layer (db/, providers/, unnamed DAOs)
// calls on classes that other issues bring into the build and MediaLibraryService calls. DownloadService.java,
// ArtworkService.kt and ArtworkUtils.kt are first-commit files still excluded (and lack these members); TagEditor is
// issue [11/16]'s. Delete each class here when its real file compiles and holds the member.
package com.valreVel.cloudPlayer

import android.content.ContentValues
import android.content.Context
import android.os.Parcel
import android.os.Parcelable

object DownloadService {
    @JvmStatic fun start(context: Context) {}
    @JvmStatic fun triggerDownload(context: Context) {}
}

class ArtworkService {
    companion object {
        fun processPlaylistImage(context: Context, playlistIds: LongArray) {}
        fun processAlbumsAndArtists(context: Context) {}
        fun processMedia(context: Context) {}
        fun refreshArtwork(context: Context) {}  // BaseActivity (issue [6/16])
    }
}

class ArtworkUtils {
    companion object {
        fun getArtworkLargeSize(context: Context): Int =
            context.resources.displayMetrics.let { Math.min(it.widthPixels, it.heightPixels) }
    }

    object ArtworkService2 {
        fun saveEmbeddedPicture(context: Context, signature: String, ep: ByteArray) {}
    }
}
