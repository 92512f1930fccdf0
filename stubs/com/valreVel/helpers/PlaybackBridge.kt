// TEMPORARY BRIDGE, not a deliverable: members that the playback files ([5/16]: AudioPlayerService,
// BaseWidgetProvider) call on classes that are not in the build yet. Each class says whose it is;
// delete it when the real file compiles and holds these members.
package com.valreVel.helpers

import com.valreVel.cloudPlayer.PlayQueue

/** RadioTimeHelper.java (radio, excluded). */
class RadioTimeHelper {
    class RadioPlayQueue(stationId: String) : PlayQueue()
}
