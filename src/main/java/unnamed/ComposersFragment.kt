/*
 * Shows the composers list. When the activity is created, it takes ComposersViewModel from the
 * activity, collects its composers into the list, and sends it the search text and sourceName's
 * order as query args. A tap goes to the host's handler from setOnComposerClick, and a selection
 * plays the composer by id. Rows show the name and the album and song counts, with no artwork.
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
import com.valreVel.providers.NGMediaStore

/** The composers list; the host opens a tapped composer's albums. */
class ComposersFragment : MediaListFragment<ComposerInfo, ComposersFragment.ComposerViewHolder, ComposersViewModel>() {
    private var onComposerClick: ((ComposerInfo) -> Unit)? = null

    fun setOnComposerClick(l: (ComposerInfo) -> Unit) {
        onComposerClick = l
    }

    override fun getContentUri(): Uri = NGMediaStore.Composer.CONTENT_URI
    override fun getSortMenuResId() = R.menu.genres_sort
    override fun getPrefNameFor(name: String) = "Composers$name"
    /**
     * Kept only in this instance, unlike the artists list's stored mode, so each new fragment
     * starts as a list.
     */
    private var listView = true
    override fun isListView() = listView
    override fun setListViewMode(listView: Boolean) {
        this.listView = listView
    }
    override val itemClickHandler get() = onComposerClick
    /**
     * Source type 0 is passed, since ComposerInfo carries no highest source type.
     */
    override val itemSelectHandler: (ComposerInfo) -> Unit = { playUri(getContentUri(), it.id, it.name, null, 0) }
    override val selectionTitleResId = R.plurals.Ncomposers

    /** By name, album count (7) or song count (8); counts fall back to the name. */
    override val sourceName: String
        get() {
            val byName = "Composers.SortName" + SortedListViewModel.getCOLLATE_SUFFIX()
            // For example, sortType 7 gives AlbumCount DESC, and the name is then appended, giving
            // AlbumCount DESC, Composers.SortName with the collate suffix.
            var sort = when (sortType) {
                7 -> "AlbumCount DESC"
                8 -> "MediaCount DESC"
                else -> byName
            }
            if (sortReverse) sort = EpisodeQuery.reverseSortOrder(sort)
            // A sort that still starts with the name column needs no second key. The count sorts
            // get the name appended, so composers with equal counts fall into name order.
            return if (sort.startsWith("Composers.SortName")) sort else "$sort, $byName"
        }

    override fun createAdapter() = object : SectionedRecyclerAdapter<ComposerInfo, ComposerViewHolder>(DiffCallback(), true) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = bindListeners(ComposerViewHolder(parent, isLinear))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(activity as FragmentActivity)[ComposersViewModel::class.java]
        setupCollectors(viewLifecycleOwner.lifecycleScope, viewModel.composers)
        viewModel.applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.genres, menu)
    }

    class ComposerViewHolder(parent: ViewGroup, listLayout: Boolean) : ItemViewHolder<ComposerInfo>(parent, listLayout, false) {
        override fun setItem(item: ComposerInfo?) {
            super.setItem(item)
            val context = itemView.context.applicationContext
            // The unknown marker becomes the localised unknown-composer text; a null item leaves
            // the title empty.
            title.text = if (item?.name == MediaStore.UNKNOWN_STRING) context.getString(R.string.unknown_composer) else item?.name
            subtitle.text = if (item == null) null else "%s (%s)".format(
                context.resources.getQuantityString(R.plurals.Nalbums, item.albumCount, item.albumCount),
                context.resources.getQuantityString(R.plurals.Nsongs, item.mediaCount, item.mediaCount))
        }
    }
}
