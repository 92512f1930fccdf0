/*
 * Builds album rows for a sectioned recycler list; each new holder gets the adapter's isLinear
 * flag and bound listeners.
 */
package unnamed

import android.view.ViewGroup
import unnamed.AlbumsFragment.AlbumViewHolder

class AlbumsAdapter(diffCallback: DiffCallback<AlbumListItem>) :
    SectionedRecyclerAdapter<AlbumListItem, AlbumViewHolder>(diffCallback, true) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        bindListeners(AlbumViewHolder(parent, isLinear))
}
