// TEMPORARY BRIDGE, not a deliverable: the member of AudioPlayerService.java (the player issue, still in the pom's
// excludes) that SettingsActivity (issue [11/16]) calls. Delete it when the real file compiles (it holds
// getServiceComponent already).
package com.valreVel.cloudPlayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent

class AudioPlayerService : android.app.Service() {
    override fun onBind(intent: Intent?) = null

    companion object {
        @JvmStatic fun getServiceComponent(context: Context) = ComponentName(context, AudioPlayerService::class.java)
    }
}
