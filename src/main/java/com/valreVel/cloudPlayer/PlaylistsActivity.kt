/*
 * Hosts the playlists list in the player shell and opens one playlist's songs in its place.
 * onCreate adds the list and, for an intent that names a playlist, at once pushes that playlist's
 * songs. showPlaylist is the single path to the songs, shared by the click listener and the
 * intent. The companion exposes the extra keys that callers use to build that intent.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import com.valreVel.androidPlayerPro.R
import unnamed.CollectionWithArtwork
import unnamed.PlaylistsFragment
import unnamed.SongListFragment

/**
 * The drawer's playlists screen: the playlists, smart ones included; a playlist opens its songs. An
 * intent with a playlist id (the smart-playlist entries, a pinned shortcut) opens that playlist.
 */
class PlaylistsActivity : BasePlayerActivity(), androidx.appcompat.widget.SearchView.OnQueryTextListener {
    override fun getTitleResId() = R.string.playlists

    override fun getDefaultNavIndex() = R.id.nav_playlists

    /**
     * A field rather than an inline lambda, so the same listener can be set again on the restored
     * fragment after recreation.
     */
    private val onPlaylistClick: (CollectionWithArtwork) -> Unit = { showPlaylist(it.id, it.collection?.name) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val playlists = PlaylistsFragment()
            playlists.itemClickListener = onPlaylistClick
            supportFragmentManager.beginTransaction().add(R.id.main_container, playlists, PLAYLISTS_FRAGMENT_TAG).commit()
            // PlaylistId wins over ItemId, and NO_ID means neither was sent. An intent carrying
            // only ItemId=7 opens playlist 7, titled with the Title extra.
            val id = intent.getLongExtra(PLAYLIST_ID_KEY, intent.getLongExtra(ITEM_ID_EXTRA, NO_ID))
            if (id != NO_ID) {
                showPlaylist(id, intent.getStringExtra(TITLE_EXTRA))
            }
        } else {
            (supportFragmentManager.findFragmentByTag(PLAYLISTS_FRAGMENT_TAG) as? PlaylistsFragment)?.itemClickListener = onPlaylistClick
        }
    }

    private fun showPlaylist(id: Long, title: String?) {
        val songs = SongListFragment()
        songs.collectionId = id
        songs.setTitle(title)
        // The back-stack entry lets Back return from the songs to the playlists list.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, songs, SONGS_FRAGMENT_TAG)
            .addToBackStack(null).commit()
    }

    companion object {
        private const val PLAYLISTS_FRAGMENT_TAG = "PlaylistsFragment"
        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val PLAYLIST_ID_KEY = "PlaylistId"
        private const val ITEM_ID_EXTRA = "ItemId"
        private const val TITLE_EXTRA = "Title"
        /**
         * Long.MIN_VALUE as "no id" lets any real id, 0 and -1 included, open a playlist.
         */
        private const val NO_ID = Long.MIN_VALUE

        fun getPlaylistIdKey() = PLAYLIST_ID_KEY
        fun getItemIdExtra() = ITEM_ID_EXTRA
        fun getTitleExtra() = TITLE_EXTRA
    }
}
