package com.valreVel.cloudPlayer

import android.os.Bundle
import com.valreVel.androidPlayerPro.R
import unnamed.AlbumsFragment

/** The drawer's albums screen: the grid (or list) of albums; an album opens through openAlbum. */
class AlbumsActivity : BasePlayerActivity(), androidx.appcompat.widget.SearchView.OnQueryTextListener {
    override fun getTitleResId() = R.string.albums

    override fun getDefaultNavIndex() = R.id.nav_albums

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // openAlbum starts this screen with an album's extras: it shows that album's songs
            val albumId = intent.getLongExtra(ALBUM_ID_KEY, -1)
            val fragment = if (albumId == -1L) AlbumsFragment() else AlbumFragment().apply {
                setAlbumInfo(albumId, intent.getStringExtra(ALBUM_NAME_KEY), intent.getStringExtra(ARTWORK_URI_KEY))
            }
            supportFragmentManager.beginTransaction().add(R.id.main_container, fragment, fragment.javaClass.simpleName).commit()
        }
    }

    companion object {
        private const val ALBUM_ID_KEY = "AlbumId"
        private const val ALBUM_NAME_KEY = "AlbumName"
        private const val ARTWORK_URI_KEY = "ArtworkUri"

        fun getAlbumIdKey() = ALBUM_ID_KEY
        fun getAlbumNameKey() = ALBUM_NAME_KEY
        fun getArtworkUriKey() = ARTWORK_URI_KEY
    }
}
