package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGMediaStore.AudioCodec
import com.valreVel.providers.NGMediaStore.MediaType
import com.valreVel.providers.NGMediaStore.PlaylistType
import com.valreVel.providers.NGMediaStore.SourceType
import com.valreVel.providers.ProviderUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import unnamed.ByteEncoding
import unnamed.EpisodeQuery
import unnamed.FileTypes
import unnamed.IoUtils
import unnamed.KParcelable
import unnamed.RouteLog
import unnamed.SortKeys
import unnamed.SourceEntity
import unnamed.StorageLocator

class MediaLibraryService : Service(), Handler.Callback {
    private val audioVideoExtensionList by lazy {
        combinedPaths {
            it.add(
                TypeQuery(
                    MediaTypeQuery.AUDIO, true, true,
                    supportedExtensions
                )
            )
            it.add(TypeQuery(MediaTypeQuery.VIDEO, true, true, null))
        }
    }
    /**
     * Differs from audioVideoExtensionList only in the third flag of the VIDEO query (false here,
     * true there); the AUDIO query is identical.
     */
    private val musicOnlyExtensionList by lazy {
        combinedPaths {
            it.add(
                TypeQuery(
                    MediaTypeQuery.AUDIO, true, true,
                    supportedExtensions
                )
            )
            it.add(TypeQuery(MediaTypeQuery.VIDEO, true, false, null))
        }
    }

    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handlerThread: HandlerThread

    /**
     * The private constructor reads exactly one long, so it must stay in step with writeToParcel.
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

    class ExistingItems(val mediaId: Long, val sourceType: SourceType, val existingSignatures: List<String>, val existingRemoteIds: List<String>)

    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    /**
     * Null when the release profile leaves Google Drive out, so every use has to handle null.
     */
    private val googleDriveLazy = if (ReleaseProfile.includeGoogleDrive()) {
        lazy(GoogleDriveSupplier)
    } else {
        null
    }

    class Marker

    companion object Importer {
        private lateinit var logTag: String

        /**
         * Read once when the companion is initialised; later changes to the release profile are
         * not seen.
         */
        private val supportedExtensions = ReleaseProfile.supportedAudioExtensions().toTypedArray()

        fun importPlaylists(context: Context, scanAutoImport: Boolean) {
            if (!SettingsUtils.isLocalMediaImport(context)) return
            // Blocks the calling thread for one second, so this must not run on the main thread.
            SystemClock.sleep(1000)
            // Keys are collection ids and values are playlist names. Import is abandoned if the
            // query returns null.
            val existingById: HashMap<Long, String> = getPlaylistIdsByName(context) ?: return
            val pathList = if (scanAutoImport)
                java.util.ArrayList<File>().apply {
                    add(ProviderUtils.playlistDirectory(context))
                }
            else
                null

            val signaturesByName = ProviderUtils.collectSignatures(context, pathList)
                ?: return

            val autoImport = SettingsUtils.isPlaylistAutoImport(context)

            // Names are removed from the scanned set here, so only playlists that do not exist yet
            // get created.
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
                    // If several collections share a name, the first one found is reused.
                    for (collectionId in existingById.keys) {
                        if (playlistName != existingById[collectionId]) continue

                        membersUri = NGMediaStore.Collection2.Members.getMembersUriById(collectionId)
                        collectionUri = NGMediaStore.Collection2.getCollectionUriById(collectionId)
                        break
                    }
                }

                val now = System.currentTimeMillis()

                val values = ContentValues()
                values.put("DateModified", now)

                val ops = ArrayList<ContentProviderOperation>()

                if (collectionUri == null) {
                    values.put("Name", playlistName)
                    values.put("SortName", playlistName)
                    values.put("Type", PlaylistType.Normal.value)

                    values.put("DateAdded", now)

                    // This insert runs on its own, outside the batch, so the playlist row remains
                    // even if the member batch below fails.
                    val uri = contentResolver.insert(NGMediaStore.Collection2.CONTENT_URI, values)
                    if (uri == null) {
                        RouteLog.error(logTag, "error inserting playlist: $playlistName")
                        continue
                    }

                    RouteLog.debug(logTag, "created new playlist: $playlistName")

                    // Assumes the returned URI has the id as its second path segment; a
                    // non-numeric segment throws.
                    val collectionId = uri.pathSegments[1].toLong()
                    membersUri = NGMediaStore.Collection2.Members.getMembersUriById(collectionId)
                } else {
                    // The delete is queued ahead of the member inserts in the same batch, so
                    // re-importing replaces the members instead of appending to them.
                    RouteLog.debug(logTag, "updating datetime on existing playlist: $playlistName")
                    // remove all existing members
                    ops.add(ContentProviderOperation.newDelete(membersUri!!).build())
                    // update the datetime
                    ops.add(ContentProviderOperation.newUpdate(collectionUri).withValues(values).build())
                }

                // PlayOrder starts at 0 and follows the order of the scanned signature list.
                var i = 0
                for (sig in signaturesByName[playlistName]!!) {
                    val v = ContentValues()
                    v.put("Signature", sig)
                    v.put("PlayOrder", i)
                    ops.add(ContentProviderOperation.newInsert(membersUri!!).withValues(v).build())
                    i += 1
                }
                if (ops.size > 0) {
                    // A failed batch is only logged; the remaining playlists are still imported.
                    try {
                        contentResolver.applyBatch(NGMediaStore.AUTHORITY, ops)
                    } catch (e: Exception) {
                        RouteLog.exception(logTag, "error importing playlist: $playlistName", e)
                    }
                }
            }
        }

        private fun exportPlaylists(context: Context, id: Long) {
            val dest = ProviderUtils.playlistDirectory(context)

            val args = ArrayList<String>()
            args.add(PlaylistType.Normal.ordinal.toString())

            var where = "Type=?"
            // An id of -1 exports every Normal playlist.
            if (id != -1L) {
                where += " AND _id=?"
                args.add(java.lang.Long.toString(id))
            }

            val cr = context.contentResolver
            val playlistCursor =
                cr.query(NGMediaStore.Collection2.CONTENT_URI, arrayOf("_id", "Name"), where, args.toTypedArray(), null)

            if (null == playlistCursor) {
                RouteLog.error(logTag, "exportPlaylists null cursor")
                return
            }

            try {
                while (playlistCursor.moveToNext()) {
                    val collectionId = playlistCursor.getLong(0)
                    val playlistName = playlistCursor.getString(1)

                    val itemCursor = cr.query(NGMediaStore.Collection2.Members.getMembersUriById(collectionId),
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
                        // Empty playlists are skipped before any file is touched, so an earlier
                        // export of them stays on disk. The finally block still closes the cursor.
                        if (0 == items) continue

                        // Names that sanitise to the same file name overwrite each other; the last
                        // one exported wins.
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
                            val signature = itemCursor.getString(0)
                            path = itemCursor.getString(1)

                            // Each entry is a "#filesig=" line followed by a path line, for
                            // example "#filesig=QUJD" and then "/music/a.mp3".
                            writer.write("#filesig=$signature")
                            writer.newLine()

                            // A null path is written as an empty line, which keeps each signature
                            // and path in a pair.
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

        private fun getPlaylistIdsByName(context: Context): HashMap<Long, String>? {
            return EpisodeQuery.queryMap(context, NGMediaStore.Collection2.CONTENT_URI, "Name",
                                         "Type=?",
                                         arrayOf(PlaylistType.Normal.value.toString()), null)
        }

        private fun bulkInsertValues(context: Context, values: ArrayList<ContentValues>): Int {
            val rowsInserted = context.contentResolver.bulkInsert(NGMediaStore.Media.CONTENT_URI,
                                                                  values.toTypedArray())
            // A short count is only logged. The caller still receives the real count, and the
            // artwork cache is refreshed regardless.
            if (rowsInserted != values.size) RouteLog.error(logTag, "unexpected rowsInserted=$rowsInserted")

            ArtworkService.refreshCache(context)
            return rowsInserted
        }

        private fun buildContentValues(context: Context, globalIdItem: GlobalIdItem): ContentValues? {
            val metadataMissing = globalIdItem.metadata == null
            // Metadata is loaded here only when absent. If loading fails, the item is skipped
            // (null is returned).
            if (metadataMissing && !loadMetadata(context, globalIdItem)) return null

            val bundle = globalIdItem.metadata!!
            var title = bundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            var artist = bundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            var album = bundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            var albumArtist = bundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
            var genre = bundle.getString(MediaMetadataCompat.METADATA_KEY_GENRE)
            var composer = bundle.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)
            var trackNumber = bundle.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            val discNumber = bundle.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)
            val duration = bundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            val userRating = bundle.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)
            val year = bundle.getLong(MediaMetadataCompat.METADATA_KEY_YEAR)

            var codec: AudioCodec?
            if (bundle.containsKey("android.media.metadata.CODEC_AUDIO")) {
                val codecId = bundle.getLong("android.media.metadata.CODEC_AUDIO")
                // The stored value is used as an AudioCodec ordinal; an out-of-range value throws.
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
                        val extension = FileTypes.extensionOf(globalIdItem.displayName)
                        if (extension != null) codecs[extension] else null
                    }
            }

            // Mime type is tried first, then file extension, and Unknown is used when neither
            // matches.
            if (codec == null) codec = AudioCodec.Unknown

            if (!TextUtils.isEmpty(title)) title = normalizeList(title)
            if (!TextUtils.isEmpty(artist)) artist = normalizeList(artist)
            if (!TextUtils.isEmpty(album)) album = normalizeList(album)
            if (!TextUtils.isEmpty(albumArtist)) albumArtist = normalizeList(albumArtist)
            if (!TextUtils.isEmpty(genre)) genre = normalizeList(genre)
            if (!TextUtils.isEmpty(composer)) composer = normalizeList(composer)

            // Logging dereferences displayName, so it must be non-null whenever the artist is
            // missing.
            if (TextUtils.isEmpty(artist)) {
                if (TextUtils.isEmpty(title)) RouteLog.debug(
                    logTag,
                    "neither title nor artist tag found: ${globalIdItem.displayName!!}"
                ) else RouteLog.debug(logTag, "no artist tag found: ${globalIdItem.displayName!!}")
            }

            // The title falls back to the file name cut at the first '.', so "my.song.mp3" becomes
            // "my". This also requires a non-null displayName.
            if (TextUtils.isEmpty(title)) {
                // use the filename instead
                title = globalIdItem.displayName!!
                val pos = title.indexOf('.')
                if (pos != -1) title = title.substring(0, pos)
            }

            // The genre is normalised after list normalisation, so it sees the already-normalised
            // text.
            if (!TextUtils.isEmpty(genre)) genre = ProviderUtils.normalizeGenre(genre)

            // Video signatures prefer the real URI, then folder/name, then uniqueKey. With none of
            // those, a random UUID is used, so that item gets a new signature on every import.
            val signature = try {
                val sb = StringBuilder()
                if (globalIdItem.hasVideo()) {
                    sb.append("V|")
                    if (globalIdItem.realUri != null)
                        sb.append(globalIdItem.realUri!!.first.toString())
                    else if (globalIdItem.displayName != null && globalIdItem.folderName != null) {
                        sb.append(globalIdItem.folderName)
                        sb.append("/")
                        sb.append(globalIdItem.displayName)
                    } else if (globalIdItem.uniqueKey != null)
                        sb.append(globalIdItem.uniqueKey)
                    else
                        sb.append(UUID.randomUUID().toString())
                } else {
                    // Audio signatures are lowercased with the default locale and look like
                    // "A|song|<unknown>|album|3" when no artist is given. The disc number is not
                    // part of the signature.
                    sb.append("A|")
                    // The title is non-empty here because of the file-name fallback above.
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
                ByteEncoding.encodeToString(b)
            } catch (e: Exception) {
                RouteLog.exception(logTag, "encoding error", e)
                return null
            }

            val values = ContentValues()
            values.put("Signature", signature)
            values.put("DateAdded", System.currentTimeMillis())

            if (globalIdItem.displayName != null) values.put("FileName", globalIdItem.displayName)
            // Size, duration and year are stored only when positive, so zero is treated as absent.
            if (globalIdItem.size > 0) values.put("Size", globalIdItem.size)

            values.put("Type",
                     if (globalIdItem.hasVideo()) MediaType.Video.value else MediaType.Audio.value)
            values.put("MimeType", globalIdItem.mimeType)
            values.put("AudioCodec", codec.value)

            values.put("Title", title)
            values.put("SortTitle", SortKeys.toSortTitle(title))

            values.put("ArtistName", artist)
            values.put("ComposerName", composer)
            values.put("AlbumName", album)
            values.put("AlbumArtistName", albumArtist)
            values.put("GenreName", genre)

            // The disc number is folded into the track number, so disc 2, track 5 is stored as
            // 2005. Nothing is stored when the track number is 0 or less.
            if (trackNumber > 0) values.put("TrackNumber", trackNumber + discNumber * 1000)
            if (duration > 0) values.put("Duration", duration)
            if (year > 0) values.put("Year", year)

            // Only five-star ratings are stored, truncated to a whole number of stars.
            if (userRating != null && userRating.ratingStyle == RatingCompat.RATING_5_STARS)
                values.put("UserRating", userRating.starRating.toInt())

            // Bit 0x1 is set in every case. A collectionId takes precedence and gives 0x3, even
            // when metadata was loaded here; otherwise loaded metadata gives 0x5.
            val flags = if (globalIdItem.collectionId != null) 0x3 else if (metadataMissing) 0x5 else 0x1
            values.put("Flags", flags.toLong())

            return values
        }

        // util methods

        private val playerVersion: Int
            get() = _playerVersion
        private val storageVersion: Int
            get() = _storageVersion
        private val artworkAuthority: String
            get() = _artworkAuthority

        private val hasMediaStoreUri: Boolean
            get() = mediaStoreUri != null

        /**
         * Ensures a leading and trailing slash: ("music", "a.mp3") gives "/music/a.mp3", and a
         * null path gives "/a.mp3". A null child is appended as the text "null".
         */
        private fun joinPath(path: String?, child: String?): String {
            var dirPath = path ?: "/"
            if (!dirPath.startsWith("/")) dirPath = "/$dirPath"
            if (!dirPath.endsWith("/")) dirPath += "/"
            return dirPath + child
        }

        private fun findSourceId(context: Context, sourceType: SourceType, name: String?): Long? {
            val dao = MediaDatabase.getInstance(context).playlistDao()

            // Lookup order is by name, then the type's default source, then a newly inserted
            // source. A new named source is therefore created only when no default exists.
            var sourceId = name?.let { dao.findIdByName(sourceType.value, it) }

            if (sourceId == null) sourceId = dao.findDefaultId(sourceType.value)

            if (sourceId == null) {
                val source = SourceEntity(type = sourceType.value, name = name)
                sourceId = dao.insert(source)
            }

            // A -1 from the insert is treated as failure.
            if (sourceId == -1L) {
                RouteLog.error(logTag, "error getting sourceId")
                return null
            }

            return sourceId
        }
    }
}
