/*
 * No-argument action that resolves the video's media URI from its id and has the activity open its
 * player.
 */
package unnamed

import com.valreVel.cloudPlayer.VideosActivity
import com.valreVel.providers.NGMediaStore

class OpenVideoAction(private val activity: VideosActivity, private val video: TrackSummary) : () -> Unit {
    override fun invoke() {
        val uri = NGMediaStore.Media.getMediaUriById(this.video.id)
        activity.openVideoPlayer(uri)
    }
}
