package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.provider.MediaStore
import android.text.TextUtils
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.BannedFolders
import com.valreVel.providers.NGMediaStore
import com.valreVel.storage.OneDriveClient
import java.io.File
import java.util.Locale
import unnamed.FileTypes
import unnamed.GoogleDriveClient
import unnamed.IoUtils
import unnamed.KParcelable
import unnamed.RouteLog
import unnamed.powerManager

/**
 * Service that runs library imports on its own HandlerThread. A partial wake lock is held from
 * onCreate to onDestroy, so the device stays awake while work is queued.
 */
class MediaLibraryService : Service(), android.os.Handler.Callback {
    lateinit var wakeLock: PowerManager.WakeLock
    @JvmField
    var database: SQLiteDatabase? = null
    lateinit var handlerThread: HandlerThread
    lateinit var backHandler: Handler

    inner class LocalBinder : Binder() {
        fun getService(): MediaLibraryService {
            return this@MediaLibraryService
        }
    }

    class Marker

    class ExistingItems(
        val mediaId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: MutableList<String>
    )

    /**
     * Parcels only mediaId as a single long. The write in writeToParcel and the read in the Parcel
     * constructor must stay in the same order.
     */
    class ParcelableId : KParcelable {
        @JvmField
        val mediaId: Long

        constructor(mediaId: Long) {
            this.mediaId = mediaId
        }

        /**
         * Reached only through CREATOR when unparceling.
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

    fun importMediaFromFolder(context: Context, file: File) {
        RouteLog.info(logTag, "importMediaFromFolder: " + file.path)
        val sourceId = findSourceId(context, NGMediaStore.SourceType.Local, null) ?: return
        // Paths are lowercased with the default locale so the lookup in traverseFolder is
        // case-insensitive. Both sides must use the same locale.
        val existingPaths = MediaDatabase.getInstance(context).mediaDao().getPathsForSource(sourceId)
            .map { it.lowercase(Locale.getDefault()) }
        val newFiles = ArrayList<String>()
        val playlistFiles = ArrayList<String>()
        traverseFolder(context, file, existingPaths, newFiles, playlistFiles)
        RouteLog.info(logTag, "importMediaFromFolder: found " + newFiles.size + " new files")
        val imported = importFilePaths(context, newFiles, sourceId)
        updateImportedCount(context, imported)
        if (playlistFiles.size > 0) {
            val existingPlaylists = existingNames(context)
            if (existingPlaylists != null) {
                for (path in playlistFiles) {
                    val playlistFile = File(path)
                    // A playlist file is skipped when a playlist with its name, minus the
                    // extension, already exists. If existingNames returns null, no playlists are
                    // imported.
                    if (existingPlaylists.containsValue(FileTypes.stripExtension(playlistFile.name))) continue
                    importPlaylistFile(context, playlistFile)
                }
            }
        }
    }

    fun traverseFolder(
        context: Context,
        file: File,
        existingPaths: List<String>,
        newFiles: ArrayList<String>,
        playlistFiles: ArrayList<String>
    ) {
        // Each recursive call has its own catch, so an error in one subfolder is logged and its
        // siblings are still scanned. If listFiles returns null for an unreadable folder, the loop
        // throws here and that folder is skipped.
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

    override fun onCreate() {
        super.onCreate()
        RouteLog.info(logTag, "onCreate")
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            getString(com.zendesk.sdk.R.string.app_name) + ":MediaLibrary"
        )
        // Acquired without a timeout, so it stays held until the release in onDestroy.
        wakeLock.acquire()
        handlerThread = HandlerThread(logTag)
        handlerThread.start()
        backHandler = Handler(handlerThread.looper, this)
    }

    override fun onDestroy() {
        // quit drops messages that have not been handled yet, so queued intents are discarded on
        // destroy.
        handlerThread.quit()
        IoUtils.closeQuietly(database)
        database = null
        stopForeground(true)

        try {
            // release throws if the lock is no longer held, which is why it is wrapped.
            wakeLock.release()
        } catch (e: Exception) {
            RouteLog.error(logTag, "WakeLock release error", e)
        }

        RouteLog.info(logTag, "onDestroy")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        RouteLog.info(logTag, "onStartCommand: startId=$startId intent=$intent")
        // Every start request is queued with startId in arg1. Requests are handled one at a time,
        // in arrival order, on handlerThread.
        backHandler.sendMessage(backHandler.obtainMessage(MSG_HANDLE_INTENT, startId, 0, intent))
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Returns the number of rows inserted. With no client, a stored user id means the account was
     * signed out: its change token, its id and its media are all removed.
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
        // A null import state ends the import before any notification is shown.
        val importState = buildImportState(context, sourceType, googleDriveUserId) ?: return 0
        updateImportNotification(context, sourceType)

        val changeToken = SettingsUtils.getGoogleDriveChangeToken(context, googleDriveUserId)
        if (changeToken == null && !fullScan) {
            RouteLog.info(logTag, sourceType.toString() + " first time import")
        }
        var totalImport = 0
        val newItems = ArrayList<ContentValues>()
        var playlists: MutableList<GoogleDriveClient.DriveFile>? = null

        val changesPage = GoogleDriveClient.ChangesPage()
        // A full scan starts with a null token and lists everything. Otherwise the scan resumes
        // from the stored token, and a null stored token also lists everything.
        changesPage.changeId = if (fullScan) null else changeToken
        while (googleDriveClient!!.syncChanges(
                changesPage,
                allExtensions(),
                importState.existingRemoteIds
            )
        ) {
            // Removals on each page are applied before that page's additions.
            removeDeletedItems(context, importState, changesPage.removedIds)

            for (entry in changesPage.files) {
                if (isPlaylistFile(entry.mName)) {
                    if (playlists == null) playlists = ArrayList()
                    playlists.add(entry)
                    continue
                }
                val remoteId = entry.mId
                val remoteIdLowercase = remoteId.lowercase(Locale.getDefault())
                // Remote ids are compared in lowercase. This id is added in the same form once it
                // is queued, so later pages skip it.
                if (importState.existingRemoteIds.contains(remoteIdLowercase)) continue
                if (hasDuplicate(context, entry.mName, entry.fileSize)) {
                    RouteLog.info(
                        logTag,
                        "skipping duplicate from " + sourceType + ": " + entry.mName
                    )
                    continue
                }

                // The client is fetched again for each new item, so signing out mid-import stops
                // the loop. A null client afterwards also skips the token save and the playlist
                // import.
                googleDriveClient = SettingsUtils.getGoogleDriveClient(context)
                if (googleDriveClient == null) break

                if (!hasDataAccess && !SettingsUtils.canUseData(context)) {
                    RouteLog.info(
                        logTag,
                        "aborting " + sourceType + " import because !canUseData"
                    )
                    // The client is nulled so the abort takes the same path as a sign-out, and the
                    // token for this page is not saved.
                    googleDriveClient = null
                    break
                }
                val item = ImportItem(
                    null,
                    entry.mName,
                    entry.fileSize,
                    null,
                    null,
                    entry.mId,
                    changesPage.resolveRootName(entry.parentId)
                )
                // Items in banned folders are not added to existingRemoteIds, so they are checked
                // again on every run.
                if (item.getFolder() != null &&
                    BannedFolders.isBannedFolder(context, item.getFolder())
                ) {
                    RouteLog.info(
                        logTag, "skipping banned folder from "
                                + importState.sourceType + ": "
                                + item.getFolder() + "/" + item.getDisplayName()
                    )
                    continue
                }
                // A download uri is requested only when no cached uri exists. A null uri skips the
                // item.
                if (!hasCachedUri(importState.sourceType, item)) {
                    item.setSource(googleDriveClient.getDownloadUri(entry.mId))
                    if (item.getSource() == null) {
                        RouteLog.error(logTag, "error getting $sourceType uri: ${entry.mName}")
                        continue
                    }
                }
                val values = createContentValues(context, importState, item)
                if (values != null) {
                    newItems.add(values)
                    importState.existingRemoteIds.add(remoteIdLowercase)
                    updateImportNotification(
                        context, sourceType, totalImport + newItems.size, 0,
                        item.getDisplayName()
                    )
                    // The flush happens when the list exceeds BATCH_SIZE, so each batch holds
                    // BATCH_SIZE + 1 items.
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
                SettingsUtils.setGoogleDriveChangeToken(
                    context,
                    googleDriveUserId, changesPage.changeId
                )
            }
            if (!changesPage.hasNextPage()) break
        }
        // Items gathered before an abort are still inserted.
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

        // Runs even after an abort, with whatever was inserted.
        updateImportedCount(context, totalImport)

        // import playlists only after the library is up to date
        if (googleDriveClient != null && playlists != null) {
            val existingPlaylists = existingNames(context)
            // Without the existing names no playlists are imported, but the media count is still
            // returned.
            if (existingPlaylists == null) return totalImport
            for (entry in playlists) {
                val name = FileTypes.stripExtension(entry.mName)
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

    fun importLocalMedia(context: Context) {
        // The audio query is ordered by album, then artist. Only the audio import adds to the
        // imported count.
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
            if (cursor == null) RouteLog.error(
                logTag,
                "google audio query returned null"
            ) else updateImportedCount(context, importFromCursor(context, cursor, sourceId))
        } finally {
            // The same cursor variable is reused for the video query, so it must be closed here
            // first.
            IoUtils.closeQuietly(cursor)
        }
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
     * Same flow as the Google Drive import. The differences are that a missing user id is looked
     * up from the drive info and stored before importing, and that uris come from the item itself.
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
            val driveInfo = oneDriveClient.getDriveInfo()
            if (driveInfo == null) {
                RouteLog.error(logTag, "error getting " + sourceType + " info")
                return 0
            }
            oneDriveUserId = driveInfo.userId
            // An empty id would key the change token and source under nothing, so the import stops
            // here.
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
        var lastTick: Long = 0
        val newItems = ArrayList<ContentValues>()
        var playlists: MutableList<OneDriveClient.DriveItem>? = null

        val deltaState = OneDriveClient.DeltaState()
        deltaState.deltaToken = if (fullScan) null else changeToken
        while (oneDriveClient!!.fetchChanges(
                deltaState,
                allExtensions(),
                importState.existingRemoteIds
            )
        ) {
            removeDeletedItems(context, importState, deltaState.removedIds)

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
                if (item.getFolder() != null &&
                    BannedFolders.isBannedFolder(context, item.getFolder())
                ) {
                    RouteLog.info(
                        logTag, "skipping banned folder from "
                                + importState.sourceType + ": "
                                + item.getFolder() + "/" + item.getDisplayName()
                    )
                    continue
                }
                // Items that carry metadata skip the uri lookup entirely.
                if (entry.metadata == null && !hasCachedUri(importState.sourceType, item)) {
                    item.setSource(entry.getContentUri())
                    if (item.getSource() == null) {
                        RouteLog.error(logTag, "error getting $sourceType uri: ${entry.mName}")
                        continue
                    }
                }
                val values = createContentValues(context, importState, item)
                if (values != null) {
                    newItems.add(values)
                    importState.existingRemoteIds.add(remoteIdLowercase)
                    updateImportNotification(
                        context, sourceType, totalImport + newItems.size, 0,
                        item.getDisplayName()
                    )

                    // insert items, limiting the insert to every 250ms
                    if (newItems.size > BATCH_SIZE &&
                        System.currentTimeMillis() - lastTick > 250
                    ) {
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
                SettingsUtils.setOneDriveChangeToken(
                    context, oneDriveUserId,
                    deltaState.deltaToken
                )
            }
            // The token was saved before this check, so a run that stops between pages resumes at
            // the next page.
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
            val existingPlaylists = existingNames(context)
            if (existingPlaylists == null) return totalImport
            for (entry in playlists) {
                val name = FileTypes.stripExtension(entry.mName)
                if (existingPlaylists.containsValue(name)) continue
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
}
