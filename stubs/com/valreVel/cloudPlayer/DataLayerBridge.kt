// TEMPORARY BRIDGE, not a deliverable: members that the media data layer (db/, providers/, unnamed DAOs)
// calls on classes that other issues bring into the build. DownloadService.java is a first-commit file still
// excluded (and lacks these members); TagEditor is issue [11/16]'s. Delete each class here when its real file
// compiles and holds the member.
package com.valreVel.cloudPlayer

import android.content.Context

object DownloadService {
    @JvmStatic fun start(context: Context) {}
    @JvmStatic fun triggerDownload(context: Context) {}
}
