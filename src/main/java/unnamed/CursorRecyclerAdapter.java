package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one row per cursor row, item ids from its "_id" column,
 * rows bound by bindViewHolder with the cursor moved to the row.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public Cursor cursor = null;
    public int idColumn = -1;
    public final Context context;

    public CursorRecyclerAdapter(Context context) {
        this.context = context;
        setHasStableIds(true);
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /** Sets the new cursor and returns the old one, unclosed. */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) return null;
        Cursor old = cursor;
        cursor = newCursor;
        idColumn = newCursor != null ? newCursor.getColumnIndex("_id") : -1;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (cursor != null && cursor.moveToPosition(position)) bindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && idColumn != -1 && cursor.moveToPosition(position)) return cursor.getLong(idColumn);
        return RecyclerView.NO_ID;
    }
}
