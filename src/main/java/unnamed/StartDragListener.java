package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/** Told when the user grabs a row's reorder handle, so that the list can start dragging it. */
public interface StartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
