/*
 * Provides the sectioned recycler adapter for genre items, building each GenreViewHolder from the
 * adapter's isLinear setting and passing it through bindListeners before returning it.
 */
package unnamed

import android.view.ViewGroup
import unnamed.GenresFragment.GenreViewHolder

class GenreAdapter(
    diffCallback: DiffCallback<GenreItem>
) : SectionedRecyclerAdapter<GenreItem, GenreViewHolder>(diffCallback, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        return bindListeners(GenreViewHolder(parent, isLinear))
    }
}
