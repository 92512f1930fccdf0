package com.valreVel.cloudPlayer

import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.TrafficStats
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.text.TextUtils
import android.util.Pair
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.MediaStoreHelper
import com.valreVel.providers.NGMediaStore
import com.valreVel.storage.DropboxActivity
import com.dropbox.core.BadRequestException
import com.dropbox.core.DbxApiException
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.RateLimitException
import com.dropbox.core.v2.files.GetTemporaryLinkErrorException
import java.io.File
import java.util.Locale
import unnamed.ArrayUtils2
import unnamed.DefaultParcelable
import unnamed.FileTypes
import unnamed.RouteLog
import unnamed.bu1
import unnamed.ga1
import unnamed.nz0
import unnamed.qk0
import unnamed.ue2
import unnamed.xe2

class MediaLibraryService : Service(), Handler.Callback {

    inner class LocalBinder : Binder() {
        fun getService(): MediaLibraryService = this@MediaLibraryService
    }

    class Marker

    /**
     * existingRemoteIds is mutable because the import adds each newly built path to it.
     */
    class ExistingItems(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: List<String>,
        val existingRemoteIds: MutableList<String>
    )

    class IdParcel(val id: Long) : DefaultParcelable {

        /**
         * The id is read in the same order writeToParcel writes it: a single long.
         */
        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<IdParcel> = object : Parcelable.Creator<IdParcel> {
                override fun createFromParcel(source: Parcel): IdParcel = IdParcel(source)

                override fun newArray(size: Int): Array<IdParcel?> = arrayOfNulls(size)
            }
        }
    }

    fun importFromCursor(context: Context, cursor: Cursor, folderId: Long): Int {
        // Stored paths are lowercased so the library check ignores case. The check against files
        // collected in this pass is case-sensitive.
        val existing = ArrayList<String>(
            MediaDatabase.getInstance(context).getRatingDao().getPaths(folderId)
                .map { it.lowercase(Locale.getDefault()) }
        )
        val files = ArrayList<String>()

        // Reading starts from the cursor's current position. Column 0 must hold the file path.
        while (cursor.moveToNext()) {
            val path = cursor.getString(0)
            val lowercasePath = path.lowercase(Locale.getDefault())
            if (!existing.contains(lowercasePath) && !files.contains(path)) {
                if (ArrayUtils2.isValidFile(File(path))) {
                    files.add(path)
                }
            }
        }

        return importFiles(context, files, folderId)
    }

    fun importLocalFile(context: Context, file: File) {
        val path = file.path
        RouteLog.info(logTag, "importMediaFile: $path")
        // A null source id ends the import before the library is read.
        val folderId = getSourceId(context, NGMediaStore.SourceType.Local, null) ?: return
        val existing = ArrayList<String>(
            MediaDatabase.getInstance(context).getRatingDao().getPaths(folderId)
                .map { it.lowercase(Locale.getDefault()) }
        )
        val lowercasePath = path.lowercase(Locale.getDefault())
        // Paths already in the library are skipped regardless of case, and onItemsImported is not
        // called.
        if (existing.contains(lowercasePath)) {
            return
        }
        val count = importFiles(context, listOf(path), folderId)
        onItemsImported(context, count)
    }

    fun importFromCloudStorage(context: Context, type: NGMediaStore.SourceType?, flags: Int) {
        RouteLog.info(logTag, "importMediaFromCloudStorage: $type flags=$flags")
        val fullScan = (flags and FLAG_FULL_SCAN) != 0
        val allowCellularData = (flags and FLAG_ALLOW_CELLULAR) != 0

        // This check runs before the Wi-Fi lock or any source is touched, so a disallowed run
        // costs nothing.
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
        val initialTx = TrafficStats.getUidTxBytes(uid)
        val initialRx = TrafficStats.getUidRxBytes(uid)

        try {
            wifiLock = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudPlayerImport")
            wifiLock?.acquire()

            if (type == null || type == NGMediaStore.SourceType.Dropbox) {
                // A full scan is preceded by an incremental pass when a saved cursor exists.
                if (fullScan) {
                    val currentAccount = SettingsUtils.getDropboxAccountId(context)
                    val oldPath = if (currentAccount != null) SettingsUtils.getDropboxCursor(context, currentAccount) else null
                    if (oldPath != null) {
                        importedCount += importDropboxFolder(context, false, allowCellularData)
                    }
                }
                importedCount += importDropboxFolder(context, fullScan, allowCellularData)
            }

            if (type == null || type == NGMediaStore.SourceType.OneDrive) {
                if (fullScan) {
                    val currentAccountId = SettingsUtils.getOneDriveAccountId(context)
                    val oldData = if (currentAccountId != null) SettingsUtils.getOneDriveCursor(context, currentAccountId) else null
                    if (oldData != null) {
                        importedCount += importOneDriveLibrary(context, false, allowCellularData)
                    }
                }
                importedCount += importOneDriveLibrary(context, fullScan, allowCellularData)
            }

            if (type == null || type == NGMediaStore.SourceType.GoogleDrive) {
                if (fullScan) {
                    val currentAccount = SettingsUtils.getGoogleDriveAccountId(context)
                    val oldToken = if (currentAccount != null) SettingsUtils.getGoogleDriveCursor(context, currentAccount) else null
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

        // TrafficStats returns -1 (UNSUPPORTED) on devices without per-uid accounting, so no delta
        // is logged there.
        if (initialTx != -1L && initialRx != -1L) {
            val deltaTx = TrafficStats.getUidTxBytes(uid) - initialTx
            val deltaRx = TrafficStats.getUidRxBytes(uid) - initialRx
            RouteLog.info(logTag, "importMediaFromCloudStorage tx=$deltaTx, rx=$deltaRx")
        } else {
            RouteLog.info(logTag, "TrafficStats not supported")
        }

        // With auto-download off, a run never starts DownloadService or calls
        // onCloudImportFinished.
        if (!SettingsUtils.isAutoDownloadEnabled(context)) {
            return
        }

        if (importedCount > 0) {
            DownloadService.start(context)
        }

        // Data use is checked again because network state may have changed during the import.
        if (allowCellularData || SettingsUtils.canUseData(context)) {
            onCloudImportFinished(context)
        }
    }

    fun importDropboxFolder(context: Context, fullScan: Boolean, allowCellularData: Boolean): Int {
        val sourceType = NGMediaStore.SourceType.Dropbox
        var client = SettingsUtils.getDropboxClient(context)
        val accountId = SettingsUtils.getDropboxAccountId(context)
        var currentAccountId = accountId

        // With no client, any stored account is treated as signed out: its cursor and account id
        // are cleared and its media is removed.
        if (client == null) {
            if (currentAccountId != null) {
                SettingsUtils.setDropboxCursor(context, currentAccountId, null)
                SettingsUtils.setDropboxAccountId(context, null)
                removeMedia(context, sourceType, currentAccountId)
            }
            return 0
        }

        // The account id is fetched once and saved. An empty or failed lookup aborts before any
        // cursor is read or written.
        if (accountId == null) {
            try {
                currentAccountId = client.b().a().a()
            } catch (ex: Exception) {
                RouteLog.exception(logTag, "error getting $sourceType account info", ex)
                return 0
            }

            if (TextUtils.isEmpty(currentAccountId)) {
                RouteLog.error(logTag, "$sourceType accountInfo has empty uid")
                return 0
            }

            SettingsUtils.setDropboxAccountId(context, currentAccountId)
        }

        val existingItems = getExistingItems(context, sourceType, currentAccountId) ?: return 0
        val previousCursor = SettingsUtils.getDropboxCursor(context, currentAccountId)
        if (previousCursor == null && !fullScan) {
            RouteLog.info(logTag, "$sourceType first time import")
        }

        updateImportNotification(context, sourceType)
        var importedCount = 0
        val values = ArrayList<ContentValues>()
        val localManualIds = ArrayList<String>()
        // The last page that was read; null when the import was stopped.
        var lastPage: bu1? = null
        var finishedPage: bu1? = null
        var playlistEntries: ArrayList<nz0>? = null

        while (true) {
            try {
                // Order matters: a page already read continues from its own cursor, an incremental
                // run resumes from the saved cursor, and otherwise the listing starts over.
                val page: bu1? = when {
                    lastPage != null -> client!!.a().h(lastPage.a())
                    !fullScan && previousCursor != null -> client!!.a().h(previousCursor)
                    else -> client!!
                        .a()
                        .f("")
                        .b(true)
                        .c(true)
                        .a()
                }

                if (page == null) {
                    RouteLog.error(logTag, "$sourceType listFolder null result")
                    break
                }
                lastPage = page

                for (entry in page.b()) {
                    val lcPath = entry.a()
                    if (entry is qk0) {
                        // Deleted entries are collected so the matching media can be removed.
                        if (isMediaFile(lcPath)) {
                            localManualIds.add(lcPath)
                        }
                        continue
                    }
                    if (entry !is nz0) {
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
                    // Paths already in the library are skipped before the duplicate check and the
                    // per-entry client and data checks.
                    if (existingItems.existingRemoteIds.contains(lcPath)) {
                        continue
                    }

                    val fileName = entry.c()
                    // Entries that hasDuplicate matches by file name and entry.e() are skipped.
                    if (hasDuplicate(context, fileName, entry.e())) {
                        RouteLog.info(logTag, "skipping duplicate from $sourceType: $lcPath")
                        continue
                    }

                    // The client is fetched again for every entry, so signing out of Dropbox
                    // during a long import stops the loop at the next new file.
                    client = SettingsUtils.getDropboxClient(context)
                    if (client == null) {
                        // Clearing lastPage marks the run as stopped, so the cursor is not saved,
                        // finishedPage stays null and the log and playlist import below are
                        // skipped. The next incremental run re-reads this page.
                        lastPage = null
                        break
                    }
                    // Data use is checked per entry as well, so losing Wi-Fi mid-import stops the
                    // run when cellular use is not allowed.
                    if (!allowCellularData && !SettingsUtils.canUseData(context)) {
                        RouteLog.info(logTag, "aborting $sourceType import because !canUseData")
                        lastPage = null
                        break
                    }

                    var displayPath = entry.d()
                    // The leading slash is stripped so the folder is stored relative to the
                    // Dropbox root.
                    if (displayPath.startsWith("/")) {
                        displayPath = displayPath.substring(1)
                    }
                    val importItem = ImportItem(
                        null,
                        fileName,
                        entry.e(),
                        null,
                        null,
                        lcPath,
                        FileTypes.getDirectory(displayPath)
                    )

                    if (importItem.folder != null && MediaStoreHelper.isBannedFolder(context, importItem.folder)) {
                        RouteLog.info(
                            logTag,
                            "skipping banned folder from ${existingItems.sourceType}: ${importItem.folder}/${importItem.fileName}"
                        )
                        continue
                    }

                    // Entries outside the included folders get a temporary link as their uri. If
                    // the link fails, only that entry is skipped.
                    if (!isFolderIncluded(existingItems.sourceType, importItem)) {
                        try {
                            val link = client.a().d(lcPath)
                            importItem.uri = Pair(Uri.parse(link.a()), null)
                        } catch (ex: Exception) {
                            RouteLog.exception(logTag, "error getting $sourceType uri: $fileName", ex)
                            if (ex is GetTemporaryLinkErrorException && ex.errorValue == ga1.c_3) {
                                // The account's e-mail address has to be verified before links can be created.
                                val uri = Uri.parse("https://help.dropbox.com/accounts-billing/settings-sign-in/verify-email")
                                val intent = Intent("android.intent.action.VIEW", uri)
                                val notificationManager = xe2.b(context)
                                val builder = ue2.e(context, "general")
                                    .y(com.valreVel.androidPlayerPro.R.drawable.ic_stat_error_outline)
                                    .l(context.getString(com.valreVel.androidPlayerPro.R.string.dropbox_email_title))
                                    .k(context.getString(com.valreVel.androidPlayerPro.R.string.dropbox_email_text))
                                    .j(PendingIntent.getActivity(context, 0, intent, 0))
                                    .E(1)
                                    .u(true)
                                    .f(true)
                                    .x(false)
                                    .r(true)
                                notificationManager.d(61534889, builder.b())
                                break
                            }
                            continue
                        }
                    }

                    val contentValues = buildContentValues(context, existingItems, importItem) ?: continue
                    values.add(contentValues)
                    // Recording the path here stops the same file from being imported twice in one
                    // run, for example when it appears on more than one page.
                    existingItems.existingRemoteIds.add(lcPath)
                    // The progress count includes rows built but not yet inserted.
                    updateImportNotification(context, sourceType, importedCount + values.size, 0, importItem.fileName)
                    // Rows are flushed once the list holds more than BATCH_SIZE rows, so each
                    // mid-run insert writes BATCH_SIZE + 1 rows. The remainder is inserted after
                    // the loop.
                    if (values.size > BATCH_SIZE) {
                        importedCount += insertMedia(context, values)
                        values.clear()
                    }
                }

                // Deleted paths are removed page by page, including when the entry loop was
                // stopped early.
                if (localManualIds.size > 0) {
                    removeDeletedFiles(context, existingItems, localManualIds)
                    localManualIds.clear()
                }

                if (lastPage != null) {
                    // A full scan with a saved cursor keeps that cursor, because the incremental
                    // pass that ran first already stored it; only an incremental run or a first
                    // listing stores this page's cursor.
                    if (!fullScan || previousCursor == null) {
                        SettingsUtils.setDropboxCursor(context, currentAccountId, page.a())
                    }
                    // Continue listing the Dropbox folder with its pagination cursor.
                    if (page.c()) {
                        continue
                    }
                }
                finishedPage = lastPage
                break
            } catch (ex: Exception) {
                RouteLog.exception(logTag, "$sourceType listFolder error", ex)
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

                // Re-authentication is requested for an invalid token, or for a bad request whose
                // message mentions the access token or API v2. Other errors only end this run.
                var requiresReauth = ex is InvalidAccessTokenException
                if (ex is BadRequestException) {
                    val message = ex.message
                    if (message != null) {
                        requiresReauth = message.contains("access token") ||
                            message.contains("allowed to use API v2")
                    }
                }

                if (requiresReauth) {
                    DropboxActivity.requestReauth(context)
                }
                // Pages read before the error still count as finished, so the summary log and
                // playlist import run for them. The batch built so far is inserted after the loop.
                finishedPage = lastPage
                break
            }
        }

        // This final flush also runs after an error or an early stop, so rows already built are
        // not lost.
        if (values.size != 0) {
            importedCount += insertMedia(context, values)
            values.clear()
        }

        if (finishedPage != null) {
            val relation = if (fullScan || previousCursor == null) "full scan" else "changes only"
            RouteLog.info(logTag, "$sourceType imported $importedCount new items ($relation)")
        }

        onItemsImported(context, importedCount)

        // Playlists are imported only after a listing that finished. One whose name, without the
        // extension, matches an existing playlist is skipped.
        if (finishedPage != null && playlistEntries != null) {
            val playlists = getPlaylists(context) ?: return importedCount
            for (playlistEntry in playlistEntries) {
                val fileName = playlistEntry.c()
                val name = FileTypes.getNameWithoutExtension(fileName)
                if (playlists.containsValue(name)) {
                    continue
                }

                val uri = try {
                    // A null link skips that playlist only.
                    val link = client!!.a().d(playlistEntry.a()) ?: continue
                    Pair(Uri.parse(link.a()), null)
                } catch (ex: Exception) {
                    RouteLog.exception(logTag, "error getting $sourceType uri: $fileName", ex)
                    continue
                }
                importPlaylist(context, name, uri.first, uri.second)
            }
        }

        return importedCount
    }

}
