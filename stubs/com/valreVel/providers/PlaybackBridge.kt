// TEMPORARY BRIDGE, not a deliverable: members that the playback files ([5/16]: AudioPlayerService,
// BaseWidgetProvider) call on classes that are not in the build yet. Each class says whose it is;
// delete it when the real file compiles and holds these members.
package com.valreVel.providers

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import unnamed.MediaDomain
import unnamed.MediaItem2
import unnamed.SearchQuery

/** NGPodcastStore.java (podcasts, excluded). */
class NGPodcastStore {
    class Domain(context: Context) : MediaDomain(context) {
        override fun getItem(id: Any?): MediaItem2? = null
        override fun getPlayCount(id: Any?): Long = 0
        override fun incrementPlayCount(id: Any?): Boolean = false
        override fun setBookmark(id: Any?, position: Long): Boolean = false
        override fun setLastPosition(id: Any?, position: Long): Boolean = false
        override fun setRating(id: Any?, rating: RatingCompat?): Boolean = false
    }

    class PodcastTrack(context: Context, metadata: MediaMetadataCompat, type: String?) :
        MediaItem2(context, null, NGMediaStore.SourceType.Web, null, 0, null, null, metadata)
}

/** Media-id queries for browsing and play-from-search (missing; [5/16] last job, after the provider lands). */
class MediaQueries {
    companion object {
        @JvmStatic fun getPlaylistMediaIds(context: Context, id: Long): ArrayList<Long> = ArrayList()
        @JvmStatic fun getGenreMediaIds(context: Context, id: Long): ArrayList<Long> = ArrayList()
        @JvmStatic fun getAlbumMediaIds(context: Context, id: Long): ArrayList<Long> = ArrayList()
        @JvmStatic fun getArtistMediaIds(context: Context, id: Long): ArrayList<Long> = ArrayList()
        @JvmStatic fun search(context: Context, search: SearchQuery): ArrayList<Long> = ArrayList()
    }
}
