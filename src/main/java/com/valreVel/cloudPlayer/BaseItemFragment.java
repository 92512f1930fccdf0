/*
 * Shows a media collection from a content URI in a RecyclerView, as a list or a grid, with a
 * floating action button and a multi-select action mode. Subclasses supply the adapter, URI,
 * loader id and selection plural. onCreateView inflates the layout and fab, onViewCreated wires
 * the fast scroller, fab and layout manager and then creates the adapter, and onResume starts the
 * loader. onLoadFinished passes the cursor to the adapter and updates the empty view, the fab and
 * the optional count in the title. Scrolling slides the fab, and selection commands go to the
 * hosting BasePlayerActivity.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.ProviderUtils;
import com.valreVel.widget.FastScroller;

import unnamed.AlbumCursorLoader;
import unnamed.AppPreferences;
import unnamed.DimensionUtils;
import unnamed.GridItemFragment;
import unnamed.GridSpacingItemDecoration;
import unnamed.ListItemFragment;
import androidx.loader.content.Loader;
import unnamed.SortableFragment;

/**
 * Implements the loader callbacks itself, so the same instance is passed to initLoader and
 * restartLoader under getLoaderId().
 */
public abstract class BaseItemFragment extends SortableFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Non-null only while the selection action mode is open; onItemLongClick refuses to start a
     * second one while it is set.
     */
    public ActionMode actionMode = null;
    public RecyclerView recyclerView = null;
    public BaseItemAdapter adapter = null;
    public TextView emptyView = null;
    public View fabView = null;
    /**
     * Holds the running slide-down (hide) animation started by animateFabHide, and is cleared when
     * it ends or is cancelled.
     */
    public ObjectAnimator showAnimator = null;
    /**
     * Holds the running slide-up (show) animation started by animateFabShow; each animate method
     * cancels the other's animator before starting.
     */
    public ObjectAnimator hideAnimator = null;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so the count suffix in the title
     * survives recreation.
     */
    public boolean showCountInTitle = false;
    /**
     * Row count of the last loaded cursor; while it is 0 the scroll listener leaves the fab alone,
     * and onLoadFinished compares it with the new count to spot empty/non-empty changes.
     */
    public int itemCount = 0;
    /**
     * -1 means unset; onViewCreated and onResume treat 0 as list and 1 as grid, unless the
     * subclass is a ListItemFragment or GridItemFragment.
     */
    public int layoutType = -1;
    /**
     * Registered only when there is a fab with a nonzero layout; it hides the fab while the user
     * drags or the list is scrolled off the top and shows it again at rest at the top.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (BaseItemFragment.this.itemCount == 0) {
                return;
            }
            // 0 is SCROLL_STATE_IDLE: the fab returns only if the list came to rest at its very
            // top.
            if (newState == 0) {
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    BaseItemFragment.this.animateFabShow();
                }
            } else if (newState == 1) {
                BaseItemFragment.this.animateFabHide(true);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any offset below the top hides the fab at once without animation, which also covers
            // flings and programmatic scrolls that never enter the dragging state.
            if (recyclerView.computeVerticalScrollOffset() > 0) {
                BaseItemFragment.this.animateFabHide(false);
            }
        }
    };

    public abstract BaseItemAdapter createAdapter(Context context);

    public abstract Uri getContentUri();

    public abstract int getLoaderId();

    public abstract int getSelectionPlural();

    /**
     * Draws a plus sign as two filled bars of length iconSize, centred in a square of the shape's
     * width; draw uses getWidth() for both axes.
     */
    public static class PlusIconShape extends Shape {
        public float iconSize = 0.0f;
        public float strokeWidth = 0.0f;

        public PlusIconShape(Context context) {
            Resources res = context.getResources();
            this.iconSize = res.getDimensionPixelSize(R.dimen.fab_plus_icon_size);
            // Stored as half the stroke dimension because draw extends each bar this far on both
            // sides of the centre line.
            this.strokeWidth = res.getDimensionPixelSize(R.dimen.fab_plus_icon_stroke) / 2.0f;
        }

        @Override
        public void draw(Canvas canvas, Paint mPaint) {
            // Example: width 56, iconSize 24, strokeWidth 2 gives center 28 and edgeSpacing 16, so
            // the horizontal bar spans x 16..40, y 26..30, and the vertical bar is the same
            // rectangle transposed.
            float center = getWidth() / 2.0f;
            float edgeSpacing = (getWidth() - this.iconSize) / 2.0f;
            canvas.drawRect(edgeSpacing, center - this.strokeWidth, getWidth() - edgeSpacing, this.strokeWidth + center, mPaint);
            canvas.drawRect(center - this.strokeWidth, edgeSpacing, this.strokeWidth + center, getWidth() - edgeSpacing, mPaint);
        }
    }

    public BaseItemFragment() {
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    public int getFabLayout() {
        return R.layout.fab_shuffle;
    }

    /**
     * Bottom edge of the list in its parent's coordinates; used as the off-screen target for
     * hiding the fab and as the reference for its shown position.
     */
    public final float getRecyclerBottom() {
        return this.recyclerView.getY() + this.recyclerView.getHeight();
    }

    /**
     * Starts the selection action mode; position, id and path are not used, so the options menu
     * can call it with no item. Returns false if a mode is already open or there is no activity.
     */
    public boolean onItemLongClick(int position, long id, String path) {
        if (this.actionMode != null) {
            return false;
        }
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return false;
        }
        activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                Log.d("BaseItemFragment", "onDestroyActionMode");
                BaseItemFragment.this.adapter.setSelectionMode(false);
                BaseItemFragment.this.actionMode = null;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.d("BaseItemFragment", "onCreateActionMode");
                BaseItemFragment.this.actionMode = mode;
                BaseItemFragment.this.adapter.setSelectionMode(true);
                // Passing an empty array sets the title to the zero-count plural and invalidates
                // the mode, so delete and add-to begin disabled.
                BaseItemFragment.this.onSelectionChanged(new Long[0]);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Log.d("BaseItemFragment", "onPrepareActionMode");
                Long[] selection = BaseItemFragment.this.adapter.getSelectedIdsArray();
                // Delete and add-to are enabled only when at least one id is selected; a null
                // selection counts as empty.
                boolean enabled = selection != null && selection.length > 0;
                boolean changed = false;
                for (int menuId : new int[]{R.id.menu_delete, R.id.menu_add_to}) {
                    MenuItem menuItem = menu.findItem(menuId);
                    if (menuItem == null) {
                        Log.e("BaseItemFragment", "unable to find menuItem");
                    } else if (menuItem.isEnabled() != enabled) {
                        menuItem.setEnabled(enabled);
                        changed = true;
                    }
                }
                // Returning whether anything changed tells the action mode if the menu must be
                // redrawn.
                return changed;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d("BaseItemFragment", "onActionItemClicked: " + item.getTitle());
                BasePlayerActivity activity2 = (BasePlayerActivity) BaseItemFragment.this.getActivity();
                if (activity2 == null) {
                    return false;
                }
                Long[] ids = BaseItemFragment.this.adapter.getSelectedIdsArray();
                int id2 = item.getItemId();
                // Delete goes to onDeleteSelection; edit metadata and the four add-to commands
                // fall through to onMediaCommand with the selected ids; select all is handled by
                // the adapter; any other id returns false.
                if (id2 != R.id.menu_delete) {
                    if (id2 != R.id.menu_edit_metadata) {
                        if (id2 == R.id.menu_select_all) {
                            BaseItemFragment.this.adapter.selectAll();
                            return true;
                        }
                        switch (id2) {
                            case R.id.menu_add_to_new_queue:
                            case R.id.menu_add_to_playlist:
                            case R.id.menu_add_to_queue:
                            case R.id.menu_add_to_queue_next:
                                break;
                            default:
                                Log.d("BaseItemFragment", "onActionItemClicked unhandled: " + item.getTitle());
                                return false;
                        }
                    }
                    activity2.onMediaCommand(BaseItemFragment.this.getContentUri(), ids, item.getItemId());
                } else {
                    Uri uri = BaseItemFragment.this.getContentUri();
                    // The third argument says whether the URI lists the members of a collection,
                    // rather than the media themselves.
                    activity2.onDeleteSelection(uri, ids, NGMediaStore.Collection.Members.isMembersUri(uri));
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Y at which the fab sits fully shown: its height plus bottom margin above the list's bottom.
     * Example: list at y 0 with height 1000, fab height 56 and margin 16 gives 928.
     */
    public final float getFabShownY() {
        ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) this.fabView.getLayoutParams();
        int fabHeight = this.fabView.getHeight();
        if (fabHeight == 0) {
            // Before the first layout the fab reports height 0, so it is measured directly to get
            // a usable position.
            fabHeight = DimensionUtils.measureHeight(this.fabView);
        }
        return getRecyclerBottom() - (fabHeight + fabParams.bottomMargin);
    }

    public RecyclerView.ItemDecoration createItemDecoration(Context context) {
        return null;
    }

    public int getListLayout(Context context) {
        return R.layout.recycler_view;
    }

    public int getEmptyMessage() {
        return App.IS_DEBUG ? R.string.no_media_classic : R.string.no_media_cloud;
    }

    /**
     * Subclasses must return a name from getPrefNameFor for the "ListView" key; a null name throws
     * here, and through it in isListViewPreferred and setListPreference.
     */
    public final String getListViewPrefName() {
        String prefName = getPrefNameFor("ListView");
        if (prefName == null) {
            throw new UnsupportedOperationException("subclass must provide prefName");
        }
        return prefName;
    }

    public boolean isListViewPreferred(Context context) {
        // With no stored value, the app-wide default from SettingsUtils decides between list and
        // grid.
        return AppPreferences.getBoolean(context, getListViewPrefName(), SettingsUtils.isDefaultToListView(context));
    }

    public boolean hasEmptyAction() {
        return false;
    }

    /**
     * Hides the fab, by sliding it below the list when animate is true or by making it GONE at
     * once when false.
     */
    public final void animateFabHide(boolean animate) {
        if (this.hideAnimator != null) {
            this.hideAnimator.cancel();
        }
        // Returns when a hide is already running or the fab is already GONE (8); a running show
        // animation was cancelled above, so hiding wins.
        if (this.showAnimator != null || this.fabView.getVisibility() == 8) {
            return;
        }
        if (!animate) {
            this.fabView.setVisibility(8);
            return;
        }
        // Animates the fab's y from where it is to the list's bottom over 250 ms, moving it out of
        // the visible area before it becomes GONE.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.fabView, "y", this.fabView.getY(), getRecyclerBottom());
        this.showAnimator = animator.setDuration(250L);
        this.showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BaseItemFragment.this.fabView.setVisibility(8);
                BaseItemFragment.this.showAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                BaseItemFragment.this.showAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        this.showAnimator.start();
    }

    /**
     * Shuffles every item id the adapter holds; nothing happens without an activity or when the
     * adapter returns null ids.
     */
    public void onFabClicked() {
        long[] songIds = this.adapter.getItemIds();
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity != null && songIds != null) {
            activity.playShuffled(songIds, getContentUri());
        }
    }

    /**
     * Pops this fragment off the back stack when the list has become empty without a filter
     * applied, and only for subclasses whose hasEmptyAction returns true.
     */
    public void showEmptyState() {
        if (this.filterText == null && hasEmptyAction()) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.postPopBackStack();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader must be an AlbumCursorLoader, since its sort order is passed to the adapter
        // with the cursor.
        this.adapter.setCursorWithSort(cursor, ((AlbumCursorLoader) loader).getSortOrder());
        if (cursor != null) {
            int mediaItemCount = cursor.getCount();
            // Only a change from some items to none counts as emptied; a first load that is
            // already empty does not pop the fragment.
            if (this.itemCount != 0 && mediaItemCount == 0) {
                showEmptyState();
            }
            // An empty result hides the fab (GONE); a change from none to some hides the empty
            // message and shows the fab (VISIBLE).
            if (mediaItemCount == 0) {
                View view = this.fabView;
                if (view != null) {
                    view.setVisibility(8);
                }
            } else if (this.itemCount == 0) {
                TextView textView = this.emptyView;
                if (textView != null) {
                    textView.setVisibility(8);
                }
                View view2 = this.fabView;
                if (view2 != null) {
                    view2.setVisibility(0);
                }
            }
            // Stored before shouldShowLoadError, which reads itemCount to decide whether to show
            // the empty message.
            this.itemCount = mediaItemCount;
            if (shouldShowLoadError()) {
                showLoadError();
            }
        }
        // Title is the activity's title resource plus " (n)"; with a null cursor the bare title is
        // set, and n comes from the last stored count.
        if (this.showCountInTitle) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                String title = activity.getString(activity.getTitleResId());
                if (cursor != null) {
                    title = title + String.format(" (%d)", Integer.valueOf(this.itemCount));
                }
                activity.setTitle(title);
            }
        }
    }

    public void onViewModeChanged() {
    }

    /**
     * In a pick flow long click is turned off, so the selection mode cannot start from a row.
     */
    public void setupAdapter(Context context) {
        BaseActivity activity = (BaseActivity) getActivity();
        this.adapter = createAdapter(context);
        if (activity != null && activity.isPickIntent()) {
            this.adapter.disableLongClick();
        }
        this.recyclerView.setAdapter(this.adapter);
    }

    public final void setListPreference(Context context, boolean enabled) {
        AppPreferences.putBoolean(context, getListViewPrefName(), enabled);
    }

    /**
     * Can be set only once, while still -1; a second call throws IllegalStateException.
     */
    public void setLayoutType(int type) {
        if (this.layoutType != -1) {
            throw new IllegalStateException("type already set");
        }
        this.layoutType = type;
    }

    /**
     * True only with an activity and empty view, no items, the fragment resumed, the empty view
     * not already VISIBLE, and no import running in MediaLibraryService.
     */
    public boolean shouldShowLoadError() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && this.emptyView != null) {
            Context context = activity.getApplicationContext();
            return this.itemCount == 0 && isResumed() && this.emptyView.getVisibility() != 0 && !MediaLibraryService.controller.isImporting();
        }
        return false;
    }

    /**
     * Slides the fab up to getFabShownY over 250 ms; a running hide is cancelled first, and it
     * returns if a show is running or the fab is already VISIBLE (0).
     */
    public final void animateFabShow() {
        if (this.showAnimator != null) {
            this.showAnimator.cancel();
        }
        if (this.hideAnimator != null || this.fabView.getVisibility() == 0) {
            return;
        }
        float fromY = this.fabView.getY();
        float toY = getFabShownY();
        // A y of exactly 0 is taken as a fab never positioned, so it starts from the list's bottom
        // instead of sliding down from the top.
        if (fromY == 0.0f) {
            fromY = getRecyclerBottom();
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.fabView, "y", fromY, toY);
        this.hideAnimator = animator.setDuration(250L);
        this.hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BaseItemFragment.this.hideAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                BaseItemFragment.this.hideAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible as the animation starts, since a completed hide leaves it GONE.
                BaseItemFragment.this.fabView.setVisibility(0);
            }
        });
        this.hideAnimator.start();
    }

    public final void showLoadError() {
        this.emptyView.setVisibility(0);
        // While an import is running the importing message replaces the subclass's empty message.
        this.emptyView.setText(MediaLibraryService.controller.isImporting() ? R.string.no_media_importing : getEmptyMessage());
    }

    /**
     * Shows the selected count in the action mode title, using the quantity string that
     * getSelectionPlural picks for that count, formatted with the count; without a mode it does
     * nothing.
     */
    public void onSelectionChanged(Long[] voidIds) {
        if (this.actionMode == null) {
            return;
        }
        int pluralId = getSelectionPlural();
        String fmt = getResources().getQuantityString(pluralId, voidIds.length);
        this.actionMode.setTitle(String.format(fmt, Integer.valueOf(voidIds.length)));
        // Invalidating reruns onPrepareActionMode, which enables or disables delete and add-to for
        // the new selection.
        this.actionMode.invalidate();
    }

    @Override
    public void onSortChanged() {
        // Restarts the loader so the new sort order is queried; when the fragment is not resumed
        // no reload happens here.
        if (isResumed()) {
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor and sort order so it no longer reads a cursor the loader has
        // released.
        this.adapter.setCursorWithSort(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.showCountInTitle = savedInstanceState.getBoolean("ShowCountInTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold R.id.recycler_view and R.id.load_error, and its root must be a
        // ViewGroup, since the fab layout is inflated straight into it.
        View root = inflater.inflate(getListLayout(inflater.getContext()), container, false);
        this.recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        this.emptyView = (TextView) root.findViewById(R.id.load_error);
        int fabLayoutId = getFabLayout();
        if (fabLayoutId != 0) {
            BaseActivity activity = (BaseActivity) getActivity();
            // In a pick flow no fab is inflated, so onViewCreated finds no R.id.fab and wires
            // neither click nor scroll listener.
            if (activity == null || !activity.isPickIntent()) {
                inflater.inflate(fabLayoutId, (ViewGroup) root, true);
            }
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Drops listeners and the adapter before nulling the field, so the RecyclerView keeps no
        // link to this fragment after its view is gone.
        this.recyclerView.clearOnScrollListeners();
        this.recyclerView.setAdapter(null);
        this.recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity activity = getActivity();
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }
        Context context = activity.getApplicationContext();
        switch (item.getItemId()) {
            case R.id.list_view_menu_item:
                // Flips the checked state, saves it as the list preference, then lets the subclass
                // rebuild through onViewModeChanged.
                boolean newListPref = !item.isChecked();
                item.setChecked(newListPref);
                setListPreference(context, newListPref);
                onViewModeChanged();
                return true;
            case R.id.select_items_menu_item:
                // Opens selection mode with no item: position -1, id -1 and a null path.
                onItemLongClick(-1, -1L, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        MenuItem selectItem = menu.findItem(R.id.select_items_menu_item);
        if (selectItem != null) {
            // Selection is hidden in a pick flow, matching the disabled long click in
            // setupAdapter.
            selectItem.setVisible(!activity.isPickIntent());
        }
        MenuItem listViewItem = menu.findItem(R.id.list_view_menu_item);
        if (listViewItem != null) {
            // Check state is read from the preference each time the menu is prepared, so it
            // reflects changes made elsewhere.
            listViewItem.setChecked(isListViewPreferred(context));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Grid spans are recomputed on each resume, so a change of orientation or column setting
        // since the view was built applies; decorations are invalidated only when the count
        // changes.
        if ((this instanceof GridItemFragment) || this.layoutType == 1) {
            if (this.recyclerView != null) {
                RecyclerView.LayoutManager lm = this.recyclerView.getLayoutManager();
                if (lm instanceof GridLayoutManager) {
                    Context context = this.recyclerView.getContext();
                    GridLayoutManager gridLm = (GridLayoutManager) lm;
                    int columns = SettingsUtils.getGridColumnsForOrientation(context);
                    if (gridLm.getSpanCount() != columns) {
                        gridLm.setSpanCount(columns);
                        this.recyclerView.invalidateItemDecorations();
                    }
                    configureGridSpacing(context);
                }
            }
        }
        // Starts the loader, or reconnects to the existing one for this id, whose result arrives
        // in onLoadFinished.
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outSate) {
        super.onSaveInstanceState(outSate);
        outSate.putBoolean("ShowCountInTitle", this.showCountInTitle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything below needs recyclerView, which onCreateView must already have found.
        FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(this.recyclerView);
        }
        this.fabView = view.findViewById(R.id.fab);
        View view2 = this.fabView;
        if (view2 != null) {
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseItemFragment.this.onFabClicked();
                }
            });
            // The scroll listener that moves the fab is added only when getFabLayout is nonzero.
            int fabLayout = getFabLayout();
            if (fabLayout != 0) {
                this.recyclerView.addOnScrollListener(this.scrollListener);
                if (fabLayout == R.layout.fab_plus) {
                    // The plus icon is drawn only once the fab has a size; the listener removes
                    // itself, so it runs after the first layout only.
                    this.fabView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            ShapeDrawable loginIconDrawable = new ShapeDrawable(new PlusIconShape(v.getContext()));
                            // -1 means no intrinsic size, so the drawable fills the ImageView's
                            // bounds; colour -1 is opaque white.
                            loginIconDrawable.setIntrinsicWidth(-1);
                            loginIconDrawable.setIntrinsicHeight(-1);
                            Paint mPaint = loginIconDrawable.getPaint();
                            mPaint.setColor(-1);
                            mPaint.setStyle(Paint.Style.FILL);
                            mPaint.setAntiAlias(true);
                            if (BaseItemFragment.this.fabView instanceof ImageView) {
                                ((ImageView) BaseItemFragment.this.fabView).setImageDrawable(loginIconDrawable);
                            }
                            BaseItemFragment.this.fabView.removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        }
        Context context = this.recyclerView.getContext();
        Context appContext = context.getApplicationContext();
        RecyclerView.LayoutManager layoutManager = null;
        // A list (0) or grid (1) must be chosen by class or by setLayoutType before this runs;
        // otherwise it throws IllegalStateException.
        if ((this instanceof ListItemFragment) || this.layoutType == 0) {
            RecyclerView.ItemDecoration decoration = createItemDecoration(context);
            if (decoration != null) {
                this.recyclerView.addItemDecoration(decoration);
            }
            this.recyclerView.setHasFixedSize(true);
            RecyclerView recyclerView = this.recyclerView;
            layoutManager = new LinearLayoutManager(appContext);
            recyclerView.setLayoutManager(layoutManager);
        } else if ((this instanceof GridItemFragment) || this.layoutType == 1) {
            // Spacing is added before the grid layout manager is set; at this point there is no
            // adapter yet, so configureGridSpacing skips re-attaching it.
            configureGridSpacing(appContext);
            this.recyclerView.setHasFixedSize(true);
            RecyclerView recyclerView2 = this.recyclerView;
            layoutManager = new GridLayoutManager(appContext, SettingsUtils.getGridColumnsForOrientation(appContext));
            recyclerView2.setLayoutManager(layoutManager);
        } else {
            throw new IllegalStateException("list or grid not specified");
        }
        // Runs last, after the layout manager and decorations are set, because it attaches the
        // adapter to the RecyclerView.
        setupAdapter(appContext);
    }

    /**
     * Closes any open selection mode before playing the chosen item.
     */
    public void onOverflowClick(long id, String path, View v, int position) {
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
        playUri(getContentUri(), id, path, v, position);
    }

    /**
     * Adds the spacing decoration when flat grid is off and none is present, and removes
     * decoration 0 when it is on and one is present; in the other two cases it returns unchanged.
     */
    public final void configureGridSpacing(Context context) {
        boolean useFlatGrid = SettingsUtils.isFlatGrid(context);
        int decorCount = this.recyclerView.getItemDecorationCount();
        if (!useFlatGrid && decorCount == 0) {
            Resources res = context.getResources();
            this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, res.getDimensionPixelSize(R.dimen.grid_spacing)));
        } else if (useFlatGrid && decorCount != 0) {
            this.recyclerView.removeItemDecorationAt(0);
        } else {
            return;
        }
        // Re-attaching the adapter forces the decoration change to apply.
        RecyclerView.Adapter current = this.recyclerView.getAdapter();
        if (current != null) {
            this.recyclerView.setAdapter(current);
        }
    }
}
