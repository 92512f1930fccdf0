package unnamed

import android.view.ViewGroup
import unnamed.PlaylistsFragment.PlaylistViewHolder

class PlaylistAdapter(diffCallback: DiffCallback<CollectionWithArtwork>) : SectionedRecyclerAdapter<CollectionWithArtwork, PlaylistViewHolder>(diffCallback, true) {
    // called by RecyclerView to create a view holder for a row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        // isLinear() is passed as isLocal, so only the list layout shows subtitles and the 2x
        // default artwork.
        return bindListeners(PlaylistViewHolder(parent, isLinear()))
    }
}
