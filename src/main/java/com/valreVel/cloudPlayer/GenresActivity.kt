/*
 * Shows a genre list, drills down from a genre to its albums, and from an album to its songs. Each
 * level is a fragment that replaces the content of main_container and is pushed on the back stack.
 * Click callbacks are lambdas held by the activity and handed to the fragments. A fragment
 * restored after recreation does not get them back on its own, so onCreate reattaches them to the
 * restored genres and albums fragments. Fragments are looked up by tag and reused when present.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.SearchView
import com.valreVel.androidPlayerPro.R
import unnamed.AlbumListItem
import unnamed.AlbumsFragment
import unnamed.GenreItem
import unnamed.GenresFragment
import unnamed.SongListFragment

class GenresActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
    override fun getTitleResId(): Int = R.string.genres

    /**
     * Posts to the main thread so the fragment transaction runs there, whichever thread the
     * fragment calls back from.
     */
    private val onGenreSelected: Function1<GenreItem, Unit> = {
        runOnUiThread {
            openGenreAlbums(it.id, it.name)
        }
    }

    private val onAlbumSelected: Function1<AlbumListItem, Unit> = {
        runOnUiThread {
            val artworkPath = it.artworkLocalPath
            openAlbumSongs(it.id, it.album!!.name, if (artworkPath == null) null else "file://$artworkPath")
        }
    }

    private fun openAlbumSongs(id: Long, albumName: String, artwork: String?) {
        showAlbumSongsFragment(id, albumName, artwork)
    }

    private fun openGenreAlbums(id: Long, name: String) {
        showAlbumsFragment(id, name)
    }

    /**
     * Reads the genre id from the albums fragment and passes it as the second argument of
     * setAlbumDetails, with -1 as the third. The cast to AlbumsFragment is not nullable, so this
     * throws unless the albums fragment is attached. That holds when the call comes from its own
     * click callback.
     */
    private fun showAlbumSongsFragment(albumId: Long, albumName: String, artwork: String?) {
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as AlbumsFragment
        val artistId = frag.genreId!!
        // An existing album fragment is reused and only gets new details.
        var fragment = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG) as? AlbumFragment
        if (fragment == null) {
            fragment = AlbumFragment()
        }
        fragment.setAlbumDetails(
                albumId, artistId, -1L,
                albumName, artwork
        )

        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, fragment, ALBUM_FRAGMENT_TAG)
        ft.addToBackStack(null)
        // commit throws IllegalStateException after the activity has saved its state. The error is
        // logged and the navigation is dropped.
        try {
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    override fun onMediaSelected(contentUri: Uri, genreId: Long, genreName: String) {
        var genreName = genreName
        // The provider's <unknown> genre name is shown with the localized label instead.
        if (genreName == "<unknown>") {
            genreName = getString(R.string.unknown_genre)
        }

        val fm = supportFragmentManager
        var fragment = fm.findFragmentByTag(SONGS_FRAGMENT_TAG) as? SongListFragment
        if (fragment == null) {
            fragment = SongListFragment()
        }
        // A reused fragment gets the new genre and title before it is shown again.
        fragment.genreId = genreId
        fragment.setTitle(genreName)

        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, fragment, SONGS_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    private fun showAlbumsFragment(genreId: Long, genreName: String) {
        var genreName = genreName

        if (genreName == "<unknown>") {
            genreName = getString(R.string.unknown_genre)
        }
        val fm = supportFragmentManager
        var fragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment
        if (fragment == null) {
            fragment = AlbumsFragment()

        }
        // The callback is set on every call, so a reused fragment always points at this activity's
        // current lambda.
        fragment.setOnItemClick(onAlbumSelected)
        fragment.genreId = genreId
        fragment.setTitle(genreName)

        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, fragment, ALBUMS_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }

    }

    override fun getDefaultNavIndex(): Int = R.id.nav_genres

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a fresh start adds the genres fragment. After recreation the FragmentManager
        // restores the stack, and only the callbacks need restoring.
        if (savedInstanceState == null) {
            val trans = supportFragmentManager.beginTransaction()
            val fragment = GenresFragment()
            fragment.itemClickCallback = onGenreSelected
            trans.add(R.id.main_container, fragment, GENRES_FRAGMENT_TAG).commit()
        } else{
            updateGenresFragment()
            updateAlbumsFragment()
        }
    }

    /**
     * Does nothing when no genres fragment is in the manager.
     */
    private fun updateGenresFragment(){
        var fragment = supportFragmentManager.findFragmentByTag(GENRES_FRAGMENT_TAG) as? GenresFragment
        if(fragment != null){
            fragment.itemClickCallback = onGenreSelected
        }
    }

    private fun updateAlbumsFragment(){
        var fragment = supportFragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment
        if(fragment != null){
            fragment.setOnItemClick(onAlbumSelected)
        }
    }

    companion object {
        private val TAG = GenresActivity::class.java.simpleName
        /**
         * Tags used both to add fragments and to find them again. Each level has its own tag, so
         * reuse picks the right instance.
         */
        val ALBUM_FRAGMENT_TAG = "AlbumFragment"
        val SONGS_FRAGMENT_TAG = "SongsFragment"
        val GENRES_FRAGMENT_TAG = "GenresFragment"
        val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
    }
}
