/*
 * Binds folder and track items into FolderViewHolder rows, doing a full bind or just refreshing
 * the play indicator depending on the payloads RecyclerView passes in.
 */
package unnamed

import android.view.View
import android.view.ViewGroup

class FoldersAdapter(em: DiffCallback<Item>) :
    SectionedRecyclerAdapter<Item, NextGenFoldersFragment.FolderViewHolder>(em, false) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NextGenFoldersFragment.FolderViewHolder {
        return bindListeners(NextGenFoldersFragment.FolderViewHolder(parent, isLinear))
    }

    override fun onBindViewHolder(
        holder: NextGenFoldersFragment.FolderViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A full bind happens when there are no payloads or when any payload is not 1. For
        // example, payloads [1, 1] only refresh the indicator, while [1, "x"] refresh it and then
        // fully rebind.
        var doFull = payloads.isEmpty()
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                // Payload 1 only refreshes the play indicator
                if (payload == 1) {
                    val isHighlighted = holder.item is DetailedTrack && holder.item?.id == getHighlightedId()
                    val indicator = holder.playIndicator
                    indicator?.visibility = if (isHighlighted) View.VISIBLE else View.GONE
                } else {
                    doFull = true
                }
            }
        }
        if (doFull) {
            super.onBindViewHolder(holder, position, payloads)
            // The indicator is set again after super's bind, so a full bind also shows the current
            // highlight. Only DetailedTrack rows whose id equals getHighlightedId() show it.
            val isHighlighted = holder.item is DetailedTrack && holder.item?.id == getHighlightedId()
            val indicator = holder.playIndicator
            indicator?.visibility = if (isHighlighted) View.VISIBLE else View.GONE
        }
    }
}
