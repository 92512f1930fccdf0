// TEMPORARY BRIDGE, not a deliverable: members that the playback files ([5/16]: AudioPlayerService,
// BaseWidgetProvider) call on classes that are not in the build yet. Each class says whose it is;
// delete it when the real file compiles and holds these members.
package com.valreVel.cloudPlayer

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import unnamed.MediaItem2

/** ArtworkCache.java ([mlsc], excluded): no artwork is known until the real cache is built. */
class ArtworkCache {
    fun hasArtwork(item: MediaItem2?): Boolean = false
    fun getCachedArtwork(item: MediaItem2?, preferredSize: Int): CachedBitmapDrawable? = null
    fun loadArtwork(item: MediaItem2?, preferredSize: Int): CachedBitmapDrawable? = null
    fun decodeArtwork(uri: String?, preferredSize: Int): CachedBitmapDrawable? = null

    inner class CachedBitmapDrawable : BitmapDrawable() {
        fun setLoaded(loaded: Boolean) {}
    }

    companion object {
        private val instance = ArtworkCache()
        @JvmStatic fun peekInstance(): ArtworkCache = instance
        @JvmStatic fun getInstance(context: android.content.Context): ArtworkCache = instance
    }
}

/** VideoPlayerActivity.java ([ui]/video, excluded): only its class is compared. */
class VideoPlayerActivity : Activity()

/** LockPlayerActivity.java ([5/16], needs BasePlayerActivity, excluded): started when the screen turns off. */
class LockPlayerActivity : Activity()
