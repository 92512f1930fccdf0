package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.os.Binder
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import com.valreVel.androidPlayerPro.R
import com.valreVel.media.DTMediaMetadataRetriever
import com.valreVel.providers.NGMediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern
import unnamed.ImageUtils
import unnamed.MetadataUtils
import unnamed.RouteLog
import unnamed.SimpleParcelable

class MediaLibraryService : Service(), Handler.Callback {

    companion object ImportHelper {
        @JvmField
        val DB_VERSION: Int

        @JvmField
        val fileExtensions: Array<String>

        @JvmField
        val ACTION_SCAN_STORAGE: String
        @JvmField
        val ACTION_SCAN_CLOUD_STORAGE: String
        @JvmField
        val ACTION_EXPORT_PLAYLISTS: String
        @JvmField
        val ACTION_IMPORT: String

        /**
         * Returns true only when the file opened, its tags were read and its audio codec is known.
         * Only in that case are size, mime type, video flag, metadata and artwork written to the
         * item.
         */
        fun loadMetadata(context: Context, item: ImportItem): Boolean {
            var success = false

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

            val rDataSource = DTMediaMetadataRetriever()
            try {
                val t1 = System.currentTimeMillis()
                RouteLog.debug(MediaLibraryService.logTag, "importing: " + item.displayName)

                rDataSource.setDataSource(context, source.first, source.second)
                RouteLog.debug(MediaLibraryService.logTag, "setDataSource took " + (System.currentTimeMillis() - t1) + "ms for " + item.displayName)

                // Catches Error, not Exception, so a failed picture read does not abort the
                // import; the picture stays null.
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

                // Album and album artist are stored later, after normalizing and after the disc
                // suffix is stripped.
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
                // Video is flagged only when the retriever reports exactly "1".
                hasVideo = "1" == rDataSource.extractMetadata("has_video")
                audioCodecStr = rDataSource.extractMetadata("codec_audio")
                if(audioCodecStr!=null) {
                    codecAudio = NGMediaStore.AudioCodec.fromString(audioCodecStr)
                }
                val sizeStr = rDataSource.extractMetadata("size")
                if (sizeStr != null) {
                    try {
                        // An unparsable size stays -1, and only positive sizes are copied to the
                        // item.
                        size = sizeStr.toLong()
                    } catch (e: Exception) {
                        size = -1
                    }
                }
                val starRating = rDataSource.extractMetadata("star_rating")
                if (starRating != null) {
                    val starRatingValue = try {
                        starRating.toInt()
                    } catch (e: Exception) {
                        null
                    }
                    // Only ratings 1 to 5 are stored; zero, out-of-range or non-numeric values
                    // leave the item unrated.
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

                // A video frame is used as artwork only when the file has no embedded picture.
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
                                // A non-numeric rotation throws and is caught. A null result keeps
                                // the unrotated frame.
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
                // IllegalStateException is logged at debug level and anything else at error level.
                // Both make the import fail.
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
                // Runs on every path, including the early return after a failed extraction.
                rDataSource.release()
            }

            // An unrecognised or missing audio codec rejects the file even though its tags were
            // read. The item is then left unchanged and false is returned.
            if (codecAudio==NGMediaStore.AudioCodec.Unknown) {
                RouteLog.debug(MediaLibraryService.logTag, "ignoring file with unsupported codec="+audioCodecStr+", fileName=" + fileName)
                success = false
            } else {
                if (!TextUtils.isEmpty(albumName)) {
                    albumName = normalizeList(albumName)
                }

                if (!TextUtils.isEmpty(albumArtist)) {
                    albumArtist = normalizeList(albumArtist)
                }

                if (!TextUtils.isEmpty(duration)) {
                    // Trimming every char up to ' ' also drops control characters, as String.trim
                    // does.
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

                if (!TextUtils.isEmpty(year)) {
                    var yearParsed: Long = -1

                    // Formats are tried in order and the first that parses wins: "2004-05-01"
                    // gives 2004. A bare "1999" fails both and falls through to the plain integer
                    // parse below.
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
                            // A value such as "2004/05" fails here too, so no year is stored.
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
                    // Takes the disc number from an album suffix such as "Greatest Hits (Disc 2)",
                    // giving disc 2 and album "Greatest Hits". "(disc " is searched first, then
                    // "(disk ", both case-insensitively.
                    val pDisc = albumName!!.toLowerCase().indexOf("(disc ")
                    var pDisc2 = 0
                    if (pDisc == -1) pDisc2 = albumName.toLowerCase().indexOf("(disk ")
                    val pDisc3 = if (pDisc != -1) pDisc else pDisc2
                    if (pDisc3 != -1) {
                        val pDisc3Close = albumName.indexOf(')', pDisc3)
                        if (pDisc3Close != -1) {
                            try {
                                val p = Pattern.compile("\\d+")
                                val m = p.matcher(albumName.substring(pDisc3, pDisc3Close))
                                if (m.find()) {
                                    discNumber = m.group().toInt().toLong()
                                    // A disc number of zero is treated as absent.
                                    if (discNumber <= 0) discNumber = -1
                                }
                            } catch (e: Exception) {
                                RouteLog.warn(MediaLibraryService.logTag, "disc from albumName parse error: " + fileName!!, e)
                                discNumber = -1
                            }

                            // The suffix is cut from the album name even when no digits were found
                            // or parsing failed, so "Hits (Disc Two)" becomes "Hits" with no disc
                            // number.
                            albumName = albumName.substring(0, pDisc3).trim { it <= ' ' }
                        }
                    }
                }

                // track number
                if (!TextUtils.isEmpty(trackStr)) {
                    // disc number
                    if (!TextUtils.isEmpty(discStr)) {
                        // The disc tag is read only when a track tag exists. It overrides a disc
                        // taken from the album name only when it parses above zero: "2/3" gives 2.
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
                        // Keeps only the part before a slash, so "5/12" gives track 5. A parse
                        // failure stores no track number.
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

                // A compilation flag of "1" replaces any tagged album artist with the localized
                // "various artists" string.
                if ("1" == compilation) {
                    albumArtist = context.getString(R.string.various_artists)
                }

                if (!TextUtils.isEmpty(albumName))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)

                if (!TextUtils.isEmpty(albumArtist))
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)

                // The codec is stored under a custom key, since the standard metadata keys have
                // none for it.
                MetadataUtils.putValue(builder,
                    "android.media.metadata.CODEC_AUDIO",
                    codecAudio.value)

                // A non-positive size leaves the item's existing size untouched.
                if (size > 0)
                    item.size = size

                item.mimeType = codec
                item.hasVideo = hasVideo
                item.metadata = builder.build()
                item.artwork = embeddedPicture

                success = true
            }

            return success
        }
    }

    /**
     * Built from fileExtensions on first access and reused after that.
     */
    @JvmField
    val audioVideoExtensionList: Lazy<List<String>> = lazy { fileExtensions.toList() }

    inner class LocalBinder : Binder() {
        fun getService(): MediaLibraryService {
            // Hands back the service instance itself, so callers bound in the same process can
            // call it directly.
            return this@MediaLibraryService
        }
    }

    internal class ParcelableId(val mediaId: Long) : SimpleParcelable {

        constructor(parcel: Parcel) : this(
                parcel.readLong())

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The Parcel constructor must read the same single long in the same order.
            dest.writeLong(mediaId)
        }

        /**
         * Naming the companion CREATOR gives the static CREATOR field that Parcelable
         * unmarshalling looks up.
         */
        companion object CREATOR : Parcelable.Creator<ParcelableId> {
            override fun createFromParcel(parcel: Parcel): ParcelableId {
                return ParcelableId(parcel)
            }

            override fun newArray(size: Int): Array<ParcelableId?> {
                return arrayOfNulls(size)
            }
        }

    }

    class ExistingItems(val id: Long, val sourceType: NGMediaStore.SourceType, val existingSignatures: List<String>, val existingRemoteIds: List<String>) {}
}
