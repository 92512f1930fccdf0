/*
 * Shows albums from the NGMediaStore album content URI, optionally narrowed by an artist, composer
 * or genre id kept in the fragment arguments. In onActivityCreated it obtains an AlbumsViewModel,
 * starts collecting its albums flow, and pushes the filter text, sort order and the three ids into
 * the view model's query arguments. Clicking an item opens the album in the host player activity
 * after a short delay, while selecting it calls playUri with the album's id. AlbumViewHolder draws
 * each row, swapping unknown names for localized labels and either adding a song count or tinting
 * text with the artwork colour.
 */
package unnamed

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayerPro.R
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.ArtworkCache
import com.valreVel.cloudPlayer.BaseActivity
import com.valreVel.cloudPlayer.BasePlayerActivity
import com.valreVel.cloudPlayer.SettingsUtils
import com.valreVel.providers.NGMediaStore

class AlbumsFragment : MediaListFragment<AlbumListItem, AlbumsFragment.AlbumViewHolder, AlbumsViewModel>() {
    private val pluralRes = R.plurals.Nalbums

    /**
     * Does nothing unless the host is a BasePlayerActivity; the open call is posted
     * MEDIA_LIST_CTX_SWITCH_DELAY (150 ms) later instead of running at once.
     */
    private var onItemClick: (AlbumListItem) -> Unit = {
        (activity as? BasePlayerActivity)?.let { activity ->
            handler.postDelayed({
                activity.openAlbum(it.id, it.album!!.name, it.artworkLocalPath?.let { path -> "file://$path" })
            }, MEDIA_LIST_CTX_SWITCH_DELAY)
        }
    }

    private val onItemSelect: (AlbumListItem) -> Unit = { item: AlbumListItem ->
        playUri(getContentUri(), item.id, item.album!!.name, null, item.maxSourceType)
    }

    /**
     * Replaces the default click behaviour; itemClickHandler reads this field on every access, so
     * a replacement made later is still picked up.
     */
    fun setOnItemClick(l: (AlbumListItem) -> Unit) {
        onItemClick = l
    }

    /**
     * Read only once, in onActivityCreated, to build the query, so it must be set before that call
     * to take effect.
     */
    var artistId: Long?
        get() = getLongArgument(ArtistIdKey)
        set(value) {
            putLongArgument(ArtistIdKey, value)
        }

    var composerId: Long?
        get() = getLongArgument(ComposerIdKey)
        set(value) {
            putLongArgument(ComposerIdKey, value)
        }

    var genreId: Long?
        get() = getLongArgument(GenreIdKey)
        set(value) {
            putLongArgument(GenreIdKey, value)
        }

    override fun isListView() = App.isAlbumsListView()
    override fun setListViewMode(listViewMode: Boolean) {
        App.setAlbumsListView(listViewMode)
    }

    override fun getContentUri(): Uri = NGMediaStore.Album.CONTENT_URI
    override fun getPrefNameFor(name: String) = "Albums$name"
    override fun getSortMenuResId() = R.menu.albums_sort
    override val itemClickHandler get() = onItemClick
    override val itemSelectHandler get() = onItemSelect

    override val selectionTitleResId get() = pluralRes
    /**
     * Sort order text for the current sortType and sortReverse, which onActivityCreated sends to
     * the view model as orderBy.
     */
    override val sourceName get() = AlbumsViewModel.buildSortOrder(sortType to sortReverse)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With an empty back stack the view model is scoped to the activity and shared with it;
        // otherwise each fragment instance gets its own.
        viewModel = if ((activity as BaseActivity).isBackStackEmpty) {
            ViewModelProvider(activity as FragmentActivity)[AlbumsViewModel::class.java]
        } else {
            ViewModelProvider(this)[AlbumsViewModel::class.java]
        }
        setupCollectors(viewLifecycleOwner.lifecycleScope, viewModel.getAlbumsFlow())

        // The artist, composer and genre ids are copied from the fragment arguments, so a null id
        // is passed through as null.
        viewModel.applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
            it.composerId = this@AlbumsFragment.composerId
            it.artistId = this@AlbumsFragment.artistId
            it.genreId = this@AlbumsFragment.genreId
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.albums, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createAdapter() = AlbumsAdapter(DiffCallback())

    /**
     * showSongCount decides between the song-count subtitle and colour tinting, and also which
     * default artwork clearArtwork uses.
     */
    class AlbumViewHolder(parent: ViewGroup, private val showSongCount: Boolean) :
        ItemViewHolder<AlbumListItem>(parent, showSongCount, true) {
        // Shared by all holders, so the first row with an unknown name loads the string and later
        // rows reuse the cached value.
        companion object {
            private var unknownAlbumLabel: String? = null
            private var unknownArtistLabel: String? = null
        }

        override fun setItem(item: AlbumListItem?) {
            super.setItem(item)

            val context = itemView.context.applicationContext
            // A null item or album yields a null name, which is not equal to UNKNOWN_STRING and so
            // passes through unchanged.
            val albumName = item?.album?.name.let {
                if (it == MediaStore.UNKNOWN_STRING) {
                    unknownAlbumLabel
                        ?: context.getString(R.string.unknown_album).also { value ->
                            unknownAlbumLabel = value
                        }
                } else it
            }

            val artistNameRes =
                item?.artistName
            val artistName = artistNameRes.let {
                if (artistNameRes == MediaStore.UNKNOWN_STRING) {
                    unknownArtistLabel
                        ?: context.getString(R.string.unknown_artist).also { value ->
                            unknownArtistLabel = value
                        }
                } else artistNameRes
            }

            title.text = albumName
            loadImage(item?.artworkLocalPath)

            var subtitleText = artistName
            if (showSongCount) {
                if (item != null) {
                    // If the plural text is "%d songs", artist "X" with mediaCount 3 gives the
                    // subtitle "X (3 songs)"; a null count is treated as 0.
                    val songsString =
                        context.resources.getQuantityString(R.plurals.Nsongs, item.mediaCount ?: 0)
                    subtitleText =
                        String.format("%s (%s)", artistName, String.format(songsString, item.mediaCount ?: 0))
                }
            } else {
                // Light theme only: the title is darkened by 25% from the artwork's vibrant colour
                // and the subtitle uses the raw colour; a missing or black colour keeps both
                // black.
                val albumColor = item?.artworkVibrantColor ?: Color.BLACK
                if (!SettingsUtils.isDarkTheme(context)) {
                    title.setTextColor(if (albumColor != Color.BLACK) ColorShades.darken(albumColor, 0.25f) else Color.BLACK)
                    subtitle.setTextColor(albumColor)
                }
            }

            subtitle.text = subtitleText
        }

        override fun clearArtwork() {
            // Uses the 2x default album art when the song count is shown, and the normal default
            // art otherwise.
            setArtworkDrawable(
                if (showSongCount) ArtworkCache.peekInstance().defaultAlbumArt2x else ArtworkCache.peekInstance().defaultAlbumArt
            )
        }
    }

    companion object {
        private val ArtistIdKey = "ArtistId"
        private val ComposerIdKey = "ComposerId"
        private val GenreIdKey = "GenreId"
        private const val MEDIA_LIST_CTX_SWITCH_DELAY = 150L
    }
}
