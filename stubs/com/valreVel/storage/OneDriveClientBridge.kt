// TEMPORARY BRIDGE, not a deliverable: the constructor SettingsUtils calls on OneDriveClient, a first-commit
// file of issue [13/16] that doesn't compile yet (it needs WebServiceClient and its helpers), and the members
// MediaLibraryService's OneDrive import calls (a cycle: OneDriveActivity calls the service). It keeps the tokens
// it is given and does no network work: it has no drive info and lists no changes. Delete this file when
// OneDriveClient.java compiles.
package com.valreVel.storage

import android.content.Context
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.util.Pair

class OneDriveClient(
    @JvmField val context: Context,
    @JvmField val refreshToken: String?,
    @JvmField val accessToken: String?,
    @JvmField val expiresAt: Long,
    @JvmField val business: Boolean
) {
    class DriveInfo(@JvmField val userId: String?)

    class DeltaState {
        @JvmField var deltaToken: String? = null
        @JvmField var files: MutableList<DriveItem> = ArrayList()
        @JvmField var removedIds: MutableList<String> = ArrayList()
        fun hasNextPage() = false
        fun resolveItemId(id: String?): String? = null
    }

    inner class DriveItem(@JvmField var mId: String, @JvmField var mName: String, @JvmField var parentId: String?,
                          @JvmField var size: Long, @JvmField var mimeType: String?, @JvmField var metadata: MediaMetadataCompat?) {
        fun getContentUri(): Pair<Uri, Map<String, String>?>? = null
    }

    fun getDriveInfo(): DriveInfo? = null

    fun fetchChanges(state: DeltaState, formats: List<String>, excludedPaths: List<String>) = false
}
