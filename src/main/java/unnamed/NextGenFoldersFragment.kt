/*
 * Lists a folder's subfolders and tracks from FoldersViewModel. Clicking a folder asks
 * FoldersActivity to open it, and clicking a track queues every loaded song, starting at that
 * track. onActivityCreated picks the view model's scope, hooks itemsFlow to its result and then
 * pushes filter, sort order and folderId as query arguments. When items are selected, folders are
 * expanded into media ids through the view model. FolderViewHolder draws folder rows with a shared
 * icon and counts, and draws track rows from title and artist or from file name and size.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.valreVel.androidPlayerPro.R
import com.valreVel.cloudPlayer.ArrayPlayQueue
import com.valreVel.cloudPlayer.BaseActivity
import com.valreVel.cloudPlayer.BasePlayerActivity
import com.valreVel.cloudPlayer.FoldersActivity
import com.valreVel.cloudPlayer.ArtworkCache
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList

class NextGenFoldersFragment :
    MediaListFragment<Item, NextGenFoldersFragment.FolderViewHolder, FoldersViewModel>() {

    companion object {
        const val FOLDER_ID_KEY = "FolderId"
    }

    private val pluralsResId = R.plurals.Nitems

    /**
     * Holds the value last passed to setListViewMode, and isListView reports it.
     */
    private var allowSelection = true

    override fun createAdapter(): SectionedRecyclerAdapter<Item, FolderViewHolder> {
        val em = DiffCallback<Item>()
        return FoldersAdapter(em)
    }

    override fun isListView() = allowSelection

    override fun defaultSortValue() = 13

    override fun getContentUri(): Uri = NGMediaStore.Media.CONTENT_URI

    /**
     * The name argument is ignored, so every call returns the same preference key.
     */
    override fun getPrefNameFor(name: String) = "Folders"

    override fun getSortMenuResId() = R.menu.songs_sort

    override val itemClickHandler: (Item) -> Unit = { item: Item ->
        if (item is FolderItem) {
            val foldersActivity = activity as? FoldersActivity
            if (foldersActivity != null) {
                // Navigation is posted to handler rather than run inside the click lambda. Nothing
                // happens when the host activity is not a FoldersActivity.
                handler.post { foldersActivity.showFolder(item) }
            }
        } else if (item is DetailedTrack) {
            // The queue holds the ids of all songs currently loaded, and the start index is the
            // clicked track's position in that list. For songs [5, 8, 9], clicking 8 starts at
            // index 1. If songs is null the list is empty and indexOf gives -1.
            val ids: MutableList<Long> = ArrayList()
            val songs = viewModel.songs.value
            songs?.forEach { ids.add(it.id) }
            val queue = ArrayPlayQueue(
                ids,
                ids.indexOf(item.id), NGMediaStore.Domain::class.java
            )
            (activity as? BasePlayerActivity)?.playQueueOnService(queue, true)
        }
    }

    override val itemSelectHandler: (Item) -> Unit = { item: Item ->
        if (item is FolderItem) {
            // Folders are played through the folder content URI with source 0, while tracks pass
            // their own source.
            playUri(NGMediaStore.Folder.CONTENT_URI, item.id, item.name, null, 0)
        } else if (item is DetailedTrack) {
            playUri(NGMediaStore.Media.CONTENT_URI, item.id, item.title, null, item.source)
        }
    }

    private val fabClickListener: () -> Unit = {
        launch {
            // Ids load inside withContext(Dispatchers.IO), then playback starts at index 0; a null result
            // plays nothing.
            val ids = withContext(Dispatchers.IO) {
                viewModel.getIds()
            }
            if (ids != null) {
                playDomainIds(ids.toTypedArray(), 0, true)
            }
        }
    }

    override val fabAction get() = fabClickListener

    /**
     * A selected folder adds every id that collectFolderIds returns for it, and a selected track
     * adds its own id, in selection order.
     */
    override val selectedItemIds: Array<Long> get() {
        val ids: MutableList<Long> = ArrayList()
        for (item in adapter.selectedItems) {
            when (item) {
                is FolderItem -> {
                    ids.addAll(viewModel.collectFolderIds(item.id))
                }
                is DetailedTrack -> {
                    ids.add(item.id)
                }
            }
        }
        return ids.toTypedArray()
    }

    override val selectionTitleResId get() = pluralsResId

    /**
     * This sort-order string becomes the orderBy query argument in onActivityCreated.
     */
    override val sourceName: String
        get() = SongListFragment.buildSortOrder(sortType, sortReverse)

    override fun checkSortMenuItem(menu: Menu) {
        super.checkSortMenuItem(menu)
        // The flags run after super.checkSortMenuItem, so they override whatever visibility it set
        // for these three entries.
        menu.findItem(R.id.sort_filename_menu_item)?.isVisible = true
        menu.findItem(R.id.sort_original_menu_item)?.isVisible = false
        menu.findItem(R.id.sort_track_number_menu_item)?.isVisible = true
    }

    override fun setListViewMode(listView: Boolean) {
        allowSelection = listView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as BaseActivity
        // An empty back stack is treated as multi-pane. The view model is then scoped to the
        // activity, so anything else in that activity asking for FoldersViewModel gets the same
        // instance.
        val isMultiPane = activity.isBackStackEmpty
        viewModel =
            if (isMultiPane) ViewModelProvider(activity as FragmentActivity).get(FoldersViewModel::class.java)
            else ViewModelProvider(this).get(FoldersViewModel::class.java)
        val lifecycleOwner: LifecycleOwner = if (isMultiPane) activity as LifecycleOwner else this
        // Old observers are removed first, so calling this again with the activity as owner does
        // not attach itemsFlow twice.
        viewModel.result.removeObservers(lifecycleOwner)
        viewModel.result.observe(lifecycleOwner, itemsFlow)
        // Query arguments are applied after the observer is attached, so the result for this
        // filter, order and folder reaches itemsFlow.
        viewModel.applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
            it.folderId = folderId
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.folders, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Kept in the fragment arguments under FOLDER_ID_KEY and passed to the view model as the
     * folderId query argument.
     */
    var folderId: Long?
        get() = getLongArgument(FOLDER_ID_KEY)
        set(id) = putLongArgument(FOLDER_ID_KEY, id)

    class FolderViewHolder(parent: ViewGroup, private val selectable: Boolean) :
        ItemViewHolder<Item>(parent, selectable, true) {

        companion object {
            /**
             * These companion fields are shared by every holder. The icon is loaded once, using
             * the resources and theme of the first parent's context.
             */
            private var folderIcon: Drawable? = null
            private var unknownArtistName: String? = null
        }

        override fun clearArtwork() {
            // Resets artwork to the default album art from the shared ArtworkCache instance.
            val artwork = ArtworkCache.peekInstance().defaultAlbumArt2x
            setArtworkDrawable(artwork)
        }

        init {
            if (folderIcon == null) {
                folderIcon = ResourcesCompat.getDrawable(
                    parent.context.resources,
                    R.drawable.ic_nav_folders,
                    parent.context.theme
                )
            }
        }

        override fun setItem(item: Item?) {
            super.setItem(item)
            if (item is FolderItem) {
                setArtworkDrawable(folderIcon)
                title.text = item.name
                val context = itemView.context
                val b = StringBuilder()
                // The subtitle joins a subfolder plural and a song plural with ", ", skipping any
                // count of zero. For example, 2 subfolders and 0 songs give only the subfolder
                // text. When both are zero the subtitle is empty.
                if (item.folderCount > 0) {
                    val folderCount =
                        context.resources.getQuantityString(R.plurals.Nsubfolders, item.folderCount, item.folderCount)
                    b.append(folderCount)
                }
                if (item.mediaCount > 0) {
                    if (b.isNotEmpty()) b.append(", ")
                    val songCount =
                        context.resources.getQuantityString(R.plurals.Nsongs, item.mediaCount, item.mediaCount)
                    b.append(songCount)
                }
                subtitle.text = b.toString()
            } else if (item is DetailedTrack) {
                // Tracks without a file name show title and artist. An artist equal to
                // MediaStore.UNKNOWN_STRING is swapped for the localized unknown_artist string,
                // which is cached after first use.
                if (item.fileName == null) {
                    title.text = item.title
                    var artist = item.artistName
                    if (artist == MediaStore.UNKNOWN_STRING) {
                        if (unknownArtistName == null) {
                            unknownArtistName = itemView.context.getString(R.string.unknown_artist)
                        }
                        artist = unknownArtistName!!
                    }
                    subtitle.text = artist
                } else {
                    title.text = item.fileName
                    // For file-name rows the subtitle is the formatted size, or null when size is
                    // null.
                    subtitle.text = item.size?.let { FormatUtils.formatSize(it) }
                }
                loadImage(item.artworkPath)
            }
        }
    }
}
