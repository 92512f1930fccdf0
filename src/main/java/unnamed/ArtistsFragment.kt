/*
 * Shows the artists list. When the activity is created, it takes ArtistsViewModel from the
 * activity and collects its artists flow into the list. It also sends the view model the search
 * text and the sort order that sourceName builds. A tap goes to the handler the host set with
 * setOnArtistClick, and a selection plays the artist through its content URI. Each row shows the
 * name, the album and song counts, and the artwork file.
 */
package unnamed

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
import com.valreVel.providers.NGMediaStore

/** The artists list; the host opens a tapped artist's albums, or its songs in songs mode. */
class ArtistsFragment : MediaListFragment<ArtistInfo, ArtistsFragment.ArtistViewHolder, ArtistsViewModel>() {
    /**
     * Held for the host, which sets it with setSongsMode and reads it back with isSongsMode.
     */
    private var songsMode = false
    private var onArtistClick: ((ArtistInfo) -> Unit)? = null

    fun setSongsMode(songsMode: Boolean) {
        this.songsMode = songsMode
    }

    fun isSongsMode() = songsMode

    fun setOnArtistClick(l: (ArtistInfo) -> Unit) {
        onArtistClick = l
    }

    override fun getContentUri(): Uri = NGMediaStore.Artist.CONTENT_URI
    override fun getSortMenuResId() = R.menu.artists_sort
    override fun getPrefNameFor(name: String) = "Artists$name"
    /**
     * List or grid mode is kept by App.appManager under the key ArtistsListView, not in this
     * fragment.
     */
    override fun isListView() = App.appManager.isListMode("ArtistsListView")
    override fun setListViewMode(listView: Boolean) = App.appManager.setListMode("ArtistsListView", listView)
    override val itemClickHandler get() = onArtistClick
    /**
     * Plays the artist's songs by id, passing its name and the highest source type among them; the
     * entity must be set, or the !! throws.
     */
    override val itemSelectHandler: (ArtistInfo) -> Unit = {
        playUri(getContentUri(), it.id, it.entity!!.name, null, it.maxSourceType)
    }
    override val selectionTitleResId = R.plurals.Nartists
    override val sourceName get() = ArtistsViewModel.buildSortOrder(sortType to sortReverse)

    override fun createAdapter() = object : SectionedRecyclerAdapter<ArtistInfo, ArtistViewHolder>(DiffCallback(), true) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = bindListeners(ArtistViewHolder(parent, isLinear))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so the fragments of that activity share one instance.
        viewModel = ViewModelProvider(activity as FragmentActivity)[ArtistsViewModel::class.java]
        setupCollectors(viewLifecycleOwner.lifecycleScope, viewModel.getArtistsFlow())
        // The order string is the one sourceName builds from the current sortType and sortReverse.
        viewModel.applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.genres, menu)
    }

    class ArtistViewHolder(parent: ViewGroup, listLayout: Boolean) : ItemViewHolder<ArtistInfo>(parent, listLayout, true) {
        override fun setItem(item: ArtistInfo?) {
            super.setItem(item)
            val context = itemView.context.applicationContext
            val name = item?.entity?.name
            // MediaStore's unknown marker is shown as the localised unknown-artist text.
            title.text = if (name == MediaStore.UNKNOWN_STRING) context.getString(R.string.unknown_artist) else name
            val albums = item?.albumCount ?: 0
            // A null item gets no subtitle, and a null album count reads as zero. Otherwise the
            // subtitle is the album phrase followed by the song phrase in parentheses.
            subtitle.text = if (item == null) null else "%s (%s)".format(
                context.resources.getQuantityString(R.plurals.Nalbums, albums, albums),
                context.resources.getQuantityString(R.plurals.Nsongs, item.mediaCount, item.mediaCount))
            loadImage(item?.artworkLocalPath)
        }
    }
}
