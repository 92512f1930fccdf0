// TEMPORARY BRIDGE, not a deliverable: the constructor SettingsUtils calls on GoogleDriveClient, a first-commit
// file of issue [13/16] that doesn't compile yet (it needs WebServiceClient and Google sign-in helpers), and the
// members MediaLibraryService's Google Drive import calls (a cycle: the cloud activities call the service). It
// keeps the account it is given and does no network work: it lists no changes. Delete this file when
// GoogleDriveClient.java compiles.
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Pair

class GoogleDriveClient(@JvmField val context: Context, @JvmField val accountName: String?) {
    class ChangesPage {
        @JvmField var changeId: Long? = null
        @JvmField var files: MutableList<DriveFile> = ArrayList()
        @JvmField var removedIds: MutableList<String> = ArrayList()
        fun hasNextPage() = false
        fun resolveRootName(id: String?): String? = null
    }

    class DriveFile(@JvmField var mId: String, @JvmField var mName: String, @JvmField var parentId: String?, @JvmField var fileSize: Long)

    fun syncChanges(page: ChangesPage, allowedMimeTypes: List<String>, excludedIds: List<String>) = false

    fun getDownloadUri(fileId: String): Pair<Uri, Map<String, String>?>? = null
}
