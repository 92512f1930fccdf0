package com.valreVel.cloudPlayer

import android.app.Service
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import com.valreVel.providers.NGMediaStore
import unnamed.IoUtils
import unnamed.RouteLog
import unnamed.SimpleParcelable

class MediaLibraryService : Service(), Handler.Callback {

    companion object {
        @JvmField val PLAYLIST_FILE_EXTENSIONS = arrayOf<String>()
        @JvmField val DB_VERSION = Build.VERSION.SDK_INT
    }

    lateinit var handler: Handler
    lateinit var database: SQLiteDatabase

    class ImportHelper {

        /** Returns the media item's local path, or null if it isn't found or the lookup fails. */
        fun lookupLocalPath(context: Context, mediaId: Long): String? {
            var c: Cursor? = null
            val resolver = context.contentResolver
            try {
                c = resolver.query(NGMediaStore.Media.contentUri, arrayOf("LocalPath"),
                        "_id=?",
                        arrayOf(mediaId.toString()), null)
                // Only the first matching row is used.
                return if (c != null && c.moveToNext()) c.getString(0) else null
            } catch (e: Exception) {
                RouteLog.error(logTag, "error looking up local media path", e)
            } finally {
                IoUtils.close(c)
            }
            // Reached only after an exception has been logged.
            return null
        }

        /**
         * Returns the _id of the first row whose LocalPath matches, or -1 if nothing matches or
         * the query returns null. Unlike lookupLocalPath, query exceptions are not caught here and
         * reach the caller.
         */
        fun findIdByPath(context: Context, path: String): Long {
            var path = path
            val resolver = context.getContentResolver()
            var c: Cursor? = null
            try {
                if (!path.contains("/")) { // bare file name: match it in any directory
                    path = "%/$path"
                }
                c = resolver.query(NGMediaStore.Media.contentUri, arrayOf("_id"),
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

    class ParcelableId(val mediaId: Long) : SimpleParcelable {

        /**
         * Reads the one long that writeToParcel writes, so both must stay in step if fields are
         * added.
         */
        constructor(source: Parcel) : this(source.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(mediaId)
        }

        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<ParcelableId> {

                override fun createFromParcel(source: Parcel): ParcelableId {
                    return ParcelableId(source)
                }

                // Slots start null and are filled by the caller.
                override fun newArray(size: Int): Array<ParcelableId?> {
                    return arrayOfNulls(size)
                }

            }
        }
    }

}
