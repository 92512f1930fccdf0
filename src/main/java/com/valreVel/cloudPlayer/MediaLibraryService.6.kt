package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Binder
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.util.Pair
import com.valreVel.providers.MediaStoreHelper
import com.valreVel.providers.NGMediaStore
import com.valreVel.sync.SyncService
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import unnamed.AppPreferences
import unnamed.BaseParcelable
import unnamed.EpisodeQuery
import unnamed.FileTypes
import unnamed.IoUtils
import unnamed.PlaylistEntry
import unnamed.PlaylistInfo
import unnamed.RouteLog
import unnamed.StorageLocator

class MediaLibraryService : Service(), Handler.Callback {
    /**
     * Built on first access rather than when the service is created.
     */
    val audioVideoExtensionList by lazy { CombinedPathsSupplier() }
    val lazyLockB by lazy { ExtraPathsSupplier() }
    var wakeLock: PowerManager.WakeLock? = null
    var database: SQLiteDatabase? = null

    /**
     * With an update object, pushes that single metadata or playlist change into the AirSync
     * database. Without one, reconciles the AirSync database and the library in both directions.
     */
    fun scanAirSyncDatabase(context: Context, `val`: Any?) {
        val contentResolver = context.contentResolver
        prepareAirSyncDatabase(context)
        val dataDir = StorageLocator.getDataDir(context)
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
            // If the database cannot be opened, the method returns without rescanning the file.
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
        if (`val` != null) {
            try {
                if (`val` is MetadataUpdate) {
                    val path =
                        resolveLocalPath(context, `val`.mediaRef)
                    if (path != null) {
                        val mediaId = findMediaId(db, path)
                        if (mediaId != -1L) {
                            val updateInfo = StringBuilder()
                            val now = System.currentTimeMillis()
                            val modDate = MediaStoreHelper.formatDate(now)
                            // This is a copy, so removing and adding keys below leaves the
                            // update's own values untouched.
                            val vals = ContentValues(`val`.values)
                            // The log text is built before UserRating is renamed, so it shows the
                            // keys exactly as they arrived.
                            for (key in vals.keySet()) {
                                val `object` = vals[key]
                                val stringValue = `object`?.toString() ?: "null"
                                updateInfo.append("$key=$stringValue ")
                            }
                            if (vals.containsKey("UserRating")) {
                                // A UserRating key holding null throws here. The outer handler
                                // catches it, so nothing is written for this update.
                                val rating = vals.getAsInteger("UserRating")!!
                                vals.remove("UserRating")
                                // AirSync stores ratings on a 0–100 scale and the library uses
                                // whole stars, so 4 stars is written as Rating 80.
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
                                // Recording the time of this write moves the last-modified mark
                                // forward. A later full scan then only pulls AirSync changes newer
                                // than this edit.
                                AppPreferences.putLong(context, PREF_AIRSYNC_LAST_MODIFIED, now)
                                alteredDatabase = true
                            }
                        } else RouteLog.debug(
                            logTag, "scanAirSyncDatabase: media item not found " +
                                    "in AirSync db, path=" + path
                        )
                    }
                } else if (`val` is ParcelableId) {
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
                                    arrayOf("%/" + entry.path),
                                    null,
                                    null,
                                    null
                                )
                                // Entries with no AirSync match are skipped, so the AirSync
                                // playlist can end up shorter than the library one.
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
                        // If none of the playlist's tracks exist in AirSync, no collection is
                        // created or changed.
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
                            // The member delete and the re-insert share one transaction. A failure
                            // part way keeps the previous membership.
                            db!!.beginTransaction()
                            val isNew = collectionId == -1L
                            try {
                                if (isNew) {
                                    val vals = ContentValues()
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
                                    // An existing collection is matched by Name, and its members
                                    // are replaced wholesale rather than merged.
                                    db!!.delete(
                                        "MediaCollection_Media",
                                        "MediaCollectionId=?",
                                        arrayOf(collectionId.toString())
                                    )
                                }
                                // PlayOrder starts at 0 and follows the library playlist order.
                                var playOrder = 0
                                // These values are reused for every row. MediaCollectionId stays
                                // set, while MediaId and PlayOrder are overwritten each pass.
                                val vals = ContentValues(3)
                                vals.put("MediaCollectionId", collectionId)
                                for (mediaId in mediaIdList) {
                                    vals.put("MediaId", mediaId)
                                    vals.put("PlayOrder", playOrder++)
                                    db!!.insert("MediaCollection_Media", null, vals)
                                }
                                // A new collection got its ModificationDate when it was inserted,
                                // so only an existing one needs this date refreshed.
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
                // The database is closed and rescanned whether or not the push succeeded. Sync is
                // only signalled when something was actually written.
                IoUtils.closeDatabase(db)
                MediaStoreHelper.rescanFile(context, dbFile)
                if (alteredDatabase) {
                    SyncService.okToDoStuff()
                }
            }
            // Update mode stops here. The full two-way reconciliation below only runs when no
            // update object is given.
            return
        }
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
                    if (cursor.count == 0) {
                        RouteLog.debug(
                            logTag, "scanAirSyncDatabase: no media in db"
                        )
                        // With an empty Media table nothing is reconciled, including playlists.
                        // The outer finally still closes and rescans the file.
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
                        // A relative Location is resolved under the app data directory. If it is
                        // not found there, a legacy prefix is stripped and the rest is tried under
                        // the same directory. An absolute Location is searched for in the storage
                        // roots.
                        if (!airSyncPath.startsWith("/")) {
                            val appPath = dataDir.path + "/" + airSyncPath
                            resolved = FileTypes.exists(appPath)
                            if (resolved) {
                                // Only rows of Type 2 whose file is found are queued for import
                                // into the library.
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
                            val path = FileTypes.findInRoots(
                                airSyncPath,
                                librarySubdirs
                            )
                            if (path != null) {
                                resolved = true
                                // Only absolute Locations are rewritten. A relative Location that
                                // resolves is left as it is.
                                newPaths[mediaId] = path
                                if (mediaType == 2) importPaths.add(path)
                            }
                        }
                        if (!resolved) {
                            RouteLog.debug(logTag, "scanAirSyncDatabase: could not find $airSyncPath")
                            // Rows whose file cannot be found in any of these places are deleted
                            // from AirSync below.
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
            // All Location rewrites share one transaction. A row that fails to update is logged
            // but does not stop the others.
            if (newPaths.size > 0) {
                try {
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
            // A zero mark means no scan or push has recorded one yet. In that case existing
            // library ratings and play counts are copied into AirSync first, before anything is
            // pulled back.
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
                                // The selection admits rows where only one of the two columns is
                                // set. Rows that carry neither useful value are skipped here.
                                if (gotRating == 0 && playCount == 0) continue
                                val mediaId = findMediaId(db, path)
                                if (mediaId == -1L) continue
                                val vals = ContentValues()
                                // Each value is written only when positive, so existing AirSync
                                // values are not overwritten with zero. A 3-star library rating is
                                // stored as 60.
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
            // ModificationDate is stored as a date string, so the maximum is parsed back into a
            // long before it is compared.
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
            // Ratings and play counts are only pulled from AirSync when its newest
            // ModificationDate is later than the mark saved by the last scan or push. If the query
            // failed or Media is empty, maxModifiedDate stays 0 and this step is skipped.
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
                            // A null column counts as 0, so a row with only a play count still
                            // passes the check below.
                            rating = if (cursor.isNull(1)) 0 else cursor.getInt(1)
                            playCount = if (cursor.isNull(2)) 0 else cursor.getInt(2)
                            // Anything under 20 is less than one star and counts as unrated. With
                            // integer division, a Rating of 90 becomes 4 stars and 19 becomes 0.
                            if (rating < 20) rating = 0 // don't generate a rating if it's less than one star
                            if (rating == 0 && playCount == 0) continue
                            val airSyncPath = cursor.getString(0)
                            // The key is the AirSync Location. When two rows share a Location, the
                            // later row replaces the earlier one.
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
                        val mediaId = lookupMediaId(context, path)
                        if (mediaId == -1L) {
                            RouteLog.debug(
                                logTag, "error looking up mediaId: " +
                                        path
                            )
                            continue
                        }
                        val ratingPair = ratingMap[path]
                        val vals = ContentValues(1)
                        // A zero means the value is absent. Only nonzero fields go into the
                        // update, so an unrated track keeps its library rating while its play
                        // count is updated.
                        if (ratingPair!!.first != 0) vals.put("UserRating", ratingPair.first)
                        if (ratingPair.second != 0) vals.put("PlayCount", ratingPair.second)
                        val `val` =
                            ContentProviderOperation.newUpdate(NGMediaStore.Media.getMediaUriById(mediaId))
                                .withValues(vals)
                                .build()
                        op.add(`val`)
                    }
                    try {
                        // All updates go in one batch. A failure is logged and not retried in this
                        // scan.
                        contentResolver.applyBatch(NGMediaStore.AUTHORITY, op)
                    } catch (e: Exception) {
                        RouteLog.errorWithCause(
                            logTag, "error applying metadata from " +
                                    "old database", e
                        )
                    }
                }
                // The mark is advanced even if the batch below failed or some paths had no library
                // match. Those rows are not retried unless AirSync changes again.
                AppPreferences.putLong(context, PREF_AIRSYNC_LAST_MODIFIED, maxModifiedDate)
            }
            // Only collections of type 0 are copied into library playlists, matched by name.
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
                        val info: PlaylistInfo
                        var playlistId: Long = -1
                        val list =
                            MediaStoreHelper.findPlaylistsByName(context, name)
                        // When the library already has a playlist of this name, the first match is
                        // used. It is only updated if the AirSync copy is newer; otherwise it is
                        // skipped.
                        if (list != null && list.size > 0) {
                            val pair = list[0]
                            playlistId = pair.first!!
                            info = pair.second!!
                            if (info.dateModified < lastMod) {
                                info.dateModified = lastMod
                            } else continue
                        } else {
                            // A playlist that is new to the library takes the AirSync modification
                            // date for both its created and modified dates.
                            info = PlaylistInfo()
                            info.dateModified = lastMod
                            info.dateCreated = lastMod
                            info.name = name
                        }
                        val query = SQLiteQueryBuilder()
                        query.setTables("MediaCollection_Media, Media")
                        // dbId is a long read from the cursor, so it can be placed directly in the
                        // where clause.
                        query.appendWhere("MediaCollectionId=$dbId")
                        query.appendWhere(" AND Media._id = MediaCollection_Media.MediaId")
                        val items =
                            java.util.ArrayList<PlaylistEntry>()
                        var cur: Cursor? = null
                        try {
                            cur = query.query(
                                db, arrayOf("Location"), null, null,
                                null, null, "PlayOrder ASC", null
                            )
                            if (cur != null) {
                                while (cur.moveToNext()) {
                                    val entry =
                                        PlaylistEntry(null, cur.getString(0))
                                    items.add(entry)
                                }
                            }
                        } catch (e: Exception) {
                            RouteLog.errorWithCause(
                                logTag, "scanAirSyncDatabase: error querying items", e
                            )
                            // A failed item query skips only this collection, and the remaining
                            // collections are still processed.
                            continue
                        } finally {
                            IoUtils.closeCursor(cur)
                        }
                        info.items = items
                        // The item list fully replaces the library playlist's entries. Each entry
                        // carries only its AirSync Location.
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
            // This runs on every exit from the reconciliation, including the early return for an
            // empty table, so the database is always closed and rescanned.
            IoUtils.closeDatabase(db)
            MediaStoreHelper.rescanFile(context, dbFile)
        }
    }

    class ExistingItems(
        val mediaId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: List<String>,
        val existingRemoteIds: List<String>
    )

    /**
     * This hands out the service instance directly, so it only works for callers in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MediaLibraryService =
            this@MediaLibraryService
    }

    /**
     * This carries a single library playlist id. The scan above treats it as a request to push
     * that playlist into AirSync.
     */
    class ParcelableId(val mediaId: Long) :
        BaseParcelable {
        /**
         * The parcel holds exactly one long, read in the same order writeToParcel writes it.
         */
        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(mediaId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ParcelableId?> =
                object : Parcelable.Creator<ParcelableId?> {
                    override fun createFromParcel(`in`: Parcel): ParcelableId? {
                        return ParcelableId(`in`)
                    }

                    override fun newArray(size: Int): Array<ParcelableId?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
