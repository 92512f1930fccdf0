/*
 * Shows the playlists as a list or grid, feeding the PlaylistsViewModel's playlist flow into a
 * PlaylistAdapter whose rows are PlaylistViewHolder. On first creation it starts artwork
 * processing for ids -3 and -4 on the IO dispatcher, then takes the activity-scoped ViewModel,
 * starts collectors on the view lifecycle scope and sets the filter and ordering query arguments.
 * Rows in local mode load play stats in the background, cache them on the item and write the
 * subtitle only if the holder still shows that item. The FAB opens the new-playlist dialog, and
 * selecting a row plays that playlist through the collection content URI.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayerPro.R
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.ArtworkCache
import com.valreVel.cloudPlayer.ArtworkService
import com.valreVel.cloudPlayer.BasePlayerActivity
import com.valreVel.cloudPlayer.BaseActivity
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistsFragment : MediaListFragment<CollectionWithArtwork, PlaylistsFragment.PlaylistViewHolder, PlaylistsViewModel>() {
    public override val fabLayoutRes: Int?
        get() = R.layout.fab_plus

    override fun getContentUri(): Uri = NGMediaStore.Collection.CONTENT_URI

    /**
     * Prefixes every preference name with "Playlists", so "Sort" becomes "PlaylistsSort", which
     * keeps these keys apart from other lists using the same names.
     */
    override fun getPrefNameFor(name: String): String {
        return "Playlists" + name;
    }

    /**
     * The list or grid mode is read from and written to the app-wide manager, not kept in fragment
     * state.
     */
    override fun isListView(): Boolean = App.appManager.getPlaylistsListMode()

    override fun setListViewMode(listMode: Boolean) {
        App.appManager.setPlaylistsListMode(listMode)
    }

    override fun getLayoutRes(context: Context): Int {
        // Swaps in the upsell layout whenever shouldShowUpsell is true for this context; otherwise
        // uses the parent's layout.
        return if (shouldShowUpsell(context)) R.layout.recycler_view_upsell else super.getLayoutRes(context)
    }

    override val fabAction: Function0<Unit>
        get() = addClickListener

    override val itemClickHandler: Function1<CollectionWithArtwork, Unit>?
        get() = itemClickListener

    override val itemSelectHandler: Function1<CollectionWithArtwork, Unit>
        get() = itemActionListener

    override val selectionTitleResId: Int
        get() = R.plurals.Nplaylists

    override fun createAdapter(): SectionedRecyclerAdapter<CollectionWithArtwork, PlaylistViewHolder> {
        return PlaylistAdapter(DiffCallback<CollectionWithArtwork>())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs only on a fresh creation, so recreating from saved state does not start the artwork
        // work again.
        if (savedInstanceState == null) {
            val activity: Activity? = getActivity()
            if (activity != null) {
                val context: Context? = activity.getApplicationContext()
                if (context != null) {
                    // Passes the application context rather than the activity to the background
                    // job.
                    launch(Dispatchers.IO) { ArtworkService.processPlaylistImage(context, longArrayOf(-3L, -4L)) }
                }
            }
        }

        // Get or create a ViewModel tied to the parent activity.
        val activity: FragmentActivity = getActivity() as FragmentActivity

        // Scoping to the activity means a recreated fragment gets the same ViewModel instance
        // back.
        viewModel = ViewModelProvider(activity).get(
            PlaylistsViewModel::class.java)
        // Collectors live in the view lifecycle scope, so they stop when the view is destroyed.
        setupCollectors(getViewLifecycleOwner().lifecycleScope, (viewModel as PlaylistsViewModel).getPlaylistsFlow())

        (viewModel as PlaylistsViewModel).applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
        }
    }

    /**
     * Set once when the fragment is constructed and then used as the orderBy query argument.
     */
    override val sourceName: String = PlaylistsViewModel.defaultSourceName()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.playlists, menu)
        val item: MenuItem? = menu.findItem(R.id.import_playlists_menu_item)
        if (item != null) {
            // Don't show the import menu item while in playlist select mode.
            val activity: Activity? = getActivity()
            val baseActivity: BaseActivity? = if (activity is BaseActivity) activity else null
            // Hidden only when the activity is a BaseActivity that reports a pick intent; in every
            // other case the item stays visible.
            item.setVisible(!((baseActivity != null) && baseActivity.isPickIntent()))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returned by itemClickHandler and stays null until something assigns it.
     */
    var itemClickListener: Function1<CollectionWithArtwork, Unit>? = null

    // View holder for one playlist row
    class PlaylistViewHolder(parent: ViewGroup, private val isLocal: Boolean) : ItemViewHolder<CollectionWithArtwork>(parent, isLocal, true) {
        init {
            // the subtitle is only shown when isLocal is set
            if (!isLocal) {
                subtitle.setVisibility(View.GONE)
            }
        }

        override fun clearArtwork() {
            // Local rows get the 2x default art; other rows get the standard default.
            setArtworkDrawable(if (isLocal) ArtworkCache.peekInstance().getDefaultAlbumArt2x() else ArtworkCache.peekInstance().getDefaultAlbumArt())
        }

        override fun setItem(item: CollectionWithArtwork?) {
            super.setItem(item)
            val playlist: String? = item?.collection?.name

            val context = this.itemView.getContext().getApplicationContext()
            title.setText(playlist)
            if (isLocal) {
                // Stats are cached on the item, so each item instance is loaded at most once.
                if ((item != null) && (item.stats == null)) {
                    // load the stats in the background, then show them on the main thread
                    GlobalScope.launch(Dispatchers.Main) {
                        val stats: PlayStats = withContext(Dispatchers.IO) {
                            val ratingDao: MediaDao2 = MediaDatabase.companion.getDatabase(context).mediaDao2
                            val composerDao: CollectionDao = MediaDatabase.companion.getDatabase(context).collectionDao
                            // Ids -2, -3 and -4 each use their own DAO query, with -2 also passing
                            // the cutoff from recentCutoffMillis; any other id goes to
                            // getPlaylistStats.
                            when (item.id) {
                                -2L -> ratingDao.getSourceOf(MediaDao2.QUERIES.recentCutoffMillis())
                                -3L -> ratingDao.sourceList
                                -4L -> ratingDao.defaultSource
                                else -> composerDao.getPlaylistStats(item.id)
                            }}
                        // Caching here makes later binds of the same item take the else branch and
                        // skip the database.
                        item.stats = stats

                        // The holder may have been rebound to another item while stats loaded, so
                        // this check keeps an old result from overwriting the new row.
                        if (this@PlaylistViewHolder.item == item) {
                            subtitle.setText(stats.getSummary(context))
                        }
                    }
                } else {
                    // A null item or null stats sets null text.
                    subtitle.setText(item?.stats?.getSummary(context))
                }
            }

            // A null item passes a null path to loadImage.
            loadImage(if (item == null) null else item.artworkLocalPath)
        }
    }

    /**
     * Assumes the host activity is a BasePlayerActivity, since the cast throws otherwise.
     */
    val addClickListener: Function0<Unit> = fun () {
        (getActivity() as BasePlayerActivity).showNewPlaylistDialog(null)
    }

    /**
     * The !! requires item.collection to be non-null, or selecting the row throws.
     */
    val itemActionListener: Function1<CollectionWithArtwork, Unit> = fun (item) {
        // play the media
        // the Collections table holds no shuffle flag, so the plain menu (0) opens
        playUri(getContentUri(),
            item.id, item.collection!!.name, null, 0)
    }
}
