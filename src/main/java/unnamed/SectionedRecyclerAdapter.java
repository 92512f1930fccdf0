package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.ArtworkCache;
import com.valreVel.widget.FastScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;

public class SectionedRecyclerAdapter<T extends Item, VH extends ItemViewHolder<T>> extends RecyclerView.Adapter<VH> implements FastScroller.SectionProvider {
    public static final Companion Companion = new Companion(null);
    public o71<? super Integer, s54> onCountChanged;
    public HashMap<Integer, String> sectionTitles;
    public boolean linearLayout;
    public int[] positionMapping;
    public final List<T> selectedItems = new ArrayList<>();
    public o71<? super T, s54> onItemClick;
    public boolean selectionMode;
    public final df<T> pagingDiffer;

    public Long highlightedId;
    public o71<? super T, s54> onItemSecondaryClick;
    public o71<? super VH, s54> onTouchListener;
    public final androidx.recyclerview.widget.c<T> asyncListDiffer;
    public o71<? super T, Boolean> longClickPredicate;
    public final pu1 updateCallback = new pu1() {
        @Override
        public void a(int i, int j) {
            SectionedRecyclerAdapter.this.notifyItemRangeInserted(i, j);
        }

        @Override
        public void b(int i, int j) {
            SectionedRecyclerAdapter.this.notifyItemRangeRemoved(i, j);
        }

        @Override
        public void c(int i, int j) {
            // moves made through moveItem were already notified; only the mapping is dropped
            if (SectionedRecyclerAdapter.this.positionMapping == null) {
                SectionedRecyclerAdapter.this.notifyItemMoved(i, j);
            }
            SectionedRecyclerAdapter.this.positionMapping = null;
        }

        @Override
        public void d(int i, int j, Object obj) {
            SectionedRecyclerAdapter.this.notifyItemRangeChanged(i, j, obj);
        }
    };

    public SectionedRecyclerAdapter(androidx.recyclerview.widget.f.f_2<T> diffCallback, boolean usePaging) {
        ml1.f(diffCallback, "diffCallback");
        this.asyncListDiffer = usePaging ? null : new androidx.recyclerview.widget.c<>(this.updateCallback, new androidx.recyclerview.widget.b.a<>(diffCallback).a());
        this.pagingDiffer = usePaging ? new df<>(diffCallback, this.updateCallback, null, null, 12, null) : null;
    }

    public SectionedRecyclerAdapter(androidx.recyclerview.widget.f.f_2 diffCallback, boolean usePaging, int mask, kh0 marker) {
        this(diffCallback, (mask & 2) != 0 ? true : usePaging);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            ml1.f(parent, "parent");
            throw new Exception("not implemented");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        ml1.f(recyclerView, "recyclerView");
        this.linearLayout = !(recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @Override
    public void onViewDetachedFromWindow(VH vh) {
        ml1.f(vh, "holder");
        super.onViewDetachedFromWindow(vh);
        if (!hasObservers()) {
            releaseHolder(vh);
        }
    }

    @Override
    public void onViewRecycled(VH vh) {
        ml1.f(vh, "holder");
        super.onViewRecycled(vh);
        releaseHolder(vh);
    }

    public final void releaseHolder(VH vh) {
        ArtworkCache.Cancelable loadRequest = vh.getLoadRequest();
        if (loadRequest != null) {
            loadRequest.cancel();
        }
        vh.setLoadRequest(null);
        vh.setArtworkDrawable(null);
    }

    public final void removeSelected(T item) {
        if (!isSelected(item)) {
            return;
        }
        this.selectedItems.remove(item);
        o71<? super Integer, s54> listener = this.onCountChanged;
        if (listener != null) {
            listener.b(Integer.valueOf(this.selectedItems.size()));
        }
    }

    public final boolean isSelected(T item) {
        for (T selected : this.selectedItems) {
            if (selected.getId() == item.getId()) {
                return true;
            }
        }
        return false;
    }

    public final void setOnItemClick(o71<? super T, s54> listener) {
        this.onItemClick = listener;
    }

    public final void setLongClickPredicate(o71<? super T, Boolean> predicate) {
        this.longClickPredicate = predicate;
    }

    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.selectedItems.clear();
        if (!selectionMode || this.onTouchListener != null) {
            notifyDataSetChanged();
        }
    }

    public final void setOnItemSecondaryClick(o71<? super T, s54> listener) {
        this.onItemSecondaryClick = listener;
    }

    public final void setHighlightedId(Long highlightedId) {
        boolean changed = !ml1.a(this.highlightedId, highlightedId);
        this.highlightedId = highlightedId;
        if (changed) {
            notifyItemRangeChanged(0, getItemCount(), 1);
        }
    }

    public final void setSectionTitles(HashMap<Integer, String> sectionTitles) {
        this.sectionTitles = sectionTitles;
    }

    public final void submitItems(List<? extends T> list) {
        ml1.f(list, "value");
        this.selectedItems.clear();
        this.selectedItems.addAll(list);
        o71<? super Integer, s54> listener = this.onCountChanged;
        if (listener != null) {
            listener.b(Integer.valueOf(this.selectedItems.size()));
        }
        notifyDataSetChanged();
    }

    public final void setOnCountChanged(o71<? super Integer, s54> listener) {
        this.onCountChanged = listener;
    }

    public final VH bindListeners(VH vh) {
        ml1.f(vh, "");
        vh.itemView.setOnClickListener((v) -> {handleItemClick(vh, this, v);});
        vh.itemView.setOnLongClickListener((v) -> {return handleItemLongClick(vh, this, v);});
        vh.getOverflowButton().setOnClickListener((v) -> {handleItemSecondaryClick(vh, this, v);});
        final View view = vh.getDragHandle();
        if (view != null) {
            view.setOnTouchListener((v, event) -> {return handleTouch(this, vh, v, event);});
        }
        return vh;
    }

    public final Object submitPagingData(lk2<T> pagingData, z60<? super s54> continuation) {
        df<T> pagingDiffer = this.pagingDiffer;
        if (pagingDiffer == null) {
            return ol1.c() == null ? null : s54.a;
        }
        Object result = pagingDiffer.i(pagingData, continuation);
        return result == ol1.c() ? result : s54.a;
    }

    public final void submitDiffList(List<? extends T> list) {
        androidx.recyclerview.widget.c<T> asyncListDiffer = this.asyncListDiffer;
        if (asyncListDiffer != null) {
            asyncListDiffer.d((List<T>) (List) list);
        }
    }

    @Override // com.valreVel.widget.FastScroller.SectionProvider
    public String getSectionText(int i) {
        HashMap<Integer, String> titles = this.sectionTitles;
        ml1.c(titles);
        Set<Integer> keySet = titles.keySet();
        ml1.e(keySet, "sections!!.keys");
        List keys = n00.E(keySet);

        // the section that starts at or before the given position
        int index = f00.e(keys, i, 0, 0, 6, null);
        int key;
        if (index < 0) {
            Object found = keys.get(Math.max(0, -index - 2));
            ml1.e(found, "keys.get(Math.max(0, -index - 2))");
            key = ((Number) found).intValue();
        } else {
            Object found = keys.get(index);
            ml1.e(found, "keys.get(index)");
            key = ((Number) found).intValue();
        }
        HashMap<Integer, String> titlesAgain = this.sectionTitles;
        ml1.c(titlesAgain);
        Object str = titlesAgain.get(Integer.valueOf(key));
        ml1.c(str);
        ml1.e(str, "sections!!.get(key)!!");
        return (String) str;
    }

    @Override // com.valreVel.widget.FastScroller.SectionProvider
    public boolean hasSectionText() {
        HashMap<Integer, String> titles = this.sectionTitles;
        Integer size = titles == null ? null : Integer.valueOf(titles.size());
        return size != null && size.intValue() > 0;
    }

    @Override
    public void onBindViewHolder(VH vh, int i) {
        ml1.f(vh, "holder");
        onBindViewHolder(vh, i, new ArrayList());
    }

    @Override
    public void onBindViewHolder(VH vh, int i, List<Object> list) {
        ml1.f(vh, "holder");
        ml1.f(list, "payloads");
        final T item = getItem(i);
        vh.setItem(item);
        final boolean checked = item != null && this.selectionMode && isSelected(item);
        vh.getArtwork().setChecked(checked);
        vh.itemView.setSelected(checked);
        View view = vh.getDragHandle();
        if (view != null) {
            int showHandle;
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
        df<T> pagingDiffer = this.pagingDiffer;
        Integer count = pagingDiffer == null ? null : Integer.valueOf(pagingDiffer.g());
        if (count == null) {
            androidx.recyclerview.widget.c<T> asyncListDiffer = this.asyncListDiffer;
            ml1.c(asyncListDiffer);
            return asyncListDiffer.a().size();
        }
        return count.intValue();
    }

    public final void addSelected(T item) {
        if (isSelected(item)) {
            return;
        }
        this.selectedItems.add(item);
        o71<? super Integer, s54> listener = this.onCountChanged;
        if (listener != null) {
            listener.b(Integer.valueOf(this.selectedItems.size()));
        }
    }

    public final o71<T, s54> getOnItemClick() {
        return (o71<T, s54>) (o71) this.onItemClick;
    }

    public final T getItem(int i) {
        int position;
        int[] mapping = this.positionMapping;
        if (mapping == null) {
            position = i;
        } else {
            position = mapping[i];
        }
        df<T> pagingDiffer = this.pagingDiffer;
        if (pagingDiffer == null) {
            androidx.recyclerview.widget.c<T> asyncListDiffer = this.asyncListDiffer;
            ml1.c(asyncListDiffer);
            return (T) asyncListDiffer.a().get(position);
        }
        return (T) pagingDiffer.f(position);
    }

    public final boolean isSelectionMode() {
        return this.selectionMode;
    }

    public final o71<T, s54> getOnItemSecondaryClick() {
        return (o71<T, s54>) (o71) this.onItemSecondaryClick;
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
        if (this.positionMapping == null) {
            int size = getItemCount();
            int[] mapping = new int[size];
            for (int index = 0; index < size; index++) {
                mapping[index] = index;
            }
            this.positionMapping = mapping;
        }
        if (fromPosition < toPosition) {
            int next;
            for (int position = fromPosition; position < toPosition; position = next) {
                next = position + 1;
                int[] mapping = this.positionMapping;
                if (mapping != null) {
                    cx0.e(mapping, position, next);
                }
            }
        } else {
            int last = toPosition + 1;
            if (last <= fromPosition) {
                int position = fromPosition;
                while (true) {
                    int previous = position - 1;
                    int[] mapping = this.positionMapping;
                    if (mapping != null) {
                        cx0.e(mapping, position, position - 1);
                    }
                    if (position == last) {
                        break;
                    }
                    position = previous;
                }
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public static final void handleItemClick(ItemViewHolder itemViewHolder, SectionedRecyclerAdapter sectionedRecyclerAdapter, View view) {
        ml1.f(itemViewHolder, "");
        ml1.f(sectionedRecyclerAdapter, "");
        final Item item = (Item) itemViewHolder.getItem();
        if (item != null) {
            if (sectionedRecyclerAdapter.isSelectionMode()) {
                boolean selected = !sectionedRecyclerAdapter.isSelected(item);
                if (selected) {
                    sectionedRecyclerAdapter.addSelected(item);
                } else {
                    sectionedRecyclerAdapter.removeSelected(item);
                }
                itemViewHolder.getArtwork().updateChecked(selected, true);
                itemViewHolder.itemView.setSelected(selected);
                return;
            }
            o71 onItemClick = sectionedRecyclerAdapter.getOnItemClick();
            if (onItemClick != null) {
                onItemClick.b(item);
            }
        }
    }

    public static final boolean handleItemLongClick(ItemViewHolder itemViewHolder, SectionedRecyclerAdapter sectionedRecyclerAdapter, View view) {
        ml1.f(itemViewHolder, "");
        ml1.f(sectionedRecyclerAdapter, "");
        if (itemViewHolder.getItem() == null || sectionedRecyclerAdapter.longClickPredicate == null) {
            return false;
        }
        o71 predicate = sectionedRecyclerAdapter.longClickPredicate;
        ml1.c(predicate);
        Object item = itemViewHolder.getItem();
        ml1.c(item);
        boolean booleanValue = (Boolean) predicate.b(item);
        if (booleanValue) {
            Object item2 = itemViewHolder.getItem();
            ml1.c(item2);
            sectionedRecyclerAdapter.addSelected((Item) item2);
            itemViewHolder.getArtwork().updateChecked(true, true);
            itemViewHolder.itemView.setSelected(true);
        }
        return booleanValue;
    }

    public static final void handleItemSecondaryClick(ItemViewHolder itemViewHolder, SectionedRecyclerAdapter sectionedRecyclerAdapter, View view) {
        ml1.f(itemViewHolder, "");
        ml1.f(sectionedRecyclerAdapter, "");
        Item item = (Item) itemViewHolder.getItem();
        if (item != null) {
            o71 onItemSecondaryClick = sectionedRecyclerAdapter.getOnItemSecondaryClick();
            if (onItemSecondaryClick != null) {
                onItemSecondaryClick.b(item);
            }
        }
    }

    public static final boolean handleTouch(SectionedRecyclerAdapter sectionedRecyclerAdapter, ItemViewHolder itemViewHolder, View view, MotionEvent motionEvent) {
        ml1.f(sectionedRecyclerAdapter, "");
        ml1.f(itemViewHolder, "");
        if (motionEvent.getActionMasked() == 0) {
            o71 onTouchListener = sectionedRecyclerAdapter.onTouchListener;
            if (onTouchListener != null) {
                onTouchListener.b(itemViewHolder);
            }
        }
        return false;
    }

    public final p31<v00> getPagingFlow() {
        df<T> pagingDiffer = this.pagingDiffer;
        ml1.c(pagingDiffer);
        return pagingDiffer.h();
    }

    // Rethrows a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(kh0 marker) {
            this();
        }
    }
}
