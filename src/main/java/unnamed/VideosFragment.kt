/*
 * Shows video summaries from NGMediaStore.Video.CONTENT_URI as a sectioned list or grid, using a
 * VideosViewModel obtained from the hosting activity. Once the activity is created, collectors are
 * attached to the view model's results, and then the filter text and sort order are passed in. A
 * click opens the player through OpenVideoAction, and selecting an item plays it via playUri. App
 * stores the choice between list and grid.
 */
package unnamed

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import com.valreVel.androidPlayerPro.R
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.VideosActivity
import com.valreVel.providers.NGMediaStore

class VideosFragment : MediaListFragment<TrackSummary, VideosFragment.VideoViewHolder, VideosViewModel>() {

    override val selectionTitleResId = R.plurals.Nvideos

    override val itemClickHandler: ((TrackSummary) -> Unit)? = { video ->
        val videosActivity = activity as VideosActivity
        val openVideo: () -> Unit = OpenVideoAction(videosActivity, video)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            openVideo()
        } else {
            // From Lollipop onward, the player opens 150 ms later through the activity's main
            // handler; older versions open it at once.
            videosActivity.mainHandler.postDelayed(openVideo, 150L)
        }
    }

    override val itemSelectHandler: ((TrackSummary) -> Unit)? = { video ->
        playUri(getContentUri(), video.id, video.title, null, video.sourceType)
    }

    override fun isListView(): Boolean = App.isListViewEnabled()

    override fun setListViewMode(enabled: Boolean) {
        App.setListViewEnabled(enabled)
    }

    override fun getContentUri(): Uri = NGMediaStore.Video.CONTENT_URI

    override val sourceName: String
        get() = "Media.SortTitle" + SortedListViewModel.getCOLLATE_SUFFIX()

    override fun createAdapter(): SectionedRecyclerAdapter<TrackSummary, VideoViewHolder> {
        return VideosAdapterFactory(DiffCallback())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so this fragment shares the instance with anything else that
        // asks the same activity for it.
        viewModel = ViewModelProvider(activity as FragmentActivity).get(VideosViewModel::class.java)
        setupCollectors(viewLifecycleOwner.lifecycleScope, viewModel.results())
        // Filter and sort order are applied after the collectors are attached.
        viewModel.applyQueryArgs {
            it.filter = filterText
            it.orderBy = sourceName
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.videos, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class VideoViewHolder(parent: ViewGroup, linearLayout: Boolean) : ItemViewHolder<TrackSummary>(parent, linearLayout, true) {

        init {
            // In grid mode the subtitle stays hidden for the holder's lifetime, even though
            // setItem still fills in its text.
            if (!linearLayout) {
                subtitle.visibility = View.GONE
            }
        }

        override fun setItem(item: TrackSummary?) {
            super.setItem(item)
            title.text = item?.title
            // Duration is divided by 1000 before formatting, so 125000 becomes 125 seconds, shown
            // as 02:05; a null item or duration clears the subtitle.
            subtitle.text = item?.duration?.let { DateUtils.formatElapsedTime(it / 1000) }
            loadImage(item?.artworkPath)
        }
    }
}
