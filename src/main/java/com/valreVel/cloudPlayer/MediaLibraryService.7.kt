package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.util.Pair
import com.valreVel.providers.NGMediaStore
import java.io.File
import unnamed.AppPreferences
import unnamed.DefaultParcelable
import unnamed.RouteLog
import unnamed.TaskResult
import unnamed.readTypedObjectCompat
import unnamed.writeTypedObjectCompat

class MediaLibraryService : Service(), Handler.Callback {
    inner class LocalBinder : Binder() {
        /**
         * Hands in-process clients the running service instance itself.
         */
        val service get() = this@MediaLibraryService
    }

    class ImportItem {
        var source: Pair<Uri, Map<String, String>?>? = null
        var displayName: String? = null
            private set
        var size = 0L
        var mimeType: String? = null

        var metadata: MediaMetadataCompat? = null
        var artwork: ByteArray? = null
        var hasVideo: Boolean = false
        var remoteId: String? = null
            private set
        var localPath: String? = null
            private set

        /**
         * remoteId must be non-null here, although the property itself is nullable.
         */
        constructor(src: Pair<Uri, Map<String, String>?>?, name: String?, size: Long, mimeType: String?, metadata: MediaMetadataCompat?, remoteId: String,  localPath: String?) {
            this.source = src
            this.displayName = name
            this.size = size
            this.mimeType = mimeType
            this.metadata = metadata
            this.remoteId = remoteId
            this.localPath = localPath
        }

        /**
         * Only source, name and size are set. The MIME type, metadata, remote id and local path
         * stay null. java.io.File.length() returns 0 for a missing file, so size can be 0.
         */
        constructor(file: File) {
            this.source = Pair(Uri.fromFile(file), null)
            this.displayName = file.name
            this.size = file.length()
        }
    }

    class MetadataUpdate : DefaultParcelable {
        val id: Long
        val values: ContentValues

        constructor(id: Long, cv: ContentValues) {
            this.id = id
            this.values = cv
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
            out.writeTypedObjectCompat<ContentValues>(values, 0)
        }

        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<MetadataUpdate> {
                override fun createFromParcel(source: Parcel) = MetadataUpdate(source)
                override fun newArray(size: Int) = arrayOfNulls<MetadataUpdate>(size)
            }
        }

        /**
         * Reads the id first and then the values, matching the order in writeToParcel. Changing
         * either side alone corrupts the round trip. The !! throws if the parcel holds no
         * ContentValues.
         */
        private constructor(source: Parcel): this(source.readLong(), source.readTypedObjectCompat<ContentValues>(ContentValues.CREATOR)!!)
    }

    class ExistingItems(val mediaId: Long, val sourceType: NGMediaStore.SourceType, val existingSignatures: List<String>, val existingRemoteIds: List<String>)

    class ParcelableId(val mediaId: Long) : DefaultParcelable {
        /**
         * The parcel carries only the id, so createFromParcel reads back a single long.
         */
        override fun writeToParcel(out: Parcel, flags: Int) = out.writeLong(mediaId)
        private constructor(source: Parcel) : this(source.readLong())

        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<ParcelableId> {
                override fun createFromParcel(source: Parcel) = ParcelableId(source)
                override fun newArray(size: Int) = arrayOfNulls<ParcelableId>(size)
            }
        }
    }

    class Marker

    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handler: Handler
    private lateinit var database: SQLiteDatabase

    companion object {
        fun onMetadataUploaded(ctx: Context, mediaToken: Int, t: TaskResult) {
            // The token is stored under artworkAuthority only on success. A failed upload keeps
            // whatever value was stored before and just logs the exception.
            if (t.isSuccessful())
                AppPreferences.putInt(ctx, artworkAuthority, mediaToken)
            else
                RouteLog.error(logTag, "error uploading cloud metadata", t.getException())
        }

        // Marks collection -2 as modified and refreshes the artwork when anything changed
        private fun touchModifiedDate(ctx: Context, mediaToken: Int) {
            // Zero or negative tokens leave the collection and the artwork untouched.
            if (mediaToken <= 0)
                return

            val v = ContentValues()
            val now = System.currentTimeMillis()
            v.put("DateModified", now)
            val uri = NGMediaStore.Collection2.getCollectionUriById(-2L)
            ctx.getContentResolver().update(uri, v, null, null)
            ArtworkService.fetchMediaArtwork(ctx)
        }
    }
}
