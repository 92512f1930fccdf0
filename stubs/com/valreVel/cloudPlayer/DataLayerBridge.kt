// TEMPORARY BRIDGE, not a deliverable: members that the media data layer (db/, providers/, unnamed DAOs)
// calls on classes that other issues bring into the build (SettingsUtils calls onVideosEnabled). DownloadService.java,
// MediaLibraryService*.kt are first-commit files still excluded (and lack these members); TagEditor is
// issue [11/16]'s. Delete each class here when its real file compiles and holds the member.
package com.valreVel.cloudPlayer

import android.content.ContentValues
import android.content.Context
import android.os.Parcel
import android.os.Parcelable

object DownloadService {
    @JvmStatic fun start(context: Context) {}
    @JvmStatic fun triggerDownload(context: Context) {}
}

class MediaLibraryService {
    class EmptyState

    class IdParcelable(@JvmField val mediaId: Long) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(mediaId)
        override fun describeContents() = 0
    }

    class ValuesParcelable(val id: Long, val values: ContentValues) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(id)
        override fun describeContents() = 0
    }

    companion object {
        @JvmField val controller: Companion = this
        fun onDatabaseOpened(context: Context, created: Boolean) {}
        fun onVideosEnabled(context: Context) {}
        fun scanStorage(context: Context, sourceType: com.valreVel.providers.NGMediaStore.SourceType?, flags: Int) {}
        fun scanLocalStorage(context: Context) {}
        fun exportPlaylists(context: Context, playlistId: Long?) {}
        // SyncService's calls send the actions the real service handles
        fun scanAirSync(context: Context, parcelable: Parcelable?) {
            val intent = android.content.Intent(context, MediaLibraryService::class.java).setAction("com.valreVel.action.SCAN_AIRSYNC")
            if (parcelable != null) intent.putExtra("Parcelable", parcelable)
            context.startService(intent)
        }
        fun scanUri(context: Context, uri: android.net.Uri) {
            context.startService(android.content.Intent(context, MediaLibraryService::class.java)
                .setAction("com.valreVel.action.SCAN_URI").setData(uri))
        }
        // SettingsActivity's calls (issue [11/16])
        fun startWithAction(context: Context) = scanLocalStorage(context)
        fun startWithSourceType(context: Context, sourceType: com.valreVel.providers.NGMediaStore.SourceType?, flags: Int) =
            scanStorage(context, sourceType, flags)
        fun prepareAirSyncDatabase(context: Context) {}
        val artworkAuthority = "LastMetadataCount"
        val artworkAuthorityOrVersion: Int get() = 0
        val playerVersion: Int get() = 0
    }
}
