// TEMPORARY BRIDGE, not a deliverable: the library screens that BasePlayerActivity opens and whose real files
// (SongsFragment.java, AlbumFragment.java, ArtistsActivity.kt, GenresActivity.kt, ComposersActivity.kt,
// issue [7/16]) don't compile yet. Delete each class here when its real file compiles.
package com.valreVel.cloudPlayer

open class SongsFragment : androidx.fragment.app.Fragment() {
    fun setNowPlayingId(mediaId: Long) {}
}

class AlbumFragment : SongsFragment() {
    fun getVibrantColor(): Int = 0
}

class ArtistsActivity : BasePlayerActivity() {
    companion object {
        fun getArtistIdKey(): String = "ArtistId"
        fun getArtistNameKey(): String = "ArtistName"
    }
}

class GenresActivity : BasePlayerActivity()

class ComposersActivity : BasePlayerActivity()
