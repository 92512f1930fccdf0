// TEMPORARY BRIDGE, not a deliverable: classes that SettingsActivity (issue [11/16]) calls and that other issues
// bring into the build: StoreActivity.kt (the store issue) and AudioPlayerService.java (the player issue), both
// still in the pom's excludes. Only the members SettingsActivity calls. Delete each class here when its real file
// compiles (StoreActivity.kt's companion needs `@JvmField val COMPANION = this` and `fun open(activity)`;
// AudioPlayerService.java holds getServiceComponent already).
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class StoreActivity : Activity() {
    companion object {
        @JvmField val COMPANION: Companion = this

        fun open(activity: Activity) = activity.startActivity(Intent(activity, StoreActivity::class.java))
    }
}

class AudioPlayerService : android.app.Service() {
    override fun onBind(intent: Intent?) = null

    companion object {
        @JvmStatic fun getServiceComponent(context: Context) = ComponentName(context, AudioPlayerService::class.java)
    }
}
