// TEMPORARY BRIDGE, not a deliverable: members that the playback files ([5/16]: AudioPlayerService,
// BaseWidgetProvider) call on classes that are not in the build yet. Each class says whose it is;
// delete it when the real file compiles and holds these members.
package com.valreVel.cloudPlayer

import android.app.Activity

/** VideoPlayerActivity.java ([ui]/video, excluded): only its class is compared. */
class VideoPlayerActivity : Activity()

/** LockPlayerActivity.java ([5/16], needs BasePlayerActivity, excluded): started when the screen turns off. */
class LockPlayerActivity : Activity()
