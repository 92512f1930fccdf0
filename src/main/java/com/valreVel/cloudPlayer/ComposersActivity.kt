/*
 * Browses music by composer: a composer list, then that composer's albums, then an album's tracks
 * filtered by the composer. A separate onMediaSelected path opens the songs of a composer
 * directly. Each step replaces the main container's fragment and goes on the back stack. The
 * composer id travels forward through state held in the albums fragment: showAlbumsFragment stores
 * it there, and showSongsFragment reads it back by tag. After recreation, onCreate reattaches the
 * click lambdas to fragments found by tag.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.appcompat.widget.SearchView
import com.valreVel.androidPlayerPro.R
import unnamed.AlbumListItem
import unnamed.AlbumsFragment
import unnamed.ComposerInfo
import unnamed.ComposersFragment
import unnamed.MediaListFragment
import unnamed.SongListFragment
import unnamed.TaskUtils

class ComposersActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
    override fun getTitleResId(): Int =
        R.string.composers

    override fun getDefaultNavIndex(): Int =
        R.id.nav_composers

    /**
     * Runs on MediaListFragment's executor and opens the albums of the tapped composer.
     */
    private val onComposerClick: (ComposerInfo) -> Unit = { item ->
        TaskUtils.runOn(MediaListFragment.executor()) {
            showAlbumsFragment(item.id, item.name)
        }
    }

    private val onAlbumClick: (AlbumListItem) -> Unit = { item ->
        TaskUtils.runOn(MediaListFragment.executor()) {
            showSongsFragment(item.id, item.album!!.name, item.artworkLocalPath?.let { "file://$it" })
        }
    }

    /**
     * Swaps MediaStore's unknown placeholder for the localized label, then shows the composer's
     * songs in a reused or new song list.
     */
    override fun onMediaSelected(contentUri: Uri, composerId: Long, title: String) {
        var name = title
        if (title == MediaStore.UNKNOWN_STRING) {
            name = getString(R.string.unknown_composer)
        }

        val fm = supportFragmentManager
        val fragment: SongListFragment = fm.findFragmentByTag(SONGS_FRAGMENT_TAG) as? SongListFragment
            ?: SongListFragment()
        fragment.composerId = composerId
        fragment.setTitle(name)

        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, fragment, SONGS_FRAGMENT_TAG)
        ft.addToBackStack(null)
        // A failed commit is only logged, and the current screen stays.
        try {
            ft.commit()
        } catch (se: IllegalStateException) {
            Log.e(TAG, "commit error", se)
        }
    }

    /**
     * Precondition: the albums fragment is still findable by tag and has a composer id, since the
     * hard cast and the !! throw otherwise. The album fragment receives the album id, -1L, and
     * that composer id.
     */
    private fun showSongsFragment(albumId: Long, albumArtist: String, pictureUri: String?) {
        val fm = supportFragmentManager
        val albumsFragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as AlbumsFragment
        val composerId = albumsFragment.composerId!!
        val fragment = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG) as? AlbumFragment
            ?: AlbumFragment()
        fragment.setAlbumDetails(albumId, -1L, composerId, albumArtist, pictureUri)

        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, fragment, ALBUM_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch (se: IllegalStateException) {
            Log.e(TAG, "commit error", se)
        }
    }

    /**
     * Reuses the existing albums fragment if there is one. It sets the click handler, the composer
     * id and the title before the replace, and showSongsFragment later reads that composer id
     * back.
     */
    private fun showAlbumsFragment(
        composerId: Long,
        composerName: String
    ) {
        var name = composerName
        if (composerName == MediaStore.UNKNOWN_STRING) {
            name = getString(R.string.unknown_composer)
        }

        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment
            ?: AlbumsFragment()

        fragment.setOnItemClick(onAlbumClick)
        fragment.composerId = composerId
        fragment.setTitle(name)

        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, fragment, ALBUMS_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch (se: IllegalStateException) {
            Log.e(TAG, "commit error", se)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a fresh start only the composer list is added. On recreation the safe casts skip any
        // fragment that is not present.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.main_container, ComposersFragment().apply { setOnComposerClick(onComposerClick) }, COMPOSERS_FRAGMENT_TAG)
                .commit()
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(COMPOSERS_FRAGMENT_TAG) as? ComposersFragment
            fragment?.setOnComposerClick(onComposerClick)
            val fragment2 = supportFragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment
            fragment2?.setOnItemClick(onAlbumClick)
        }
    }

    companion object {
        private const val TAG = "ComposersActivity"
        private const val COMPOSERS_FRAGMENT_TAG = "ComposersFragment"
        private const val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val ALBUM_FRAGMENT_TAG = "AlbumFragment"
    }
}
