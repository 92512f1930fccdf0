/*
 * Adapts a list of items to a RecyclerView, reading them from an AsyncListDiffer or, when
 * usePaging is set, an AsyncPagingDataDiffer. Exactly one of the two exists, and both report
 * changes through updateCallback, which forwards them to the notify methods. After drag moves,
 * displayed positions are remapped through positionMapping, and getItem reads through it. A
 * selection list, matched by item id, drives checked state and a count listener. bindListeners
 * routes clicks, long clicks, overflow clicks and drag-handle touches to static handlers that read
 * the selection mode and the optional listener functions, while section titles keyed by start
 * position feed the FastScroller.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.ArtworkCache;
import com.valreVel.widget.FastScroller;

import androidx.paging.AsyncPagingDataDiffer;
import androidx.paging.CombinedLoadStates;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.ListUpdateCallback;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.Flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;

public class SectionedRecyclerAdapter<T extends Item, VH extends ItemViewHolder<T>> extends RecyclerView.Adapter<VH> implements FastScroller.SectionProvider {
    public static final Companion Companion = new Companion(null);
    /**
     * Receives the selection size after each change made by addSelected, removeSelected or
     * submitItems; it may be null.
     */
    public Function1<? super Integer, Unit> onCountChanged;
    /**
     * Maps the first position of each section to its title; getSectionText needs it non-null and
     * non-empty, and hasSectionText treats null or empty as no sections.
     */
    public HashMap<Integer, String> sectionTitles;
    /**
     * Set on attach: true for any layout manager that is not a GridLayoutManager, including none
     * at all.
     */
    public boolean linearLayout;
    /**
     * Null means positions map one to one; otherwise entry p holds the differ index shown at
     * position p. moveItem creates and edits it, and updateCallback.onMoved drops it.
     */
    public int[] positionMapping;
    /**
     * Items are matched by getId in isSelected, so two objects with the same id count as one
     * selection.
     */
    public final List<T> selectedItems = new ArrayList<>();
    public Function1<? super T, Unit> onItemClick;
    public boolean selectionMode;
    /**
     * The constructor sets exactly one of pagingDiffer and asyncListDiffer, so methods choose the
     * source by testing which one is non-null.
     */
    public final AsyncPagingDataDiffer<T> pagingDiffer;

    public Long highlightedId;
    public Function1<? super T, Unit> onItemSecondaryClick;
    /**
     * Called with the holder when a drag handle is pressed; while it is set and selection mode is
     * off, drag handles are shown.
     */
    public Function1<? super VH, Unit> onTouchListener;
    public final androidx.recyclerview.widget.AsyncListDiffer<T> asyncListDiffer;
    /**
     * Decides whether a long click selects the item and is consumed; when null, long clicks are
     * passed on.
     */
    public Function1<? super T, Boolean> longClickPredicate;
    /**
     * Shared by whichever differ exists, so list updates and paging updates reach the RecyclerView
     * the same way.
     */
    public final ListUpdateCallback updateCallback = new ListUpdateCallback() {
        @Override
        public void onInserted(int i, int j) {
            SectionedRecyclerAdapter.this.notifyItemRangeInserted(i, j);
        }

        @Override
        public void onRemoved(int i, int j) {
            SectionedRecyclerAdapter.this.notifyItemRangeRemoved(i, j);
        }

        @Override
        public void onMoved(int i, int j) {
            // moves made through moveItem were already notified; only the mapping is dropped
            if (SectionedRecyclerAdapter.this.positionMapping == null) {
                SectionedRecyclerAdapter.this.notifyItemMoved(i, j);
            }
            SectionedRecyclerAdapter.this.positionMapping = null;
        }

        @Override
        public void onChanged(int i, int j, Object obj) {
            SectionedRecyclerAdapter.this.notifyItemRangeChanged(i, j, obj);
        }
    };

    public SectionedRecyclerAdapter(androidx.recyclerview.widget.DiffUtil.ItemCallback<T> diffCallback, boolean usePaging) {
        Intrinsics.checkNotNullParameter(diffCallback, "diffCallback");
        // Both differs post their updates to updateCallback; the list differ uses default
        // AsyncDifferConfig settings apart from the item callback.
        this.asyncListDiffer = usePaging ? null : new androidx.recyclerview.widget.AsyncListDiffer<>(this.updateCallback, new androidx.recyclerview.widget.AsyncDifferConfig.Builder<>(diffCallback).build());
        this.pagingDiffer = usePaging ? new AsyncPagingDataDiffer<>(diffCallback, this.updateCallback) : null;
    }

    public SectionedRecyclerAdapter(androidx.recyclerview.widget.DiffUtil.ItemCallback diffCallback, boolean usePaging, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces usePaging with true: mask 2 gives a paging adapter whatever
        // usePaging says, and mask 0 keeps the passed value.
        this(diffCallback, (mask & 2) != 0 ? true : usePaging);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            Intrinsics.checkNotNullParameter(parent, "parent");
            throw new Exception("not implemented");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        // A null layout manager also counts as linear here.
        this.linearLayout = !(recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @Override
    public void onViewDetachedFromWindow(VH vh) {
        Intrinsics.checkNotNullParameter(vh, "holder");
        super.onViewDetachedFromWindow(vh);
        // Releases here only when the adapter has no registered observers; otherwise
        // onViewRecycled does the release.
        if (!hasObservers()) {
            releaseHolder(vh);
        }
    }

    @Override
    public void onViewRecycled(VH vh) {
        Intrinsics.checkNotNullParameter(vh, "holder");
        super.onViewRecycled(vh);
        releaseHolder(vh);
    }

    /**
     * Cancels any artwork load still pending for this holder and clears its request and drawable,
     * so a holder rebound to another item keeps none of the previous artwork.
     */
    public final void releaseHolder(VH vh) {
        ArtworkCache.Cancelable loadRequest = vh.getLoadRequest();
        if (loadRequest != null) {
            loadRequest.cancel();
        }
        vh.setLoadRequest(null);
        vh.setArtworkDrawable(null);
    }

    public final void removeSelected(T item) {
        // Does nothing, and skips the listener, when no selected item has the same id.
        if (!isSelected(item)) {
            return;
        }
        this.selectedItems.remove(item);
        Function1<? super Integer, Unit> listener = this.onCountChanged;
        if (listener != null) {
            listener.invoke(Integer.valueOf(this.selectedItems.size()));
        }
    }

    /**
     * Linear scan over the selection comparing getId values, so each call takes time in proportion
     * to the selection size.
     */
    public final boolean isSelected(T item) {
        for (T selected : this.selectedItems) {
            if (selected.getId() == item.getId()) {
                return true;
            }
        }
        return false;
    }

    public final void setOnItemClick(Function1<? super T, Unit> listener) {
        this.onItemClick = listener;
    }

    public final void setLongClickPredicate(Function1<? super T, Boolean> predicate) {
        this.longClickPredicate = predicate;
    }

    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Every call empties the selection, even when the mode does not change.
        this.selectedItems.clear();
        // A full rebind is needed when leaving the mode, to clear checked states, or when drag
        // handles exist, because their visibility depends on the mode. Entering the mode with no
        // handles changes nothing visible, since the selection was just emptied.
        if (!selectionMode || this.onTouchListener != null) {
            notifyDataSetChanged();
        }
    }

    public final void setOnItemSecondaryClick(Function1<? super T, Unit> listener) {
        this.onItemSecondaryClick = listener;
    }

    public final void setHighlightedId(Long highlightedId) {
        boolean changed = !Intrinsics.areEqual(this.highlightedId, highlightedId);
        this.highlightedId = highlightedId;
        if (changed) {
            // Rebinds every position with payload 1 only when the id actually changes; setting the
            // same value again does nothing.
            notifyItemRangeChanged(0, getItemCount(), 1);
        }
    }

    public final void setSectionTitles(HashMap<Integer, String> sectionTitles) {
        this.sectionTitles = sectionTitles;
    }

    /**
     * Replaces the whole selection with the given items, reports the new size, then rebinds every
     * row so checked states match.
     */
    public final void submitItems(List<? extends T> list) {
        Intrinsics.checkNotNullParameter(list, "value");
        this.selectedItems.clear();
        this.selectedItems.addAll(list);
        Function1<? super Integer, Unit> listener = this.onCountChanged;
        if (listener != null) {
            listener.invoke(Integer.valueOf(this.selectedItems.size()));
        }
        notifyDataSetChanged();
    }

    public final void setOnCountChanged(Function1<? super Integer, Unit> listener) {
        this.onCountChanged = listener;
    }

    /**
     * Attaches the click, long-click and overflow-click handlers to the holder's views, and a
     * touch handler to its drag handle when it has one; returns the same holder.
     */
    public final VH bindListeners(VH vh) {
        Intrinsics.checkNotNullParameter(vh, "");
        vh.itemView.setOnClickListener((v) -> {handleItemClick(vh, this, v);});
        vh.itemView.setOnLongClickListener((v) -> {return handleItemLongClick(vh, this, v);});
        vh.getOverflowButton().setOnClickListener((v) -> {handleItemSecondaryClick(vh, this, v);});
        final View view = vh.getDragHandle();
        if (view != null) {
            view.setOnTouchListener((v, event) -> {return handleTouch(this, vh, v, event);});
        }
        return vh;
    }

    public final Object submitPagingData(PagingData<T> pagingData, Continuation<? super Unit> continuation) {
        AsyncPagingDataDiffer<T> pagingDiffer = this.pagingDiffer;
        if (pagingDiffer == null) {
            // Without a paging differ this returns Unit.INSTANCE at once, since the suspended
            // marker is never null.
            return IntrinsicsKt.getCOROUTINE_SUSPENDED() == null ? null : Unit.INSTANCE;
        }
        Object result = pagingDiffer.submitData(pagingData, continuation);
        // Returns the suspended marker when submitData suspends, so the calling coroutine waits,
        // and Unit when it finishes without suspending.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public final void submitDiffList(List<? extends T> list) {
        androidx.recyclerview.widget.AsyncListDiffer<T> asyncListDiffer = this.asyncListDiffer;
        // In paging mode, submitted lists are ignored.
        if (asyncListDiffer != null) {
            asyncListDiffer.submitList((List<T>) (List) list);
        }
    }

    @Override // com.valreVel.widget.FastScroller.SectionProvider
    public String getSectionText(int i) {
        HashMap<Integer, String> titles = this.sectionTitles;
        Intrinsics.checkNotNull(titles);
        Set<Integer> keySet = titles.keySet();
        Intrinsics.checkNotNullExpressionValue(keySet, "sections!!.keys");
        // Keys are sorted on every call, so each lookup pays for a sort of all section starts.
        List<Integer> keys = CollectionsKt.sorted(keySet);

        // the section that starts at or before the given position
        int index = Collections.binarySearch(keys, i);
        int key;
        // A miss returns minus the insertion point minus one, so -index - 2 is the index of the
        // last key below i. For keys [0, 10, 25] and i = 17, index is -3 and key 10 is chosen. A
        // position before the first key gives -1, which is clamped to 0 and so gets the first
        // section; an empty map makes keys.get(0) throw.
        if (index < 0) {
            Object found = keys.get(Math.max(0, -index - 2));
            Intrinsics.checkNotNullExpressionValue(found, "keys.get(Math.max(0, -index - 2))");
            key = ((Number) found).intValue();
        } else {
            Object found = keys.get(index);
            Intrinsics.checkNotNullExpressionValue(found, "keys.get(index)");
            key = ((Number) found).intValue();
        }
        HashMap<Integer, String> titlesAgain = this.sectionTitles;
        Intrinsics.checkNotNull(titlesAgain);
        Object str = titlesAgain.get(Integer.valueOf(key));
        Intrinsics.checkNotNull(str);
        Intrinsics.checkNotNullExpressionValue(str, "sections!!.get(key)!!");
        return (String) str;
    }

    @Override // com.valreVel.widget.FastScroller.SectionProvider
    public boolean hasSectionText() {
        HashMap<Integer, String> titles = this.sectionTitles;
        Integer size = titles == null ? null : Integer.valueOf(titles.size());
        // Null and empty maps both give false.
        return size != null && size.intValue() > 0;
    }

    @Override
    public void onBindViewHolder(VH vh, int i) {
        Intrinsics.checkNotNullParameter(vh, "holder");
        // Passes an empty payload list so both bind paths share one body.
        onBindViewHolder(vh, i, new ArrayList());
    }

    @Override
    public void onBindViewHolder(VH vh, int i, List<Object> list) {
        Intrinsics.checkNotNullParameter(vh, "holder");
        Intrinsics.checkNotNullParameter(list, "payloads");
        final T item = getItem(i);
        vh.setItem(item);
        // Rows are shown checked only in selection mode; a null item, such as a paging
        // placeholder, is never checked.
        final boolean checked = item != null && this.selectionMode && isSelected(item);
        vh.getArtwork().setChecked(checked);
        vh.itemView.setSelected(checked);
        View view = vh.getDragHandle();
        if (view != null) {
            int showHandle;
            // The handle shows only when a touch listener exists and selection mode is off;
            // showHandle is only ever 0 or 1, so the throw below is not reached.
            if (!this.selectionMode && this.onTouchListener != null) {
                showHandle = 1;
            } else {
                showHandle = 0;
            }
            int visibility = View.VISIBLE;
            if (showHandle != 1) {
                if (showHandle != 0) {
                    throw new NoWhenBranchMatchedException();
                }
                visibility = View.GONE;
            }
            view.setVisibility(visibility);
        }
    }

    @Override
    public int getItemCount() {
        AsyncPagingDataDiffer<T> pagingDiffer = this.pagingDiffer;
        // The count comes from the paging differ when one exists, otherwise from the list differ's
        // current list.
        Integer count = pagingDiffer == null ? null : Integer.valueOf(pagingDiffer.getItemCount());
        if (count == null) {
            androidx.recyclerview.widget.AsyncListDiffer<T> asyncListDiffer = this.asyncListDiffer;
            Intrinsics.checkNotNull(asyncListDiffer);
            return asyncListDiffer.getCurrentList().size();
        }
        return count.intValue();
    }

    public final void addSelected(T item) {
        // Skips items whose id is already selected, so the listener fires only on an actual
        // addition.
        if (isSelected(item)) {
            return;
        }
        this.selectedItems.add(item);
        Function1<? super Integer, Unit> listener = this.onCountChanged;
        if (listener != null) {
            listener.invoke(Integer.valueOf(this.selectedItems.size()));
        }
    }

    public final Function1<T, Unit> getOnItemClick() {
        return (Function1<T, Unit>) (Function1) this.onItemClick;
    }

    public final T getItem(int i) {
        int position;
        // Displayed position i is first translated through positionMapping, so after moveItem the
        // row shows the item the mapping points to. i must stay below the mapping length, which is
        // the item count at the time the mapping was built.
        int[] mapping = this.positionMapping;
        if (mapping == null) {
            position = i;
        } else {
            position = mapping[i];
        }
        AsyncPagingDataDiffer<T> pagingDiffer = this.pagingDiffer;
        if (pagingDiffer == null) {
            androidx.recyclerview.widget.AsyncListDiffer<T> asyncListDiffer = this.asyncListDiffer;
            Intrinsics.checkNotNull(asyncListDiffer);
            return (T) asyncListDiffer.getCurrentList().get(position);
        }
        // The paging differ can return null for a placeholder position.
        return (T) pagingDiffer.getItem(position);
    }

    public final boolean isSelectionMode() {
        return this.selectionMode;
    }

    public final Function1<T, Unit> getOnItemSecondaryClick() {
        return (Function1<T, Unit>) (Function1) this.onItemSecondaryClick;
    }

    public final Long getHighlightedId() {
        return this.highlightedId;
    }

    public final List<T> getSelectedItems() {
        return this.selectedItems;
    }

    public final boolean isLinear() {
        return this.linearLayout;
    }

    public final void moveItem(int fromPosition, int toPosition) {
        // Builds an identity mapping of the current item count on the first move after a reset.
        if (this.positionMapping == null) {
            int size = getItemCount();
            int[] mapping = new int[size];
            for (int index = 0; index < size; index++) {
                mapping[index] = index;
            }
            this.positionMapping = mapping;
        }
        // Moves the entry at fromPosition to toPosition by adjacent swaps, shifting the entries in
        // between by one place. Forward example on identity [0,1,2,3,4], moving 1 to 3: the swaps
        // give [0,2,1,3,4], then [0,2,3,1,4].
        if (fromPosition < toPosition) {
            int next;
            for (int position = fromPosition; position < toPosition; position = next) {
                next = position + 1;
                int[] mapping = this.positionMapping;
                if (mapping != null) {
                    swap(mapping, position, next);
                }
            }
        } else {
            // The backward case walks down from fromPosition to toPosition + 1, swapping each slot
            // with the one below. Moving 3 to 1 on [0,1,2,3,4] gives [0,1,3,2,4], then
            // [0,3,1,2,4]. When the two positions are equal, no swap happens.
            int last = toPosition + 1;
            if (last <= fromPosition) {
                int position = fromPosition;
                while (true) {
                    int previous = position - 1;
                    int[] mapping = this.positionMapping;
                    if (mapping != null) {
                        swap(mapping, position, position - 1);
                    }
                    if (position == last) {
                        break;
                    }
                    position = previous;
                }
            }
        }
        // The RecyclerView is told about the move directly, since the differ's list is unchanged;
        // the mapping stays in place until the differ reports a move.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * In selection mode a click toggles the item's selection and animates its checkmark instead of
     * calling onItemClick; clicks on rows with no item are ignored.
     */
    public static final void handleItemClick(ItemViewHolder itemViewHolder, SectionedRecyclerAdapter sectionedRecyclerAdapter, View view) {
        Intrinsics.checkNotNullParameter(itemViewHolder, "");
        Intrinsics.checkNotNullParameter(sectionedRecyclerAdapter, "");
        final Item item = (Item) itemViewHolder.getItem();
        if (item != null) {
            if (sectionedRecyclerAdapter.isSelectionMode()) {
                boolean selected = !sectionedRecyclerAdapter.isSelected(item);
                if (selected) {
                    sectionedRecyclerAdapter.addSelected(item);
                } else {
                    sectionedRecyclerAdapter.removeSelected(item);
                }
                itemViewHolder.getArtwork().setCheckedAnimated(selected, true);
                itemViewHolder.itemView.setSelected(selected);
                return;
            }
            Function1 onItemClick = sectionedRecyclerAdapter.getOnItemClick();
            if (onItemClick != null) {
                onItemClick.invoke(item);
            }
        }
    }

    public static final boolean handleItemLongClick(ItemViewHolder itemViewHolder, SectionedRecyclerAdapter sectionedRecyclerAdapter, View view) {
        Intrinsics.checkNotNullParameter(itemViewHolder, "");
        Intrinsics.checkNotNullParameter(sectionedRecyclerAdapter, "");
        // Returns false, leaving the long click unconsumed, when there is no item or no predicate.
        if (itemViewHolder.getItem() == null || sectionedRecyclerAdapter.longClickPredicate == null) {
            return false;
        }
        Function1 predicate = sectionedRecyclerAdapter.longClickPredicate;
        Intrinsics.checkNotNull(predicate);
        Object item = itemViewHolder.getItem();
        Intrinsics.checkNotNull(item);
        boolean booleanValue = (Boolean) predicate.invoke(item);
        // A true predicate result adds the item to the selection and checks the row, but
        // selectionMode itself is not changed here.
        if (booleanValue) {
            Object item2 = itemViewHolder.getItem();
            Intrinsics.checkNotNull(item2);
            sectionedRecyclerAdapter.addSelected((Item) item2);
            itemViewHolder.getArtwork().setCheckedAnimated(true, true);
            itemViewHolder.itemView.setSelected(true);
        }
        return booleanValue;
    }

    public static final void handleItemSecondaryClick(ItemViewHolder itemViewHolder, SectionedRecyclerAdapter sectionedRecyclerAdapter, View view) {
        Intrinsics.checkNotNullParameter(itemViewHolder, "");
        Intrinsics.checkNotNullParameter(sectionedRecyclerAdapter, "");
        Item item = (Item) itemViewHolder.getItem();
        // Forwards the row's item to onItemSecondaryClick; nothing happens when either one is
        // null.
        if (item != null) {
            Function1 onItemSecondaryClick = sectionedRecyclerAdapter.getOnItemSecondaryClick();
            if (onItemSecondaryClick != null) {
                onItemSecondaryClick.invoke(item);
            }
        }
    }

    public static final boolean handleTouch(SectionedRecyclerAdapter sectionedRecyclerAdapter, ItemViewHolder itemViewHolder, View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(sectionedRecyclerAdapter, "");
        Intrinsics.checkNotNullParameter(itemViewHolder, "");
        // Only ACTION_DOWN (masked action 0) notifies the listener; returning false leaves the
        // event unconsumed, so the view's own handling still runs.
        if (motionEvent.getActionMasked() == 0) {
            Function1 onTouchListener = sectionedRecyclerAdapter.onTouchListener;
            if (onTouchListener != null) {
                onTouchListener.invoke(itemViewHolder);
            }
        }
        return false;
    }

    public final Flow<CombinedLoadStates> getPagingFlow() {
        AsyncPagingDataDiffer<T> pagingDiffer = this.pagingDiffer;
        // Throws when the adapter was built without paging.
        Intrinsics.checkNotNull(pagingDiffer);
        return pagingDiffer.getLoadStateFlow();
    }

    private static void swap(int[] array, int i, int j) {
        final int t = array[i];
        array[i] = array[j];
        array[j] = t;
    }

    // Rethrows a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast lets thrown pass out unchanged, and the RuntimeException return type
        // lets callers write throw sneakyThrow(...) to end a branch.
        throw (E) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
