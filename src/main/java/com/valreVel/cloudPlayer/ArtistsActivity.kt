/*
 * Browses music by artist: a root list of artists, then an artist's albums or songs, then an
 * album's tracks, each step pushed onto the fragment back stack in the main container. At the
 * root, the action bar shows a list-navigation spinner in place of the title; it toggles the
 * artists list between two modes. The chosen mode is stored in App.appManager and applied to the
 * artists fragment. Taps reach the activity through lambdas held in fields. onCreate hands them to
 * new fragments, or to fragments found by tag after recreation. Every back stack change calls
 * updateActionBar so that the spinner matches the stored mode.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.ArrayAdapter
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import com.valreVel.androidPlayerPro.R
import unnamed.AlbumListItem
import unnamed.AlbumsFragment
import unnamed.ArtistInfo
import unnamed.ArtistsFragment
import unnamed.MediaListFragment
import unnamed.SongListFragment
import unnamed.TaskUtils

class ArtistsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    /**
     * Position 1 means songs mode. The mode is saved in App.appManager before the fragment is
     * updated, so it still applies when the artists fragment is absent. Returning true marks the
     * event as handled.
     */
    private val navigationListener = ActionBar.OnNavigationListener { itemPosition, itemId ->
        val artistsFragment = supportFragmentManager.findFragmentByTag(ARTISTS_FRAGMENT_TAG) as? ArtistsFragment
        App.appManager.setArtistSongsMode(itemPosition == 1)
        artistsFragment?.setSongsMode(itemPosition == 1)
        true
    }

    private var navigationAdapter: ArrayAdapter<CharSequence>? = null

    override fun getTitleResId(): Int =
        R.string.artists

    override fun getDefaultNavIndex(): Int =
        R.id.nav_artists

    private lateinit var artistsFragment: ArtistsFragment

    /**
     * Runs on MediaListFragment's executor. It opens albums unless the artists list is in songs
     * mode. The !! throws if the item has no entity.
     */
    private val onArtistClick: (ArtistInfo) -> Unit = { item ->
        TaskUtils.runOn(MediaListFragment.executor()) {
            showArtistContent(item.id, item.entity!!.name, !artistsFragment.isSongsMode())
        }
    }

    private val onAlbumClick: (AlbumListItem) -> Unit = { item ->
        TaskUtils.runOn(MediaListFragment.executor()) {
            showAlbumFragment(item.id, item.album!!.name, item.artworkLocalPath?.let { "file://$it" })
        }
    }

    /**
     * Always opens the artist's song list, never the album list.
     */
    override fun openArtist(id: Long, title: String) {
        showArtistContent(id, title, false)
    }

    /**
     * Only isShowAlbums == true shows albums; false and null both show songs. Each tag's existing
     * fragment is reused if present, otherwise a new one is made. Only the albums fragment gets a
     * click handler.
     */
    private fun showArtistContent(id: Long, name: String, isShowAlbums: Boolean?) {
        applyBottomSheetExpansion(false, true)
        var artistName = name
        // MediaStore's unknown-value placeholder is swapped for the localized unknown-artist
        // label.
        if (name == MediaStore.UNKNOWN_STRING) {
            artistName = getString(R.string.unknown_artist)
        }

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        if (isShowAlbums == true) {
            val albumsFragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment
                ?: AlbumsFragment()
            albumsFragment.setOnItemClick(onAlbumClick)
            albumsFragment.artistId = id
            albumsFragment.setTitle(artistName)
            ft.replace(R.id.main_container, albumsFragment, ALBUMS_FRAGMENT_TAG)
        } else {
            val songsFragment = fm.findFragmentByTag(SONGS_FRAGMENT_TAG) as? SongListFragment
                ?: SongListFragment()
            songsFragment.artistId = id
            songsFragment.setTitle(artistName)
            ft.replace(R.id.main_container, songsFragment, SONGS_FRAGMENT_TAG)
        }
        ft.addToBackStack(null)
        // Commit throws IllegalStateException when state cannot be committed. Such an error is
        // only logged, and the screen stays as it was.
        try {
            ft.commit()
        } catch (se: IllegalStateException) {
            Log.e(TAG, "commit error", se)
        }
    }

    private fun showAlbumFragment(albumId: Long, albumArtist: String, pictureUri: String?) {
        val fm = supportFragmentManager
        val albumFragment = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG) as? AlbumFragment
            ?: AlbumFragment()

        // The album fragment is reused by tag, and its album info is overwritten before the
        // replace.
        albumFragment.setAlbumInfo(albumId, albumArtist, pictureUri)

        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, albumFragment, ALBUM_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch (se: IllegalStateException) {
            Log.e(TAG, "commit error", se)
        }

    }

    private fun updateActionBar() {
        val atRoot = isBackStackEmpty
        supportActionBar!!.setDisplayShowTitleEnabled(!atRoot) // the spinner stands in for the title at the root
        // Mode 1 is ActionBar's list navigation, which shows the spinner, and mode 0 is standard.
        supportActionBar!!.navigationMode = if (atRoot) 1 else 0

        if (atRoot) {
            // The adapter is built once from R.array.artist_types and reused each time the root is
            // shown again.
            if (navigationAdapter == null) {
                navigationAdapter = ArrayAdapter.createFromResource(
                    supportActionBar!!.themedContext,
                    R.array.artist_types,
                    R.layout.spinner_item
                )
                navigationAdapter!!.setDropDownViewResource(R.layout.spinner_item_dropdown)
            }
            supportActionBar!!.setListNavigationCallbacks(navigationAdapter, navigationListener)

            val artistsFragment = supportFragmentManager.findFragmentByTag(ARTISTS_FRAGMENT_TAG) as? ArtistsFragment
            val artistsMode = App.appManager.isArtistSongsMode()
            // The live fragment's mode wins, and the stored setting is used only when no artists
            // fragment is found.
            val songsMode = if (artistsFragment != null) artistsFragment.isSongsMode() else artistsMode
            supportActionBar!!.setSelectedNavigationItem(if (songsMode) 1 else 0)
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // At the root the bar updates immediately; otherwise the update is posted through
        // TaskUtils.post instead of running inline.
        if (isBackStackEmpty) {
            updateActionBar()
        } else {
            TaskUtils.post {
                updateActionBar()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a fresh start, an intent carrying an artist id opens that artist's songs directly on
        // top of the list. The default of -1 means no id was sent, and the name's !! throws if an
        // id is sent without a name.
        if (savedInstanceState == null) {
            artistsFragment = ArtistsFragment().apply {
                setSongsMode(App.appManager.isArtistSongsMode())
                setOnArtistClick(onArtistClick)
            }
            supportFragmentManager
                .beginTransaction()
                .add(R.id.main_container, artistsFragment, ARTISTS_FRAGMENT_TAG)
                .commit()

            val artistId = intent.getLongExtra(ARTIST_ID_KEY, -1)
            if (artistId != -1L) {
                val artistName = intent.getStringExtra(ARTIST_NAME_KEY)
                showArtistContent(artistId, artistName!!, false)
            }
        } else {
            // After recreation the artists fragment must exist under its tag, because the hard
            // cast throws otherwise.
            artistsFragment = supportFragmentManager.findFragmentByTag(ARTISTS_FRAGMENT_TAG) as ArtistsFragment
            artistsFragment.setOnArtistClick(onArtistClick)

            val fragment = supportFragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment
            if (fragment != null) {
                fragment.setOnItemClick(onAlbumClick)
            }
        }

        updateActionBar()
    }

    companion object {
        private const val TAG = "ArtistsActivity"
        private const val ARTISTS_FRAGMENT_TAG = "ArtistsFragment"
        private const val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val ALBUM_FRAGMENT_TAG = "AlbumFragment"
        private const val ARTIST_ID_KEY = "ArtistId"
        private const val ARTIST_NAME_KEY = "ArtistName"

        /**
         * The key accessors let callers build the intent extras that onCreate reads.
         */
        fun getArtistIdKey(): String {
            return ARTIST_ID_KEY
        }

        fun getArtistNameKey(): String {
            return ARTIST_NAME_KEY
        }
    }
}
