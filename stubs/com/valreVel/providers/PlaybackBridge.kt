// TEMPORARY BRIDGE, not a deliverable: members that the playback files ([5/16]: AudioPlayerService,
// BaseWidgetProvider) call on classes that are not in the build yet. Each class says whose it is;
// delete it when the real file compiles and holds these members.
package com.valreVel.providers

import android.content.Context
import unnamed.SearchQuery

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
