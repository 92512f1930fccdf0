// TEMPORARY BRIDGE, not a deliverable: members that the media data layer (db/, providers/, unnamed DAOs)
// calls on classes that other issues bring into the build (SettingsUtils calls onVideosEnabled). DownloadService.java and
// MediaLibraryService*.kt are first-commit files still excluded (and lack these members); TagEditor is
// issue [11/16]'s. Delete each class here when its real file compiles and holds the member.
package com.valreVel.cloudPlayer

import android.content.Context

object DownloadService {
    @JvmStatic fun start(context: Context) {}
}

class MediaLibraryService {
    class Controller {
        fun onDatabaseOpened(context: Context, created: Boolean) {}
        fun onVideosEnabled(context: Context) {}
    }

    companion object {
        @JvmField val controller = Controller()
    }
}
