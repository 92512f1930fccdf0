/*
 * Shows a media collection in a RecyclerView that can switch between list and grid layouts. It
 * adds a floating action button (fab) that slides out of view while the user scrolls, and a
 * contextual action mode for acting on selected items. onCreateView inflates the layout and the
 * optional fab, onViewCreated connects the recycler, fast scroller, adapter and scroll listener,
 * and onActivityCreated registers a content observer that calls viewModel.refresh(). Subclasses
 * supply the adapter, content URI, handlers and viewModel, and call setupCollectors to feed paging
 * data into the adapter. A Job created in onCreate and cancelled in onDestroy scopes every
 * coroutine launched here on the main thread, and database reads move to Dispatchers.IO.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.Observer
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valreVel.androidPlayerPro.R
import com.valreVel.cloudPlayer.BaseActivity
import com.valreVel.cloudPlayer.BasePlayerActivity
import com.valreVel.cloudPlayer.SettingsUtils
import com.valreVel.providers.NGMediaStore
import com.valreVel.widget.FastScroller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlin.coroutines.CoroutineContext

/**
 * T is the item type, VH its view holder and VM the view model that supplies ids, items and
 * section titles; the class is its own CoroutineScope through coroutineContext.
 */
@Suppress("RestrictedApi", "SENSELESS_COMPARISON")
abstract class MediaListFragment<T:Item, VH: ItemViewHolder<T>, VM:SortedListViewModel<T>> : SortableFragment(), CoroutineScope {

    /**
     * Stays null when the inflated layout has no R.id.fab, so the fab code in onViewCreated is
     * skipped.
     */
    private var fabView: View? = null
    /**
     * Assigned in onViewCreated; updateItemTouchHelper checks isInitialized because it can run
     * before that.
     */
    lateinit var adapter: SectionedRecyclerAdapter<T, VH>

    /**
     * Registered in onActivityCreated and unregistered and cleared in onDestroyView, so each view
     * lifetime holds at most one registration.
     */
    private var contentObserver: ContentObserver? = null

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; startMultiSelect uses it
     * to refuse a second action mode.
     */
    private var actionMode: ActionMode? = null
    /**
     * Changed only through the isMultiSelect setter; it turns on drag reordering and makes long
     * clicks return false instead of starting an action mode.
     */
    private var multiSelectActive: Boolean = false

    init {
        @Suppress("LeakingThis")
        setHasOptionsMenu(true)
    }

    /**
     * Each animator is non-null only while it runs; its listener clears it on end or cancel, and
     * the other direction checks it to skip duplicate starts.
     */
    var showAnimator: ObjectAnimator? = null
    var hideAnimator: ObjectAnimator? = null

    /**
     * A true argument slides the fab down to listBottom over 250 ms and then sets it GONE; a false
     * argument sets it GONE at once. It cancels any show animation first and does nothing if a
     * hide is already running or the fab is already GONE.
     */
    private fun animateFabVisibility(expand: Boolean) {
        showAnimator?.cancel()
        if (hideAnimator != null || fabView!!.visibility == View.GONE) {
            return
        }

        val view = fabView!!
        if (!expand) {
            view.visibility = View.GONE
        } else {
            // The animation moves the view's y from its current position to the bottom edge of the
            // list, so the fab leaves through the bottom of the list.
            hideAnimator = ObjectAnimator.ofFloat(view, "y", view.y, listBottom).setDuration(250L)
            hideAnimator!!.apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationCancel(animation: Animator) {
                        hideAnimator = null
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        fabView!!.visibility = View.GONE
                        hideAnimator = null
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
                start()
            }
        }
    }

    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Only one helper exists at a time: disabling detaches it from the recycler and drops it, and
     * enabling creates one only if none exists and the adapter is ready.
     */
    private fun updateItemTouchHelper(enable: Boolean) {
        if (!enable) {
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = null
        } else if (itemTouchHelper == null && this::adapter.isInitialized) {
            // Drags are allowed only up and down, and swiping is off because the swipe directions
            // are 0.
            itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
                private var moveFrom = RecyclerView.NO_POSITION
                private var moveTo = RecyclerView.NO_POSITION

                override fun isLongPressDragEnabled(): Boolean = true
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
                // Each step of a drag moves the item one slot in the adapter right away, so moveTo
                // always holds the latest target. For example, dragging from 2 to 5 calls
                // moveItem(2,3), (3,4), (4,5).
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) : Boolean {
                    this.moveTo = target.adapterPosition
                    adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                    return true
                }

                // The drag start records moveFrom. The return to idle reports a single move from
                // the first to the last position (2 to 5 in the example) and only if they differ,
                // then resets both positions for the next drag.
                override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                    super.onSelectedChanged(viewHolder, actionState)
                    when (actionState) {
                        ItemTouchHelper.ACTION_STATE_IDLE -> {
                            if (moveFrom != RecyclerView.NO_POSITION && moveTo != RecyclerView.NO_POSITION && moveTo != moveFrom) {
                                onMoveListener?.invoke(moveFrom, moveTo)
                            }
                            moveFrom = RecyclerView.NO_POSITION
                            moveTo = RecyclerView.NO_POSITION
                        }
                        ItemTouchHelper.ACTION_STATE_DRAG -> {
                            if (viewHolder != null) {
                                moveFrom = viewHolder.adapterPosition
                                viewHolder.itemView.isSelected = true
                            }
                        }
                    }
                }

                // Clears the selected state that was set on the dragged row when the drag began.
                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)
                    viewHolder.itemView.isSelected = false
                }
            })
            itemTouchHelper!!.attachToRecyclerView(requireView().findViewById(R.id.recycler_view))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here so that coroutines launched through this fragment can run before any view
        // exists, and cancelled in onDestroy.
        job = Job()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        // When fabLayoutRes is non-null, this root must be a ViewGroup, because the fab layout is
        // inflated into it.
        val rootView = inflater.inflate(getLayoutRes(context), container, false)

        fabLayoutRes?.let { layoutId ->
            val isPickIntent = (activity as? BaseActivity)?.isPickIntent ?: false
            // A pick intent gets no fab; a host that is not a BaseActivity counts as not picking.
            if (!isPickIntent) {
                inflater.inflate(layoutId, rootView as ViewGroup, true)
            }
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The application context is used so that layout managers and decorations do not keep a
        // reference to the activity.
        val context = view.context.applicationContext

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.setHasFixedSize(true)

        // Runs before the adapter exists; updateLayoutManager only re-attaches an adapter when one
        // is already set.
        updateLayoutManager(context, isListView())

        val scroller = view.findViewById<FastScroller>(R.id.fast_scroller)!!
        scroller.setRecyclerView(recyclerView)

        adapter = createAdapter()
        adapter.apply {
            setOnItemClick(itemClickHandler)
            // A secondary click ends any running action mode before it passes the item on.
            setOnItemSecondaryClick { item ->
                actionMode?.finish()
                itemSelectHandler?.invoke(item)
            }
            // With multi-select active, long clicks return false, probably so the drag helper gets
            // the long press. Otherwise the result is whether startMultiSelect opened an action
            // mode.
            setLongClickPredicate { _ ->
                if (multiSelectActive) false
                else startMultiSelect()
            }
            // keep the action mode title in sync with the selection count
            setOnCountChanged { count ->
                updateSelectionTitle(count)
            }
        }

        // Fresh views do not keep the old helper, so the helper is re-attached here when
        // multi-select was already on.
        updateItemTouchHelper(multiSelectActive)

        recyclerView.adapter = adapter

        fabView = view.findViewById(R.id.fab)
        fabView?.run {
            setOnClickListener { fabAction() }

            // Fab behaviour: an empty list leaves the fab alone. Starting a drag or scrolling
            // below the top hides it. Coming to rest at scroll offset 0 brings it back.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (adapter.itemCount == 0) {
                        return
                    }
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            animateFabVisibility(true)
                        }
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            if (recyclerView.computeVerticalScrollOffset() == 0) {
                                showFab()
                            }
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (recyclerView.computeVerticalScrollOffset() > 0) {
                        animateFabVisibility(false)
                    }
                }
            })

            val fabLayoutId = fabLayoutRes
            // Only the plus fab layout gets its icon drawn by code, after its first layout.
            if (fabLayoutId == R.layout.fab_plus) {
                addOnLayoutChangeListener(FabLayoutChangeListener(this))
            }
        }
    }

    /**
     * The title shows the item count only when the adapter already has items, for example "Songs
     * (42)"; without a title argument, the title is not changed here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // show the title together with the item count
        var title = titleArgument

        if (title != null) {
            activity?.run {
                if (adapter.itemCount != 0) {
                    title = String.format("%s (%d)", title, adapter.itemCount)
                }
                setTitle(title)
            }
        }

        // refresh the data whenever the content changes
        contentObserver = object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                viewModel.refresh() // just refresh the data
            }
        }
        activity?.run {
            applicationContext.contentResolver.registerContentObserver(getContentUri(),
                    true, contentObserver!!)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // update the list item if present
        val listViewItem = menu.findItem(R.id.list_view_menu_item)
        listViewItem?.isChecked = isListView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without an attached activity, the menu item goes to the default handling.
        val context = activity?.applicationContext ?: return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.list_view_menu_item -> {
                // The new checked state is both stored by the subclass and used to pick the layout
                // manager.
                item.isChecked = !item.isChecked
                setListViewMode(item.isChecked)

                // switch the layout manager
                updateLayoutManager(context, item.isChecked)
            }
            // The returned flag is ignored; if an action mode is already open, this does nothing.
            R.id.select_items_menu_item -> {
                startMultiSelect()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    /**
     * Subclasses can return null for no fab, or R.layout.fab_plus for the drawn plus icon.
     */
    open val fabLayoutRes: Int? = R.layout.fab_shuffle

    /**
     * A list gets a LinearLayoutManager and loses every decoration. A grid gets the column count
     * for the current orientation, plus one spacing decoration unless the flat grid setting is on.
     * The checks on the decoration count keep spacing from being added twice when the grid is
     * rebuilt.
     */
    private fun updateLayoutManager(context: Context, listView: Boolean) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        if (listView) {
            recyclerView.layoutManager = LinearLayoutManager(context)
            while (recyclerView.itemDecorationCount > 0) {
                recyclerView.removeItemDecorationAt(0)
            }
        } else {
            recyclerView.layoutManager = GridLayoutManager(context, SettingsUtils.getGridColumnsForOrientation(context))
            val flatGrid = SettingsUtils.isFlatGrid(context)
            val decorationCount = recyclerView.itemDecorationCount
            if (!flatGrid && decorationCount == 0) {
                recyclerView.addItemDecoration(GridSpacingItemDecoration(context, context.resources.getDimensionPixelSize(
                        R.dimen.grid_spacing)))
            } else if (flatGrid && decorationCount != 0) {
                recyclerView.removeItemDecorationAt(0)
            }
        }
        // re-attach the adapter so the new layout manager picks it up
        val adapter = recyclerView.adapter
        if (adapter != null) {
            recyclerView.adapter = adapter
        }
    }

    /**
     * This must run before super.onDestroyView while the view still exists, because requireView
     * throws after that.
     */
    override fun onDestroyView() {
        if (contentObserver != null) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
                    .context.applicationContext.contentResolver
                    .unregisterContentObserver(contentObserver!!)
            contentObserver = null
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.clearOnScrollListeners()
        // Detaching the adapter and the touch helper stops the recycler from keeping references to
        // the old view tree.
        recyclerView.adapter = null
        updateItemTouchHelper(false)

        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        job.cancel()
    }

    // re-query with the current filter and source
    override fun onSortChanged() {
        super.onSortChanged()

        viewModel.applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
        }
    }

    // set title text to indicate (# selected)
    private fun updateSelectionTitle(count: Int) {
        if (actionMode == null) {
            return
        }

        val plurals = resources.getQuantityString(selectionTitleResId, count)
        actionMode?.run { title = String.format(plurals, count) }

        actionMode?.invalidate() // invalidate -> onPrepareActionMode
    }


    /**
     * Returns null unless setTitle has stored a title in the arguments.
     */
    val titleArgument: String?
        get() = getStringArgument(TITLE_KEY)


    abstract fun getContentUri(): Uri
    protected abstract fun setListViewMode(listView: Boolean)
    protected abstract fun isListView(): Boolean
    protected abstract val itemClickHandler: ((T) -> Unit)?
    protected abstract val itemSelectHandler: ((T) -> Unit)?
    protected open val onMoveListener : ((fromPosition: Int, toPosition: Int) -> Unit)? = null

    open fun getLayoutRes(context: Context): Int = R.layout.recycler_view

    protected abstract fun createAdapter() : SectionedRecyclerAdapter<T,VH>

    protected abstract val sourceName: String

    /**
     * The default fab action reads all ids off the main thread and plays them shuffled. The host
     * must be a BasePlayerActivity, or the cast throws, and a null id list does nothing.
     */
    protected open val fabAction: () -> Unit = {
        launch {
            val ids = withContext(Dispatchers.IO) {
                viewModel.ids
            }
            ids?.run { (activity as BasePlayerActivity).playShuffled(toLongArray(), getContentUri()) }
        }
    }

    protected abstract val selectionTitleResId: Int

    /**
     * The setter acts only on a real change and switches drag reordering on or off with it.
     */
    protected var isMultiSelect: Boolean
        get() = multiSelectActive
        set(multi) {
            if (multiSelectActive != multi) {
                multiSelectActive = multi
                updateItemTouchHelper(multi)
            }
        }

    /**
     * Returns true when it asks the activity to start an action mode. It returns false if one is
     * already open or the host is not a BasePlayerActivity.
     */
    private fun startMultiSelect(): Boolean {
        if (actionMode != null) {
            return false
        }

        // validate type
        val activity = activity as? BasePlayerActivity ?: return false

        // Creating the action mode puts the adapter into selection mode and sets the title for 0
        // items. Destroying it turns selection mode off again.
        activity.startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                actionMode = mode
                adapter.isSelectionMode = true
                updateSelectionTitle(0)
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                adapter.isSelectionMode = false
                actionMode = null
            }

            // Delete and add-to are enabled only when something is selected. map visits both ids
            // before any checks the results, so both items update, and the method returns true
            // only if some enabled state changed.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                val selectionActive = adapter.selectedItems.isNotEmpty()
                return intArrayOf(R.id.menu_delete, R.id.menu_add_to).map { id ->
                    val menuItem = menu.findItem(id)

                    if (menuItem != null) {
                        if (menuItem.isEnabled != selectionActive) {
                            menuItem.isEnabled = selectionActive
                            return@map true
                        }
                    }

                    false
                }.any { it }
            }

            // Returns true at once while the work runs in a coroutine, so ids that do not match
            // any branch are still reported as handled.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                val currentActivity = this@MediaListFragment.activity as? BasePlayerActivity ?: return false
                launch {
                    var itemIds : Array<Long>
                    // Delete also passes whether the URI is a collection-members URI, so the
                    // activity can tell members from whole items.
                    if(item.itemId == R.id.menu_delete) {
                        val uri = getContentUri()
                        val isMembers = NGMediaStore.Collection.Members.isMembersUri(uri)
                        itemIds = withContext(Dispatchers.IO) {
                            selectedItemIds
                        }
                        currentActivity.onDeleteSelection(uri, itemIds, isMembers)
                        return@launch
                    }
                    when (item.itemId) {
                        R.id.menu_edit_metadata -> {
                            itemIds = withContext(Dispatchers.IO) {
                                selectedItemIds
                            }
                            currentActivity.onMediaCommand(getContentUri(), itemIds, item.itemId)
                        }
                        R.id.menu_select_all -> {
                            // When every loaded item is selected, an empty list goes to
                            // submitItems. Otherwise all items from the view model are loaded off
                            // the main thread and passed in.
                            if (adapter.selectedItems.size == adapter.itemCount) {
                                adapter.submitItems(listOf())
                            } else {
                                val target = adapter
                                val all = withContext(Dispatchers.IO) {
                                    viewModel.items
                                }
                                target.submitItems(all)
                            }
                        }
                        R.id.menu_add_to_new_queue,
                        R.id.menu_add_to_playlist,
                        R.id.menu_add_to_queue,
                        R.id.menu_add_to_queue_next -> {
                            itemIds = withContext(Dispatchers.IO) {
                                selectedItemIds
                            }
                            currentActivity.onMediaCommand(getContentUri(), itemIds, item.itemId)
                        }
                    }
                }
                return true
            }
        })

        return true
    }

    /**
     * Cancels any hide animation, then slides the fab up to fabTargetY over 250 ms and makes it
     * visible when the animation starts. It skips the work if a show is already running or the fab
     * is already visible.
     */
    private fun showFab() {
        hideAnimator?.cancel()
        if (showAnimator != null || fabView!!.visibility == View.VISIBLE) {
            return
        }

        val view = fabView!!
        val fabTarget = fabTargetY
        // A y of exactly 0 is taken to mean the fab has not been placed yet, so it starts from the
        // bottom of the list instead of jumping down from the top.
        showAnimator = ObjectAnimator.ofFloat(view, "y", if (view.y == 0f) listBottom else view.y,
                fabTarget).setDuration(250L)
        showAnimator!!.apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    showAnimator = null
                }

                override fun onAnimationEnd(animation: Animator) {
                    showAnimator = null
                }

                override fun onAnimationStart(animation: Animator) {
                    fabView!!.visibility = View.VISIBLE
                }
            })
            start()
        }
    }

    /**
     * Subclasses can override this to supply ids that do not come straight from the selected
     * items.
     */
    open val selectedItemIds: Array<Long>
        get() = adapter.selectedItems.map { it.id }.toTypedArray()

    /**
     * Without a title argument, a top-level BaseActivity with a title resource always gets the
     * count appended, even 0, as in "Albums (0)". With a title argument, the count is appended
     * only when it is non-zero. After that, section titles are loaded off the main thread and
     * given to the adapter.
     */
    private suspend fun emitTitles() {
            val itemCount = adapter.itemCount

            var title = titleArgument
            when (title) {
                null -> {
                    val baseActivity = activity as? BaseActivity
                    if (baseActivity != null && baseActivity.isBackStackEmpty && baseActivity.titleResId != 0) {
                        title = String.format("%s (%d)", getString(baseActivity.titleResId), itemCount)
                        baseActivity.setTitle(title)
                    }
                }
                else -> {
                    (activity)?.apply {
                        if (adapter.itemCount != 0) {
                            title = String.format("%s (%d)", title, adapter.itemCount)
                        }
                        setTitle(title)
                    }
                }
            }

            val target = adapter
            target.setSectionTitles(withContext(Dispatchers.IO) {
                viewModel.sectionIndex
            })
    }

    /**
     * Every launch runs on the main thread and is cancelled with the fragment's job. Using it
     * before onCreate throws because job is not yet initialized.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var job: Job

    // bottom edge of the list, where the fab rests while hidden
    private val listBottom : Float
        get() {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
            return recyclerView.y + recyclerView.height
        }

    /**
     * The fab's resting y is listBottom minus the fab height and its bottom margin; an unlaid fab
     * is measured first. For example, a bottom of 1000, a height of 56 and a margin of 16 give
     * 928.
     */
    private val fabTargetY: Float
            get() {
                val fabLayoutParams = fabView!!.layoutParams as ViewGroup.MarginLayoutParams
                val height = fabView!!.height
                return listBottom - ((if (height == 0) DimensionUtils.measureHeight(fabView!!) else height) + fabLayoutParams.bottomMargin)
            }

    /**
     * Hands each non-paged list to the adapter's diffing submit.
     */
    val itemsFlow: Observer<List<T>> = Observer { items ->
        adapter.submitDiffList(items)
    }

    lateinit var viewModel : VM

    /**
     * Both collectors run only while the lifecycle is STARTED and restart after each stop. The
     * second reacts only when the refresh state changes to NotLoading, so the titles are redone
     * once per completed refresh and not on append loads.
     */
    fun setupCollectors(lifecycleScope: LifecycleCoroutineScope, flow : Flow<PagingData<T>>) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A null pagingDiffer drops the data because of the safe call.
                flow.collect { adapter.pagingDiffer?.submitData(it)
                }
            }

        }
        lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    adapter.pagingFlow.distinctUntilChangedBy { it.refresh }.filter { it.refresh is LoadState.NotLoading }.collect {
                        emitTitles()
                    }
                }
            }
    }

    /**
     * Stores the title in the arguments under TITLE_KEY; a null title removes the key.
     */
    fun setTitle(title: String?) {
        putStringArgument(TITLE_KEY, title)
    }

    /**
     * Creates the arguments bundle on first use; a null value removes the key so the getter
     * reports it as absent.
     */
    fun putBooleanArgument(key: String, value: Boolean?) {
        val args = arguments ?: Bundle().also { arguments = it }
        if (value == null) {
            args.remove(key)
        } else {
            args.putBoolean(key, value)
        }
    }

    /**
     * Returns null for a missing key, which keeps an absent key apart from a stored false.
     */
    fun getBooleanArgument(s: String): Boolean? {
        val args = arguments
        return if (args != null && args.containsKey(s)) {
            args.getBoolean(s)
        } else null
    }

    /**
     * Follows the same rules as putBooleanArgument: the bundle is created if needed and null
     * removes the key.
     */
    fun putLongArgument(key: String, value: Long?) {
        val args = arguments ?: Bundle().also { arguments = it }
        if (value == null) {
            args.remove(key)
        } else {
            args.putLong(key, value)
        }
    }

    /**
     * Returns null for a missing key, which keeps an absent key apart from a stored 0.
     */
    fun getLongArgument(s: String): Long? {
        val args = arguments
        return if (args != null && args.containsKey(s)) {
            args.getLong(s)
        } else null
    }


    /**
     * Only fragments that also implement one of the two highlightable types pass the id to the
     * adapter; all others ignore it.
     */
    fun selectItem(itemId: Long?) {
        if (this is HighlightableFragment || this is HighlightableListFragment) {
            adapter.setHighlightedId(itemId)
        }
    }


    /**
    * Draws a plus sign in the middle of the shape's bounds.
    */
    private class FabPlusIconShape(context: Context) : Shape() {
        private val fabIconSize: Float
        private val fabIconStroke: Float

        /**
         * Draws two crossing bars of the icon size, both measured from the width. For example, a
         * width of 56, a size of 24 and a stroke of 4 give center 28, a margin of 16 and a bar
         * from 16 to 40 with a thickness of 4.
         */
        override fun draw(canvas: Canvas, paint: Paint) {
            val width = width
            val center = width / 2.0f
            val radius = (width - fabIconSize) / 2.0f
            canvas.drawRect(radius, center - fabIconStroke, width - radius, center + fabIconStroke, paint)
            canvas.drawRect(center - fabIconStroke, radius, center + fabIconStroke, width - radius, paint)
        }

        init {
            val resources = context.resources
            fabIconSize = resources.getDimensionPixelSize(R.dimen.fab_plus_icon_size).toFloat()
            // Halved because the bars extend this far on each side of the center line.
            fabIconStroke = resources.getDimensionPixelSize(R.dimen.fab_plus_icon_stroke) / 2.0f
        }
    }

    /**
    * Sets the plus icon drawable on the fab once it has been laid out.
    */
    private class FabLayoutChangeListener(private val fabTarget: View) : View.OnLayoutChangeListener {
        /**
         * Builds a white, anti-aliased filled plus drawable. With no intrinsic size (-1), it takes
         * on the image view's bounds. The listener removes itself so this runs only on the first
         * layout.
         */
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val context = v.context
            val fabDrawable = ShapeDrawable(FabPlusIconShape(context))
            fabDrawable.intrinsicWidth = -1
            fabDrawable.intrinsicHeight = -1

            val paint = fabDrawable.paint
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true

            if (fabTarget is ImageView) {
                fabTarget.setImageDrawable(fabDrawable)
            }

            fabTarget.removeOnLayoutChangeListener(this)
        }

    }

    companion object {
        /**
         * Below API 21, animations get a duration of 0 and so finish at once.
         */
        val ANIM_DURATION = if (Build.VERSION.SDK_INT < 21) 0L else 150L
        private const val TITLE_KEY = "Title"

        /** Where a list's host runs the screen changes of a click: the main thread. */
        fun executor() = java.util.concurrent.Executor { Handler(android.os.Looper.getMainLooper()).post(it) }
    }

}
