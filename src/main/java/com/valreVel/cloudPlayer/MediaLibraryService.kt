/*
 * Builds and maintains the media library from device storage, cloud services and a sync database,
 * running every request on one background thread. Companion helpers wrap a request in an intent
 * and hand it to dispatch, which binds the service and queues intents until onServiceConnected
 * replays them. onStartCommand posts each intent to backHandler, handleMessage runs handleAction,
 * and the service unbinds itself once the queue is empty. Imports turn each found file into an
 * ImportItem and fill its metadata from the cloud metadata copy or loadMetadata.
 * buildContentValues then gives it a signature, and rows are bulk inserted in small batches.
 * Per-account cursors and change tokens make later cloud scans incremental.
 */
package com.valreVel.cloudPlayer

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.TrafficStats
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dropbox.core.BadRequestException
import com.dropbox.core.DbxApiException
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.RateLimitException
import com.dropbox.core.v2.files.DeletedMetadata
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.GetTemporaryLinkError
import com.dropbox.core.v2.files.GetTemporaryLinkErrorException
import com.dropbox.core.v2.files.ListFolderResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.valreVel.androidPlayerPro.R
import com.valreVel.db.MediaDatabase
import com.valreVel.media.DTMediaMetadataRetriever
import com.valreVel.providers.BannedFolders
import com.valreVel.providers.MediaStoreHelper
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGMediaStore.AudioCodec
import com.valreVel.providers.NGMediaStore.MediaType
import com.valreVel.providers.NGMediaStore.PlaylistType
import com.valreVel.providers.NGMediaStore.SourceType
import com.valreVel.providers.PlaylistStore
import com.valreVel.providers.ProviderUtils
import com.valreVel.storage.DropboxActivity
import com.valreVel.storage.OneDriveClient
import com.valreVel.sync.SyncService
import com.valreVel.util.SQLiteUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus
import unnamed.AppPreferences
import unnamed.ArrayUtils2
import unnamed.ByteEncoding
import unnamed.EpisodeQuery
import unnamed.CrashReporter
import unnamed.FileTypes
import unnamed.GoogleDriveClient
import unnamed.ImageUtils
import unnamed.IoUtils
import unnamed.KParcelable
import unnamed.MetadataUtils
import unnamed.CloudPlaylist
import unnamed.PlaylistItem
import unnamed.PremiumUtils
import unnamed.RouteLog
import unnamed.SortKeys
import unnamed.StorageLocator
import unnamed.StringUtils
import unnamed.ViewUtils
import unnamed.WebServiceClient

/**
 * Service that runs library imports on its own HandlerThread. A partial wake lock is held from
 * onCreate to onDestroy, so the device stays awake while work is queued.
 *
 * Callers start work through the companion helpers. These bind to the service and feed intents to
 * onStartCommand rather than calling startService.
 */
class MediaLibraryService : Service(), Handler.Callback {
    /**
     * Partial wake lock created and acquired in onCreate with no timeout, and released in
     * onDestroy, so the CPU stays on for the service's whole life.
     */
    lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Read-write handle to the downloaded cloud metadata copy, opened by ensureCloudMetadataDb.
     * readCloudMetadata reads it and returns false while it is null. onDestroy closes it and sets
     * it back to null.
     */
    @JvmField
    var database: SQLiteDatabase? = null
    /**
     * Worker thread named after logTag. Queued intents are handled on it one after another, so two
     * imports never run at once within one service instance.
     */
    lateinit var handlerThread: HandlerThread
    /**
     * Handler on the worker thread, with this service as its callback. onStartCommand posts to it,
     * and handleMessage runs there.
     */
    lateinit var backHandler: Handler

    /**
     * Audio plus video extensions, used by mediaExtensions while the videos screen is on.
     */
    private val audioVideoExtensions: List<String> by lazy {
        Arrays.asList(*AUDIO_FILE_EXTENSIONS, *AUDIO_VIDEO_EXTENSIONS)
    }

    private val playlistExtensions: List<String> by lazy { Arrays.asList(*PLAYLIST_FILE_EXTENSIONS) }

    /**
     * One foreground notification builder shared by every source type in updateImportNotification,
     * not only Google Drive. Each update changes its title, text and intent and rebuilds it. It is
     * ongoing and alerts only once, so progress updates do not sound again.
     */
    private val googleDriveLazy: NotificationCompat.Builder by lazy {
        val intIdOrUnique = 1
        NotificationCompat.Builder(applicationContext, "general")
            .setVisibility(intIdOrUnique)
            .setSmallIcon(R.drawable.ic_stat_all_inclusive)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(true)
    }

    /**
     * Chosen on every read, so turning the videos screen on or off affects the next scan without
     * restarting the service.
     */
    private val mediaExtensions: List<String>
        get() = if (SettingsUtils.isVideosScreenEnabled(applicationContext)) audioVideoExtensions else audioExtensions

    private val audioExtensions: List<String> by lazy { Arrays.asList(*AUDIO_FILE_EXTENSIONS) }

    /**
     * A new list on every call: the current media extensions followed by the playlist extensions.
     * It is handed to the Google Drive and OneDrive change listings.
     */
    private val allExtensions: List<String>
        get() {
            val stringList = ArrayList<String>(this.mediaExtensions)
            stringList.addAll(playlistExtensions)
            return stringList
        }

    /**
     * Binder handed to bound clients so they can reach the service instance directly.
     */
    inner class LocalBinder : Binder() {
        /**
         * Gives the bound client, here the companion's serviceConnection, the running service
         * instance.
         */
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    /**
     * Event with no fields, posted on the default EventBus after a scan step finishes.
     */
    class EmptyState

    /**
     * Working state for one cloud source during one import. mediaId holds the source row id from
     * findSourceId. Both lists start from buildImportState and grow as items are accepted, so an
     * item seen earlier in the same run is skipped. existingSignatures is checked by signature in
     * buildImportValues, and existingRemoteIds by remote id in the import loops.
     */
    private class ExistingItems(
        val mediaId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: MutableList<String>
    )

    /**
     * Parcelable wrapper for a single id. scanAirSyncDatabase treats it as a library playlist id
     * to push into the sync database.
     */
    class IdParcelable : KParcelable {
        @JvmField
        val mediaId: Long

        constructor(mediaId: Long) {
            this.mediaId = mediaId
        }

        /**
         * Reads the one long that writeToParcel writes; the two must stay in the same order.
         */
        private constructor(source: Parcel) {
            mediaId = source.readLong()
        }

        fun getMediaId(): Long {
            return mediaId
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(mediaId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<IdParcelable> = object : Parcelable.Creator<IdParcelable> {
                override fun createFromParcel(source: Parcel): IdParcelable {
                    return IdParcelable(source)
                }

                override fun newArray(size: Int): Array<IdParcelable?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * One file on its way into the library. source is a URI plus optional request headers passed
     * to the metadata retriever. readCloudMetadata or loadMetadata fill metadata, artwork,
     * mimeType and hasVideo, and buildContentValues turns the whole into a row.
     */
    class ImportItem {
        var source: android.util.Pair<Uri, Map<String, String>?>? = null
        var displayName: String? = null
            private set
        var size = 0L
        var mimeType: String? = null

        var metadata: MediaMetadataCompat? = null
        var artwork: ByteArray? = null
        var hasVideo: Boolean = false
        /**
         * A non-null value makes buildContentValues write Flags 0x3.
         */
        var collectionId: Long? = null
        /**
         * Remote id of a cloud item. readCloudMetadata uses it to find a cached row, and
         * buildImportValues stores it as RemoteId.
         */
        var remoteId: String? = null
            private set
        var folderPath: String? = null
            private set

        /**
         * Used for cloud items. source may be null at first; it is filled from a download link
         * only when no cached metadata is found.
         */
        constructor(src: android.util.Pair<Uri, Map<String, String>?>?, name: String?, size: Long, mimeType: String?, metadata: MediaMetadataCompat?, remoteId: String,  folderPath: String?) {
            this.source = src
            this.displayName = name
            this.size = size
            this.mimeType = mimeType
            this.metadata = metadata
            this.remoteId = remoteId
            this.folderPath = folderPath
        }

        /**
         * Only source, name and size are set. The MIME type, metadata, remote id and folder path
         * stay null. java.io.File.length() returns 0 for a missing file, so size can be 0.
         */
        constructor(file: File) {
            this.source = android.util.Pair(Uri.fromFile(file), null)
            this.displayName = file.name
            this.size = file.length()
        }
    }

    /**
     * Carries a library media id and the changed column values. scanAirSyncDatabase writes them to
     * the matching row of the sync database.
     */
    class ValuesParcelable : KParcelable {
        val id: Long
        val values: ContentValues

        constructor(id: Long, cv: ContentValues) {
            this.id = id
            this.values = cv
        }

        /**
         * Writes the id, then the values. The private constructor reads them back in that order
         * and requires the values to be present.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
            out.writeTypedObject(values, 0)
        }

        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<ValuesParcelable> {
                override fun createFromParcel(source: Parcel) = ValuesParcelable(source)
                override fun newArray(size: Int) = arrayOfNulls<ValuesParcelable>(size)
            }
        }

        private constructor(source: Parcel): this(source.readLong(), source.readTypedObject(ContentValues.CREATOR)!!)
    }

    /**
     * Creates the wake lock and the worker thread once per service instance. The thread is started
     * before the Handler is built, because the Handler needs its looper.
     */
    override fun onCreate() {
        super.onCreate()
        RouteLog.info(logTag, "onCreate")
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            getString(R.string.app_name) + ":MediaLibrary"
        )
        wakeLock.acquire()
        handlerThread = HandlerThread(logTag)
        handlerThread.start()
        backHandler = Handler(handlerThread.looper, this)
    }

    /**
     * Quits the worker first, so no queued intent starts while the metadata database closes.
     * stopForeground(true) also removes the progress notification. An error releasing the wake
     * lock is logged, not thrown.
     */
    override fun onDestroy() {
        handlerThread.quit()
        IoUtils.closeQuietly(database)
        database = null
        stopForeground(true)

        try {
            wakeLock.release()
        } catch (e: Exception) {
            RouteLog.error(logTag, "WakeLock release error", e)
        }

        RouteLog.info(logTag, "onDestroy")
        super.onDestroy()
    }

    /**
     * Only queues the intent; arg1 carries startId. dispatch and onServiceConnected call this
     * directly with startId 0, so one queue serves both bound and started use.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        RouteLog.info(logTag, "onStartCommand: startId=$startId intent=$intent")
        backHandler.sendMessage(backHandler.obtainMessage(MSG_HANDLE_INTENT, startId, 0, intent))
        return START_STICKY
    }

    /**
     * Returns a new binder on each bind; each one points at this instance.
     */
    override fun onBind(intent: Intent): LocalBinder {
        return LocalBinder()
    }

    /**
     * Handles one intent per message. Any exception from an import is logged, so the thread keeps
     * serving later messages. After each message the service unbinds itself when nothing else is
     * queued.
     */
    override fun handleMessage(msg: Message): Boolean {
        val what = msg.what
        if (what == MSG_HANDLE_INTENT) {
            try {
                val intent = msg.obj as? Intent
                if (intent != null) {
                    handleAction(intent)
                }
            } catch (e: Exception) {
                RouteLog.error(logTag, "error handling intent", e)
            } finally {
                // Runs only once no further intents are queued.
                serviceLock.lock()
                // The check and the unbind run under serviceLock, which dispatch also holds while
                // it posts. So an intent cannot be posted between the empty-queue check and the
                // unbind and then be lost; the next dispatch simply binds again.
                try {
                    if (!backHandler.hasMessages(MSG_HANDLE_INTENT)) {
                        unbind(applicationContext)
                    }
                } finally {
                    serviceLock.unlock()
                }
            }
        } else {
            RouteLog.info(logTag, "handleMessage: unknown what=$what")
        }
        return true
    }

    /**
     * Maps the action to its work. SCAN_STORAGE is the full run: local import with storage
     * permission, then cloud import outside debug builds when any cloud account exists, then the
     * EmptyState event. After that come, in debug builds, the sync database scan, then playlist
     * import, and, in debug builds, playlist export.
     */
    private fun handleAction(intent: Intent) {
        val action = intent.action
        val context = applicationContext
        if (ACTION_SCAN_STORAGE == action) {
            val hasPermission = ViewUtils.hasStoragePermission(context)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            // Flag bits are 1 allow cellular, 2 check metadata and 4 full scan. For example, flags
            // 5 gives allowCellular true here and a full scan inside importFromCloudStorage.
            val allowCellular = flags and FLAG_ALLOW_CELLULAR != 0
            if (hasPermission) {
                importLocalMedia(context)
            }
            val isDebug = App.IS_DEBUG
            if (!isDebug && SettingsUtils.hasAnyCloudAccount(context)) {
                importFromCloudStorage(context, null, flags)
            }
            // EmptyState is posted after the local and cloud imports but before the AirSync scan and
            // playlist import.
            EventBus.getDefault().post(EmptyState())
            if (hasPermission) {
                // In debug builds a cellular-allowed request clears the stored sync timestamp.
                // scanAirSyncDatabase then treats the next pass as its first and pushes all
                // ratings and play counts again.
                if (isDebug) {
                    if (allowCellular) {
                        AppPreferences.remove(context, PREF_AIRSYNC_LAST_MODIFIED)
                    }
                    scanAirSyncDatabase(context, null)
                }
                // Playlist files are imported when the request allows cellular or the auto-import
                // setting is on, and only for users without the twistpass SKU.
                val autoImport = allowCellular || SettingsUtils.isPlaylistAutoImport(context)
                if (autoImport && !PremiumUtils.hasTwistpassSku(context)) {
                    controller.importPlaylists(context, allowCellular)
                }
            }
            // Exports every normal playlist (id -1) in debug builds when the request did not allow
            // cellular.
            if (isDebug && !allowCellular) {
                controller.syncPlaylists(context, -1L)
            }
        } else if (ACTION_SCAN_LOCAL_STORAGE == action) {
            // Without storage permission the request is dropped, and no EmptyState is posted.
            if (ViewUtils.hasStoragePermission(context)) {
                importLocalMedia(context)
                EventBus.getDefault().post(EmptyState())
            } else {
                RouteLog.d(logTag, "aborting ACTION_SCAN_LOCAL_STORAGE, !hasStoragePermission")
            }
        } else if (ACTION_SCAN_CLOUD_STORAGE == action) {
            val sourceTypeInt = intent.getIntExtra(EXTRA_SOURCE_TYPE, -1)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            // The extra is the enum ordinal written by the companion helpers. -1 or a missing
            // extra means all linked sources.
            val sourceType = if (sourceTypeInt != -1) NGMediaStore.SourceType.values()[sourceTypeInt] else null
            importFromCloudStorage(context, sourceType, flags)
            EventBus.getDefault().post(EmptyState())
        } else if (ACTION_SCAN_URI == action) {
            // An intent without data does nothing.
            intent.data?.let {
                scanUri(context, it)
            }
        } else if (ACTION_EXPORT_PLAYLISTS == action) {
            // A missing playlist id is -1, which syncPlaylists reads as every normal playlist.
            val playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1L)
            controller.syncPlaylists(context, playlistId)
        } else if (ACTION_SCAN_AIRSYNC == action) {
            // With no parcelable extra this is the full two-way reconcile; with one it is a single
            // push.
            scanAirSyncDatabase(context, intent.getParcelableExtra<Parcelable>(EXTRA_PARCELABLE))
        }
    }

    /**
     * Imports a local playlist file. parseM3u returning null is a parse error, and an empty list
     * means no track matched. Only a non-empty list is saved, named after the file without its
     * extension and dated with the file's last-modified time.
     */
    private fun importM3uPlaylist(context: Context, file: File) {
        val trackIdList = PlaylistStore.parseM3u(context, file)
        if (trackIdList == null) {
            RouteLog.error(logTag, "error parsing m3u playlist: ${file.path}")
        } else if (trackIdList.isEmpty()) {
            RouteLog.error(logTag, "m3u playlist is empty or tracks not found: ${file.path}")
        } else {
            PlaylistStore.savePlaylist(context, FileTypes.removeExtension(file.name), trackIdList, file.lastModified())
        }
    }

    /**
     * Returns null when no source row can be found or created. Each cloud import then returns 0 at
     * once.
     */
    private fun buildImportState(
        context: Context,
        sourceType: NGMediaStore.SourceType,
        authority: String?
    ): ExistingItems? {
        val sourceId = findSourceId(context, sourceType, authority) ?: return null
        val ratingDao = MediaDatabase.companion.getDatabase(context).mediaDao2

        // existingSignatures starts from the DAO's names for all audio rows, whatever their
        // source; existingRemoteIds starts from the DAO's titles for this source only.
        val existingPaths = ratingDao.getNamesByType(NGMediaStore.MediaType.Audio.value).toMutableList()
        val existingTitles = ratingDao.getTitles(sourceId).toMutableList()

        return ExistingItems(sourceId, sourceType, existingPaths, existingTitles)

    }

    /**
     * Only file URIs are handled. A folder is imported recursively, a media file on its own, and a
     * playlist file through importM3uPlaylist; anything else is ignored.
     */
    private fun scanUri(
        context: Context,
        uri: Uri
    ) {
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

    /**
     * A file without an extension is never media. The list checked follows the videos setting
     * through mediaExtensions.
     */
    private fun isMediaFile(fileName: String): Boolean {
        val extension = FileTypes.getExtension(fileName) ?: return false
        return mediaExtensions.contains(extension)
    }

    /**
     * Matches an existing row by file name and byte size. A lookup error is logged and counted as
     * no duplicate, so the item is still imported.
     */
    private fun hasDuplicate(context: Context, fileName: String, size: Long): Boolean {
        return try {
            val ratingDao = MediaDatabase.companion.getDatabase(context).mediaDao2
            val id = ratingDao.findIdByName(fileName, size)
            id != null
        } catch (e: Exception) {
            RouteLog.error(logTag, "error checking for duplicate via filename+size", e)
            false
        }

    }

    /**
     * Fills item from the cloud metadata copy without reading the file. The row is found by
     * RemoteId, or by LocalPath for local items, together with SourceType. Returns false when the
     * database is not open, no row matches, or the query fails. The item's metadata is then left
     * unset, and callers fetch a real source instead.
     */
    private fun readCloudMetadata(sourceType: NGMediaStore.SourceType?, item: ImportItem): Boolean {
        if (database == null) return false

        // Selection arguments in order: the id or path first, the source type value second.
        val values = arrayOfNulls<String>(2)
        values[1] = sourceType!!.value.toString()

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
            // EXTENSIONS is the column list, and the COLUMN_ constants index into it, so both must
            // stay in step.
            cursor = database!!.query("Media", extensions, finalSelection, values, null, null, null)
            if (cursor == null || !cursor.moveToNext()) {
                return false
            }
            val bindCompat = MediaMetadataCompat.Builder()
            // The stored codec is written under a custom metadata key. buildContentValues reads
            // that key back and picks the codec by ordinal.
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
                // For example, a stored 2005 gives track 5 and disc 2, and 7 gives track 7 and
                // disc 0.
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
                // The stored rating is taken as a star count out of five.
                val widthInt = RatingCompat.newStarRating(5, cursor.getInt(colUserRating).toFloat())
                bindCompat.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, widthInt)
            }
            // Video status comes from the row's Type. The MIME type is copied only when present.
            val hasVideo =
                cursor.getInt(COLUMN_TYPE) == NGMediaStore.MediaType.Video.value

            val colMimeType = COLUMN_MIME_TYPE
            if (!cursor.isNull(colMimeType)) {
                item.mimeType = cursor.getString(colMimeType)
            }

            item.hasVideo = hasVideo
            // With metadata set, buildContentValues skips loadMetadata for this item.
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

    /**
     * Shows or updates the foreground progress notification. Every call goes through
     * startForeground, so the first call puts the service in the foreground. Local imports show
     * two counts. Cloud imports show the listing title until a first item is counted and then the
     * running count, with the current file name as text.
     */
    private fun updateImportNotification(
        context: Context,
        sourceType: NGMediaStore.SourceType,
        totalScanned: Int = 0,
        transferredCount: Int = 0,
        name: String? = null
    ) {
        if (sourceType === NGMediaStore.SourceType.Local)
            googleDriveLazy.setContentTitle(context.getString(R.string.import_status_local, totalScanned, transferredCount))
        else if (totalScanned == 0)
            googleDriveLazy.setContentTitle(context.getString(R.string.import_status_cloud_list, sourceType))
        else
            googleDriveLazy.setContentTitle(context.getString(R.string.import_status_cloud, sourceType, totalScanned))

        // Tapping the notification launches the application's restartIntent.
        googleDriveLazy.setContentText(name).setContentIntent(
            PendingIntent.getActivity(
                context,
                0,
                (application as App).restartIntent,
                0
            )
        )
        startForeground(FOREGROUND_ID, googleDriveLazy.build())
    }

    /**
     * Deletes a signed-out account's source through the provider. findSourceId creates a missing
     * source row, so an account with no row gets one created and then deleted.
     */
    private fun removeMedia(context: Context, sourceType: NGMediaStore.SourceType, authority: String?) {
        val sourceId = findSourceId(context, sourceType, authority)
        if (sourceId != null) {
            context.contentResolver.delete(Uri.parse(NGMediaStore.getRootUri() + "source/" + sourceId), null, null)
        }
    }

    /**
     * Builds the row for a cloud item and tags it with this source. Returns null when metadata or
     * the signature cannot be built, when the signature already exists, or on any error. The
     * signature is added to the state at once, so a second copy later in the same run is skipped.
     */
    private fun buildImportValues(context: Context, importState: ExistingItems, item: ImportItem): ContentValues? {
        try {
            val values = buildContentValues(context, item) ?: return null
            val signature = values.getAsString("Signature")
            if (importState.existingSignatures.contains(signature)) {
                RouteLog.info(logTag, "skipping duplicate from ${importState.sourceType}: signature=$signature, fileName=${item.displayName}")
                return null
            }

            importState.existingSignatures.add(signature)

            val artwork = item.artwork
            if (artwork != null) {
                // Embedded artwork is saved, keyed by signature, before the row exists.
                ArtworkUtils.ArtworkService2.saveEmbeddedPicture(context, signature, artwork)
            }

            values.put("SourceId", importState.mediaId)
            values.put("RemoteId", item.remoteId)
            // RemotePath always starts with a slash; for example, folder Music/Rock and name a.mp3
            // give /Music/Rock/a.mp3.
            values.put("RemotePath", joinPath(item.folderPath, item.displayName))
            val folderPath = item.folderPath
            if (folderPath != null) values.put("FolderPath", folderPath)
            return values
        } catch (e: Exception) {
            RouteLog.error(logTag, "error importing media file from ${importState.sourceType}: ${item.displayName}", e)
            return null
        }
    }

    /**
     * Deletes the library rows for removed cloud paths or ids of this source. A null list and an
     * empty list both end with nothing deleted. Ids with no matching row are skipped.
     */
    private fun removeMissingMedia(context: Context, importState: ExistingItems, paths: List<String>?) {
        if (paths != null && paths.isEmpty())
            return

        val ratingDao = MediaDatabase.companion.getDatabase(context).mediaDao2
        val mediaIds = ArrayList<Long>()

        if (paths != null) {
            for (path in paths) {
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
            // Each row is deleted through the provider by its own URI, and the counts are summed
            // for the log.
            val mediaUri = NGMediaStore.Media.getMediaUriById(mediaId)
            rowCount += context.contentResolver.delete(mediaUri, null, null)
        }

        RouteLog.info(logTag, "handled $rowCount ${importState.sourceType} deletions")
    }

    /**
     * Imports the paths in column 0 of cursor into folderId's source and returns the number of
     * rows inserted. A path is taken when its lowercase form is not already in the library, it has
     * not appeared earlier in the cursor, and ArrayUtils2.isValidFile accepts it.
     */
    fun importFromCursor(context: Context, cursor: Cursor, folderId: Long): Int {
        val existing = ArrayList<String>(
            MediaDatabase.companion.getDatabase(context).mediaDao2.getNamesOfAlbum(folderId)
                .map { it.lowercase(Locale.getDefault()) }
        )
        val files = ArrayList<String>()

        while (cursor.moveToNext()) {
            val path = cursor.getString(0)
            val lowercasePath = path.lowercase(Locale.getDefault())
            // The library check ignores case, so /Music/A.MP3 matches a stored /music/a.mp3. The
            // in-cursor check compares exact text.
            if (!existing.contains(lowercasePath) && !files.contains(path)) {
                if (ArrayUtils2.isValidFile(File(path))) {
                    files.add(path)
                }
            }
        }

        return importFiles(context, files, folderId)
    }

    /**
     * Imports a single local file. If the Local source row cannot be found or created, nothing
     * happens.
     */
    fun importLocalFile(context: Context, file: File) {
        val path = file.path
        RouteLog.info(logTag, "importMediaFile: $path")
        val folderId = findSourceId(context, NGMediaStore.SourceType.Local, null) ?: return
        val existing = ArrayList<String>(
            MediaDatabase.companion.getDatabase(context).mediaDao2.getNamesOfAlbum(folderId)
                .map { it.lowercase(Locale.getDefault()) }
        )
        val lowercasePath = path.lowercase(Locale.getDefault())
        // Paths already in the library are skipped regardless of case, and updateImportedCount is not
        // called.
        if (existing.contains(lowercasePath)) {
            return
        }
        val count = importFiles(context, listOf(path), folderId)
        updateImportedCount(context, count)
    }

    /**
     * Imports from the linked cloud accounts, or only from type when given. Without the cellular
     * flag the run needs SettingsUtils.canUseData. The metadata flag first opens the cloud
     * metadata copy. Sources run in order Dropbox, OneDrive, Google Drive under a high-performance
     * Wi-Fi lock, and the app's traffic is logged. With downloads enabled, new items start the
     * offline cache and the metadata copy is rebuilt for upload.
     */
    fun importFromCloudStorage(context: Context, type: NGMediaStore.SourceType?, flags: Int) {
        RouteLog.info(logTag, "importMediaFromCloudStorage: $type flags=$flags")
        // For example, flags 6 means a full scan that checks cached metadata but follows the
        // cellular setting.
        val fullScan = (flags and FLAG_FULL_SCAN) != 0
        val allowCellularData = (flags and FLAG_ALLOW_CELLULAR) != 0

        if (!allowCellularData && !SettingsUtils.canUseData(context)) {
            RouteLog.info(logTag, "aborting auto-import, cellular data use is disabled")
            return
        }

        if ((flags and FLAG_CHECK_METADATA) != 0) {
            ensureCloudMetadataDb(context)
        }

        var importedCount = 0
        var wifiLock: WifiManager.WifiLock? = null
        val uid = Process.myUid()
        // TrafficStats returns -1 when counting is not supported. The log then says so instead of
        // printing differences.
        val initialTx = TrafficStats.getUidTxBytes(uid)
        val initialRx = TrafficStats.getUidRxBytes(uid)

        try {
            // The lock is released in finally even if an import throws; the exception then leaves
            // this method after the lock is freed.
            wifiLock = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudPlayerImport")
            wifiLock?.acquire()

            // Counts from both passes add up in importedCount. OneDrive and Google Drive below
            // follow the same pattern with their change tokens.
            if (type == null || type == NGMediaStore.SourceType.Dropbox) {
                // A full scan is preceded by an incremental pass when a saved cursor exists.
                if (fullScan) {
                    val currentAccount = SettingsUtils.getDropboxUserId(context)
                    val oldPath = if (currentAccount != null) SettingsUtils.getDropboxCursor(context, currentAccount) else null
                    if (oldPath != null) {
                        importedCount += importDropboxFolder(context, false, allowCellularData)
                    }
                }
                importedCount += importDropboxFolder(context, fullScan, allowCellularData)
            }

            if (type == null || type == NGMediaStore.SourceType.OneDrive) {
                if (fullScan) {
                    val currentAccountId = SettingsUtils.getOneDriveUserId(context)
                    val oldData = if (currentAccountId != null) SettingsUtils.getOneDriveChangeToken(context, currentAccountId) else null
                    if (oldData != null) {
                        importedCount += importOneDriveLibrary(context, false, allowCellularData)
                    }
                }
                importedCount += importOneDriveLibrary(context, fullScan, allowCellularData)
            }

            if (type == null || type == NGMediaStore.SourceType.GoogleDrive) {
                if (fullScan) {
                    val currentAccount = SettingsUtils.getGoogleDriveUserId(context)
                    val oldToken = if (currentAccount != null) SettingsUtils.getGoogleDriveChangeToken(context, currentAccount) else null
                    if (oldToken != null) {
                        importedCount += importGoogleDriveLibrary(context, false, allowCellularData)
                    }
                }
                importedCount += importGoogleDriveLibrary(context, fullScan, allowCellularData)
            }
        } finally {
            if (wifiLock != null) {
                wifiLock.release()
            }
        }

        if (initialTx != -1L && initialRx != -1L) {
            val deltaTx = TrafficStats.getUidTxBytes(uid) - initialTx
            val deltaRx = TrafficStats.getUidRxBytes(uid) - initialRx
            RouteLog.info(logTag, "importMediaFromCloudStorage tx=$deltaTx, rx=$deltaRx")
        } else {
            RouteLog.info(logTag, "TrafficStats not supported")
        }

        // With auto-download off, a run never starts DownloadService or calls
        // buildSignature.
        if (!SettingsUtils.isDownloadEnabled(context)) {
            return
        }

        // The offline cache starts only when this run inserted rows.
        if (importedCount > 0) {
            DownloadService.startOfflineCache(context)
        }

        // The metadata copy is rebuilt and uploaded only when the flag or the settings allow data
        // use at this point.
        if (allowCellularData || SettingsUtils.canUseData(context)) {
            buildSignature(context)
        }
    }

    /**
     * Imports one Dropbox account page by page and returns the number of inserted rows. A
     * signed-out client removes the account's media, and a new sign-in records the account id
     * first. Each media file is checked against known remote ids, file name and size, banned
     * folders and signatures before insertion. Deleted entries remove their media, and playlist
     * files wait until the listing finishes.
     */
    fun importDropboxFolder(context: Context, fullScan: Boolean, allowCellularData: Boolean): Int {
        val sourceType = NGMediaStore.SourceType.Dropbox
        var client = SettingsUtils.getDropboxClient(context)
        val accountId = SettingsUtils.getDropboxUserId(context)
        var currentAccountId = accountId

        // No client means the user signed out. The cursor and account id are cleared and the
        // account's media deleted, then 0 is returned.
        if (client == null) {
            if (currentAccountId != null) {
                SettingsUtils.setDropboxCursor(context, currentAccountId, null)
                SettingsUtils.setDropboxUserId(context, null)
                removeMedia(context, sourceType, currentAccountId)
            }
            return 0
        }

        // The account id is fetched once and saved, so later runs use the stored value. A failure
        // or an empty id ends the import with 0.
        if (accountId == null) {
            try {
                currentAccountId = client.users().currentAccount.accountId
            } catch (ex: Exception) {
                RouteLog.exception(logTag, "error getting $sourceType account info", ex)
                return 0
            }

            if (TextUtils.isEmpty(currentAccountId)) {
                RouteLog.error(logTag, "$sourceType accountInfo has empty uid")
                return 0
            }

            SettingsUtils.setDropboxUserId(context, currentAccountId)
        }

        val existingItems = buildImportState(context, sourceType, currentAccountId) ?: return 0
        // A saved cursor makes the default run incremental; without one the run lists everything.
        val previousCursor = SettingsUtils.getDropboxCursor(context, currentAccountId)
        if (previousCursor == null && !fullScan) {
            RouteLog.info(logTag, "$sourceType first time import")
        }

        updateImportNotification(context, sourceType)
        var importedCount = 0
        val values = ArrayList<ContentValues>()
        val localManualIds = ArrayList<String>()
        // The last page that was read; null when the import was stopped.
        var lastPage: ListFolderResult? = null
        // finishedPage is non-null only when listing ended normally, or failed after at least one
        // page was read. It gates the summary log and the playlist import.
        var finishedPage: ListFolderResult? = null
        // Playlist files found during listing. They are imported after all media, so their tracks
        // can be matched.
        var playlistEntries: ArrayList<FileMetadata>? = null

        while (true) {
            try {
                // Picks the next request. It continues after the last page read if there is one.
                // Otherwise it continues from the saved cursor when incremental. Otherwise it
                // starts a fresh recursive listing of the whole account from the empty root path,
                // including deleted entries.
                val page: ListFolderResult? = when {
                    lastPage != null -> client!!.files().listFolderContinue(lastPage.cursor)
                    !fullScan && previousCursor != null -> client!!.files().listFolderContinue(previousCursor)
                    else -> client!!
                        .files()
                        .listFolderBuilder("")
                        .withIncludeDeleted(true)
                        .withRecursive(true)
                        .start()
                }

                if (page == null) {
                    RouteLog.error(logTag, "$sourceType listFolder null result")
                    break
                }
                lastPage = page

                for (entry in page.entries) {
                    // The lowercase path serves as the Dropbox item's remote id and as the name
                    // for extension checks.
                    val lcPath = entry.pathLower
                    if (entry is DeletedMetadata) {
                        // Deleted entries are collected so the matching media can be removed.
                        if (isMediaFile(lcPath)) {
                            localManualIds.add(lcPath)
                        }
                        continue
                    }
                    // Folders and other non-file entries are skipped.
                    if (entry !is FileMetadata) {
                        continue
                    }
                    if (isPlaylistFile(lcPath)) {
                        if (playlistEntries == null) {
                            playlistEntries = ArrayList()
                        }
                        playlistEntries.add(entry)
                        continue
                    }
                    if (!isMediaFile(lcPath)) {
                        continue
                    }
                    // existingRemoteIds holds the lowercase paths already imported for this
                    // source, plus those accepted earlier in this run.
                    if (existingItems.existingRemoteIds.contains(lcPath)) {
                        continue
                    }

                    val fileName = entry.name
                    // A file with the same name and size anywhere in the library is skipped, even
                    // if it came from another source.
                    if (hasDuplicate(context, fileName, entry.size)) {
                        RouteLog.info(logTag, "skipping duplicate from $sourceType: $lcPath")
                        continue
                    }

                    // The client is fetched again for each item, so a sign-out during the scan
                    // stops it. Setting lastPage to null marks the run as stopped, which skips
                    // saving the cursor and importing playlists.
                    client = SettingsUtils.getDropboxClient(context)
                    if (client == null) {
                        lastPage = null
                        break
                    }
                    if (!allowCellularData && !SettingsUtils.canUseData(context)) {
                        RouteLog.info(logTag, "aborting $sourceType import because !canUseData")
                        lastPage = null
                        break
                    }

                    // The leading slash is dropped before taking the directory; for example,
                    // /Music/a.mp3 becomes Music/a.mp3.
                    var displayPath = entry.pathDisplay
                    if (displayPath.startsWith("/")) {
                        displayPath = displayPath.substring(1)
                    }
                    val importItem = ImportItem(
                        null,
                        fileName,
                        entry.size,
                        null,
                        null,
                        lcPath,
                        FileTypes.getDirectory(displayPath)
                    )

                    if (importItem.folderPath != null && BannedFolders.isBannedFolder(context, importItem.folderPath)) {
                        RouteLog.info(
                            logTag,
                            "skipping banned folder from ${existingItems.sourceType}: ${importItem.folderPath}/${importItem.displayName}"
                        )
                        continue
                    }

                    // Cached metadata avoids creating a link. Otherwise a temporary download link
                    // becomes the source that loadMetadata reads.
                    if (!readCloudMetadata(existingItems.sourceType, importItem)) {
                        try {
                            val link = client.files().getTemporaryLink(lcPath)
                            importItem.source = android.util.Pair(Uri.parse(link.link), null)
                        } catch (ex: Exception) {
                            RouteLog.exception(logTag, "error getting $sourceType uri: $fileName", ex)
                            // For that error a notification opens a help page, and break ends this
                            // page's entry loop only. lastPage stays set, so the cursor below
                            // still advances and a following page is read. Any other link error
                            // skips just this entry.
                            if (ex is GetTemporaryLinkErrorException && ex.errorValue == GetTemporaryLinkError.EMAIL_NOT_VERIFIED) {
                                // The account's e-mail address has to be verified before links can be created.
                                val uri = Uri.parse("https://help.dropbox.com/accounts-billing/settings-sign-in/verify-email")
                                val intent = Intent("android.intent.action.VIEW", uri)
                                val notificationManager = NotificationManagerCompat.from(context)
                                val builder = NotificationCompat.Builder(context, "general")
                                    .setSmallIcon(com.valreVel.androidPlayerPro.R.drawable.ic_stat_error_outline)
                                    .setContentTitle(context.getString(com.valreVel.androidPlayerPro.R.string.dropbox_email_title))
                                    .setContentText(context.getString(com.valreVel.androidPlayerPro.R.string.dropbox_email_text))
                                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                                    .setVisibility(1)
                                    .setOnlyAlertOnce(true)
                                    .setAutoCancel(true)
                                    .setShowWhen(false)
                                    .setLocalOnly(true)
                                notificationManager.notify(61534889, builder.build())
                                break
                            }
                            continue
                        }
                    }

                    // Null when metadata failed or the signature is known. The entry is then
                    // skipped without recording its path.
                    val contentValues = buildImportValues(context, existingItems, importItem) ?: continue
                    values.add(contentValues)
                    existingItems.existingRemoteIds.add(lcPath)
                    updateImportNotification(context, sourceType, importedCount + values.size, 0, importItem.displayName)
                    // Rows are flushed once more than BATCH_SIZE (3) are waiting, so each mid-run
                    // insert carries 4 rows.
                    if (values.size > BATCH_SIZE) {
                        importedCount += bulkInsertValues(context, values)
                        values.clear()
                    }
                }

                // Deletions seen on this page are applied before the next page is read.
                if (localManualIds.size > 0) {
                    removeMissingMedia(context, existingItems, localManualIds)
                    localManualIds.clear()
                }

                if (lastPage != null) {
                    // The cursor is saved after every page, unless this is a full scan that
                    // started with a saved cursor. Such a scan leaves the saved cursor unchanged.
                    if (!fullScan || previousCursor == null) {
                        SettingsUtils.setDropboxCursor(context, currentAccountId, page.cursor)
                    }
                    // Continue listing the Dropbox folder with its pagination cursor.
                    if (page.hasMore) {
                        continue
                    }
                }
                // Normal end: either no more pages, or a stop that set lastPage to null.
                finishedPage = lastPage
                break
            } catch (ex: Exception) {
                RouteLog.exception(logTag, "$sourceType listFolder error", ex)
                // The error details are logged, and an expired or rejected token shows the
                // sign-in-again notification.
                if (ex is DbxApiException) {
                    val userMessage = ex.userMessage
                    if (userMessage != null) {
                        RouteLog.error(logTag, "$sourceType listFolder error: $userMessage")
                    }
                }
                if (ex is RateLimitException) {
                    RouteLog.error(logTag, "$sourceType listFolder RateLimitException backOffMillis=${ex.backoffMillis}")
                }
                if (ex is DbxException) {
                    RouteLog.error(logTag, "$sourceType listFolder requestId=${ex.requestId}")
                }

                var requiresReauth = ex is InvalidAccessTokenException
                // A bad request counts as needing sign-in again only when its message mentions the
                // access token or API v2 use.
                if (ex is BadRequestException) {
                    val message = ex.message
                    if (message != null) {
                        requiresReauth = message.contains("access token") ||
                            message.contains("allowed to use API v2")
                    }
                }

                if (requiresReauth) {
                    DropboxActivity.showAuthExpiredNotification(context)
                }
                // Pages read before the error keep their inserts and cursor. finishedPage is
                // non-null when at least one page was read.
                finishedPage = lastPage
                break
            }
        }

        // Rows still waiting after the loop are inserted here, also after a stop or an error.
        if (values.size != 0) {
            importedCount += bulkInsertValues(context, values)
            values.clear()
        }

        if (finishedPage != null) {
            val relation = if (fullScan || previousCursor == null) "full scan" else "changes only"
            RouteLog.info(logTag, "$sourceType imported $importedCount new items ($relation)")
        }

        // Refreshes the library date and artwork only when rows were inserted.
        updateImportedCount(context, importedCount)

        if (finishedPage != null && playlistEntries != null) {
            // A playlist whose name, without extension, already exists is skipped. If the playlist
            // map cannot be read, no playlist is imported.
            val playlists = getPlaylistIdsByName(context) ?: return importedCount
            for (playlistEntry in playlistEntries) {
                val fileName = playlistEntry.name
                val name = FileTypes.removeExtension(fileName)
                if (playlists.containsValue(name)) {
                    continue
                }

                val uri = try {
                    val link = client!!.files().getTemporaryLink(playlistEntry.pathLower) ?: continue
                    Pair(Uri.parse(link.link), null)
                } catch (ex: Exception) {
                    RouteLog.exception(logTag, "error getting $sourceType uri: $fileName", ex)
                    continue
                }
                // Dropbox temporary links need no headers, so null is passed.
                importM3uPlaylist(context, name, uri.first, uri.second)
            }
        }

        return importedCount
    }

    /**
     * Imports every new media file under a folder into the Local source, then its playlist files.
     * Existing library paths are compared in lowercase.
     */
    fun importMediaFromFolder(context: Context, file: File) {
        RouteLog.info(logTag, "importMediaFromFolder: " + file.path)
        val sourceId = findSourceId(context, NGMediaStore.SourceType.Local, null) ?: return
        val existingPaths = MediaDatabase.companion.getDatabase(context).mediaDao2.getNamesOfAlbum(sourceId)
            .map { it.lowercase(Locale.getDefault()) }
        val newFiles = ArrayList<String>()
        val playlistFiles = ArrayList<String>()
        traverseFolder(context, file, existingPaths, newFiles, playlistFiles)
        RouteLog.info(logTag, "importMediaFromFolder: found " + newFiles.size + " new files")
        val imported = importFiles(context, newFiles, sourceId)
        updateImportedCount(context, imported)
        if (playlistFiles.size > 0) {
            val existingPlaylists = getPlaylistIdsByName(context)
            if (existingPlaylists != null) {
                for (path in playlistFiles) {
                    val playlistFile = File(path)
                    // A playlist file is skipped when a playlist with its name, minus the
                    // extension, already exists. If getPlaylistIdsByName returns null, no playlists are
                    // imported.
                    if (existingPlaylists.containsValue(FileTypes.removeExtension(playlistFile.name))) continue
                    importM3uPlaylist(context, playlistFile)
                }
            }
        }
    }

    /**
     * Walks file recursively. It adds media paths not in existingPaths to newFiles and playlist
     * paths to playlistFiles; other files are only logged. Any exception, such as from a folder
     * that cannot be listed, ends the walk of that folder and is logged. Whatever was collected up
     * to that point is kept.
     */
    fun traverseFolder(
        context: Context,
        file: File,
        existingPaths: List<String>,
        newFiles: ArrayList<String>,
        playlistFiles: ArrayList<String>
    ) {
        try {
            // folders holding a .nomedia marker are skipped with their children
            if (!file.exists() || File(file, ".nomedia").exists()) return
            val files = file.listFiles()
            for (child in files) {
                if (child.isDirectory) {
                    traverseFolder(context, child, existingPaths, newFiles, playlistFiles)
                } else {
                    val name = child.name
                    if (isMediaFile(name)) {
                        val path = child.path
                        // existingPaths is lowercase, so the candidate is lowered before the
                        // check.
                        if (!existingPaths.contains(path.lowercase(Locale.getDefault()))) {
                            newFiles.add(path)
                        }
                    } else if (isPlaylistFile(name)) {
                        playlistFiles.add(child.path)
                    } else {
                        RouteLog.info(logTag, "skipping file with invalid extension: " + child.path)
                    }
                }
            }
        } catch (e: Exception) {
            RouteLog.error(logTag, "folder traverse error", e)
        }
    }

    /**
     * Imports one Google Drive account through its change feed and returns the number of rows
     * inserted. It follows the same steps as the Dropbox import: sign-out cleanup, a page loop
     * with removals and inserts, a token save per page, then playlists. The user id is read from
     * settings and is not fetched here.
     */
    fun importGoogleDriveLibrary(context: Context, fullScan: Boolean, hasDataAccess: Boolean): Int {
        val sourceType = NGMediaStore.SourceType.GoogleDrive
        var googleDriveClient: GoogleDriveClient? = SettingsUtils
            .getGoogleDriveClient(context)
        val googleDriveUserId = SettingsUtils.getGoogleDriveUserId(context)
        if (googleDriveClient == null) {
            // signed out
            if (googleDriveUserId != null) {
                SettingsUtils.setGoogleDriveChangeToken(
                    context,
                    googleDriveUserId, null
                )
                SettingsUtils.setGoogleDriveUserId(context, null)
                removeMedia(context, sourceType, googleDriveUserId)
            }
            return 0
        }
        val importState = buildImportState(context, sourceType, googleDriveUserId) ?: return 0
        updateImportNotification(context, sourceType)

        val changeToken = SettingsUtils.getGoogleDriveChangeToken(context, googleDriveUserId)
        if (changeToken == null && !fullScan) {
            RouteLog.info(logTag, sourceType.toString() + " first time import")
        }
        var totalImport = 0
        val newItems = ArrayList<ContentValues>()
        var playlists: MutableList<GoogleDriveClient.DriveFile>? = null

        // A null change id asks for a full listing; otherwise the saved token continues from the
        // last run.
        val changesPage = GoogleDriveClient.ChangesPage()
        changesPage.changeId = if (fullScan) null else changeToken
        // Each true return is one page filled into changesPage. The client receives the extensions
        // to report and the known remote ids.
        while (googleDriveClient!!.syncChanges(
                changesPage,
                allExtensions,
                importState.existingRemoteIds
            )
        ) {
            // This page's removed ids are deleted from the library first.
            removeMissingMedia(context, importState, changesPage.removedIds)

            for (entry in changesPage.files) {
                if (isPlaylistFile(entry.mName)) {
                    if (playlists == null) playlists = ArrayList()
                    playlists.add(entry)
                    continue
                }
                val remoteId = entry.mId
                // Remote ids are compared and stored in lowercase.
                val remoteIdLowercase = remoteId.lowercase(Locale.getDefault())
                if (importState.existingRemoteIds.contains(remoteIdLowercase)) continue
                if (hasDuplicate(context, entry.mName, entry.fileSize)) {
                    RouteLog.info(
                        logTag,
                        "skipping duplicate from " + sourceType + ": " + entry.mName
                    )
                    continue
                }

                googleDriveClient = SettingsUtils.getGoogleDriveClient(context)
                if (googleDriveClient == null) break

                if (!hasDataAccess && !SettingsUtils.canUseData(context)) {
                    RouteLog.info(
                        logTag,
                        "aborting " + sourceType + " import because !canUseData"
                    )
                    // Setting the client to null records the stop. The token is not saved for this
                    // page, the summary log is skipped, and playlists are not imported.
                    googleDriveClient = null
                    break
                }
                // The folder path comes from resolving the entry's parent id through the page.
                val item = ImportItem(
                    null,
                    entry.mName,
                    entry.fileSize,
                    null,
                    null,
                    entry.mId,
                    changesPage.resolveRootName(entry.parentId)
                )
                if (item.folderPath != null &&
                    BannedFolders.isBannedFolder(context, item.folderPath)
                ) {
                    RouteLog.info(
                        logTag, "skipping banned folder from "
                                + importState.sourceType + ": "
                                + item.folderPath + "/" + item.displayName
                    )
                    continue
                }
                if (!readCloudMetadata(importState.sourceType, item)) {
                    // The download URI comes paired with its request headers; null skips the
                    // entry.
                    item.source = googleDriveClient.getDownloadUri(entry.mId)
                    if (item.source == null) {
                        RouteLog.error(logTag, "error getting $sourceType uri: ${entry.mName}")
                        continue
                    }
                }
                val values = buildImportValues(context, importState, item)
                if (values != null) {
                    newItems.add(values)
                    importState.existingRemoteIds.add(remoteIdLowercase)
                    updateImportNotification(
                        context, sourceType, totalImport + newItems.size, 0,
                        item.displayName
                    )
                    if (newItems.size > BATCH_SIZE) {
                        totalImport += bulkInsertValues(context, newItems)
                        newItems.clear()
                    }
                }
            }

            // check loop condition, to break before updating the changeId
            if (googleDriveClient == null) break

            // save next token
            if (!fullScan || changeToken == null) {
                // Same rule as for Dropbox: a full scan that began with a saved token leaves that
                // token unchanged.
                SettingsUtils.setGoogleDriveChangeToken(
                    context,
                    googleDriveUserId, changesPage.changeId
                )
            }
            // Stops when the page reports no further page.
            if (!changesPage.hasNextPage()) break
        }
        if (newItems.size != 0) {
            totalImport += bulkInsertValues(context, newItems)
            newItems.clear()
        }
        if (googleDriveClient != null) {
            RouteLog.info(
                logTag,
                sourceType.toString() + " imported " + totalImport + " new items (" +
                        (if (fullScan || changeToken == null) "full scan" else "changes only") + ')'
            )
        }

        updateImportedCount(context, totalImport)

        // import playlists only after the library is up to date
        if (googleDriveClient != null && playlists != null) {
            // Playlists are named by file name without extension and are skipped when that name
            // exists.
            val existingPlaylists = getPlaylistIdsByName(context)
            if (existingPlaylists == null) return totalImport
            for (entry in playlists) {
                val name = FileTypes.removeExtension(entry.mName)
                if (existingPlaylists.containsValue(name)) continue
                val result = googleDriveClient.getDownloadUri(entry.mId)
                if (result == null) {
                    RouteLog.error(logTag, "error getting $sourceType uri: ${entry.mName}")
                    continue
                }
                importM3uPlaylist(context, name, result.first, result.second)
            }
        }
        return totalImport
    }

    /**
     * Imports device media known to MediaStore into the Local source when the local import setting
     * is on. Audio rows flagged as music are read sorted by album then artist, and videos only
     * while the videos screen is on. Both passes go through importFromCursor, which skips paths
     * already in the library.
     */
    fun importLocalMedia(context: Context) {
        if (!SettingsUtils.isLocalMediaImport(context)) return
        val sourceType = NGMediaStore.SourceType.Local
        val sourceId = findSourceId(context, sourceType, null) ?: return
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf("_data"),
                AUDIO_SELECTION, null, "album,artist"
            )
            // A null cursor is logged. Otherwise the inserted audio count refreshes the library
            // date.
            if (cursor == null) RouteLog.error(
                logTag,
                "google audio query returned null"
            ) else updateImportedCount(context, importFromCursor(context, cursor, sourceId))
        } finally {
            IoUtils.closeQuietly(cursor)
        }
        // Local videos are imported only while the videos screen is on.
        if (!SettingsUtils.isVideosScreenEnabled(context)) return

        // only import local videos if the screen is enabled
        try {
            cursor = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf("_data"), null, null, "title"
            )
            if (cursor == null) RouteLog.error(
                logTag,
                "google video query returned null"
            ) else importFromCursor(context, cursor, sourceId)
        } finally {
            IoUtils.closeQuietly(cursor)
        }
    }

    /**
     * Imports one OneDrive account through its delta feed, following the Google Drive import with
     * three differences. A missing user id is fetched from the drive info and saved. Entries may
     * bring their own metadata. Mid-run inserts wait at least 250 ms apart.
     */
    fun importOneDriveLibrary(context: Context, fullScan: Boolean, hasDataAccess: Boolean): Int {
        val sourceType = NGMediaStore.SourceType.OneDrive
        var oneDriveUserId = SettingsUtils.getOneDriveUserId(context)
        var oneDriveClient: OneDriveClient? = SettingsUtils.getOneDriveClient(context)
        if (oneDriveClient == null) {
            // signed out
            if (oneDriveUserId != null) {
                SettingsUtils.setOneDriveChangeToken(
                    context,
                    oneDriveUserId, null
                )
                SettingsUtils.setOneDriveUserId(context, null)
                removeMedia(context, sourceType, oneDriveUserId)
            }
            return 0
        }
        if (oneDriveUserId == null) {
            // Without drive info, or with an empty user id, the import ends with 0 and nothing is
            // saved.
            val driveInfo = oneDriveClient.getDriveInfo()
            if (driveInfo == null) {
                RouteLog.error(logTag, "error getting " + sourceType + " info")
                return 0
            }
            oneDriveUserId = driveInfo.userId
            if (TextUtils.isEmpty(oneDriveUserId)) {
                RouteLog.error(logTag, "$sourceType driveInfo has empty userId")
                return 0
            }
            SettingsUtils.setOneDriveUserId(context, oneDriveUserId)
        }
        val importState = buildImportState(context, sourceType, oneDriveUserId) ?: return 0
        updateImportNotification(context, sourceType)

        val changeToken = SettingsUtils.getOneDriveChangeToken(context, oneDriveUserId)
        if (changeToken == null && !fullScan) {
            RouteLog.info(logTag, "$sourceType first time import")
        }
        var totalImport = 0
        // Time of the last mid-run insert. Starting at 0 lets the first full batch insert at once.
        var lastTick: Long = 0
        val newItems = ArrayList<ContentValues>()
        var playlists: MutableList<OneDriveClient.DriveItem>? = null

        val deltaState = OneDriveClient.DeltaState()
        // A null delta token asks for a full listing.
        deltaState.deltaToken = if (fullScan) null else changeToken
        while (oneDriveClient!!.fetchChanges(
                deltaState,
                allExtensions,
                importState.existingRemoteIds
            )
        ) {
            removeMissingMedia(context, importState, deltaState.removedIds)

            for (entry in deltaState.files) {
                if (isPlaylistFile(entry.mName)) {
                    if (playlists == null) playlists = ArrayList()
                    playlists.add(entry)
                    continue
                }
                val remoteId = entry.mId
                val remoteIdLowercase = remoteId.lowercase(Locale.getDefault())
                if (importState.existingRemoteIds.contains(remoteIdLowercase)) continue
                if (hasDuplicate(context, entry.mName, entry.size)) {
                    RouteLog.info(
                        logTag,
                        "skipping duplicate from " + sourceType + ": " + entry.mName
                    )
                    continue
                }

                oneDriveClient = SettingsUtils.getOneDriveClient(context)
                if (oneDriveClient == null) break

                if (!hasDataAccess && !SettingsUtils.canUseData(context)) {
                    RouteLog.info(
                        logTag,
                        "aborting " + sourceType + " import because !canUseData"
                    )
                    oneDriveClient = null
                    break
                }
                val item = ImportItem(
                    null, entry.mName, entry.size, entry.mimeType,
                    entry.metadata, entry.mId, deltaState.resolveItemId(entry.parentId)
                )
                if (item.folderPath != null &&
                    BannedFolders.isBannedFolder(context, item.folderPath)
                ) {
                    RouteLog.info(
                        logTag, "skipping banned folder from "
                                + importState.sourceType + ": "
                                + item.folderPath + "/" + item.displayName
                    )
                    continue
                }
                // An entry with its own metadata skips both the cached lookup and the content URI,
                // so its source stays null. buildContentValues then uses that metadata as it is.
                if (entry.metadata == null && !readCloudMetadata(importState.sourceType, item)) {
                    item.source = entry.getContentUri()
                    if (item.source == null) {
                        RouteLog.error(logTag, "error getting $sourceType uri: ${entry.mName}")
                        continue
                    }
                }
                val values = buildImportValues(context, importState, item)
                if (values != null) {
                    newItems.add(values)
                    importState.existingRemoteIds.add(remoteIdLowercase)
                    updateImportNotification(
                        context, sourceType, totalImport + newItems.size, 0,
                        item.displayName
                    )

                    // insert items, limiting the insert to every 250ms
                    if (newItems.size > BATCH_SIZE &&
                        System.currentTimeMillis() - lastTick > 250
                    ) {
                        // For example, when rows arrive quickly they keep accumulating past 4
                        // until 250 ms have passed since the last insert. All waiting rows then go
                        // in one call.
                        totalImport += bulkInsertValues(context, newItems)
                        lastTick = System.currentTimeMillis()
                        newItems.clear()
                    }
                }
            }

            // check loop condition, to break before updating the changeId
            if (oneDriveClient == null) break

            // save next token
            if (!fullScan || changeToken == null) {
                // A full scan that began with a saved token leaves that token unchanged; otherwise
                // the new delta token is stored after each page.
                SettingsUtils.setOneDriveChangeToken(
                    context, oneDriveUserId,
                    deltaState.deltaToken
                )
            }
            if (!deltaState.hasNextPage()) break
        }
        if (newItems.size != 0) {
            totalImport += bulkInsertValues(context, newItems)
            newItems.clear()
        }
        if (oneDriveClient != null) {
            RouteLog.info(
                logTag,
                sourceType.toString() + " imported " + totalImport + " new items (" +
                        (if (fullScan || changeToken == null) "full scan" else "changes only") + ')'
            )
        }

        updateImportedCount(context, totalImport)

        // import playlists only after the library is up to date
        if (oneDriveClient != null && playlists != null) {
            val existingPlaylists = getPlaylistIdsByName(context)
            if (existingPlaylists == null) return totalImport
            for (entry in playlists) {
                val name = FileTypes.removeExtension(entry.mName)
                if (existingPlaylists.containsValue(name)) continue
                // The content URI and its headers come from the entry; null skips that playlist.
                val result = entry.getContentUri()
                if (result == null) {
                    RouteLog.error(logTag, "error getting $sourceType uri: ${entry.mName}")
                    continue
                }
                importM3uPlaylist(context, name, result.first, result.second)
            }
        }
        return totalImport
    }

    /**
     * Turns local paths into rows for sourceId and returns the number inserted. Paths inside the
     * app's offline folder or a banned folder are skipped. Each remaining file has its metadata
     * read. A signature already in the library, or earlier in this list, marks a duplicate, and a
     * duplicate whose stored file no longer exists takes over the new path.
     */
    private fun importFiles(context: Context, files: List<String>, sourceId: Long): Int {
        if (files.isEmpty()) {
            return 0
        }

        var total = 0
        // A path containing /<package>/files/offline/ is under the app's offline folder and is
        // never imported.
        val offlineDir = "/" + context.packageName + "/files/offline/"
        val ratingDao = MediaDatabase.companion.getDatabase(context).mediaDao2
        // The DAO's names for audio rows are read once and compared with signatures.
        // deferredSignatures tracks those accepted in this call, so two copies of one song in the
        // list insert once.
        val existingSignatures = ratingDao.getNamesByType(NGMediaStore.MediaType.Audio.value)
        val deferredSignatures = ArrayList<String>()
        val processed = ArrayList<ContentValues>()
        for ((i, path) in files.withIndex()) {
            try {
                if (path.contains(offlineDir)) {
                    RouteLog.d(logTag, "skipping offline folder: $path")
                    continue
                }
                val f = File(path)
                val parent = f.parent
                val folderPath = FileTypes.resolveFolderPath(context, parent)
                if (!TextUtils.isEmpty(folderPath) && BannedFolders.isBannedFolder(context, folderPath)) {
                    RouteLog.d(logTag, "skipping banned folder: ${f.path}")
                    continue
                }
                val item = ImportItem(f)
                // Metadata is read from the file here. A null result, from an unreadable file or
                // an unknown codec, skips the file.
                val values = controller.buildContentValues(context, item) ?: continue
                val signature = values.getAsString("Signature")
                // skip duplicates
                var isDupe = existingSignatures.contains(signature)
                if (!isDupe && !deferredSignatures.contains(signature)) {
                    deferredSignatures.add(signature)
                } else {
                    isDupe = true
                    // we may have orphaned local records where media was deleted from storage
                    val existingRecord = ratingDao.findByName(signature)
                    val existingPath = existingRecord?.path
                    // The record moves to the new path only when its stored path no longer exists
                    // on disk. A song moved between folders therefore keeps its existing row
                    // instead of being inserted again.
                    if (existingRecord != null && existingPath != null && !FileTypes.exists(existingPath)) {
                        // update location if it has changed
                        controller.updateLocalPath(context, existingRecord.id, path, folderPath)
                        RouteLog.d(logTag, "updated localPath on orphaned entry: signature=$signature, path=$path")
                    } else {
                        RouteLog.d(logTag, "skipping local duplicate: signature=$signature, path=$path")
                    }
                }
                if (isDupe) {
                    continue
                }
                item.artwork?.let {
                    ArtworkUtils.ArtworkService2.saveEmbeddedPicture(context, signature, it)
                }
                // add to batch insert list
                values.put("SourceId", sourceId)
                values.put("LocalPath", path)
                if (folderPath != null) {
                    values.put("FolderPath", folderPath)
                }
                processed += values
                // Progress shows the position in files and the total; for example, 12 of 40.
                updateImportNotification(context, NGMediaStore.SourceType.Local, i + 1, files.size, item.displayName)
            } catch (e: Exception) {
                RouteLog.e(logTag, "error importing audio file: $path", e)
                continue
            }
            // The batch check runs only after an accepted file, since skips use continue. Batches
            // hold 4 rows, as elsewhere.
            if (processed.size > BATCH_SIZE) {
                total += controller.bulkInsertValues(context, processed)
                processed.clear()
            }
        }
        if (processed.isNotEmpty()) {
            total += controller.bulkInsertValues(context, processed)
        }
        return total
    }

    /**
     * Imports paths found by the sync database scan into the Local source. It skips paths already
     * in the library, ignoring case, and files that isValidFile rejects.
     */
    private fun importLocalPaths(context: Context, files: List<String>) {
        val sourceId = controller.findSourceId(context, NGMediaStore.SourceType.Local, null)
                ?: return
        val existingNamesF = MediaDatabase.companion.getDatabase(context).mediaDao2.getNamesOfAlbum(sourceId).map {
            it.lowercase(Locale.getDefault())
        }
        val toImport = ArrayList<String>()
        for (path in files) {
            val fileName = path.lowercase(Locale.getDefault())
            // skip files already imported and unsupported files
            if (existingNamesF.contains(fileName) || !ArrayUtils2.isValidFile(File(path))) {
                continue
            }
            toImport += path
        }
        val imported = importFiles(context, toImport, sourceId)
        controller.updateImportedCount(context, imported)
    }

    /**
     * Downloads a remote playlist with the given headers and saves it when at least one library
     * track matches. A failed or missing response is logged, with its status code when there is
     * one. The playlist is dated with the current time.
     */
    private fun importM3uPlaylist(context: Context, name: String, uri: Uri, headers: Map<String, String>?) {
        val request = WebServiceClient(context, uri.toString())
        if (headers != null) {
            for (key in headers.keys) {
                request.addHeader(key, headers[key])
            }
        }
        val response = request.fetchRoot()
        if (response?.isSuccess != true) {
            RouteLog.e(logTag, "get $name error${if (response != null) " ${response.statusCode}" else ""}")
            return
        }
        val items = PlaylistStore.parseM3u(context, response.text)
        if (items == null) {
            RouteLog.e(logTag, "error parsing m3u playlist: $name")
        } else if (items.size == 0) {
            RouteLog.e(logTag, "m3u playlist is empty or tracks not found: $name")
        } else {
            val timestamp = System.currentTimeMillis()
            PlaylistStore.savePlaylist(context, name, items, timestamp)
        }
    }

    private fun findMediaId(database: SQLiteDatabase?, location: String): Long {
        var c: Cursor? = null
        try {
            c = database!!.query("Media", arrayOf("_id"), "Location=?", arrayOf(location), null, null, null)
            if (c != null && c.moveToNext()) {
                return c.getLong(0)
            }
        } catch (e: Exception) {
            RouteLog.e(logTag, "scanAirSyncDatabase: error looking up mediaId", e)
        } finally {
            IoUtils.closeQuietly(c)
        }

        // fall back to matching by file name
        try {
            c = database!!.query("Media", arrayOf("_id"), "Location LIKE ?", arrayOf("%/${File(location).name}"), null, null, null)
            if (c == null || !c.moveToNext()) {
                return -1L
            }
            return c.getLong(0)
        } catch (e: Exception) {
            RouteLog.e(logTag, "scanAirSyncDatabase: error looking up mediaId", e)
            return -1L
        } finally {
            IoUtils.closeQuietly(c)
        }
    }

    /**
     * Opens the cloud metadata copy for readCloudMetadata. It needs the twistpass SKU and does
     * nothing if the copy is already open. When no local file exists, it downloads
     * metadata.sqlite3 from the signed-in Firebase user's storage folder, waiting up to 30
     * seconds. No user, or a failed download, leaves database null. An existing file is reused
     * without downloading again.
     */
    private fun ensureCloudMetadataDb(context: Context) {
        if (!PremiumUtils.hasTwistpassSku(context)) {
            return
        }
        if (database != null) {
            return
        }

        val fileName = METADATA_FILENAME
        val dbFile = File(StorageLocator.getDatabaseDir(context), fileName)

        if (!FileTypes.exists(dbFile.path)) {
            val localUser = FirebaseAuth.getInstance().currentUser
            if (localUser == null) {
                return
            }
            val storageRef = FirebaseStorage.getInstance().getReference(localUser.uid).child(fileName)
            val task = storageRef.getFile(dbFile)
            try {
                Tasks.await(task, 30, TimeUnit.SECONDS)
            } catch (e: Exception) {
                RouteLog.e(logTag, "error downloading cloud metadata", e)
                return
            }
        }
    
        try {
            database = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            RouteLog.e(logTag, "error opening cloud metadata", e)
        }
    }

    /**
     * With an update object, pushes that single metadata or playlist change into the AirSync
     * database. Without one, reconciles the AirSync database and the library in both directions.
     */
    fun scanAirSyncDatabase(context: Context, `val`: Any?) {
        val contentResolver = context.contentResolver
        // Installs a finished replacement database and seeds a missing one before the file is
        // checked.
        prepareAirSyncDatabase(context)
        val dataDir = StorageLocator.getSyncDirectory(context)
        // The same database file that prepareAirSyncDatabase prepares under the sync directory.
        val dbFile = File(dataDir, "valreVel/MediaDatabase.sqlite3")
        if (!dbFile.exists()) {
            RouteLog.debug(
                logTag,
                "scanAirSyncDatabase: no db at " + dbFile.path
            )
            return
        }
        var db: SQLiteDatabase?
        try {
            db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            RouteLog.errorWithCause(
                logTag,
                "scanAirSyncDatabase: error opening " + dbFile.path, e
            )
            return
        }
        RouteLog.debug(logTag, "scanAirSyncDatabase: " + dbFile.path)
        var alteredDatabase = false
        // Push mode. A ValuesParcelable sends the changed values to the matching media row, and an
        // IdParcelable replaces the playlist's member list in the sync database. Any other type is
        // ignored. The database is closed and rescanned in finally either way.
        if (`val` != null) {
            try {
                if (`val` is ValuesParcelable) {
                    val path =
                        lookupLocalPath(context, `val`.id)
                    if (path != null) {
                        // The sync row is matched by the library item's local path. Items without
                        // a local path are skipped.
                        val mediaId = findMediaId(db, path)
                        if (mediaId != -1L) {
                            val updateInfo = StringBuilder()
                            val now = System.currentTimeMillis()
                            val modDate = MediaStoreHelper.formatDate(now)
                            // The values are copied before editing, so the parcelable's own values
                            // stay as they were.
                            val vals = ContentValues(`val`.values)
                            for (key in vals.keySet()) {
                                val `object` = vals[key]
                                val stringValue = `object`?.toString() ?: "null"
                                updateInfo.append("$key=$stringValue ")
                            }
                            // The library's star rating becomes the sync database's Rating times
                            // 20; for example, 4 stars becomes 80. The log string was built before
                            // this step, so it shows UserRating.
                            if (vals.containsKey("UserRating")) {
                                val rating = vals.getAsInteger("UserRating")!!
                                vals.remove("UserRating")
                                vals.put("Rating", rating * 20)
                            }
                            vals.put("ModificationDate", modDate)
                            val res = db!!.update(
                                "Media",
                                vals,
                                "_id=?",
                                arrayOf(mediaId.toString())
                            )
                            if (res != 1) RouteLog.error(
                                logTag, "scanAirSyncDatabase: " +
                                        "error updating track metadata in AirSync db"
                            ) else {
                                RouteLog.debug(
                                    logTag, "scanAirSyncDatabase: updated media item with " +
                                            updateInfo
                                )
                                // A successful push stores now as the sync timestamp that the full
                                // reconcile compares against.
                                AppPreferences.putLong(context, PREF_AIRSYNC_LAST_MODIFIED, now)
                                alteredDatabase = true
                            }
                        } else RouteLog.debug(
                            logTag, "scanAirSyncDatabase: media item not found " +
                                    "in AirSync db, path=" + path
                        )
                    }
                } else if (`val` is IdParcelable) {
                    // Members are matched to sync media rows by a Location suffix. Members with no
                    // match are left out.
                    val info =
                        MediaStoreHelper.getPlaylist(context, `val`.mediaId)
                    if (info != null && info.second!!.items != null) {
                        val mediaIdList =
                            java.util.ArrayList<Long?>()
                        for (entry in info.second!!.items) {
                            var cur: Cursor? = null
                            try {
                                cur = db!!.query(
                                    "Media",
                                    arrayOf("_id"),
                                    "Location LIKE ?",
                                    arrayOf("%/" + entry.f),
                                    null,
                                    null,
                                    null
                                )
                                if (cur != null && cur.moveToNext()) mediaIdList.add(cur.getLong(0))
                            } catch (e: Exception) {
                                RouteLog.errorWithCause(
                                    logTag,
                                    "scanAirSyncDatabase: error looking up mediaId", e
                                )
                            } finally {
                                IoUtils.closeCursor(cur)
                            }
                        }
                        // Nothing is written when no member matched.
                        if (mediaIdList.size > 0) {
                            var collectionId: Long = -1
                            var cur: Cursor? = null
                            try {
                                cur = db!!.query(
                                    "MediaCollections",
                                    arrayOf("_id"),
                                    "Name=?",
                                    arrayOf(info.second.name),
                                    null,
                                    null,
                                    null
                                )
                                if (cur != null && cur.moveToNext()) collectionId = cur.getLong(0)
                            } catch (e: Exception) {
                                RouteLog.errorWithCause(
                                    logTag,
                                    "scanAirSyncDatabase: error looking up collectionId", e
                                )
                            } finally {
                                IoUtils.closeCursor(cur)
                            }
                            // The collection insert or member delete, the member rows and the date
                            // update run in one transaction, so a failure leaves the old playlist
                            // as it was.
                            db!!.beginTransaction()
                            val isNew = collectionId == -1L
                            try {
                                if (isNew) {
                                    val vals = ContentValues()
                                    // A new collection gets a random signature and a Location of
                                    // music/<name>.m3u. An existing one has all its member rows
                                    // deleted before the new list is written.
                                    vals.put("Signature", UUID.randomUUID().toString())
                                    vals.put("Location", "music/" + info.second.name + ".m3u")
                                    vals.put("Name", info.second.name)
                                    vals.put(
                                        "ModificationDate",
                                        MediaStoreHelper.formatDate(info.second.dateModified.toLong())
                                    )
                                    vals.put(
                                        "ImportDate",
                                        MediaStoreHelper.formatDate(System.currentTimeMillis())
                                    )
                                    vals.put("MediaCollectionType", 0)
                                    collectionId = db!!.insert("MediaCollections", null, vals)
                                } else {
                                    db!!.delete(
                                        "MediaCollection_Media",
                                        "MediaCollectionId=?",
                                        arrayOf(collectionId.toString())
                                    )
                                }
                                // Members are written in list order with PlayOrder 0, 1, 2 and so
                                // on. One ContentValues is reused, with its MediaId and PlayOrder
                                // overwritten each time.
                                var playOrder = 0
                                val vals = ContentValues(3)
                                vals.put("MediaCollectionId", collectionId)
                                for (mediaId in mediaIdList) {
                                    vals.put("MediaId", mediaId)
                                    vals.put("PlayOrder", playOrder++)
                                    db!!.insert("MediaCollection_Media", null, vals)
                                }
                                if (!isNew) {
                                    vals.clear()
                                    vals.put(
                                        "ModificationDate",
                                        MediaStoreHelper.formatDate(info.second.dateModified.toLong())
                                    )
                                    db!!.update(
                                        "MediaCollections",
                                        vals,
                                        "_id=?",
                                        arrayOf(collectionId.toString())
                                    )
                                }
                                db!!.setTransactionSuccessful()
                                alteredDatabase = true
                                RouteLog.debug(
                                    logTag,
                                    "updated AirSync playlist with latest members"
                                )
                            } finally {
                                db!!.endTransaction()
                            }
                        } else RouteLog.debug(
                            logTag,
                            "unable to find playlist media in AirSync db"
                        )
                    }
                }
            } catch (e: Exception) {
                RouteLog.errorWithCause(
                    logTag,
                    "scanAirSyncDatabase: error pushing update to AirSync db", e
                )
            } finally {
                // The file is rescanned even when nothing changed. SyncService's start time is
                // reset only when a push was written.
                IoUtils.closeDatabase(db)
                ProviderUtils.scanFile(context, dbFile)
                if (alteredDatabase) {
                    SyncService.resetStartTime()
                }
            }
            return
        }
        // Full reconcile. newPaths collects sync rows whose absolute path was found under a
        // storage root, and importPaths collects files to import into the library.
        val newPaths = HashMap<Long, String>()
        val importPaths: MutableList<String> =
            java.util.ArrayList<String>()
        var cursor: Cursor? = null
        try {
            try {
                cursor = db!!.query(
                    "Media", arrayOf("_id", "Type", "Location"),
                    null, null, null, null, null
                )
                if (cursor != null) {
                    // An empty media table ends the reconcile early; the outer finally still
                    // closes and rescans the database.
                    if (cursor.count == 0) {
                        RouteLog.debug(
                            logTag, "scanAirSyncDatabase: no media in db"
                        )
                        return
                    }
                    val librarySubdirs =
                        StorageLocator.getStorageRoots(context)
                    val orphanedMediaIds = java.util.ArrayList<Long>()
                    while (cursor.moveToNext()) {
                        val mediaId = cursor.getLong(0)
                        val mediaType = cursor.getInt(1)
                        var resolved = false
                        val airSyncPath = cursor.getString(2)
                        // A relative location resolves against the sync directory; for example,
                        // music/a.mp3 becomes <sync dir>/music/a.mp3. Failing that, a location
                        // with the legacy prefix is tried again with the prefix removed.
                        if (!airSyncPath.startsWith("/")) {
                            val appPath = dataDir.path + "/" + airSyncPath
                            resolved = FileTypes.exists(appPath)
                            if (resolved) {
                                // Only rows whose Type is 2 are queued for import into the
                                // library.
                                if (mediaType == 2) importPaths.add(
                                    appPath
                                )
                            } else {
                                val import = LEGACY_LOCATION_PREFIX
                                if (airSyncPath.startsWith(import)) {
                                    val lp =
                                        airSyncPath.substring(import.length)
                                    val fIter =
                                        dataDir.path + "/" + lp
                                    resolved = FileTypes.exists(fIter)
                                    if (resolved) {
                                        if (mediaType == 2) importPaths.add(
                                            fIter
                                        )
                                    }
                                }
                            }
                        } else {
                            // An absolute location is looked up among the storage roots. A hit is
                            // stored in newPaths so the sync row can be updated to the found path.
                            val path = FileTypes.findInRoots(
                                airSyncPath,
                                librarySubdirs
                            )
                            if (path != null) {
                                resolved = true
                                newPaths[mediaId] = path
                                if (mediaType == 2) importPaths.add(path)
                            }
                        }
                        // Rows whose file cannot be found anywhere are deleted from the sync
                        // database below.
                        if (!resolved) {
                            RouteLog.debug(logTag, "scanAirSyncDatabase: could not find $airSyncPath")
                            orphanedMediaIds.add(mediaId)
                        }
                    }
                    if (orphanedMediaIds.size > 0) {
                        val selection =
                            EpisodeQuery.buildOrphanWhere(orphanedMediaIds)
                        if (selection != null) {
                            val res = db!!.delete("Media", selection, null)
                            RouteLog.debug(
                                logTag, "scanAirSyncDatabase: deleted $res" +
                                        " orphan items"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                RouteLog.errorWithCause(
                    logTag, "scanAirSyncDatabase: error querying media", e
                )
            } finally {
                IoUtils.closeCursor(cursor)
            }
            if (newPaths.size > 0) {
                try {
                    // All location rewrites share one transaction. A row that does not update
                    // exactly once is logged, not undone.
                    db!!.beginTransaction()
                    try {
                        val vals = ContentValues(1)
                        for (mediaId in newPaths.keys) {
                            vals.clear()
                            vals.put("Location", newPaths[mediaId])
                            val rowsUpdated = db!!.update(
                                "Media", vals, "_id=?",
                                arrayOf(mediaId.toString())
                            )
                            if (rowsUpdated != 1) {
                                RouteLog.error(
                                    logTag, ("scanAirSyncDatabase: error updating newPath for mediaId=" +
                                            mediaId)
                                )
                            }
                        }
                        db!!.setTransactionSuccessful()
                    } finally {
                        db!!.endTransaction()
                    }
                } catch (e: Exception) {
                    RouteLog.errorWithCause(
                        logTag, "scanAirSyncDatabase: error updating newPaths", e
                    )
                }
            }
            if (importPaths.size > 0) {
                importLocalPaths(context, importPaths)
            }
            val lastModified =
                AppPreferences.getLong(context, PREF_AIRSYNC_LAST_MODIFIED, 0L)
            // A zero timestamp means no reconcile has stored one yet. The library's ratings and
            // play counts are then pushed into the sync database first, with ratings times 20; for
            // example, 3 stars becomes 60.
            if (lastModified == 0L) {
                try {
                    val projection =
                        arrayOf(
                            "LocalPath",
                            "UserRating",
                            "PlayCount"
                        )
                    val additionalWhere =
                        "Type=? AND (UserRating IS NOT NULL OR PlayCount IS NOT NULL)"
                    val whereVals =
                        arrayOf(NGMediaStore.MediaType.Audio.value.toString())
                    cursor = contentResolver.query(
                        NGMediaStore.Media.CONTENT_URI, projection, additionalWhere, whereVals, null
                    )
                    if (cursor != null && cursor.count > 0) {
                        val now = System.currentTimeMillis()
                        val modDate = MediaStoreHelper.formatDate(now)
                        db!!.beginTransaction()
                        try {
                            while (cursor.moveToNext()) {
                                val path = cursor.getString(0)
                                val gotRating = cursor.getInt(1)
                                val playCount = cursor.getInt(2)
                                // cursor.getInt returns 0 for null columns, so rows with neither
                                // value are skipped.
                                if (gotRating == 0 && playCount == 0) continue
                                val mediaId = findMediaId(db, path)
                                if (mediaId == -1L) continue
                                val vals = ContentValues()
                                if (gotRating > 0) vals.put("Rating", gotRating * 20)
                                if (playCount > 0) vals.put("PlayCount", playCount)
                                vals.put("ModificationDate", modDate)
                                db!!.update(
                                    "Media", vals, "_id=?",
                                    arrayOf(mediaId.toString())
                                )
                            }
                            db!!.setTransactionSuccessful()
                        } finally {
                            db!!.endTransaction()
                        }
                    }
                } catch (e: Exception) {
                    RouteLog.errorWithCause(
                        logTag, "scanAirSyncDatabase: error querying media", e
                    )
                } finally {
                    IoUtils.closeCursor(cursor)
                }
            }
            // The newest modification date in the sync database decides whether anything needs
            // pulling into the library.
            var maxModifiedDate: Long = 0
            try {
                val sql = "SELECT MAX(ModificationDate) FROM Media"
                cursor = db!!.rawQuery(sql, null)
                if (cursor != null) {
                    if (cursor.moveToNext()) maxModifiedDate = MediaStoreHelper.parseDate(cursor.getString(0))
                }
            } catch (e: Exception) {
                RouteLog.errorWithCause(logTag, "error getting max modDate", e)
            } finally {
                IoUtils.closeCursor(cursor)
            }
            // Pull: sync rows with a rating or play count become library updates. Ratings below 20
            // are dropped and the others are divided by 20; for example, 60 gives 3 stars and 10
            // gives none. Afterwards the newest date is stored as the timestamp.
            if (maxModifiedDate > lastModified) {
                val ratingMap =
                    HashMap<String, Pair<Int?, Int>>()
                var selection = "Type=2 AND (Rating>0 OR PlayCount>0)"
                if (lastModified != 0L) {
                    selection += String.format(
                        Locale.US, " AND (ModificationDate > %d)",
                        maxModifiedDate
                    )
                }
                try {
                    cursor = db!!.query(
                        "Media",
                        arrayOf(
                            "Location",
                            "Rating",
                            "PlayCount"
                        ),
                        selection,
                        null,
                        null,
                        null,
                        null
                    )
                    if (cursor != null) {
                        if (cursor.count == 0) RouteLog.debug(
                            logTag, "scanAirSyncDatabase: no media " +
                                    "with ratings or playCounts"
                        )
                        while (cursor.moveToNext()) {
                            var rating: Int
                            val playCount: Int
                            rating = if (cursor.isNull(1)) 0 else cursor.getInt(1)
                            playCount = if (cursor.isNull(2)) 0 else cursor.getInt(2)
                            if (rating < 20) rating = 0 // don't generate a rating if it's less than one star
                            if (rating == 0 && playCount == 0) continue
                            val airSyncPath = cursor.getString(0)
                            ratingMap[airSyncPath] = Pair(rating / 20, playCount)
                        }
                    }
                } catch (e: Exception) {
                    RouteLog.errorWithCause(
                        logTag, "scanAirSyncDatabase: error querying media" +
                                " user metadata", e
                    )
                } finally {
                    IoUtils.closeCursor(cursor)
                }
                if (ratingMap.size > 0) {
                    val op =
                        java.util.ArrayList<ContentProviderOperation>()
                    for (path in ratingMap.keys) {
                        // Sync locations are matched to library rows by findIdByPath, and
                        // unmatched paths are logged and skipped. All updates go to the provider
                        // in one batch.
                        val mediaId = findIdByPath(context, path)
                        if (mediaId == -1L) {
                            RouteLog.debug(
                                logTag, "error looking up mediaId: " +
                                        path
                            )
                            continue
                        }
                        val ratingPair = ratingMap[path]
                        val vals = ContentValues(1)
                        // Zero values are left out, so the pull never clears an existing rating or
                        // count.
                        if (ratingPair!!.first != 0) vals.put("UserRating", ratingPair.first)
                        if (ratingPair.second != 0) vals.put("PlayCount", ratingPair.second)
                        val `val` =
                            ContentProviderOperation.newUpdate(NGMediaStore.Media.getMediaUriById(mediaId))
                                .withValues(vals)
                                .build()
                        op.add(`val`)
                    }
                    try {
                        contentResolver.applyBatch(NGMediaStore.authority, op)
                    } catch (e: Exception) {
                        RouteLog.errorWithCause(
                            logTag, "error applying metadata from " +
                                    "old database", e
                        )
                    }
                }
                AppPreferences.putLong(context, PREF_AIRSYNC_LAST_MODIFIED, maxModifiedDate)
            }
            // Playlist pull. Each collection with MediaCollectionType 0 updates the first library
            // playlist of the same name when the sync copy is newer, or becomes a new playlist
            // when none exists. Members are read in PlayOrder.
            try {
                cursor = db!!.query(
                    "MediaCollections",
                    arrayOf("_id", "Name", "ModificationDate"),
                    "MediaCollectionType=0",
                    null,
                    null,
                    null,
                    null
                )
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val dbId = cursor.getLong(0)
                        val name = cursor.getString(1)
                        val lastMod = MediaStoreHelper.parseDate(cursor.getString(2))
                        val info: CloudPlaylist
                        var playlistId: Long = -1
                        val list =
                            MediaStoreHelper.findPlaylistsByName(context, name)
                        if (list != null && list.size > 0) {
                            val pair = list[0]
                            playlistId = pair.first!!
                            info = pair.second!!
                            // A library playlist at least as new as the sync copy is left alone.
                            if (info.dateModified < lastMod) {
                                info.dateModified = lastMod
                            } else continue
                        } else {
                            info = CloudPlaylist()
                            info.dateModified = lastMod
                            info.dateCreated = lastMod
                            info.name = name
                        }
                        val query = SQLiteQueryBuilder()
                        query.setTables("MediaCollection_Media, Media")
                        query.appendWhere("MediaCollectionId=$dbId")
                        query.appendWhere(" AND Media._id = MediaCollection_Media.MediaId")
                        val items =
                            java.util.ArrayList<PlaylistItem>()
                        var cur: Cursor? = null
                        try {
                            cur = query.query(
                                db, arrayOf("Location"), null, null,
                                null, null, "PlayOrder ASC", null
                            )
                            if (cur != null) {
                                while (cur.moveToNext()) {
                                    val entry =
                                        PlaylistItem(null, cur.getString(0))
                                    items.add(entry)
                                }
                            }
                        } catch (e: Exception) {
                            RouteLog.errorWithCause(
                                logTag, "scanAirSyncDatabase: error querying items", e
                            )
                            // A member query error skips only this playlist.
                            continue
                        } finally {
                            IoUtils.closeCursor(cur)
                        }
                        info.items = items
                        if (playlistId == -1L) MediaStoreHelper.insertPlaylist(context, null, info) else MediaStoreHelper.updatePlaylist(
                            context, null, playlistId, info
                        )
                    }
                }
            } catch (e: Exception) {
                RouteLog.errorWithCause(
                    logTag, "scanAirSyncDatabase: error querying collections",
                    e
                )
            } finally {
                IoUtils.closeCursor(cursor)
            }
        } finally {
            // Closes and rescans the database on every path through the full reconcile, including
            // the early returns.
            IoUtils.closeDatabase(db)
            ProviderUtils.scanFile(context, dbFile)
        }
    }

    /**
     * Holds the shared state and the entry points. controller is the companion itself, so instance
     * code can call these functions through it. running, instance and pendingIntents are read and
     * written under serviceLock in dispatch, unbind and onServiceConnected.
     */
    companion object {
        // helpers
        @JvmField val controller: Companion = this
        /**
         * Result of the last bindService call. unbind calls unbindService only when it is true.
         */
        private var running: Boolean = false
        private var instance: MediaLibraryService? = null
        /**
         * Intents waiting for the first connection. Non-null from the first dispatch until
         * onServiceConnected replays them or unbind clears them.
         */
        private var pendingIntents: MutableList<Intent>? = null
        private val logTag = "MediaLibraryService"
        /**
         * Id of the foreground progress notification.
         */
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
         * Request flag bits, combined with or; for example, 1 or 2 is 3, the value of
         * playerVersion.
         */
        private val FLAG_ALLOW_CELLULAR = 1
        private val FLAG_CHECK_METADATA = 2
        private val FLAG_FULL_SCAN = 4
        /**
         * Media file extensions in lowercase, compared with the result of FileTypes.getExtension.
         */
        private val AUDIO_FILE_EXTENSIONS = arrayOf<String>("m4a", "mp3", "flac", "ogg", "opus", "wav", "aac", "wma", "m4b", "dsf", "aiff", "aifc", "aif", "s3m", "xm", "mod", "it")
        private val AUDIO_VIDEO_EXTENSIONS = arrayOf<String>("mp4", "m4v", "mkv")
        private val PLAYLIST_FILE_EXTENSIONS = arrayOf<String>("m3u", "m3u8")
        /**
         * Batches flush when their size exceeds this, so each holds 4 rows.
         */
        private val BATCH_SIZE = 3
        /**
         * Guards the connection state above, and pairs the empty-queue check in handleMessage with
         * unbind.
         */
        private val serviceLock = ReentrantLock()
        /**
         * Connection used by dispatch's bind. On connect it stores the instance and replays queued
         * intents; on disconnect it only clears the instance.
         */
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                serviceLock.lock()
                try {
                    // Queued intents are replayed and the queue cleared while serviceLock is held,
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
                    serviceLock.unlock()
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                RouteLog.info(logTag, "onServiceDisconnected")
                // running and pendingIntents are left as they are; with instance null, the next
                // dispatch queues again.
                instance = null
            }
        }
        /**
         * The what value of the one message type the worker handles.
         */
        private val MSG_HANDLE_INTENT = 1032
        /**
         * MediaStore selection that keeps only audio rows flagged as music.
         */
        private val AUDIO_SELECTION = "is_music == 1"
        /**
         * Preference holding the newest sync database modification time already handled. 0 marks a
         * reconcile that has never run.
         */
        private val PREF_AIRSYNC_LAST_MODIFIED = "AirSyncLastModificationDate2"
        /**
         * Prefix of old relative locations in the sync database. scanAirSyncDatabase strips it and
         * looks under the sync directory instead.
         */
        private val LEGACY_LOCATION_PREFIX = "android/data/com.valrevel.androidplayer/files/"
        /**
         * Preference set once the MediaStore entries under each volume's valreVel folder have been
         * deleted, so the pruning runs only once while the preference is kept.
         */
        private val PRUNED_MTP_ENTRIES = "PrunedMtpEntries"
        /**
         * Lock that keeps calls to prepareAirSyncDatabase from overlapping.
         */
        private val airSyncLock = Any()
        /**
         * Preference key holding the row count of the last uploaded metadata copy. buildSignature
         * compares against it.
         */
        val artworkAuthority = "LastMetadataCount"
        /**
         * File name of the metadata copy, both downloaded by ensureCloudMetadataDb and written by
         * buildSignature.
         */
        private val METADATA_FILENAME = "metadata.sqlite3"
        /**
         * Column projection shared by readCloudMetadata and buildSignature. The COLUMN_ constants
         * below are indexes into this array, so adding or moving a column means renumbering them.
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

        // util methods

        val playerVersion: Int
            get() = FLAG_ALLOW_CELLULAR or FLAG_CHECK_METADATA
        /**
         * playerVersion above is 3 (allow cellular, check metadata). This one is 2 (check metadata
         * only), and scanCloudStorage adds the full-scan bit to it, giving 6.
         */
        val artworkAuthorityOrVersion: Int
            get() = FLAG_CHECK_METADATA

        /**
         * Upload completion. On success the uploaded row count is stored, so buildSignature
         * rebuilds only when the count is at least that high; a failure is only logged.
         */
        fun onMetadataUploaded(ctx: Context, mediaToken: Int, t: Task<*>) {
            if (t.isSuccessful())
                AppPreferences.putInt(ctx, artworkAuthority, mediaToken)
            else
                RouteLog.error(logTag, "error uploading cloud metadata", t.getException())
        }

        // Marks collection -2 as modified and refreshes the artwork when anything changed
        private fun updateImportedCount(ctx: Context, mediaToken: Int) {
            // mediaToken is the number of rows just inserted, so a run that added nothing leaves
            // the collection date unchanged.
            if (mediaToken <= 0)
                return

            val v = ContentValues()
            val now = System.currentTimeMillis()
            v.put("DateModified", now)
            val uri = NGMediaStore.Collection.getCollectionUriById(-2L)
            ctx.getContentResolver().update(uri, v, null, null)
            ArtworkService.fetchMediaArtwork(ctx)
        }

        /**
         * Reads tags, codec, size and artwork from the item's source with DTMediaMetadataRetriever
         * and stores them in item. Returns false, leaving item's metadata unset, when the source
         * cannot be read or the audio codec is unknown. The retriever is always released.
         */
        fun loadMetadata(context: Context, item: ImportItem): Boolean {
            var success = false

            // The item must have a source. File URIs take their name from the path; other sources
            // use displayName.
            val source = item.source!!
            val isFileScheme = (source.first.scheme == ContentResolver.SCHEME_FILE)
            val fileName = if (isFileScheme) File(source.first.path).name else item.displayName
            val builder = MediaMetadataCompat.Builder()
            var codecAudio: NGMediaStore.AudioCodec = NGMediaStore.AudioCodec.Unknown
            var codec: String? = null
            var embeddedPicture: ByteArray? = null
            var size: Long = -1
            var hasVideo = false

            var albumArtist: String? = null
            var albumName: String? = null
            var year: String? = null
            var trackStr: String? = null
            var discStr: String? = null
            var duration: String? = null
            var compilation: String? = null
            var audioCodecStr: String? = null
            var discNumber: Long = -1
            var trackNumber: Long = -1

            // Extraction keys are plain strings. Missing values come back null and are skipped.
            val rDataSource = DTMediaMetadataRetriever()
            try {
                val t1 = System.currentTimeMillis()
                RouteLog.debug(MediaLibraryService.logTag, "importing: " + item.displayName)

                rDataSource.setDataSource(context, source.first, source.second)
                RouteLog.debug(MediaLibraryService.logTag, "setDataSource took " + (System.currentTimeMillis() - t1) + "ms for " + item.displayName)

                // Only Error is caught here, so an Exception from the picture step reaches the
                // outer catch and fails the whole item.
                try {
                    embeddedPicture = rDataSource.getEmbeddedPicture()
                } catch (e: Error) {
                    RouteLog.warn(MediaLibraryService.logTag, "getEmbeddedPicture error", e)
                }

                var genreName: String? = null
                var title: String? = null
                var artistName: String? = null
                var composer: String? = null
                var rating: RatingCompat? = null

                title = rDataSource.extractMetadata("title")
                if (!TextUtils.isEmpty(title))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)

                artistName = rDataSource.extractMetadata("artist")
                if (!TextUtils.isEmpty(artistName))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)

                albumName = rDataSource.extractMetadata("album")
                albumArtist = rDataSource.extractMetadata("album_artist")

                genreName = rDataSource.extractMetadata("genre")
                if (!TextUtils.isEmpty(genreName))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genreName)

                composer = rDataSource.extractMetadata("composer")
                if (!TextUtils.isEmpty(composer))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, composer)

                duration = rDataSource.extractMetadata("duration")
                year = rDataSource.extractMetadata("date")
                trackStr = rDataSource.extractMetadata("track")
                discStr = rDataSource.extractMetadata("disc")
                compilation = rDataSource.extractMetadata("compilation")
                codec = rDataSource.extractMetadata("mimetype")
                hasVideo = "1" == rDataSource.extractMetadata("has_video")
                audioCodecStr = rDataSource.extractMetadata("codec_audio")
                // An unknown or missing audio codec leaves Unknown, which rejects the file after
                // extraction.
                if(audioCodecStr!=null) {
                    codecAudio = NGMediaStore.AudioCodec.fromName(audioCodecStr)
                }
                // A size that does not parse becomes -1 and is later ignored; only a positive size
                // replaces item.size.
                val sizeStr = rDataSource.extractMetadata("size")
                if (sizeStr != null) {
                    try {
                        size = sizeStr.toLong()
                    } catch (e: Exception) {
                        size = -1
                    }
                }
                // Only whole values from 1 to 5 become a five-star user rating; anything else is
                // ignored.
                val starRating = rDataSource.extractMetadata("star_rating")
                if (starRating != null) {
                    val starRatingValue = try {
                        starRating.toInt()
                    } catch (e: Exception) {
                        null
                    }
                    if (starRatingValue != null && starRatingValue > 0 && starRatingValue <= 5) {
                        try {
                            rating =
                                RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, starRatingValue.toFloat())
                            builder.putRating(
                                MediaMetadataCompat.METADATA_KEY_USER_RATING,
                                rating
                            )
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                }

                // .m4a files reporting a video track are treated as audio
                if (hasVideo && item.displayName!!.endsWith(".m4a")) {
                    hasVideo = false
                }

                // A video without embedded art uses a frame instead, at time -1 for file URIs and
                // 0 for others. The frame is rotated when a rotation value is present and the
                // rotation returns an image.
                if (embeddedPicture == null && hasVideo) {
                    val frameTime = if (isFileScheme) -1L else 0L

                    try {
                        embeddedPicture = rDataSource.getFrameAtTime(frameTime)
                    } catch (e: Error) {
                        RouteLog.warn(MediaLibraryService.logTag, "getFrameAtTime error", e)
                    }

                    if (embeddedPicture == null) {
                        RouteLog.debug(MediaLibraryService.logTag, "failed to get frame from video: " + fileName!!)
                    } else {
                        val rotation = rDataSource.extractMetadata("rotate")
                        if (!TextUtils.isEmpty(rotation)) {
                            try {
                                val rotatedPicture = ImageUtils.rotate(embeddedPicture, Integer.valueOf(rotation))
                                if (rotatedPicture != null) {
                                    embeddedPicture = rotatedPicture
                                }
                            } catch (e: Exception) {
                                RouteLog.warn(MediaLibraryService.logTag, "error rotating embeddedPicture", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // IllegalStateException is logged at debug level and other exceptions as errors;
                // either one makes the item fail.
                if(e is IllegalStateException) {
                    RouteLog.debug(
                        MediaLibraryService.logTag,
                        String.format("error getting metadata: %s (%s)", fileName, e)
                    )
                }
                else {
                    RouteLog.error(MediaLibraryService.logTag, "error getting metadata: " + fileName!!, e)
                }
                return false
            } finally {
                rDataSource.release()
            }

            // A rejected file keeps its original fields, since nothing is written to item on this
            // path.
            if (codecAudio==NGMediaStore.AudioCodec.Unknown) {
                RouteLog.debug(MediaLibraryService.logTag, "ignoring file with unsupported codec="+audioCodecStr+", fileName=" + fileName)
                success = false
            } else {
                // Album and album artist go through normalizeTagValue; the other strings are only
                // trimmed.
                if (!TextUtils.isEmpty(albumName)) {
                    albumName = normalizeTagValue(albumName)
                }

                if (!TextUtils.isEmpty(albumArtist)) {
                    albumArtist = normalizeTagValue(albumArtist)
                }

                if (!TextUtils.isEmpty(duration)) {
                    duration = duration!!.trim { it <= ' ' }
                }

                if (!TextUtils.isEmpty(year)) {
                    year = year!!.trim { it <= ' ' }
                }

                if (!TextUtils.isEmpty(trackStr)) {
                    trackStr = trackStr!!.trim { it <= ' ' }
                }

                if (!TextUtils.isEmpty(discStr)) {
                    discStr = discStr!!.trim { it <= ' ' }
                }

                if (!TextUtils.isEmpty(duration)) {
                    try {
                        val durationLong = duration!!.toLong()
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationLong)
                    } catch (e: Exception) {
                        RouteLog.warn(MediaLibraryService.logTag, "duration parse error: " + fileName!!, e)
                    }

                }

                // Year parsing tries an ISO date-time, then yyyy-MM-dd, then a plain integer. For
                // example, 2011-05-03 gives 2011 and 1999 gives 1999. A value none of them can
                // read is logged and left out.
                if (!TextUtils.isEmpty(year)) {
                    var yearParsed: Long = -1

                    val dtFormatStrings = arrayOf("yyyy-MM-dd'T'hh:mm:ss'Z'", "yyyy-MM-dd")
                    for (dtFormatString in dtFormatStrings) {
                        try {
                            val format = SimpleDateFormat(dtFormatString)
                            val cal = Calendar.getInstance()
                            cal.time = format.parse(year!!)
                            yearParsed = cal.get(Calendar.YEAR).toLong()
                            break
                        } catch (e: Exception) {
                            // ignore
                        }

                    }

                    if (yearParsed == -1L) {
                        try {
                            yearParsed = Integer.parseInt(year!!).toLong()
                        } catch (e: Exception) {
                            RouteLog.warn(MediaLibraryService.logTag, "year parse error: " + fileName!!, e)
                        }

                    }

                    if (yearParsed != -1L)
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, yearParsed)
                }

                // disk number if we have
                if (!TextUtils.isEmpty(albumName)) {
                    // A disc marker in the album name sets the disc number and is cut from the
                    // name; for example, Greatest Hits (Disc 2) becomes Greatest Hits with disc 2.
                    // (disk is checked only when (disc is absent, and both ignore case.
                    val pDisc = albumName!!.lowercase(Locale.getDefault()).indexOf("(disc ")
                    var pDisc2 = 0
                    if (pDisc == -1) pDisc2 = albumName.lowercase(Locale.getDefault()).indexOf("(disk ")
                    val pDisc3 = if (pDisc != -1) pDisc else pDisc2
                    if (pDisc3 != -1) {
                        val pDisc3Close = albumName.indexOf(')', pDisc3)
                        if (pDisc3Close != -1) {
                            try {
                                val p = Pattern.compile("\\d+")
                                val m = p.matcher(albumName.substring(pDisc3, pDisc3Close))
                                if (m.find()) {
                                    discNumber = m.group().toInt().toLong()
                                    // A disc number of 0 or less counts as missing.
                                    if (discNumber <= 0) discNumber = -1
                                }
                            } catch (e: Exception) {
                                RouteLog.warn(MediaLibraryService.logTag, "disc from albumName parse error: " + fileName!!, e)
                                discNumber = -1
                            }

                            albumName = albumName.substring(0, pDisc3).trim { it <= ' ' }
                        }
                    }
                }

                // track number
                if (!TextUtils.isEmpty(trackStr)) {
                    // disc number
                    if (!TextUtils.isEmpty(discStr)) {
                        // A disc tag is read only when a track tag exists. It overrides the album
                        // name's disc when it parses above 0; for example, 2/3 gives 2.
                        try {
                            val pos = discStr!!.indexOf('/')
                            if (pos != -1) discStr = discStr.substring(0, pos).trim { it <= ' ' }
                            val parsedDisc = Integer.parseInt(discStr).toLong()
                            if (parsedDisc > 0) discNumber = parsedDisc
                        } catch (e: Exception) {
                            RouteLog.warn(MediaLibraryService.logTag, "disc parse error: " + fileName!!, e)
                        }

                    }
                    try {
                        // The part before a slash is the track number; for example, 5/12 gives 5.
                        // A value that does not parse leaves no track number.
                        val pos = trackStr!!.indexOf('/')
                        if (pos != -1) trackStr = trackStr.substring(0, pos).trim { it <= ' ' }
                        trackNumber = Integer.parseInt(trackStr).toLong()
                    } catch (e: Exception) {
                        RouteLog.warn(MediaLibraryService.logTag, "track parse error: " + fileName!!, e)
                        trackNumber = -1
                    }

                }

                if (discNumber != -1L)
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNumber)

                if (trackNumber != -1L)
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)

                // A compilation flag of 1 replaces the album artist with the various_artists
                // string.
                if ("1" == compilation) {
                    albumArtist = context.getString(R.string.various_artists)
                }

                if (!TextUtils.isEmpty(albumName))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)

                if (!TextUtils.isEmpty(albumArtist))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)

                // The codec is stored by value under the custom key that buildContentValues reads.
                MetadataUtils.putValue(builder,
                    "android.media.metadata.CODEC_AUDIO",
                    codecAudio.value)

                if (size > 0)
                    item.size = size

                // mimeType is always overwritten, with null when the retriever reported none.
                item.mimeType = codec
                item.hasVideo = hasVideo
                item.metadata = builder.build()
                item.artwork = embeddedPicture

                success = true
            }

            return success
        }

        /**
         * Gets the sync database ready under the lock. It installs a finished replacement, seeds a
         * missing database from the bundled asset, and prunes old MediaStore entries once. It then
         * prepares the other volumes and updates the androidPlayer marker file.
         */
        fun prepareAirSyncDatabase(context: Context) {
            synchronized(airSyncLock) {
                val syncDir = StorageLocator.getSyncDirectory(context)
                RouteLog.d(logTag, "sync dir: " + syncDir.path)
                val valreVelDir = File(syncDir, "valreVel")
                val dbFile = File(valreVelDir, "MediaDatabase.sqlite3")
                val newDbFile = File(valreVelDir, "MediaDatabase.sqlite3.new")
                val validFile = File(valreVelDir, "MediaDatabase.sqlite3.valid")
                // A .new file counts as finished only together with the .valid marker. The old
                // database is deleted and the new one renamed into place; the marker is removed
                // only when the rename succeeds.
                if (newDbFile.exists() && validFile.exists()) {
                    if (dbFile.exists()) {
                        dbFile.delete()
                    }
                    if (!newDbFile.renameTo(dbFile)) {
                        RouteLog.e(logTag, "prepAirSyncDatabase: error renaming .new database file")
                    } else {
                        RouteLog.d(logTag, "prepAirSyncDatabase: renamed .new database file")
                        validFile.delete()
                    }
                }
                if (!dbFile.exists()) {
                    if (!valreVelDir.exists() && !valreVelDir.mkdir()) {
                        RouteLog.e(logTag, "prepAirSyncDatabase: cannot create dir: " + valreVelDir.path)
                    }
                    var stream: InputStream? = null
                    try {
                        // The seed comes from assets/sql/AirSync.sqlite3. On failure the error is
                        // logged and the database stays missing, which makes scanAirSyncDatabase
                        // return early.
                        stream = context.assets.open("sql/AirSync.sqlite3")
                        if (!StorageLocator.copyToFile(stream!!, dbFile)) {
                            RouteLog.e(logTag, "prepAirSyncDatabase: error seeding " + dbFile.path)
                        }
                    } catch (e: Exception) {
                        RouteLog.exception(logTag, "prepAirSyncDatabase: error seeding AirSync db file", e)
                    } finally {
                        IoUtils.closeQuietly(stream)
                    }
                }
                if (Build.VERSION.SDK_INT >= 11 && !AppPreferences.getBoolean(context, PRUNED_MTP_ENTRIES, false)) {
                    val storageDirs = StorageLocator.getStorageDirs(context)
                    for (storageDir in storageDirs) {
                        try {
                            // The LIKE pattern matches the valreVel folder and everything under
                            // it on that volume, e.g. "/storage/x/valreVel%".
                            context.contentResolver.delete(
                                MediaStore.Files.getContentUri("external"), "_data LIKE ?",
                                arrayOf(storageDir.path + File.separator + "valreVel%")
                            )
                        } catch (e: Exception) {
                            RouteLog.exception(logTag, "prepAirSyncDatabase: error pruning MTP entries", e)
                        }
                    }
                    // The flag is set even if some deletions failed, so the pruning is not
                    // retried.
                    AppPreferences.putBoolean(context, PRUNED_MTP_ENTRIES, true)
                }
                // Rescanning each secondary valreVel folder makes marker changes made by
                // prepareSecondaryVolumes visible over MTP.
                for (volumeDir in prepareSecondaryVolumes(context)) {
                    ProviderUtils.scanFile(context, volumeDir)
                }
                try {
                    val playerFile = File(valreVelDir, "androidPlayer")
                    // A missing marker file is created empty. An existing one goes through the
                    // grow-and-restore step below and keeps its content.
                    if (!playerFile.exists()) {
                        playerFile.createNewFile()
                    } else {
                        // Grow and restore the file length so the file counts as modified
                        val randomAccessFile = RandomAccessFile(playerFile, "rw")
                        val length = randomAccessFile.length()
                        randomAccessFile.setLength(1L + length)
                        randomAccessFile.setLength(length)
                        randomAccessFile.close()
                    }
                } catch (e: Exception) {
                    RouteLog.exception(logTag, "prepAirSyncDatabase: error creating androidPlayer file", e)
                }
                ProviderUtils.scanFile(context, valreVelDir)
            }
        }

        /**
         * Trims, normalizes, and drops a repeated value. Rock;Rock gives Rock, Rock;Pop stays as
         * it is, and a value starting with a semicolon (index 0) is left alone. Only the first two
         * parts are compared, so A;A;B gives A. The value must not be null.
         */
        fun normalizeTagValue(value: String?): String {
            var result = StringUtils.normalize(value!!.trim { it <= ' ' })!!
            val separatorIndex = result.indexOf(';')
            if (separatorIndex > 0) {
                val parts = Regex(";").split(result, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A value repeated around ';' keeps only its first copy
                if (parts.size > 1 && parts[0] == parts[1]) {
                    result = result.substring(0, separatorIndex)
                }
            }
            return result
        }

        /**
         * Rebuilds the cloud metadata copy from every non-local library row and uploads it to the
         * signed-in user's Firebase storage. It needs an active premium state and a Firebase user.
         * The rebuild runs only when there is at least one row and the count is not below the last
         * uploaded count; for example, last 120 and now 100 skips it.
         */
        private fun buildSignature(context: Context) {
            if (!PremiumUtils.isActive(context)) {
                return
            }
            val user = FirebaseAuth.getInstance().currentUser ?: return
            val selectionArgs = arrayOf(NGMediaStore.SourceType.Local.value.toString())
            val mediaUri = NGMediaStore.Media.CONTENT_URI
            val count = EpisodeQuery.count(context, mediaUri, "SourceType!=?", selectionArgs)
            val lastUploadedCount = AppPreferences.getInt(context, artworkAuthority, 0)
            if (count != 0 && count >= lastUploadedCount) {
                val destinationFile = File(StorageLocator.getDataDir(context), METADATA_FILENAME)
                var cursor: Cursor? = null
                val database: SQLiteDatabase
                try {
                    // The old file is deleted, so the copy always starts empty.
                    destinationFile.delete()
                    database = SQLiteDatabase.openOrCreateDatabase(destinationFile, null)
                    if (!SQLiteUtils.tableExists(database, "Media")) {
                        database.execSQL("CREATE TABLE IF NOT EXISTS Media (\n    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n    SourceType INTEGER,\n    RemoteId TEXT,\n    LocalPath TEXT UNIQUE,\n    RemotePath TEXT,\n    Type INTEGER NOT NULL,\n    MimeType TEXT,\n    AudioCodec INTEGER,\n    Title TEXT NOT NULL,\n    ArtistName TEXT,\n    ComposerName TEXT,\n    AlbumName TEXT,\n    AlbumArtistName TEXT,\n    GenreName TEXT,\n    TrackNumber INTEGER,\n    Duration INTEGER,\n    Year INTEGER,\n    UserRating INTEGER\n);")
                    }
                } catch (e: Exception) {
                    RouteLog.exception(logTag, "error creating database", e)
                    return
                }
                try {
                    cursor = context.contentResolver.query(mediaUri, EXTENSIONS, "SourceType!=?", selectionArgs, NGMediaStore.Media.DEFAULT_SORT_ORDER)
                    if (cursor == null || cursor.count == 0) {
                        return
                    }
                    val values = ContentValues()
                    database.beginTransaction()
                    try {
                        while (cursor.moveToNext()) {
                            values.clear()
                            values.put("SourceType", cursor.getInt(COLUMN_SOURCE_TYPE))
                            values.put("RemoteId", cursor.getString(COLUMN_REMOTE_ID))
                            // Indexes 2 and 3 are the LocalPath and RemotePath columns.
                            if (!cursor.isNull(2)) {
                                values.put("LocalPath", cursor.getString(COLUMN_LOCAL_PATH))
                            }
                            if (!cursor.isNull(3)) {
                                values.put("RemotePath", cursor.getString(COLUMN_REMOTE_PATH))
                            }
                            values.put("Type", cursor.getInt(COLUMN_TYPE))
                            if (!cursor.isNull(COLUMN_MIME_TYPE)) {
                                values.put("MimeType", cursor.getString(COLUMN_MIME_TYPE))
                            }
                            values.put("AudioCodec", cursor.getInt(COLUMN_AUDIO_CODEC))
                            values.put("Title", cursor.getString(COLUMN_TITLE))
                            val artistName = cursor.getString(COLUMN_ARTIST)
                            val composerName = cursor.getString(COLUMN_COMPOSER)
                            val albumName = cursor.getString(COLUMN_ALBUM)
                            val albumArtistName = cursor.getString(COLUMN_ALBUM_ARTIST)
                            val genreName = cursor.getString(COLUMN_GENRE)
                            // The provider's <unknown> placeholder is left out, so those names
                            // stay null in the copy.
                            if ("<unknown>" != artistName) {
                                values.put("ArtistName", artistName)
                            }
                            if ("<unknown>" != composerName) {
                                values.put("ComposerName", composerName)
                            }
                            if ("<unknown>" != albumName) {
                                values.put("AlbumName", albumName)
                            }
                            if ("<unknown>" != albumArtistName) {
                                values.put("AlbumArtistName", albumArtistName)
                            }
                            if ("<unknown>" != genreName) {
                                values.put("GenreName", genreName)
                            }
                            if (!cursor.isNull(COLUMN_TRACK_NUMBER)) {
                                values.put("TrackNumber", cursor.getInt(COLUMN_TRACK_NUMBER))
                            }
                            if (!cursor.isNull(COLUMN_DURATION)) {
                                values.put("Duration", cursor.getLong(COLUMN_DURATION))
                            }
                            if (!cursor.isNull(COLUMN_YEAR)) {
                                values.put("Year", cursor.getInt(COLUMN_YEAR))
                            }
                            if (!cursor.isNull(COLUMN_USER_RATING)) {
                                values.put("UserRating", cursor.getInt(COLUMN_USER_RATING))
                            }
                            // A duplicate LocalPath breaks the UNIQUE rule and throws. The
                            // transaction then rolls back, and the rebuild ends without an upload.
                            database.insertOrThrow("Media", null, values)
                        }
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                    // The index on RemoteId and SourceType covers readCloudMetadata's RemoteId
                    // lookups.
                    database.execSQL("CREATE INDEX IF NOT EXISTS MediaRemoteIdIndex ON Media (RemoteId, SourceType);")
                } catch (e: Exception) {
                    RouteLog.exception(logTag, "error generating database", e)
                    return
                } finally {
                    IoUtils.closeQuietly(database)
                    IoUtils.closeCursor(cursor)
                }
                // The upload runs in the background; onMetadataUploaded stores count when it
                // succeeds.
                val reference = FirebaseStorage.getInstance().getReference(user.uid).child(METADATA_FILENAME)
                reference.putFile(Uri.fromFile(destinationFile)).addOnCompleteListener { task ->
                    onMetadataUploaded(context, count, task)
                }
            }
        }

        /**
         * Without a parcelable the service runs the full reconcile; with one, a single push.
         */
        fun scanAirSync(context: Context, parcelable: Parcelable?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_AIRSYNC
            if (parcelable != null) {
                intent.putExtra(EXTRA_PARCELABLE, parcelable)
            }
            dispatch(context, intent)
        }

        /**
         * A null sourceType asks for the full storage scan, and a type asks for that source's
         * cloud import. Zero flags send no extra, which reads back as 0.
         */
        fun scanStorage(context: Context, sourceType: NGMediaStore.SourceType?, flags: Int) {
            val intent = Intent(context, MediaLibraryService::class.java)
            // A source type asks for that cloud source's import, the action that reads it
            intent.action = if (sourceType != null) ACTION_SCAN_CLOUD_STORAGE else ACTION_SCAN_STORAGE
            if (sourceType != null) {
                intent.putExtra(EXTRA_SOURCE_TYPE, sourceType.ordinal)
            }
            if (flags != 0) {
                intent.putExtra(EXTRA_FLAGS, flags)
            }
            dispatch(context, intent)
        }

        fun scanLocalStorage(context: Context) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_LOCAL_STORAGE
            dispatch(context, intent)
        }

        fun exportPlaylists(context: Context, playlistId: Long?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_EXPORT_PLAYLISTS
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId)
            }
            dispatch(context, intent)
        }

        // Hands the intent to the running service, or queues it until the service is bound
        private fun dispatch(context: Context, intent: Intent) {
            // The application context is used so the binding does not depend on a caller activity.
            val applicationContext = context.applicationContext
            serviceLock.lock()
            try {
                // Three cases. When connected, the intent is posted at once. When not connected
                // and nothing is queued, the queue starts and the service is bound. When a bind is
                // already pending, the intent joins the queue.
                if (instance == null) {
                    if (pendingIntents == null) {
                        pendingIntents = mutableListOf(intent)
                        running = applicationContext.bindService(
                            Intent(applicationContext, MediaLibraryService::class.java),
                            serviceConnection, Context.BIND_AUTO_CREATE
                        )
                        if (!running) {
                            RouteLog.e(logTag, "error binding to MediaLibraryService")
                        }
                    } else {
                        pendingIntents?.add(intent)
                    }
                } else {
                    instance?.onStartCommand(intent, 0, 0)
                }
            } finally {
                serviceLock.unlock()
            }
        }

        fun scanCloudStorage(context: Context, fullRescan: Boolean) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_CLOUD_STORAGE
            // A full rescan adds FLAG_FULL_SCAN on top of artworkAuthorityOrVersion. Otherwise no flags extra is
            // sent.
            if (fullRescan) {
                // A full rescan sends 6: full scan plus check metadata.
                intent.putExtra(EXTRA_FLAGS, FLAG_FULL_SCAN or artworkAuthorityOrVersion)
            }
            dispatch(context, intent)
        }

        fun scanUri(context: Context, uri: Uri) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_URI
            intent.data = uri
            dispatch(context, intent)
        }

        // The names the screens, the provider and the cloud activities call
        fun requestScan(context: Context, fullRescan: Boolean) = scanStorage(context, null, if (fullRescan) FLAG_FULL_SCAN else 0)

        /**
         * Same as startWithSourceType.
         */
        fun requestScan(context: Context, sourceType: NGMediaStore.SourceType?, flags: Int) = startWithSourceType(context, sourceType, flags)

        // A cloud import of one source (null: all linked ones), as handleAction reads it
        fun startWithSourceType(context: Context, sourceType: NGMediaStore.SourceType?, flags: Int) {
            // Always sends both extras: the ordinal, or -1 for all sources, and the flags as
            // given.
            dispatch(context, Intent(context, MediaLibraryService::class.java).setAction(ACTION_SCAN_CLOUD_STORAGE)
                .putExtra(EXTRA_SOURCE_TYPE, sourceType?.ordinal ?: -1).putExtra(EXTRA_FLAGS, flags))
        }

        /**
         * Starts the local-only scan.
         */
        fun startWithAction(context: Context) = scanLocalStorage(context)

        // Local videos are imported only while the videos screen is on, so turning it on rescans
        fun onVideosEnabled(context: Context) = scanLocalStorage(context)

        // A library that was just created, and so is empty, gets its first import when storage can be read;
        // without the permission, granting it starts the import (requestScan)
        fun onDatabaseOpened(context: Context, created: Boolean) {
            // A new database with storage permission gets a full scan with no flags.
            if (created && ViewUtils.hasStoragePermission(context)) scanStorage(context, null, 0)
        }

        // True from the first request until the service has handled all queued intents
        fun isImporting(): Boolean = running

        /**
         * Drops the connection and clears all connection state, so the next dispatch binds again.
         * An IllegalArgumentException from unbindService, thrown when the binding is already gone,
         * is reported and ignored.
         */
        private fun unbind(context: Context) {
            val applicationContext = context.applicationContext
            serviceLock.lock()
            try {
                if (running) {
                    try {
                        applicationContext.unbindService(serviceConnection)
                    } catch (e: IllegalArgumentException) {
                        CrashReporter.getInstance().recordException(e)
                    }
                }
                pendingIntents = null
                running = false
                instance = null
            } finally {
                serviceLock.unlock()
            }
        }

        /**
         * Points an existing row at a new local path, and at a new folder path when one is given.
         * A result other than one updated row is logged.
         */
        private fun updateLocalPath(context: Context, mediaId: Long, localPath: String?, folderPath: String?) {
            val values = ContentValues(2)
            values.put("LocalPath", localPath)
            if (folderPath != null) {
                values.put("FolderPath", folderPath)
            }
            if (context.contentResolver.update(NGMediaStore.Media.getMediaUriById(mediaId), values, null, null) != 1) {
                RouteLog.e(logTag, "error updating mediaId=$mediaId with localPath=$localPath")
            }
        }

        // Returns the valreVel folders on volumes other than the sync volume
        private fun prepareSecondaryVolumes(context: Context): Array<File> {
            // For each app files dir on a volume other than the sync one, prepares a valreVel
            // folder and returns those folders. The folder goes at the volume root, or in the
            // files dir when the root cannot be used. On the sync volume only the hiddenVolume
            // marker is removed.
            val list = ArrayList<File>()
            val filesDirs = StorageLocator.getFilesDirs(context)
            val syncDir = StorageLocator.getSyncDirectory(context)
            val syncPath = syncDir.path
            for (filesDir in filesDirs) {
                val volumeRoot = StorageLocator.getVolumeRoot(context, filesDir)
                if (syncPath != volumeRoot.path && syncPath != filesDir.path) {
                    // The volume root is tried before the app files dir. The first candidate whose
                    // valreVel folder exists or can be made is used.
                    for (candidate in arrayOf(volumeRoot, filesDir)) {
                        val valreVelDir = File(candidate, "valreVel")
                        if (!valreVelDir.exists() && !valreVelDir.mkdir()) {
                            continue
                        }
                        val hiddenVolumeFile = File(valreVelDir, "hiddenVolume")
                        // Below SDK 11 the folder is marked with hiddenVolume. On newer versions
                        // hiddenVolume and androidPlayer are removed from secondary folders.
                        if (Build.VERSION.SDK_INT < 11) {
                            if (!hiddenVolumeFile.exists()) {
                                try {
                                    hiddenVolumeFile.createNewFile()
                                } catch (e: Exception) {
                                    continue
                                }
                            }
                        } else {
                            if (hiddenVolumeFile.exists()) {
                                hiddenVolumeFile.delete()
                            }
                            val playerFile = File(valreVelDir, "androidPlayer")
                            if (playerFile.exists()) {
                                playerFile.delete()
                            }
                        }
                        list.add(valreVelDir)
                        // At most one valreVel folder is returned per files dir.
                        break
                    }
                    continue
                }
                // The sync volume's folder must not carry the hiddenVolume marker.
                val hiddenVolumeFile = File(syncDir, "valreVel/hiddenVolume")
                if (hiddenVolumeFile.exists()) {
                    hiddenVolumeFile.delete()
                }
            }
            return list.toTypedArray()
        }

        /**
         * Imports the playlist files found by ProviderUtils.collectSignatures into library
         * playlists, and needs the local import setting. With auto-import on, a playlist whose
         * name exists is replaced in place; otherwise existing names are skipped. Each playlist is
         * written in one provider batch, and an error skips only that playlist.
         */
        fun importPlaylists(context: Context, scanAutoImport: Boolean) {
            if (!SettingsUtils.isLocalMediaImport(context)) return
            // Waits one second on the worker thread before reading playlists.
            SystemClock.sleep(1000)
            val existingById: HashMap<Long, String> = getPlaylistIdsByName(context) ?: return
            // With scanAutoImport only the playlist directory is searched; otherwise null is
            // passed to collectSignatures.
            val pathList = if (scanAutoImport)
                java.util.ArrayList<File>().apply {
                    add(ProviderUtils.playlistDirectory(context))
                }
            else
                null

            val signaturesByName = ProviderUtils.collectSignatures(context, pathList)
                ?: return

            val autoImport = SettingsUtils.isPlaylistAutoImport(context)

            if (!autoImport)
            // without auto-import, skip playlists that already exist
                for (existingId in existingById.values)
                    signaturesByName.remove(existingId)

            if (signaturesByName.size == 0)
            // nothing required for import
                return

            val contentResolver = context.contentResolver
            for (playlistName in signaturesByName.keys) {
                var membersUri: Uri? = null
                var collectionUri: Uri? = null

                if (autoImport) {
                    // Finds the first existing playlist with this name; its members and row are
                    // replaced below.
                    for (collectionId in existingById.keys) {
                        if (playlistName != existingById[collectionId]) continue

                        membersUri = NGMediaStore.Collection.Members.getMembersUriById(collectionId)
                        collectionUri = NGMediaStore.Collection.getCollectionUriById(collectionId)
                        break
                    }
                }

                val now = System.currentTimeMillis()

                val values = ContentValues()
                values.put("DateModified", now)

                val ops = ArrayList<ContentProviderOperation>()

                // A new playlist is inserted at once, outside the batch, and the second path
                // segment of the returned URI is read as its id. A failed insert skips the
                // playlist.
                if (collectionUri == null) {
                    values.put("Name", playlistName)
                    values.put("SortName", playlistName)
                    values.put("Type", PlaylistType.Normal.value)

                    values.put("DateAdded", now)

                    val uri = contentResolver.insert(NGMediaStore.Collection.CONTENT_URI, values)
                    if (uri == null) {
                        RouteLog.error(logTag, "error inserting playlist: $playlistName")
                        continue
                    }

                    RouteLog.debug(logTag, "created new playlist: $playlistName")

                    val collectionId = uri.pathSegments[1].toLong()
                    membersUri = NGMediaStore.Collection.Members.getMembersUriById(collectionId)
                } else {
                    // For an existing playlist the batch first deletes all members, then updates
                    // DateModified, then inserts the new members.
                    RouteLog.debug(logTag, "updating datetime on existing playlist: $playlistName")
                    // remove all existing members
                    ops.add(ContentProviderOperation.newDelete(membersUri!!).build())
                    // update the datetime
                    ops.add(ContentProviderOperation.newUpdate(collectionUri).withValues(values).build())
                }

                var i = 0
                // Members keep file order, with PlayOrder 0, 1, 2 and so on, and refer to tracks
                // by signature.
                for (sig in signaturesByName[playlistName]!!) {
                    val v = ContentValues()
                    v.put("Signature", sig)
                    v.put("PlayOrder", i)
                    ops.add(ContentProviderOperation.newInsert(membersUri!!).withValues(v).build())
                    i += 1
                }
                if (ops.size > 0) {
                    try {
                        contentResolver.applyBatch(NGMediaStore.authority, ops)
                    } catch (e: Exception) {
                        RouteLog.exception(logTag, "error importing playlist: $playlistName", e)
                    }
                }
            }
        }

        /**
         * Writes each normal playlist, or only id when it is not -1, as an .m3u file in the
         * playlist directory. Empty playlists write nothing and keep any old file.
         */
        private fun syncPlaylists(context: Context, id: Long) {
            // the folder is made on the first export
            val dest = ProviderUtils.playlistDirectory(context).apply { mkdirs() }

            val args = ArrayList<String>()
            args.add(PlaylistType.Normal.ordinal.toString())

            var where = "Type=?"
            if (id != -1L) {
                where += " AND _id=?"
                args.add(java.lang.Long.toString(id))
            }

            val cr = context.contentResolver
            val playlistCursor =
                cr.query(NGMediaStore.Collection.CONTENT_URI, arrayOf("_id", "Name"), where, args.toTypedArray(), null)

            if (null == playlistCursor) {
                RouteLog.error(logTag, "exportPlaylists null cursor")
                return
            }

            try {
                while (playlistCursor.moveToNext()) {
                    val collectionId = playlistCursor.getLong(0)
                    val playlistName = playlistCursor.getString(1)

                    val itemCursor = cr.query(NGMediaStore.Collection.Members.getMembersUriById(collectionId),
                                              arrayOf("MediaInfo.Signature", "LocalPath"),
                                              null, null,
                                              "PlayOrder")
                    if (itemCursor == null) {
                        RouteLog.error(logTag, "exportPlaylists error getting items for collection $collectionId")
                        continue
                    }

                    var writer: BufferedWriter? = null

                    try {
                        val items = itemCursor.count
                        if (0 == items) continue

                        // The file name is the sanitized playlist name plus .m3u, and any old file
                        // is replaced.
                        val destFile = File(dest, StorageLocator.sanitizeFileName(playlistName) + ".m3u")
                        if (destFile.exists()) destFile.delete()

                        writer = BufferedWriter(FileWriter(destFile))

                        // write header
                        writer.write("#EXTM3U")
                        writer.newLine()

                        // write playlist name
                        writer.write("#name=$playlistName")
                        writer.newLine()

                        var path: String?

                        while (itemCursor.moveToNext()) {
                            // Each member is two lines: #filesig=<signature>, then its local path,
                            // or an empty line when there is none. For example, #filesig=abc is
                            // followed by /Music/a.mp3.
                            val signature = itemCursor.getString(0)
                            path = itemCursor.getString(1)

                            writer.write("#filesig=$signature")
                            writer.newLine()

                            if (null == path) path = ""
                            writer.write(path)
                            writer.newLine()
                        }

                        RouteLog.debug(logTag, "exportPlaylists exported $items items to: ${destFile.path}")
                    } catch (e: Exception) {
                        RouteLog.exception(logTag, "exportPlaylists error processing items for collection $collectionId", e)
                    } finally {
                        IoUtils.closeCursor(itemCursor)
                        IoUtils.closeQuietly(writer)
                    }

                }
            } catch (e: Exception) {
                RouteLog.exception(logTag, "exportPlaylists error", e)
            } finally {
                IoUtils.closeCursor(playlistCursor)
            }

            RouteLog.debug(logTag, "exportPlaylists completed")
        }

        /**
         * Returns a map from collection id to name for normal playlists, or null if the query
         * fails. Callers test names with containsValue.
         */
        private fun getPlaylistIdsByName(context: Context): HashMap<Long, String>? {
            return EpisodeQuery.queryMap(context, NGMediaStore.Collection.CONTENT_URI, "Name",
                                         "Type=?",
                                         arrayOf(PlaylistType.Normal.value.toString()), null)
        }

        /**
         * Inserts all rows in one provider call and refreshes the artwork cache. A count that
         * differs from the list size is only logged; the returned count is what callers add up.
         */
        private fun bulkInsertValues(context: Context, values: ArrayList<ContentValues>): Int {
            val rowsInserted = context.contentResolver.bulkInsert(NGMediaStore.Media.CONTENT_URI,
                                                                  values.toTypedArray())
            if (rowsInserted != values.size) RouteLog.error(logTag, "unexpected rowsInserted=$rowsInserted")

            ArtworkService.refreshCache(context)
            return rowsInserted
        }

        /**
         * Turns an item into a library row. Missing metadata is loaded first, and a load failure
         * returns null. The codec comes from the stored codec key, else the MIME type, else the
         * file extension. Tags are normalized, a missing title comes from the file name, and the
         * signature identifies the track for duplicate checks.
         */
        private fun buildContentValues(context: Context, globalIdItem: ImportItem): ContentValues? {
            val metadataMissing = globalIdItem.metadata == null
            if (metadataMissing && !loadMetadata(context, globalIdItem)) return null

            val bundle = globalIdItem.metadata!!
            var title = bundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            var artist = bundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            var album = bundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            var albumArtist = bundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
            var genre = bundle.getString(MediaMetadataCompat.METADATA_KEY_GENRE)
            var composer = bundle.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)
            var trackNumber = bundle.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            // getLong returns 0 for absent keys, so a missing disc, track, duration or year reads
            // as 0.
            val discNumber = bundle.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)
            val duration = bundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            val userRating = bundle.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)
            val year = bundle.getLong(MediaMetadataCompat.METADATA_KEY_YEAR)

            var codec: AudioCodec?
            if (bundle.containsKey("android.media.metadata.CODEC_AUDIO")) {
                val codecId = bundle.getLong("android.media.metadata.CODEC_AUDIO")
                // The stored value is an ordinal into AudioCodec.values().
                codec = AudioCodec.values()[codecId.toInt()]
            } else {
                val codecs: HashMap<String?, AudioCodec> = hashMapOf(
                    Pair("audio/mpeg", AudioCodec.Mp3), Pair("mp3", AudioCodec.Mp3),
                    Pair("audio/aac", AudioCodec.Aac), Pair("audio/mp4", AudioCodec.Aac), Pair("m4a", AudioCodec.Aac), Pair("m4b", AudioCodec.Aac),
                    Pair("audio/wav", AudioCodec.Pcm), Pair("wav", AudioCodec.Pcm),
                    Pair("audio/aiff", AudioCodec.Pcm), Pair("aiff", AudioCodec.Pcm), Pair("aifc", AudioCodec.Pcm), Pair("aif", AudioCodec.Pcm),
                    Pair("audio/ogg", AudioCodec.Vorbis), Pair("ogg", AudioCodec.Vorbis),
                    Pair("opus", AudioCodec.Opus),
                    Pair("audio/flac", AudioCodec.Flac), Pair("flac", AudioCodec.Flac),
                    Pair("audio/x-ms-wma", AudioCodec.WmaV2), Pair("wma", AudioCodec.WmaV2)
                )

                // fallback based on mime type
                codec = codecs[globalIdItem.mimeType]
                    ?: // fallback based on extension
                    if (globalIdItem.displayName == null) null else {
                        val extension = FileTypes.getExtension(globalIdItem.displayName)
                        if (extension != null) codecs[extension] else null
                    }
            }

            // Unknown is stored when no rule matched; unlike loadMetadata, this does not reject
            // the item.
            if (codec == null) codec = AudioCodec.Unknown

            if (!TextUtils.isEmpty(title)) title = normalizeTagValue(title)
            if (!TextUtils.isEmpty(artist)) artist = normalizeTagValue(artist)
            if (!TextUtils.isEmpty(album)) album = normalizeTagValue(album)
            if (!TextUtils.isEmpty(albumArtist)) albumArtist = normalizeTagValue(albumArtist)
            if (!TextUtils.isEmpty(genre)) genre = normalizeTagValue(genre)
            if (!TextUtils.isEmpty(composer)) composer = normalizeTagValue(composer)

            if (TextUtils.isEmpty(artist)) {
                if (TextUtils.isEmpty(title)) RouteLog.debug(
                    logTag,
                    "neither title nor artist tag found: ${globalIdItem.displayName!!}"
                ) else RouteLog.debug(logTag, "no artist tag found: ${globalIdItem.displayName!!}")
            }

            // The file name up to its first dot becomes the title; for example, 01.Intro.mp3
            // becomes 01.
            if (TextUtils.isEmpty(title)) {
                // use the filename instead
                title = globalIdItem.displayName!!
                val pos = title.indexOf('.')
                if (pos != -1) title = title.substring(0, pos)
            }

            if (!TextUtils.isEmpty(genre)) genre = ProviderUtils.normalizeGenre(genre)

            // Video signatures prefer the real URI, then folder/name, then remoteId. With none of
            // those, a random UUID is used, so that item gets a new signature on every import.
            val signature = try {
                val sb = StringBuilder()
                if (globalIdItem.hasVideo) {
                    sb.append("V|")
                    if (globalIdItem.source != null)
                        sb.append(globalIdItem.source!!.first.toString())
                    else if (globalIdItem.displayName != null && globalIdItem.folderPath != null) {
                        sb.append(globalIdItem.folderPath)
                        sb.append("/")
                        sb.append(globalIdItem.displayName)
                    } else if (globalIdItem.remoteId != null)
                        sb.append(globalIdItem.remoteId)
                    else
                        sb.append(UUID.randomUUID().toString())
                } else {
                    // Audio signatures join the lowercase title, artist, album and raw track
                    // number, with <unknown> for a missing artist or album. For example,
                    // A|song|<unknown>|album|3 is built before encoding.
                    sb.append("A|")
                    sb.append(title!!.lowercase(Locale.getDefault()))
                    sb.append("|")
                    sb.append(if (TextUtils.isEmpty(artist)) "<unknown>" else artist.lowercase(Locale.getDefault()))
                    sb.append("|")
                    sb.append(if (TextUtils.isEmpty(album)) "<unknown>" else album.lowercase(Locale.getDefault()))
                    sb.append("|")
                    sb.append(trackNumber.toString())
                }

                // just the bytes of the string
                val b = sb.toString().toByteArray(Charset.forName("UTF-8"))
                // The UTF-8 bytes are encoded by ByteEncoding. An encoding error returns null and
                // skips the item.
                ByteEncoding.encode(b)
            } catch (e: Exception) {
                RouteLog.exception(logTag, "encoding error", e)
                return null
            }

            val values = ContentValues()
            values.put("Signature", signature)
            values.put("DateAdded", System.currentTimeMillis())

            if (globalIdItem.displayName != null) values.put("FileName", globalIdItem.displayName)
            // Size is written only when positive.
            if (globalIdItem.size > 0) values.put("Size", globalIdItem.size)

            values.put("Type",
                     if (globalIdItem.hasVideo) MediaType.Video.value else MediaType.Audio.value)
            values.put("MimeType", globalIdItem.mimeType)
            values.put("AudioCodec", codec.value)

            values.put("Title", title)
            values.put("SortTitle", SortKeys.toSortTitle(title))

            values.put("ArtistName", artist)
            values.put("ComposerName", composer)
            values.put("AlbumName", album)
            values.put("AlbumArtistName", albumArtist)
            values.put("GenreName", genre)

            // Disc and track share one column. For example, track 5 on disc 2 is stored as 2005,
            // and track 5 with no disc as 5. No track means no TrackNumber.
            if (trackNumber > 0) values.put("TrackNumber", trackNumber + discNumber * 1000)
            if (duration > 0) values.put("Duration", duration)
            if (year > 0) values.put("Year", year)

            if (userRating != null && userRating.ratingStyle == RatingCompat.RATING_5_STARS)
                values.put("UserRating", userRating.starRating.toInt())

            // Flags is 0x3 when collectionId is set, 0x5 when metadata was loaded here, and 0x1
            // when it was already present.
            val flags = if (globalIdItem.collectionId != null) 0x3 else if (metadataMissing) 0x5 else 0x1
            values.put("Flags", flags.toLong())

            return values
        }

        /**
         * Builds an absolute, slash-separated path. For example, (null, a.mp3) gives /a.mp3 and
         * (Music/Rock, a.mp3) gives /Music/Rock/a.mp3.
         */
        private fun joinPath(path: String?, child: String?): String {
            var dirPath = path ?: "/"
            if (!dirPath.startsWith("/")) dirPath = "/$dirPath"
            if (!dirPath.endsWith("/")) dirPath += "/"
            return dirPath + child
        }

        /**
         * Finds the source row for a type and account name. It tries a row with that Info first,
         * then a row of the type with no Info, and otherwise inserts a new row with the name.
         * Returns null only when the insert fails.
         */
        private fun findSourceId(context: Context, sourceType: SourceType, name: String?): Long? {
            val sourceUri = Uri.parse(NGMediaStore.getRootUri() + "source")
            val type = sourceType.value.toString()

            var sourceId = name?.let { EpisodeQuery.queryMap(context, sourceUri, "Info", "Type=? AND Info=?", arrayOf(type, it), null)?.keys?.firstOrNull() }

            // A named request also falls back to an unnamed row of the same type. Local callers
            // always pass null and land here.
            if (sourceId == null) sourceId = EpisodeQuery.queryMap(context, sourceUri, "Info", "Type=? AND Info IS NULL", arrayOf(type), null)?.keys?.firstOrNull()

            if (sourceId == null) {
                val source = ContentValues()
                source.put("Type", sourceType.value)
                if (name != null) source.put("Info", name)
                // ContentUris.parseId reads the new row id from the returned URI; a null URI gives
                // -1.
                sourceId = context.contentResolver.insert(sourceUri, source)?.let { ContentUris.parseId(it) } ?: -1L
            }

            if (sourceId == -1L) {
                RouteLog.error(logTag, "error getting sourceId")
                return null
            }

            return sourceId
        }

        /** Returns the media item's local path, or null if it isn't found or the lookup fails. */
        fun lookupLocalPath(context: Context, mediaId: Long): String? {
            var c: Cursor? = null
            val resolver = context.contentResolver
            try {
                c = resolver.query(NGMediaStore.Media.CONTENT_URI, arrayOf("LocalPath"),
                        "_id=?",
                        arrayOf(mediaId.toString()), null)
                return if (c != null && c.moveToNext()) c.getString(0) else null
            } catch (e: Exception) {
                RouteLog.error(logTag, "error looking up local media path", e)
            } finally {
                IoUtils.close(c)
            }
            return null
        }

        /**
         * Returns the first library row whose LocalPath matches, or -1. The path is used as a LIKE
         * pattern.
         */
        fun findIdByPath(context: Context, path: String): Long {
            var path = path
            val resolver = context.getContentResolver()
            var c: Cursor? = null
            try {
                if (!path.contains("/")) { // bare file name: match it in any directory
                    path = "%/$path"
                }
                c = resolver.query(NGMediaStore.Media.CONTENT_URI, arrayOf("_id"),
                        "LocalPath LIKE ?",
                        arrayOf(path), null, null) ?: return -1
                if (c.moveToNext()) {
                    return c.getLong(0)
                }
            } finally {
                IoUtils.close(c)
            }
            return -1
        }
    }
}
