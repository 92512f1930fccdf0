/*
 * Sectioned recycler adapter for video summaries; each new view holder takes the current isLinear
 * flag and has the adapter's listeners bound.
 */
package unnamed

import android.view.ViewGroup

class VideosAdapterFactory : SectionedRecyclerAdapter<TrackSummary, VideosFragment.VideoViewHolder> {
    constructor(diffCallback: DiffCallback<TrackSummary>) : super(diffCallback, true)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideosFragment.VideoViewHolder {
        return bindListeners(VideosFragment.VideoViewHolder(parent, isLinear))
    }
}
