// TEMPORARY BRIDGE, not a deliverable: members that the playback files ([5/16]: AudioPlayerService,
// BaseWidgetProvider) call on classes that are not in the build yet. Each class says whose it is;
// delete it when the real file compiles and holds these members.
package unnamed

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat

/** Route providers of issue [14/16] (AirTunesProvider.java excluded; AllPlayProvider missing). */
class AirTunesProvider { companion object { @JvmStatic fun initialize(context: Context) {} } }
class AllPlayProvider { companion object { @JvmStatic fun initialize(context: Context) {} } }

/** PlaybackBrowser.kt ([5/16], last job) needs the media provider's queries: until then the tree is empty. */
class PlaybackBrowser(context: Context) {
    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = MediaBrowserServiceCompat.BrowserRoot("__ROOT__", null)
    fun onLoadChildren(app: Application, parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) = result.sendResult(ArrayList())
    fun onSearch(query: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) = result.sendResult(ArrayList())
}
