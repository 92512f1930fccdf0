/*
 * Shows the genre list from the genre content URI, backed by a GenresViewModel taken from the
 * hosting activity. Once the activity is created, the fragment starts the view model's collectors
 * in the view lifecycle scope and applies the current filter text and sort key as query arguments.
 * Clicking an item goes to an optional external callback, and selecting an item plays that genre.
 * The nested view holder renders the genre name and its album and song counts. A per-fragment view
 * cache speeds up repeated lookups and is cleared when the view is destroyed.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayerPro.R
import com.valreVel.providers.NGMediaStore

class GenresFragment : MediaListFragment<GenreItem, GenresFragment.GenreViewHolder, GenresViewModel>() {

    override fun getContentUri(): Uri = NGMediaStore.Genre.CONTENT_URI

    override fun getSortMenuResId(): Int = R.menu.genres_sort

    override fun getPrefNameFor(name: String): String = "Genres$name"

    /**
     * The getter reads itemClickCallback on every access, so assigning the callback later still
     * takes effect; while it is null, no click handler is exposed.
     */
    override val itemClickHandler: ((GenreItem) -> Unit)?
        get() = itemClickCallback

    /**
     * Plays the genre content URI, using the selected item's id and name.
     */
    override val itemSelectHandler: (GenreItem) -> Unit = {
        playUri(getContentUri(), it.id, it.name, null, 0)
    }

    override val selectionTitleResId: Int = R.plurals.Ngenres

    /**
     * Recomputed on each read from the current sortType and sortReverse, so it always reflects the
     * active sort; it is also sent to the view model as orderBy.
     */
    override val sourceName: String
        get() = GenresViewModel.key(sortType to sortReverse)

    override fun createAdapter(): SectionedRecyclerAdapter<GenreItem, GenreViewHolder> {
        return GenreAdapter(DiffCallback())
    }

    /**
     * Held only in this instance and starts as true, so the mode is not saved with instance state.
     */
    private var listView: Boolean = true
    override fun isListView() = listView
    override fun setListViewMode(listView: Boolean) {
        this.listView = listView
    }

    var itemClickCallback: ((GenreItem) -> Unit)? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to the activity, so it outlives this fragment's view. The cast
        // throws if the fragment is not attached to a FragmentActivity.
        viewModel = ViewModelProvider(activity as FragmentActivity).get(GenresViewModel::class.java)

        viewModel.run {
            // The collectors run in the view lifecycle scope, so they stop when the view is
            // destroyed and start again for each new view.
            setupCollectors(
                viewLifecycleOwner.lifecycleScope,
                flow
            )

            // Sets both the filter and the sort key in a single applyQueryArgs call.
            applyQueryArgs {
                it.filter = filterText
                it.orderBy = this@GenresFragment.sourceName
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.genres, menu)
    }

    class GenreViewHolder(
        parent: ViewGroup, itemLayout: Boolean
    ) : ItemViewHolder<GenreItem>(
        parent, itemLayout, false
    ) {
        override fun setItem(item: GenreItem?) {
            super.setItem(item)

            // The literal "<unknown>" is replaced with a localized label. Any other name,
            // including null for a null item, is shown unchanged.
            val name = item?.name.run {
                if (this == "<unknown>") {
                    // The label is resolved once and stored in the companion object, so every
                    // holder reuses it.
                    if (unknownGenreLabel == null) {
                        unknownGenreLabel = itemView.context.getString(R.string.unknown_genre)
                    }

                    unknownGenreLabel
                } else this
            }
            title.text = name

            val ctx = itemView.context.applicationContext

            // Set the item text.
            val albums = item?.albumCount
            val albumsString = if (albums != null) ctx.resources.getQuantityString(R.plurals.Nalbums, albums, albums) else null
            val songs = item?.songCount
            val songsString = if (songs != null) ctx.resources.getQuantityString(R.plurals.Nsongs, songs, songs) else null
            // For example, with albumCount 3 and songCount 12, the subtitle is the Nalbums text
            // for 3 followed by the Nsongs text for 12 in parentheses.
            subtitle.text = if (item != null) "$albumsString ($songsString)" else null
        }

        companion object {
            private var unknownGenreLabel: String? = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied so that views from the destroyed hierarchy are never returned
        // afterwards.
        clearViewCache()
    }

    private val viewCache = mutableMapOf<Int, View>()
    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Returns a cached view when there is one. Otherwise it searches the current view and caches
     * any hit. A missing root view or id returns null and is not cached.
     */
    fun findView(viewId: Int): View? {
        var cached = viewCache[viewId]
        if (cached == null) {
            cached = view?.findViewById<View>(viewId) ?: return null
            viewCache[viewId] = cached
        }
        return cached
    }
}
