package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.PlaylistStore
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.concurrent.TimeUnit
import unnamed.AppPreferences
import unnamed.DefaultParcelable
import unnamed.EventDispatcher
import unnamed.FileTypes
import unnamed.IoUtils
import unnamed.PremiumUtils
import unnamed.RouteLog
import unnamed.StorageClient
import unnamed.StorageLocator
import unnamed.TaskWaiter
import unnamed.ViewUtils
import unnamed.WebServiceClient
import unnamed.isSupportedFile

class MediaLibraryService : Service(), Handler.Callback {
  companion object {
    private val logTag: String

    // public
    val ACTION_SCAN_STORAGE: String
    val ACTION_SCAN_LOCAL_STORAGE: String
    val ACTION_SCAN_CLOUD_STORAGE: String
    val ACTION_EXPORT_PLAYLISTS: String
    val ACTION_SCAN_AIRSYNC: String
    val ACTION_SCAN_URI: String

    val EXTRA_PARCELABLE: String
    val EXTRA_PLAYLIST_ID: String
    val EXTRA_SOURCE_TYPE: String
    val EXTRA_FLAGS: String

    val FLAG_ALLOW_CELLULAR: Int

    // private
    private val BATCH_SIZE: Int

    private val PREF_AIRSYNC_LAST_MODIFIED: String
    private val METADATA_FILENAME: String

    // helpers
    private val controller: ImportHelper
  }

  var handlerThread: HandlerThread? = null
  var handler: Handler? = null

  private var database: SQLiteDatabase? = null

  private val lazyLockF = lazy(CombinedPathsSupplier)
  private val lazyLockB = lazy(ExtraPathsSupplier)
  private val googleDriveLazy: Lazy<Boolean>

  class ExistingItems(val mediaId: Long, val sourceType: NGMediaStore.SourceType, val existingSignatures: List<String>, val existingRemoteIds: List<String>)
  class ParcelableId(val mediaId: Long) : DefaultParcelable {
    companion object {
      @JvmField val CREATOR = object : Parcelable.Creator<ParcelableId> {
        override fun createFromParcel(source: Parcel): ParcelableId {
          // Reads the same single long that writeToParcel writes; both must stay in step.
          return ParcelableId(source)
        }
  
        override fun newArray(size: Int): Array<ParcelableId?> {
          return arrayOfNulls(size)
        }
      }
    }
  
    private constructor(parcel: Parcel) : this(parcel.readLong())
  
    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeLong(mediaId)
    }
  }

  /**
   * Returns how many rows the bulk inserts report, not files.size; skipped, duplicate and failed
   * files add nothing.
   */
  private fun importFiles(context: Context, files: List<String>, sourceId: Long): Int {
    if (files.isEmpty()) {
      return 0
    }

    var total = 0
    // Matched as a substring anywhere in the path, so any path containing this package's offline
    // folder is skipped.
    val offlineDir = "/" + context.packageName + "/files/offline/"
    val ratingDao = MediaDatabase.getInstance(context).ratingDao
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
        if (!TextUtils.isEmpty(folderPath) && PlaylistStore.isBannedFolder(context, folderPath)) {
          RouteLog.d(logTag, "skipping banned folder: ${f.path}")
          continue
        }
        val item = ImportItem(f)
        // A null result skips the file silently, with no log and no notification update.
        val values = controller.buildContentValues(context, item) ?: continue
        val signature = values.getAsString("Signature")
        // skip duplicates
        var isDupe = existingSignatures.contains(signature)
        // deferredSignatures also catches two files with the same signature in this one run; the
        // second goes down the duplicate branch and is never inserted.
        if (!isDupe && !deferredSignatures.contains(signature)) {
          deferredSignatures.add(signature)
        } else {
          isDupe = true
          // we may have orphaned local records where media was deleted from storage
          val existingRecord = ratingDao.findByName(signature)
          val existingPath = existingRecord?.localPath
          // An existing record whose stored file is gone is repointed to this path instead of
          // adding a new row; it still counts as a duplicate and is not added to the total.
          if (existingRecord != null && existingPath != null && !FileTypes.fileExists(existingPath)) {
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
        // Progress is the file's position in the list, so skipped files still advance it.
        updateImportNotification(context, NGMediaStore.SourceType.Local, i + 1, files.size, item.displayName)
      } catch (e: Exception) {
        RouteLog.e(logTag, "error importing audio file: $path", e)
        continue
      }
      // The flush happens once the list exceeds BATCH_SIZE, so each full batch holds BATCH_SIZE +
      // 1 rows; the remainder is inserted after the loop.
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

  private fun importLocalPaths(context: Context, files: List<String>) {
    // Without a Local source nothing is imported and no count is recorded.
    val sourceId = controller.findSourceIdByType(context, NGMediaStore.SourceType.Local, null)
        ?: return
    // Names are lowercased here and paths below, so the "already imported" check ignores case.
    val existingNamesF = MediaDatabase.getInstance(context).ratingDao.getNamesOfAlbum(sourceId).map {
      it.toLowerCase()
    }
    val toImport = ArrayList<String>()
    for (path in files) {
      val fileName = path.toLowerCase()
      // skip files already imported and unsupported files
      if (existingNamesF.contains(fileName) || !File(path).isSupportedFile) {
        continue
      }
      toImport += path
    }
    val imported = importFiles(context, toImport, sourceId)
    controller.recordImportCount(context, imported)
  }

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
    // null means the parse failed; an empty list saves nothing.
    if (items == null) {
      RouteLog.e(logTag, "error parsing m3u playlist: $name")
    } else if (items.size == 0) {
      RouteLog.e(logTag, "m3u playlist is empty or tracks not found: $name")
    } else {
      val timestamp = System.currentTimeMillis()
      PlaylistStore.savePlaylist(context, name, items, timestamp)
    }
  }

  /**
   * Tries an exact Location match first, then any row whose Location ends with the same file name;
   * returns the first row found, or -1 when nothing matches or a query fails.
   */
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
      // The first cursor was already closed in the finally above, so reusing c here is fine.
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

  inner class LocalBinder : Binder() {
    val service: MediaLibraryService
      get() = this@MediaLibraryService
  }
  class Marker

  /**
   * Each bind gets a new binder that hands back this service object directly.
   */
  override fun onBind(intent: Intent): LocalBinder {
    return LocalBinder()
  }

  private fun handleAction(intent: Intent) {
    val action = intent.action
    val context = applicationContext
    if (ACTION_SCAN_STORAGE == action) {
      val hasPermission = ViewUtils.hasStoragePermission(context)
      val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
      // Infix "and" binds tighter than "!=", so this reads as (flags and FLAG_ALLOW_CELLULAR) !=
      // 0.
      val allowCellular = flags and FLAG_ALLOW_CELLULAR != 0
      if (hasPermission) {
        importLocalMedia(context)
      }
      val isDebug = App.IS_DEBUG
      if (!isDebug && SettingsUtils.hasAnyCloudAccount(context)) {
        importFromCloudStorage(context, null, flags)
      }
      // Marker is posted after the local and cloud imports but before the AirSync scan and
      // playlist import.
      EventDispatcher.getDefault().post(Marker())
      if (hasPermission) {
        if (isDebug) {
          if (allowCellular) {
            // The stored AirSync last-modified value is cleared before the scan only in debug when
            // cellular is allowed.
            AppPreferences.removeKey(context, PREF_AIRSYNC_LAST_MODIFIED)
          }
          scanAirSyncDatabase(context, null)
        }
        val autoImport = allowCellular || SettingsUtils.isPlaylistAutoImport(context)
        if (autoImport && !PremiumUtils.hasTwistpassSku(context)) {
          controller.importPlaylists(context, allowCellular)
        }
      }
      // Passes the same -1L that ACTION_EXPORT_PLAYLISTS uses when no playlist id is given.
      if (isDebug && !allowCellular) {
        controller.syncPlaylists(context, -1L)
      }
    } else if (ACTION_SCAN_LOCAL_STORAGE == action) {
      if (ViewUtils.hasStoragePermission(context)) {
        importLocalMedia(context)
        EventDispatcher.getDefault().post(Marker())
      } else {
        RouteLog.d(logTag, "aborting ACTION_SCAN_LOCAL_STORAGE, !hasStoragePermission")
      }
    } else if (ACTION_SCAN_CLOUD_STORAGE == action) {
      val sourceTypeInt = intent.getIntExtra(EXTRA_SOURCE_TYPE, -1)
      val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
      // -1 means no particular source (null); any other value is a SourceType ordinal, so
      // reordering the enum changes what callers request.
      val sourceType = if (sourceTypeInt != -1) NGMediaStore.SourceType.values()[sourceTypeInt] else null
      importFromCloudStorage(context, sourceType, flags)
      EventDispatcher.getDefault().post(Marker())
    } else if (ACTION_SCAN_URI == action) {
      intent.data?.let {
        scanUri(context, it)
      }
    } else if (ACTION_EXPORT_PLAYLISTS == action) {
      val playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1L)
      controller.syncPlaylists(context, playlistId)
    } else if (ACTION_SCAN_AIRSYNC == action) {
      scanAirSyncDatabase(context, intent.getParcelableExtra<Parcelable>(EXTRA_PARCELABLE))
    }
  }

  /**
   * Runs only for Twistpass users and opens the database at most once. A missing file is
   * downloaded for the signed-in user with a 30 second wait. If the wait or the open fails,
   * database stays null, so the next call tries again.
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

    if (!FileTypes.fileExists(dbFile.path)) {
      val localUser = FirebaseAuth.getInstance().currentUser
      if (localUser == null) {
        return
      }
      val storageRef = StorageClient.getInstance().getReference(localUser.uid).child(fileName)
      val task = storageRef.getFile(dbFile)
      try {
        TaskWaiter.await(task, 30, TimeUnit.SECONDS)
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
}
