package unnamed

import android.view.ViewGroup
import unnamed.AlbumsFragment.AlbumViewHolder

class AlbumsAdapter(diffCallback: DiffCallback<AlbumListItem>) :
    SectionedRecyclerAdapter<AlbumListItem, AlbumViewHolder>(diffCallback) {
    /**
     * In list layout, holders show song counts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AlbumViewHolder(parent, isLinear).bindListeners()
}
