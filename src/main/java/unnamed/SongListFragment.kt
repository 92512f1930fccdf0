/*
 * Shows a sortable song list that can be narrowed to a genre, artist, composer or collection,
 * whose ids are kept in the fragment's argument bundle. In onActivityCreated those ids, the filter
 * text and the order string from buildSortOrder are copied into SongsViewModel, whose songs flow
 * is handed to setupCollectors. Tapping a song loads the filtered ids on the IO dispatcher and
 * plays them starting at that song. The floating action plays them from the start. Dragging rows
 * within a collection is written through collectionDao.moveItem.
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
import com.valreVel.cloudPlayer.ArrayPlayQueue
import com.valreVel.cloudPlayer.ArtworkCache
import com.valreVel.cloudPlayer.BaseActivity
import com.valreVel.cloudPlayer.BasePlayerActivity
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class SongListFragment
    : MediaListFragment<DetailedTrack, SongListFragment.SongViewHolder, SongsViewModel>() {

    override val selectionTitleResId: Int = R.plurals.Nsongs

    // Doubles as the list/grid mode flag: isListView returns it and setListViewMode sets it.
    private var fabEnabled = true


    // These ids are read and written through the argument bundle. onActivityCreated copies them
    // into the view model's query, so setting one later does not by itself change the query.
    var genreId: Long?
        get() = getLongArgument(GENRE_ID_KEY)
        set(value) {
            putLongArgument(GENRE_ID_KEY, value)
        }

    var artistId: Long?
        get() = getLongArgument(ARTIST_ID_KEY)
        set(value) {
            putLongArgument(ARTIST_ID_KEY, value)
        }

    var composerId: Long?
        get() = getLongArgument(COMPOSER_ID_KEY)
        set(value) {
            putLongArgument(COMPOSER_ID_KEY, value)
        }

    var collectionId: Long?
        get() = getLongArgument(COLLECTION_ID_KEY)
        set(value) {
            putLongArgument(COLLECTION_ID_KEY, value)
            // Only non-negative ids resolve to a members URI in getContentUri, and only they turn
            // on multi-select. Null and negative ids leave it off.
            isMultiSelect = value != null && value >= 0
        }


    // Example: name "Sort" with ArtistId 7 and GenreId 3 gives "SongsSort-ArtistId-7", because
    // keys are checked in collection, artist, genre, composer order.
    override fun getPrefNameFor(name: String): String {
        var tmp = "Songs$name"
        // only the first id that is set goes into the name
        for (key in listOf(COLLECTION_ID_KEY, ARTIST_ID_KEY, GENRE_ID_KEY, COMPOSER_ID_KEY)) {
            val id = getLongArgument(key) ?: continue
            // Locale.US keeps the id in ASCII digits whatever the device locale.
            tmp += "-%s-%d".format(Locale.US, key, id)
            break
        }
        return tmp
    }

    // A non-negative collection defaults to sort 10 (play order). -2, -3 and -4 map to 6, 5 and 4
    // (date added, play count and user rating in buildSortOrder). Any other value, or no
    // collection, falls back to the parent's default.
    override fun defaultSortValue() = collectionId?.let {
        when {
            it >= 0 -> 10
            it == -2L -> 6
            it == -3L -> 5
            it == -4L -> 4
            else -> null
        }
    } ?: super.defaultSortValue()


    override fun getSortMenuResId(): Int = R.menu.songs_sort

    // Does nothing without an attached activity or a collection id. The move is launched on
    // Dispatchers.IO and not awaited. The trailing Unit gives the lambda the (Int, Int) -> Unit
    // type that onMoveListener needs.
    private val moveListener = { from: Int, to: Int ->
        activity?.applicationContext?.let { context ->
            collectionId?.let {
                launch(Dispatchers.IO) { MediaDatabase.companion.getDatabase(context).collectionDao.moveItem(it, from, to) }
            }
        }
        Unit
    }

    override fun createAdapter():
            SectionedRecyclerAdapter<DetailedTrack, SongViewHolder> =
        SongAdapter(DiffCallback())


    override fun checkSortMenuItem(menu: Menu?) {
        super.checkSortMenuItem(menu)
        // The original-order item is hidden when collectionId is null or negative, matching the
        // play-order sort that only a non-negative collection gets.
        menu?.findItem(R.id.sort_original_menu_item)
            ?.isVisible = collectionId?.let { it >= 0 } == true
    }

    override fun isListView() = fabEnabled

    override fun setListViewMode(listView: Boolean) {
        fabEnabled = listView
    }

    // Example: collectionId 5 gives the members URI of collection 5, while null or -2 gives the
    // whole media URI.
    override fun getContentUri(): Uri = collectionId?.takeIf { it >= 0 }
            ?.let { NGMediaStore.Collection.Members.getMembersUriById(it) }
            ?: NGMediaStore.Media.CONTENT_URI


    override val itemClickHandler: ((DetailedTrack) -> Unit)? get() = onSongClick

    // Can be replaced through setSongClickListener. The default needs a BasePlayerActivity and
    // does nothing if checkPlaybackDataUse rejects the song's source.
    private var onSongClick: (DetailedTrack) -> Unit =
        { song: DetailedTrack ->
            (activity as? BasePlayerActivity)?.also { activity ->
                if (activity.checkPlaybackDataUse(song.source)) {
                    launch {
                        val currentIds = withContext(Dispatchers.IO) { viewModel.getFilteredSongIds() }
                        // If the id is not in the filtered list, indexOf yields -1, and that start
                        // index is passed to ArrayPlayQueue as is.
                        val playQueue = ArrayPlayQueue(
                            currentIds, currentIds.indexOf(song.mediaId ?: song.id), // a collection's row names its song; a song row is the song
                            NGMediaStore.Domain::class.java
                        )
                        activity.playQueueOnService(playQueue, true)
                    }
                }
            }
        }


    // Plays the single song by its row id against the current content URI, so inside a collection
    // the id is resolved against the members URI.
    private val onSongAction = { song: DetailedTrack ->
        playUri(
            getContentUri(), song.id, song.title, null,
            song.source
        )
    }

    override val itemSelectHandler: ((DetailedTrack) -> Unit)? get() = onSongAction

    override val fabAction: () -> Unit get() = onFabClick

    override val onMoveListener: ((Int, Int) -> Unit)? get() = moveListener

    // Plays every song matching the current filter, starting at index 0. The trailing Unit makes
    // the lambda match fabAction's () -> Unit type.
    private val onFabClick = {
        launch {
            val currentIds = withContext(Dispatchers.IO) { viewModel.getFilteredSongIds() }
            playDomainIds(currentIds.toTypedArray(), 0, true)
        }
        Unit
    }


    fun setSongClickListener(listener: (DetailedTrack) -> Unit) {
        onSongClick = listener
    }


    // Recomputed on every read from sortType and sortReverse, so it throws whenever sortType is a
    // value buildSortOrder does not handle.
    override val sourceName: String
        get() = buildSortOrder(sortType, sortReverse)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With an empty back stack the view model is scoped to the activity, so it is shared and
        // outlives this fragment. Otherwise each fragment instance gets its own.
        viewModel = if ((activity as BaseActivity).isBackStackEmpty)
            ViewModelProvider(activity as FragmentActivity).get(SongsViewModel::class.java)
        else
            ViewModelProvider(this).get(SongsViewModel::class.java)

        // Collection is tied to the view lifecycle, so it stops when the view is destroyed while
        // the view model remains.
        setupCollectors(viewLifecycleOwner.lifecycleScope, viewModel.getSongsFlow())

        // All four ids are copied, so the query reflects every argument, not only the one
        // getPrefNameFor puts in the name.
        viewModel.applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
            it.genreId = this@SongListFragment.genreId
            it.artistId = this@SongListFragment.artistId
            it.composerId = this@SongListFragment.composerId
            it.collectionId = this@SongListFragment.collectionId
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.songs, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    class SongViewHolder(parent: ViewGroup, val listView: Boolean) :
        ItemViewHolder<DetailedTrack>(parent, listView, true) {

        override fun clearArtwork() {
            // List rows use the 2x default art and grid cells use the plain one.
            setArtworkDrawable(if (listView)
                ArtworkCache.peekInstance().defaultAlbumArt2x
            else
                ArtworkCache.peekInstance().defaultAlbumArt
            )
        }

        override fun setItem(item: DetailedTrack?) {
            super.setItem(item)
            title!!.text = item?.title
            subtitle!!.text = item?.artistName?.let {
                // The "<unknown>" marker is replaced by a localized label that is fetched once and
                // then cached in the companion for all holders. A null artist leaves the subtitle
                // text null.
                if (it == "<unknown>") {
                    if (sUnknownArtistLabel == null)
                        sUnknownArtistLabel = itemView.context.getString(R.string.unknown_artist)
                    sUnknownArtistLabel
                } else {
                    it
                }
            }
            loadImage(item?.artworkPath)
        }

        companion object {
            @JvmField
            var sUnknownArtistLabel: String? = null
        }
    }

    class SongAdapter(em: DiffCallback<DetailedTrack>) :
        SectionedRecyclerAdapter<DetailedTrack, SongViewHolder>(em, true) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder =
            bindListeners(SongViewHolder(parent, isLinear()))


        override fun onBindViewHolder(
            holder: SongViewHolder, position: Int,
            payloads: MutableList<Any>
        ) {
            // Example: payloads [1] only toggles the play indicator, while [1, 2] or [] rebinds
            // the whole row. The indicator is shown when the row's mediaId equals highlightedId.
            var fullUpdate = payloads.isEmpty()

            if (payloads.isNotEmpty()) {
                for (payload in payloads) {
                    // payload 1 only refreshes the play indicator
                    if (payload == 1) {
                        val newActivated = holder.item?.mediaId == highlightedId
                        holder.playIndicator?.visibility =
                            if (newActivated) View.VISIBLE else View.GONE
                        continue
                    }
                    fullUpdate = true
                }
            }

            if (fullUpdate) {
                super.onBindViewHolder(holder, position, payloads)
                val newActivated = holder.item?.mediaId == highlightedId
                holder.playIndicator?.visibility =
                    if (newActivated) View.VISIBLE else View.GONE
            }
        }
    }

    companion object {
        const val GENRE_ID_KEY = "GenreId"
        const val ARTIST_ID_KEY = "ArtistId"
        const val COMPOSER_ID_KEY = "ComposerId"
        const val COLLECTION_ID_KEY = "CollectionId"

        fun buildSortOrder(sortOrder: Int, reverse: Boolean): String {
            // The suffix is appended only to the text columns (titles, artist names, file names).
            val sc = SortedListViewModel.getCOLLATE_SUFFIX()
            // Values without a branch here, such as 7, 8, 11 or 12, throw IllegalStateException.
            var sort = when (sortOrder) {
                0 -> "Media.SortTitle" + sc
                1 -> "Artists.SortName" + sc
                2 -> "Media.Year DESC"
                3 -> "Media.Duration DESC"
                4 -> "Media.UserRating DESC"
                5 -> "Media.PlayCount DESC"
                6 -> "Media.DateAdded DESC"
                9 -> "Media.TrackNumber ASC"
                10 -> "Collection_Media.PlayOrder"
                13 -> "Media.FileName" + sc
                else -> throw IllegalStateException("unhandled sorting value: $sortOrder")
            }

            if (reverse)
                // Only the primary key is reversed. Example: sortOrder 2 reversed passes
                // "Media.Year DESC" to reverseSortOrder, and the title tie-breaker added below
                // keeps its own direction.
                sort = EpisodeQuery.reverseSortOrder(sort)

            // secondary order by title, unless the primary order is already unique enough
            val sort2 = when (sortOrder) {
                0, 10, 13 -> null
                else -> "Media.SortTitle" + sc
            }

            if (sort2 != null)
                sort += ", $sort2"
            return sort
        }
    }


}
