package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.provider.MediaStore
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.ProviderUtils
import com.valreVel.util.SQLiteUtils
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import unnamed.AppPreferences
import unnamed.EpisodeQuery
import unnamed.IoUtils
import unnamed.KParcelable
import unnamed.PremiumUtils
import unnamed.RouteLog
import unnamed.StorageLocator
import unnamed.StringUtils
import unnamed.u01
import unnamed.v11

/**
 * Callers start work through the companion helpers. These bind to the service and feed intents to
 * onStartCommand rather than calling startService.
 */
class MediaLibraryService : Service(), Handler.Callback {
    private var wakeLock: PowerManager.WakeLock? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var database: SQLiteDatabase? = null

    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    class Marker

    class ExistingItems(
        val id: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: List<String>,
        val existingRemoteIds: List<String>
    )

    /**
     * Carries only mediaId. writeToParcel and the private parcel constructor must write and read
     * the same single long.
     */
    class ParcelableId(val mediaId: Long) : KParcelable {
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

    companion object {

        fun prepAirSyncDatabase(context: Context) {
            synchronized(airSyncLock) {
                val syncDir = StorageLocator.getSyncDir(context)
                RouteLog.d(logTag, "sync dir: " + syncDir.path)
                val valreVelDir = File(syncDir, "valreVel")
                val dbFile = File(valreVelDir, "MediaDatabase.sqlite3")
                val newDbFile = File(valreVelDir, "MediaDatabase.sqlite3.new")
                val validFile = File(valreVelDir, "MediaDatabase.sqlite3.valid")
                // The .valid marker means the .new file was fully written. The marker is deleted
                // only after a successful rename, so a failed rename is retried on the next call.
                if (newDbFile.exists() && validFile.exists()) {
                    // The old file is removed first because renameTo can fail when the target
                    // already exists.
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
                // Seeds a fresh database from the bundled asset only when no database file is left
                // after the swap.
                if (!dbFile.exists()) {
                    if (!valreVelDir.exists() && !valreVelDir.mkdir()) {
                        RouteLog.e(logTag, "prepAirSyncDatabase: cannot create dir: " + valreVelDir.path)
                    }
                    var stream: InputStream? = null
                    try {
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
                // Runs once per install. The preference is set even if a per-volume delete threw,
                // so failed volumes are not retried.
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
                    AppPreferences.putBoolean(context, PRUNED_MTP_ENTRIES, true)
                }
                // Rescanning each secondary valreVel folder makes marker changes made by
                // prepareSecondaryVolumes visible over MTP.
                for (volumeDir in prepareSecondaryVolumes(context)) {
                    ProviderUtils.scanFile(context, volumeDir)
                }
                try {
                    val playerFile = File(valreVelDir, "androidPlayer")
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
                // Rescanned last so the androidPlayer change and the database file are both picked
                // up.
                ProviderUtils.scanFile(context, valreVelDir)
            }
        }

        fun normalizeTagValue(value: String?): String {
            // A null value throws here. The trim removes every leading and trailing char <= ' ',
            // including control chars.
            var result = StringUtils.normalize(value!!.trim { it <= ' ' })!!
            val separatorIndex = result.indexOf(';')
            // A ';' at index 0 is left as is. Only the first two parts are compared, so
            // "Rock;Rock;Pop" becomes "Rock" while "Rock;Pop" is unchanged.
            if (separatorIndex > 0) {
                val parts = Regex(";").split(result, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A value repeated around ';' keeps only its first copy
                if (parts.size > 1 && parts[0] == parts[1]) {
                    result = result.substring(0, separatorIndex)
                }
            }
            return result
        }

        private fun buildSignature(context: Context) {
            // Runs only for an active premium user who is signed in; otherwise nothing is built or
            // uploaded.
            if (!PremiumUtils.isActive(context)) {
                return
            }
            val user = FirebaseAuth.getInstance().i() ?: return
            val selectionArgs = arrayOf(NGMediaStore.SourceType.Local.value.toString())
            val mediaUri = NGMediaStore.Media.contentUri
            val count = EpisodeQuery.count(context, mediaUri, "SourceType!=?", selectionArgs)
            val lastUploadedCount = AppPreferences.getInt(context, uploadedCountKey, 0)
            // Uploads only when there are non-local items and the count has not fallen below the
            // last uploaded count. For example, 120 after 150 is skipped.
            if (count != 0 && count >= lastUploadedCount) {
                val destinationFile = File(StorageLocator.getDataDir(context), METADATA_FILENAME)
                var cursor: Cursor? = null
                val database: SQLiteDatabase
                try {
                    // The file is deleted first so each upload starts from an empty database
                    // rather than adding to an old one.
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
                    cursor = context.contentResolver.query(mediaUri, mediaColumns, "SourceType!=?", selectionArgs, NGMediaStore.Media.defaultSort)
                    if (cursor == null || cursor.count == 0) {
                        return
                    }
                    val values = ContentValues()
                    // All rows go in one transaction. A failed insert rolls everything back, and
                    // the catch below returns without uploading.
                    database.beginTransaction()
                    try {
                        while (cursor.moveToNext()) {
                            values.clear()
                            values.put("SourceType", cursor.getInt(columnSourceType))
                            values.put("RemoteId", cursor.getString(columnRemoteId))
                            if (!cursor.isNull(2)) {
                                values.put("LocalPath", cursor.getString(columnLocalPath))
                            }
                            if (!cursor.isNull(3)) {
                                values.put("RemotePath", cursor.getString(columnRemotePath))
                            }
                            values.put("Type", cursor.getInt(columnType))
                            if (!cursor.isNull(columnMimeType)) {
                                values.put("MimeType", cursor.getString(columnMimeType))
                            }
                            values.put("AudioCodec", cursor.getInt(columnAudioCodec))
                            values.put("Title", cursor.getString(columnTitle))
                            val artistName = cursor.getString(columnArtist)
                            val composerName = cursor.getString(columnComposer)
                            val albumName = cursor.getString(columnAlbum)
                            val albumArtistName = cursor.getString(columnAlbumArtist)
                            val genreName = cursor.getString(columnGenre)
                            // "<unknown>" placeholders are left out so those columns stay NULL.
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
                            if (!cursor.isNull(columnTrackNumber)) {
                                values.put("TrackNumber", cursor.getInt(columnTrackNumber))
                            }
                            if (!cursor.isNull(columnDuration)) {
                                values.put("Duration", cursor.getLong(columnDuration))
                            }
                            if (!cursor.isNull(columnYear)) {
                                values.put("Year", cursor.getInt(columnYear))
                            }
                            if (!cursor.isNull(columnUserRating)) {
                                values.put("UserRating", cursor.getInt(columnUserRating))
                            }
                            // Throws on a duplicate LocalPath because of the UNIQUE constraint,
                            // which aborts the whole export.
                            database.insertOrThrow("Media", null, values)
                        }
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                    // The index is built after the bulk insert so it is not updated row by row.
                    database.execSQL("CREATE INDEX IF NOT EXISTS MediaRemoteIdIndex ON Media (RemoteId, SourceType);")
                } catch (e: Exception) {
                    RouteLog.exception(logTag, "error generating database", e)
                    return
                } finally {
                    // The database is closed before the upload starts, so the file is complete
                    // when it is read.
                    IoUtils.closeQuietly(database)
                    IoUtils.closeCursor(cursor)
                }
                val reference = v11.f().m(user.t0()).c(METADATA_FILENAME)
                // The callback gets the count computed before the export, not a recount.
                reference.n(Uri.fromFile(destinationFile)).c { task ->
                    onMetadataUploaded(context, count, task)
                }
            }
        }

        fun scanAirSync(context: Context, parcelable: Parcelable?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_AIRSYNC
            // With no parcelable, the intent carries no EXTRA_PARCELABLE at all.
            if (parcelable != null) {
                intent.putExtra(EXTRA_PARCELABLE, parcelable)
            }
            dispatch(context, intent)
        }

        fun scanStorage(context: Context, sourceType: NGMediaStore.SourceType?, flags: Int) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_STORAGE
            // Extras are added only for non-default values. A null source type or zero flags
            // leaves them absent.
            if (sourceType != null) {
                intent.putExtra(EXTRA_SOURCE_TYPE, sourceType.value)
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
            val applicationContext = context.applicationContext
            // The instance check, queueing and bind all happen under serviceLock, so an intent
            // cannot slip between a pending bind and its delivery.
            serviceLock.lock()
            try {
                if (instance == null) {
                    // Only the first queued intent starts a bind. Later ones are appended while
                    // that bind is pending.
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
                    // Once bound, the intent runs on the caller's thread through onStartCommand
                    // with zero flags and startId.
                    instance?.onStartCommand(intent, 0, 0)
                }
            } finally {
                serviceLock.unlock()
            }
        }

        fun scanCloudStorage(context: Context, fullRescan: Boolean) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_CLOUD_STORAGE
            // A full rescan adds FLAG_FULL_RESCAN on top of scanFlags. Otherwise no flags extra is
            // sent.
            if (fullRescan) {
                intent.putExtra(EXTRA_FLAGS, FLAG_FULL_RESCAN or scanFlags)
            }
            dispatch(context, intent)
        }

        fun scanUri(context: Context, uri: Uri) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_URI
            intent.data = uri
            dispatch(context, intent)
        }

        private fun unbind(context: Context) {
            val applicationContext = context.applicationContext
            serviceLock.lock()
            try {
                if (running) {
                    try {
                        applicationContext.unbindService(serviceConnection)
                    } catch (e: IllegalArgumentException) {
                        u01.a().d(e)
                    }
                }
                // Clearing all three fields lets the next dispatch start a new bind.
                pendingIntents = null
                running = false
                instance = null
            } finally {
                serviceLock.unlock()
            }
        }

        private fun updateLocalPath(context: Context, mediaId: Long, localPath: String?, folderPath: String?) {
            val values = ContentValues(2)
            // LocalPath is written even when null, which clears the column. FolderPath is only
            // written when given.
            values.put("LocalPath", localPath)
            if (folderPath != null) {
                values.put("FolderPath", folderPath)
            }
            // Anything other than exactly one updated row is logged. No exception is raised.
            if (context.contentResolver.update(NGMediaStore.Media.contentUriForId(mediaId), values, null, null) != 1) {
                RouteLog.e(logTag, "error updating mediaId=$mediaId with localPath=$localPath")
            }
        }

        // Returns the valreVel folders on volumes other than the sync volume
        private fun prepareSecondaryVolumes(context: Context): Array<File> {
            val list = ArrayList<File>()
            val filesDirs = StorageLocator.getFilesDirs(context)
            val syncDir = StorageLocator.getSyncDir(context)
            val syncPath = syncDir.path
            for (filesDir in filesDirs) {
                val volumeRoot = StorageLocator.getVolumeRoot(context, filesDir)
                // A files dir counts as secondary only if neither its volume root nor the dir
                // itself is the sync dir.
                if (syncPath != volumeRoot.path && syncPath != filesDir.path) {
                    // The volume root is tried before the app files dir. The first candidate whose
                    // valreVel folder exists or can be made is used.
                    for (candidate in arrayOf(volumeRoot, filesDir)) {
                        val valreVelDir = File(candidate, "valreVel")
                        if (!valreVelDir.exists() && !valreVelDir.mkdir()) {
                            continue
                        }
                        val hiddenVolumeFile = File(valreVelDir, "hiddenVolume")
                        // Below SDK 11 a hiddenVolume marker is created. From 11 on, both marker
                        // files are removed from secondary volumes.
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
                // On the sync volume a stale hiddenVolume marker is removed. This runs for every
                // files dir that matches the sync path.
                val hiddenVolumeFile = File(syncDir, "valreVel/hiddenVolume")
                if (hiddenVolumeFile.exists()) {
                    hiddenVolumeFile.delete()
                }
            }
            return list.toTypedArray()
        }
    }
}
