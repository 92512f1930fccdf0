/*
 * Base RecyclerView adapter for cursor-backed item lists, with click handling, multi-selection,
 * alphabetical fast-scroll sections and thumbnail cleanup. Each ItemViewHolder caches its row's
 * child views. bindClickListeners routes taps to the ItemListener or, in selection mode, toggles
 * ids in selectedIds. setCursorWithSort parses the sort expression to decide whether an
 * AlphabetIndexer supplies the FastScroller section text. Recycling cancels the holder's pending
 * thumbnail task and clears its image, and bindCursorFlags packs cursor columns into the flags
 * passed back to the listener.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.ArtworkCache.CachedBitmapDrawable;
import com.valreVel.cloudPlayer.ArtworkCache.Cancelable;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.FastScroller;
import com.valreVel.androidPlayerPro.R;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.CursorRecyclerAdapter;
import unnamed.ViewStyles;

/**
 * Subclasses supply the row layout and binding; the selection, indexer and thumbnail state here is
 * shared by all rows.
 */
public abstract class BaseItemAdapter<T extends BaseItemAdapter.ItemViewHolder> extends CursorRecyclerAdapter<T> implements FastScroller.SectionProvider {

    /**
     * The flags argument is the holder's bitmask from bindCursorFlags: 2 means the item is not
     * local, 4 means it is available offline.
     */
    public interface ItemListener {
        void onItemClick(int position, long itemId, String itemString, String thumbnailKey, int flags);
        void onOverflowClick(long itemId, String itemString, View anchor, int flags);
        boolean onItemLongClick(int position, long itemId, String itemString);
        void onSelectionChanged(Long[] selection);
    }

    /**
     * May be null; every call site checks it before use.
     */
    public ItemListener listener = null;

    /**
     * Read only inside bindClickListeners, so a change reaches only holders bound afterwards.
     */
    public boolean longClickDisabled = false;

    public BaseItemAdapter(Context context, ItemListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Stays -1 until setSelectionMode stamps it with the current wall-clock milliseconds.
     */
    public long lastModifiedTime = -1;

    /**
     * Any cached view is null when the row layout lacks that id, which is why thumbnail, checkBox
     * and overflowButton are null-checked before use.
     */
    static public class ItemViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnail;
        public final CheckBox checkBox;
        public final View container;
        public final TextView title;
        public final TextView subtitle;
        public final ImageView overflowButton;

        /**
         * Pending thumbnail load for this row; recycleViewHolder cancels it so a reused holder
         * does not keep an old request.
         */
        public Cancelable thumbnailTask = null;
        /**
         * Uri of the CachedBitmapDrawable currently shown, set by setThumbnail and handed to
         * onItemClick.
         */
        public String thumbnailKey = null;

        public int flags = 0;

        public ItemViewHolder(View root) {
            super(root);
            thumbnail = itemView.findViewById(R.id.image);
            checkBox = itemView.findViewById(R.id.checkbox);
            container = itemView.findViewById(com.valreVel.androidPlayerPro.R.id.container);
            title = itemView.findViewById(R.id.line1);
            subtitle = itemView.findViewById(com.valreVel.androidPlayerPro.R.id.line2);
            overflowButton = itemView.findViewById(com.valreVel.androidPlayerPro.R.id.overflow);

            if(overflowButton != null) {
                final int color = root.getContext().getResources().getColor(com.valreVel.androidPlayerPro.R.color.overflow);
                ViewStyles.setTint(overflowButton, color);
            }
        }
    }

    /**
     * Cancels any pending load, then clears the key and the image; setThumbnail(holder, null) also
     * marks a previously shown cached drawable as not loaded.
     */
    public final void recycleViewHolder(T holder) {
        if(holder.thumbnailTask != null) {
            holder.thumbnailTask.cancel();
            holder.thumbnailTask = null;
        }
        holder.thumbnailKey = null;
        if(holder.thumbnail != null) {
            setThumbnail(holder, null);
        }
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        // With no observers the adapter is detached from its RecyclerView and onViewRecycled may
        // not follow, so cleanup happens here instead.
        if(!hasObservers()) recycleViewHolder(holder);
    }

    @Override
    public void onViewRecycled(T holder) {
        recycleViewHolder(holder);
    }

    /**
     * setSelectionMode keeps these paired: selectedIds is non-null exactly while selectionMode is
     * true.
     */
    public boolean selectionMode = false;
    public ArrayList<Long> selectedIds = null;

    public void bindClickListeners(final T holder, final View layout) {
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In selection mode a row tap toggles the checkbox by hand, so the layout must
                // contain one.
                if(selectionMode) {
                    boolean isChecked = !holder.checkBox.isChecked();
                    holder.checkBox.setChecked(isChecked);
                    updateSelection(holder.getItemId(), isChecked);
                } else {
                    if(listener != null) {
                        // Position and id are read at click time, so they reflect the holder's
                        // current binding.
                        final int position = holder.getPosition();
                        final long id = holder.getItemId();
                        final String title = holder.title.getText().toString();
                        listener.onItemClick(position, id, title, holder.thumbnailKey, holder.flags);
                    }
                }
            }
        });
        if(!longClickDisabled) layout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if(listener != null) {
                    final int position = holder.getPosition();
                    final long id = holder.getItemId();
                    final String title = holder.title.getText().toString();
                    // updateSelection ignores the id unless selectionMode is already true, so the
                    // listener must enter selection mode inside onItemLongClick for the pressed
                    // item to start selected.
                    if (listener.onItemLongClick(position, id, title)) {
                        updateSelection(id, true);
                        return true;
                    }
                }
                return false;
            }
        });
        if(holder.checkBox != null) {
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The CheckBox toggles its own state before onClick runs, so isChecked is
                    // already the new value.
                    boolean checked = holder.checkBox.isChecked();
                    updateSelection(holder.getItemId(), checked);
                }
            });
        }

        if(holder.overflowButton != null) holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(listener != null) {
                    final long id = holder.getItemId();
                    final String title = holder.title.getText().toString();
                    listener.onOverflowClick(id, title, holder.overflowButton, holder.flags);
                }
            }});
    }

    /**
     * For "title ASC, _id" setCursorWithSort gives sortKey "title ASC" and sortColumn "title".
     */
    public String sortColumn = null;
    public String sortKey = null;
    public String sortExpression = null;

    public AlphabetIndexer indexer = null;

    /**
     * The default null turns the section indexer off for every sort.
     */
    public String[] getSortColumns() {
        return null;
    }

    /**
     * Rebuilds the indexer only when the expression changed or none exists, otherwise points the
     * existing one at the new cursor; returns what swapCursor returns.
     */
    public Cursor setCursorWithSort(Cursor c, String sortExpression) {
        final String previousSortExpression = this.sortExpression;
        this.sortExpression = sortExpression;
        this.sortKey = null;
        this.sortColumn = null;
        if(this.sortExpression != null) {
            String[] sortExpressionSplit = this.sortExpression.split(",");
            this.sortKey = sortExpressionSplit[0];
            if (this.sortKey != null) {
                final String[] sortKeySplit = this.sortKey.split(" ");
                this.sortColumn = sortKeySplit[0];
            }
        }
        if(c != null) {
            String[] sortColumns = getSortColumns();
            // Matches the whole sort key, direction included, so getSortColumns must list entries
            // such as "title ASC", not bare column names.
            if(sortColumns == null || !Arrays.asList(sortColumns).contains(this.sortKey))
                clearIndexer();
            else if(this.indexer == null || !sortExpression.equals(previousSortExpression)) {
                // getColumnIndex returns -1 when the cursor lacks the column, which leaves the
                // list without sections.
                final int sortColumnIndex = c.getColumnIndex(sortColumn);
                if (sortColumnIndex == -1) {
                    Log.e("BaseItemAdapter", "could not find index for sortColumn");
                    clearIndexer();
                } else
                    this.indexer = new AlphabetIndexer(c, sortColumnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
            else
                this.indexer.setCursor(c);
        }
        else
            clearIndexer();

        return super.swapCursor(c);
    }

    /**
     * Detaches the cursor from the old indexer before dropping it.
     */
    public final void clearIndexer() {
        if(this.indexer != null)
            this.indexer.setCursor(null);
        this.indexer = null;
    }

    /**
     * Dereferences indexer directly, so it is meaningful only while hasSectionText returns true;
     * an out-of-range section index yields null.
     */
    @Override
    public String getSectionText(int position) {
        String section = null;
        Object[] sections = indexer.getSections();
        if (sections == null) return null;
        int sectionIndex = indexer.getSectionForPosition(position);
        if (sectionIndex >= 0 && sectionIndex < sections.length)
            section = sections[sectionIndex].toString();
        return section;
    }

    @Override
    public boolean hasSectionText() {
        return indexer != null;
    }

    /**
     * No-op outside selection mode; the listener hears only of real changes, so re-adding or
     * removing an absent id is silent.
     */
    public final void updateSelection(final long id, boolean selected) {
        if(!selectionMode) return;
        boolean selectionModified = false;
        if(selected) {
            if(!selectedIds.contains(id)) {
                selectionModified = true;
                selectedIds.add(id);
            }
        } else {
            if(selectedIds.contains(id)) {
                selectionModified = true;
                // The long argument boxes to Long, so this removes by value, not by index.
                selectedIds.remove(id);
            }
        }
        if(selectionModified && listener != null) listener.onSelectionChanged(getSelectedIdsArray());
    }

    /**
     * Ids in adapter order, one for each position from 0 to getItemCount() - 1.
     */
    public long[] getItemIds() {
        long[] ids = new long[getItemCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = getItemId(i);
        return ids;
    }

    /**
     * Returns a new array, so callers cannot alter selectedIds through it; null outside selection
     * mode.
     */
    public Long[] getSelectedIdsArray() {
        if(!selectionMode) return null;
        return selectedIds.toArray(new Long[selectedIds.size()]);
    }

    /**
     * Cursor column indices set by subclasses; -1 skips that flag.
     */
    public int locationColumn = -1;
    public int offlineColumn = -1;

    /**
     * A remote location sets 2 and an offline value of 1 sets 4, so a remote item cached offline
     * gets 6; a null offline value leaves bit 4 clear.
     */
    public void bindCursorFlags(T holder, Cursor cursor) {
        holder.flags = 0;
        if (locationColumn != -1) {
            int location = cursor.getInt(locationColumn);
            // stored somewhere other than the device
            if (location > NGMediaStore.SourceType.Local.getValue())
                holder.flags |= 2;
        }
        if (offlineColumn != -1 && !cursor.isNull(offlineColumn)) {
            boolean available = cursor.getInt(offlineColumn) == 1;
            // available offline
            if (available) holder.flags |= 4;
        }
    }

    /**
     * Works as a toggle by comparing counts only: with 5 items and 5 selected it clears
     * everything, with 3 selected it selects all 5.
     */
    public void selectAll() {
        if(!selectionMode) return;
        final int numItems = getItemCount();
        if(numItems == 0) return;
        final boolean areAllSelected = (selectedIds.size() == numItems);
        selectedIds.clear();
        if(!areAllSelected) for (int i = 0; i < numItems; i++)  {
            selectedIds.add(getItemId(i));
        }
        notifyDataSetChanged();
        if(listener != null) listener.onSelectionChanged(getSelectedIdsArray());
    }

    /**
     * The identity check skips redundant work; thumbnailKey changes only for cached drawables, and
     * the drawable being replaced is marked not loaded.
     */
    public void setThumbnail(T holder, Drawable dr) {
        Drawable drawable = holder.thumbnail.getDrawable();
        if(drawable == dr) return;
        holder.thumbnail.setImageDrawable(dr);
        if(dr instanceof CachedBitmapDrawable)
            holder.thumbnailKey = ((CachedBitmapDrawable)dr).getUri();
        if(drawable instanceof CachedBitmapDrawable)
            ((CachedBitmapDrawable) drawable).setLoaded(false);
    }

    /**
     * Notifies only on the first call, so repeated calls do not rebind the list.
     */
    public void disableLongClick() {
        if(!longClickDisabled) {
            longClickDisabled = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Every call discards the previous selection, even when selection mode is already on.
     */
    public void setSelectionMode(boolean enabled) {
        lastModifiedTime = System.currentTimeMillis();
        selectionMode = enabled;
        selectedIds = enabled ? new ArrayList<Long>() : null;
        notifyDataSetChanged();
    }
}
