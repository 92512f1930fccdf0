// TEMPORARY BRIDGE, not a deliverable: members that the playback files ([5/16]: AudioPlayerService,
// BaseWidgetProvider) call on classes that are not in the build yet. Each class says whose it is;
// delete it when the real file compiles and holds these members.
package unnamed

import android.content.Context

/** Route providers of issue [14/16] (AirTunesProvider.java excluded; AllPlayProvider missing). */
class AirTunesProvider { companion object { @JvmStatic fun initialize(context: Context) {} } }
class AllPlayProvider { companion object { @JvmStatic fun initialize(context: Context) {} } }
