package com.valreVel.cloudPlayer

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import com.valreVel.androidPlayerPro.R
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.PlaylistFiles
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.locks.ReentrantLock
import unnamed.FileTypes
import unnamed.IoUtils
import unnamed.MetadataUtils
import unnamed.RouteLog
import unnamed.SimpleParcelable
import unnamed.ue2

class MediaLibraryService : Service(), Handler.Callback {

    private var wakeLock: PowerManager.WakeLock? = null
    private var handlerThread: HandlerThread? = null
    private lateinit var backHandler: Handler
    private var database: SQLiteDatabase? = null

    private val audioVideoExtensions: List<String> by lazy {
        Arrays.asList(*AUDIO_FILE_EXTENSIONS, *AUDIO_VIDEO_EXTENSIONS)
    }

    private val playlistExtensions: List<String> by lazy { Arrays.asList(*PLAYLIST_FILE_EXTENSIONS) }

    /**
     * Built once and reused; every progress update changes this same builder.
     */
    private val googleDriveLazy: ue2.e by lazy {
        val intIdOrUnique = 1
        ue2.e(applicationContext, "general")
            .E(intIdOrUnique)
            .y(R.drawable.ic_stat_all_inclusive)
            .u(true)
            .x(false)
            .t(true)
    }

    private val mediaExtensions: List<String>
        get() = if (SettingsUtils.isVideosScreenEnabled(applicationContext)) audioVideoExtensions else audioExtensions

    private val audioExtensions: List<String> by lazy { Arrays.asList(*AUDIO_FILE_EXTENSIONS) }

    private val allExtensions: List<String>
        get() {
            // A fresh list on each call, so callers may change it without touching the cached
            // extension lists.
            val stringList = ArrayList<String>(this.mediaExtensions)
            stringList.addAll(playlistExtensions)
            return stringList
        }

    private fun importM3uPlaylist(context: Context, file: File) {
        val trackIdList = PlaylistFiles.parseM3u(context, file)
        // null means parsing failed and empty means no listed track was found; neither saves a
        // playlist.
        if (trackIdList == null) {
            RouteLog.error(logTag, "error parsing m3u playlist: ${file.path}")
        } else if (trackIdList.isEmpty()) {
            RouteLog.error(logTag, "m3u playlist is empty or tracks not found: ${file.path}")
        } else {
            // Saved under the file name without extension, stamped with the file's modification
            // time.
            PlaylistFiles.savePlaylist(context, FileTypes.removeExtension(file.name), trackIdList, file.lastModified())
        }
    }

    private fun buildImportState(
        context: Context,
        sourceType: NGMediaStore.SourceType,
        authority: String?
    ): ExistingItems? {
        // Returns null when the source cannot be resolved, so callers must not import without it.
        val sourceId = resolveSourceId(context, sourceType, authority) ?: return null
        val ratingDao = MediaDatabase.getInstance(context).ratingDao

        // These two lists fill the existingSignatures and existingRemoteIds slots in that order;
        // they are made mutable because buildImportValues appends to the signature list.
        val existingPaths = ratingDao.getNamesByType(NGMediaStore.MediaType.Audio.value).toMutableList()
        val existingTitles = ratingDao.getTitles(sourceId).toMutableList()

        return ExistingItems(sourceId, sourceType, existingPaths, existingTitles)

    }

    override fun handleMessage(msg: Message): Boolean {
        val what = msg.what
        if (what == MSG_HANDLE_INTENT) {
            try {
                val intent = msg.obj as? Intent
                if (intent != null) {
                    handleAction(intent)
                }
            } catch (e: Exception) {
                // A failing intent is only logged, so later queued intents still run and the idle
                // check below still happens.
                RouteLog.error(logTag, "error handling intent", e)
            } finally {
                // Runs only once no further intents are queued.
                if (!backHandler.hasMessages(MSG_HANDLE_INTENT)) {
                    onIdle(applicationContext)
                }
            }
        } else {
            RouteLog.info(logTag, "handleMessage: unknown what=$what")
        }
        // Always reports the message as handled, unknown what values included.
        return true
    }

    private fun scanUri(
        context: Context,
        uri: Uri
    ) {
        // Only file URIs are handled; other schemes are logged and skipped.
        if ("file" != uri.scheme) {
            RouteLog.info(logTag, "scanUri: unsupported scheme=${uri.scheme}")
        } else {
            val file = File(uri.path)
            if (file.isDirectory) {
                importMediaFromFolder(context, file)
            } else if (isMediaFile(file.name)) {
                importLocalFile(context, file)
            } else if (isPlaylistFile(file.name)) {
                importM3uPlaylist(context, file)
            }
        }
    }

    private fun isMediaFile(fileName: String): Boolean {
        // Files without an extension never count as media; the lists hold lowercase names, so
        // matching depends on the case getExtension returns.
        val extension = FileTypes.getExtension(fileName) ?: return false
        return mediaExtensions.contains(extension)
    }

    private fun hasDuplicate(context: Context, fileName: String, size: Long): Boolean {
        return try {
            val ratingDao = MediaDatabase.getInstance(context).ratingDao
            val id = ratingDao.findIdByName(fileName, size)
            id != null
        } catch (e: Exception) {
            RouteLog.error(logTag, "error checking for duplicate via filename+size", e)
            false
        }

    }

    private fun readCloudMetadata(sourceType: NGMediaStore.SourceType?, item: ImportItem): Boolean {
        if (database == null) return false

        val values = arrayOfNulls<String>(2)
        // sourceType must not be null, and for a Local item without a remoteId neither may
        // item.source; these run before the try block, so the exception reaches the caller instead
        // of a false result.
        values[1] = sourceType!!.value.toString()

        // values[0] feeds the first "?" and values[1] the SourceType "?" appended below, so the
        // two slots must keep this order.
        val selection = if (item.remoteId != null) {
            values[0] = item.remoteId
            "RemoteId=?"
        } else if (sourceType == NGMediaStore.SourceType.Local) {
            values[0] = item.source!!.first.path
            "LocalPath=?"
        } else {
            return false
        }

        val finalSelection = "$selection AND SourceType=?"
        var cursor: Cursor? = null
        try {
            val extensions = EXTENSIONS
            cursor = database!!.query("Media", extensions, finalSelection, values, null, null, null)
            // Only the first matching row is read; any further rows are ignored, and no row means
            // false with item left untouched.
            if (cursor == null || !cursor.moveToNext()) {
                return false
            }
            val bindCompat = MediaMetadataCompat.Builder()
            MetadataUtils.putInt(
                bindCompat,
                "android.media.metadata.CODEC_AUDIO",
                cursor.getInt(COLUMN_AUDIO_CODEC)
            )
            bindCompat.putString(
                MediaMetadataCompat.METADATA_KEY_TITLE,
                cursor.getString(COLUMN_TITLE)
            )
            val colArtist = COLUMN_ARTIST
            if (!cursor.isNull(colArtist)) {
                bindCompat.putString(
                    MediaMetadataCompat.METADATA_KEY_ARTIST,
                    cursor.getString(colArtist)
                )
            }
            val colComposer = COLUMN_COMPOSER
            if (!cursor.isNull(colComposer)) {
                bindCompat.putString(
                    MediaMetadataCompat.METADATA_KEY_COMPOSER,
                    cursor.getString(colComposer)
                )
            }
            val colAlbum = COLUMN_ALBUM
            if (!cursor.isNull(colAlbum)) {
                bindCompat.putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    cursor.getString(colAlbum)
                )
            }
            val colAlbumArtist = COLUMN_ALBUM_ARTIST
            if (!cursor.isNull(colAlbumArtist)) {
                bindCompat.putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
                    cursor.getString(colAlbumArtist)
                )
            }
            val colGenre = COLUMN_GENRE
            if (!cursor.isNull(colGenre)) {
                bindCompat.putString(
                    MediaMetadataCompat.METADATA_KEY_GENRE,
                    cursor.getString(colGenre)
                )
            }
            val colTrackNumber = COLUMN_TRACK_NUMBER
            if (!cursor.isNull(colTrackNumber)) {
                // The stored track number carries the disc number in its thousands.
                val trackNumber = cursor.getInt(colTrackNumber)
                // The stored value packs disc * 1000 + track, so 2005 gives track 5 on disc 2, and
                // 7 gives track 7 on disc 0.
                bindCompat.putLong(
                    MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
                    (trackNumber % 1000).toLong()
                )
                bindCompat.putLong(
                    MediaMetadataCompat.METADATA_KEY_DISC_NUMBER,
                    (trackNumber / 1000).toLong()
                )
            }
            val colDuration = COLUMN_DURATION
            if (!cursor.isNull(colDuration)) {
                bindCompat.putLong(
                    MediaMetadataCompat.METADATA_KEY_DURATION,
                    cursor.getLong(colDuration)
                )
            }
            val colYear = COLUMN_YEAR
            if (!cursor.isNull(colYear)) {
                bindCompat.putLong(
                    MediaMetadataCompat.METADATA_KEY_YEAR,
                    cursor.getInt(colYear).toLong()
                )
            }
            val colUserRating = COLUMN_USER_RATING
            if (!cursor.isNull(colUserRating)) {
                val widthInt = RatingCompat.newStarRating(5, cursor.getInt(colUserRating).toFloat())
                bindCompat.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, widthInt)
            }
            val hasVideo =
                cursor.getInt(COLUMN_TYPE) == NGMediaStore.MediaType.Video.value

            val colMimeType = COLUMN_MIME_TYPE
            if (!cursor.isNull(colMimeType)) {
                item.mimeType = cursor.getString(colMimeType)
            }

            item.hasVideo = hasVideo
            item.metadata = bindCompat.build()
        } catch (e: Exception) {
            RouteLog.error(logTag, "error querying cloud metadata", e)
            return false
        } finally {
            IoUtils.closeQuietly(cursor)
        }
        return true
    }

    private fun isPlaylistFile(fileName: String): Boolean {
        val extension = FileTypes.getExtension(fileName) ?: return false
        return playlistExtensions.contains(extension)
    }

    private fun updateImportNotification(
        context: Context,
        sourceType: NGMediaStore.SourceType,
        totalScanned: Int = 0,
        transferredCount: Int = 0,
        name: String? = null
    ) {
        // Local imports show scanned and transferred counts; cloud imports show a listing message
        // until totalScanned is above zero, then the scanned count.
        if (sourceType === NGMediaStore.SourceType.Local)
            googleDriveLazy.l(context.getString(R.string.import_status_local, totalScanned, transferredCount))
        else if (totalScanned == 0)
            googleDriveLazy.l(context.getString(R.string.import_status_cloud_list, sourceType))
        else
            googleDriveLazy.l(context.getString(R.string.import_status_cloud, sourceType, totalScanned))

        googleDriveLazy.k(name).j(
            PendingIntent.getActivity(
                context,
                0,
                (application as App).restartIntent,
                0
            )
        )
        // The same id every time, so the one foreground notification is updated rather than
        // stacked.
        startForeground(FOREGROUND_ID, googleDriveLazy.b())
    }

    private fun removeMedia(context: Context, sourceType: NGMediaStore.SourceType, authority: String?) {
        val sourceId = resolveSourceId(context, sourceType, authority)
        // Nothing is removed when the source cannot be resolved.
        if (sourceId != null) {
            MediaDatabase.getInstance(context).playlistDao.removeById(sourceId)
        }
    }

    private fun buildImportValues(context: Context, importState: ExistingItems, item: ImportItem): ContentValues? {
        try {
            // null here means no values could be built, and the item is skipped like a duplicate.
            val values = buildContentValues(context, item) ?: return null
            val signature = values.getAsString("Signature")
            // The signature list lives for the whole import, so adding to it before the artwork is
            // saved makes a later item with the same signature in this run be skipped too.
            if (importState.existingSignatures.contains(signature)) {
                RouteLog.info(logTag, "skipping duplicate from ${importState.sourceType}: signature=$signature, fileName=${item.displayName}")
                return null
            }

            importState.existingSignatures.add(signature)

            val artwork = item.artwork
            if (artwork != null) {
                ArtworkUtils.ArtworkService2.saveEmbeddedPicture(context, signature, artwork)
            }

            values.put("SourceId", importState.mediaId)
            values.put("RemoteId", item.remoteId)
            values.put("RemotePath", buildRemotePath(item.folderPath, item.displayName))
            val folderPath = item.folderPath
            // FolderPath is written only when known; RemotePath is always built from the folder
            // and display name.
            if (folderPath != null) values.put("FolderPath", folderPath)
            return values
        } catch (e: Exception) {
            RouteLog.error(logTag, "error importing media file from ${importState.sourceType}: ${item.displayName}", e)
            return null
        }
    }

    private fun removeMissingMedia(context: Context, importState: ExistingItems, paths: List<String>?) {
        // An empty list ends here; a null list finds no ids and ends at the isEmpty check below,
        // so nothing is deleted in either case.
        if (paths != null && paths.isEmpty())
            return

        val ratingDao = MediaDatabase.getInstance(context).ratingDao
        val mediaIds = ArrayList<Long>()

        if (paths != null) {
            for (path in paths) {
                // Paths with no matching row for this source are skipped.
                val mediaId = ratingDao.findIdByPath(importState.mediaId, path)
                if (mediaId != null) {
                    mediaIds.add(mediaId.toLong())
                }
            }
        }

        if (mediaIds.isEmpty())
            return

        var rowCount = 0
        for (mediaId in mediaIds) {
            val mediaUri = NGMediaStore.Media.getMediaUriById(mediaId)
            // One delete per id through the content resolver; rowCount adds up the rows each call
            // reports.
            rowCount += context.contentResolver.delete(mediaUri, null, null)
        }

        RouteLog.info(logTag, "handled $rowCount ${importState.sourceType} deletions")
    }

    class Marker

    /**
     * The parcel carries only the id; the private constructor reads it back in the same order
     * writeToParcel writes it.
     */
    class ParcelableId(val mediaId: Long) : SimpleParcelable {
        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(mediaId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ParcelableId> = object : Parcelable.Creator<ParcelableId> {
                override fun createFromParcel(source: Parcel): ParcelableId {
                    return ParcelableId(source)
                }

                override fun newArray(size: Int): Array<ParcelableId?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Binder handed to bound clients so they can reach the service instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    private class ExistingItems(
        val mediaId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: MutableList<String>
    )

    companion object {
        private var isRunning: Boolean = false
        private var instance: MediaLibraryService? = null
        private var pendingIntents: MutableList<Intent>? = null
        private val logTag = "MediaLibraryService"
        private val FOREGROUND_ID = 1378379300
        private val ACTION_SCAN_STORAGE = "com.valreVel.action.SCAN_STORAGE"
        private val ACTION_SCAN_LOCAL_STORAGE = "com.valreVel.action.SCAN_LOCAL_STORAGE"
        private val ACTION_SCAN_CLOUD_STORAGE = "com.valreVel.action.SCAN_CLOUD_STORAGE"
        private val ACTION_EXPORT_PLAYLISTS = "com.valreVel.action.EXPORT_PLAYLISTS"
        private val ACTION_SCAN_AIRSYNC = "com.valreVel.action.SCAN_AIRSYNC"
        private val ACTION_SCAN_URI = "com.valreVel.action.SCAN_URI"
        private val EXTRA_PARCELABLE = "Parcelable"
        private val EXTRA_PLAYLIST_ID = "PlaylistId"
        private val EXTRA_SOURCE_TYPE = "SourceType"
        private val EXTRA_PLAYLISTS = "Playlists"
        private val EXTRA_FLAGS = "Flags"
        /**
         * Bit values so they can be combined in EXTRA_FLAGS.
         */
        private val FLAG_ALLOW_CELLULAR = 1
        private val FLAG_CHANGES_ONLY = 2
        private val FLAG_RESCAN = 4
        private val AUDIO_FILE_EXTENSIONS = arrayOf<String>("m4a", "mp3", "flac", "ogg", "opus", "wav", "aac", "wma", "m4b", "dsf", "aiff", "aifc", "aif", "s3m", "xm", "mod", "it")
        private val AUDIO_VIDEO_EXTENSIONS = arrayOf<String>("mp4", "m4v", "mkv")
        private val PLAYLIST_FILE_EXTENSIONS = arrayOf<String>("m3u", "m3u8")
        private val BATCH_SIZE = 3
        private val importLock = ReentrantLock()
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                importLock.lock()
                try {
                    // Queued intents are replayed and the queue cleared while importLock is held,
                    // so each one runs once.
                    instance = (binder as LocalBinder).service
                    val intents = pendingIntents
                    if (intents != null) {
                        for (intent in intents) {
                            instance!!.onStartCommand(intent, 0, 0)
                        }
                    }
                    pendingIntents = null
                } finally {
                    importLock.unlock()
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                RouteLog.info(logTag, "onServiceDisconnected")
                // Clears the instance on disconnect so it is not used after the service goes away.
                instance = null
            }
        }
        private val MSG_HANDLE_INTENT = 1032
        private val audioOnlySelection = "is_music == 1"
        private val PREF_AIRSYNC_LAST_MODIFIED = "AirSyncLastModificationDate2"
        private val ACTION_IMPORT = "android/data/com.valrevel.androidplayer/files/"
        private val MIME_FILTER = "PrunedMtpEntries"
        private val cloudLock = Any()
        private val PREF_LAST_METADATA_COUNT = "LastMetadataCount"
        private val DEFAULT_NAME = "metadata.sqlite3"
        /**
         * Projection for the Media query; the COLUMN_ indexes below point into it by position, so
         * adding or reordering a name means shifting them too.
         */
        private val EXTENSIONS = arrayOf<String>(
            "SourceType",
            "RemoteId",
            "LocalPath",
            "RemotePath",
            "Type",
            "MimeType",
            "AudioCodec",
            "Title",
            "ArtistName",
            "ComposerName",
            "AlbumName",
            "AlbumArtistName",
            "GenreName",
            "TrackNumber",
            "Duration",
            "Year",
            "UserRating"
        )
        // Column positions within EXTENSIONS.
        private val COLUMN_SOURCE_TYPE = 0
        private val COLUMN_REMOTE_ID = 1
        private val COLUMN_LOCAL_PATH = 2
        private val COLUMN_REMOTE_PATH = 3
        private val COLUMN_TYPE = 4
        private val COLUMN_MIME_TYPE = 5
        private val COLUMN_AUDIO_CODEC = 6
        private val COLUMN_TITLE = 7
        private val COLUMN_ARTIST = 8
        private val COLUMN_COMPOSER = 9
        private val COLUMN_ALBUM = 10
        private val COLUMN_ALBUM_ARTIST = 11
        private val COLUMN_GENRE = 12
        private val COLUMN_TRACK_NUMBER = 13
        private val COLUMN_DURATION = 14
        private val COLUMN_YEAR = 15
        private val COLUMN_USER_RATING = 16
    }
}
