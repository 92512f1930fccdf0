// TEMPORARY BRIDGE, not a deliverable: the member MediaLibraryService's Dropbox import calls on DropboxActivity,
// a first-commit file of issue [13/16] that doesn't compile yet (a cycle: it calls the service). It shows nothing.
// Delete this file when DropboxActivity.java compiles.
package com.valreVel.storage

import android.content.Context

class DropboxActivity {
    companion object {
        @JvmStatic fun showAuthExpiredNotification(context: Context) {}
    }
}
