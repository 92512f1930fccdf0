/*
 * Turns image bytes into artwork files on disk and looks up album and artist images and text over
 * HTTP. Downloaded or embedded bytes go through decodeAndSaveArtwork. It writes the full image as
 * JPEG plus square scaled copies named "<path>-<size>", and callers then evict the ArtworkCache
 * entry for the file URI. downloadArtwork also records the file in the database under an MD5
 * signature. The search methods build query URLs, parse the JSON replies into AlbumSearchResult or
 * ArtistInfo, and findBestAlbumMatch and filterAlbumResults rank the candidates. The artwork sizes
 * are computed once from the display and cached in AppPreferences, and deleteArtworkFiles depends
 * on the same cached sizes to find the scaled copies.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import android.view.WindowManager
import com.valreVel.androidPlayerPro.R
import com.valreVel.db.MediaDatabase
import com.valreVel.media.DTMediaMetadataRetriever
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.Date
import java.util.Locale
import kotlin.math.min
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import androidx.palette.graphics.Palette
import unnamed.AppPreferences
import unnamed.Artwork
import unnamed.ByteEncoding
import unnamed.RouteLog
import unnamed.TextDistance

/**
 * All behaviour lives in the companion object ArtworkService2, so callers use these methods
 * through the class name and there is no per-instance state.
 */
class ArtworkUtils {
    companion object ArtworkService2 {
        /**
         * Immutable album candidate produced by parseItunesResults and parseLastFmResults;
         * artworkUrl is the larger image and artworkThumbnailUrl the smaller one, and all four
         * strings take part in equality.
         */
        class AlbumSearchResult(val title: String, val artist: String, val artworkUrl: String, val artworkThumbnailUrl: String) {
            override fun equals(that: Any?): Boolean {
                if (this === that) return true

                if (that !is AlbumSearchResult) return false

                // String.equals is case-sensitive here, unlike the case-insensitive comparisons
                // used when matching results against local titles.
                if (!title.equals(that.title)) return false

                if (!artist.equals(that.artist)) return false

                if (!artworkUrl.equals(that.artworkUrl)) return false

                return artworkThumbnailUrl.equals(that.artworkThumbnailUrl)
            }

            /**
             * Combines the same four fields that equals compares, using the usual multiply-by-31
             * scheme, so equal results always hash alike.
             */
            override fun hashCode(): Int {
                var result = title.hashCode()
                result = 31 * result + artist.hashCode()
                result = 31 * result + artworkUrl.hashCode()
                result = 31 * result + artworkThumbnailUrl.hashCode()
                return result
            }

            override fun toString(): String {
                return "AlbumSearchResult(title=$title, artist=$artist, artworkUrl=$artworkUrl, artworkThumbnailUrl=$artworkThumbnailUrl)"
            }
        }

        /**
         * Both fields may be null; parseArtistInfo returns an instance with both null when the
         * reply has no "artist" object.
         */
        class ArtistInfo(val imageUrl: String? = null, val biography: String? = null) {
            override fun equals(that: Any?): Boolean {
                if (this === that) return true

                if (that !is ArtistInfo) return false

                if (imageUrl != that.imageUrl) return false

                // Kotlin's == already treats two nulls as equal, so two missing biographies
                // compare equal, as do two identical texts.
                return (biography == null && that.biography == null) || biography == that.biography
            }

            override fun hashCode(): Int {
                // A null field contributes 0, matching equals, which treats two nulls as equal.
                var result = if (null != imageUrl) imageUrl.hashCode() else 0
                result = 31 * result + if (null != biography) biography.hashCode() else 0
                return result
            }

            override fun toString(): String {
                return "ArtistInfo(imageUrl=$imageUrl, biography=$biography)"
            }
        }

        /**
         * Outcome of a save. success reports whether the last write attempted succeeded, and size
         * holds the vibrant palette colour computed in saveScaledBitmaps, not a byte count.
         */
        class ArtworkSaveResult {
            var success = false
            var size = 0
        }

        private val TAG = "ArtworkUtils"

        /**
         * Preference keys under which the computed medium and large artwork sizes are cached after
         * their first computation.
         */
        private val sizeMediumKey = "ArtworkSizeMedium"
        private val sizeLargeKey = "ArtworkSizeLarge"

        /**
         * Each thread gets its own Options instance, so concurrent decodes never share the 128 KB
         * inTempStorage buffer.
         */
        private val bitmapOptions = object : ThreadLocal<BitmapFactory.Options>() {
            protected override fun initialValue(): BitmapFactory.Options {
                val def = BitmapFactory.Options()
                try {
                    // If this allocation runs out of memory, the options are still returned
                    // without a temp buffer and decoding proceeds without it.
                    def.inTempStorage = ByteArray(128 * 1024)
                } catch (e: OutOfMemoryError) {
                    RouteLog.error(TAG, "BitmapOptions OOM")
                }
                def.inInputShareable = true
                def.inPurgeable = true
                // With inScaled false, BitmapFactory keeps the decoded pixel size instead of
                // rescaling for screen density, so later crops and scales work from true
                // dimensions.
                def.inScaled = false
                return def
            }
        }

        /**
         * Fallback base URL for searchItunesAlbums, read as UTF-8, used only when App.instance is
         * null.
         */
        private val itunesBaseBytes = byteArrayOf(0x68, 0x74, 0x74, 0x70, 0x73,
            0x3a, 0x2f, 0x2f, 0x69, 0x74, 0x75, 0x6e,
            0x65, 0x73, 0x2e, 0x61, 0x70, 0x70, 0x6c,
            0x65, 0x2e, 0x63, 0x6f, 0x6d, 0x2f)

        /**
         * Passed as the first argument to ByteEncoding.decrypt for every lastFm* value below;
         * changing it changes all the decoded values.
         */
        private val lastFmData = "android.net.http"

        /**
         * Each lastFm* value is Base64-decoded with Base64.DEFAULT and then passed through
         * ByteEncoding.decrypt on every request, giving in turn the base URL, the api value and
         * the info method name.
         */
        private val lastFmBaseUriKey = "XA/tE2aAf4URXU0AObJdh+3jgffFaVzlKZUpY16w7vyXgXKHnd+wu60+5HLPRlao"

        private val lastFmApiKeyKey = "raVUjYtL2xC+GMwihJMvhLFKoiM+sjNiwTYCbLWxKWWcZciyTIU5/KA5b5WS+Ol0"

        private val lastFmGetInfoKey = "5CIC8DSEomPlVzNgCkSd2A"

        private val lastFmBaseUriKeyAlt = "Jh4VQKrBx5iI/HaOoe7+lQ"

        private val albumSearchMethod = "album.search"

        /**
         * Query parameter names stored as Base64. They are decoded with Base64.DEFAULT and used
         * as-is, so they must stay valid Base64 without padding requirements.
         */
        private val apiKeyParam = "YXBpX2tleQ"

        private val formatParam = "Zm9ybWF0"

        private val methodParam = "bWV0aG9k"

        private val trackParam = "dHJhY2s"

        private val artistParam = "YXJ0aXN0"

        private val mbidParam = "bWJpZA"

        private val albumParam = "YWxidW0"

        /**
         * Parallel to expectedHashes: entry i of both arrays describes one known image, and
         * isPlaceholderArtwork needs both the length and the hash at the same index to match.
         */
        private val expectedSizes = intArrayOf(29630, 26593, 13502, 13068, 53058, 88145, 89495, 34292, 28578, 29271)

        private val expectedHashes = arrayOf("8e26ecec71228ee1ceb40a5c430a0b1e", "73083c9b3b4868dc3902926c7fe002ef", "f9d0268de2505d4b5e3becb5225853f9", "1c117ac7c5303f4a273546e0965c5573", "688720ac7373d5940c2600fa74021237", "573e957e111f4ff846fbd6cf241c2bbd", "25117295004fc0f61704da1e43c711da", "5eaf791093bdb8eb07d5d8ec006841d9", "ad954f81de9e9ece5a3934c5a19673f2", "1b0824367ccdc61b135ae5e8eadb5cee")

        /**
         * Plays the same role for the discogs* values that lastFmData plays for the lastFm*
         * values: it is the first argument to ByteEncoding.decrypt.
         */
        private val discogsData = "java.util.Arrays"

        private val discogsBaseUriKey = "E7ndRV+/NgXUeMrdhAacH9dUVCeo+Vr7xGTsZ4oAuK8="

        private val discogsApiKeyKey = "cJeWoOevg6h5rofc14+HSZILnT3lJ9OeF2M5Qey5+kb="

        private val discogsSecretKey = "xiPH9qsSQxKhwmCWP13M7GsfyO+oClUg89IxwqRKdqeJx4Xvts8G5cHNwnsR8M51"

        // resolves the grid column count as if the screen width were the smallest screen width
        fun getGridColumns(context: Context): Int {
            val res = context.resources
            val currentConfig = res.configuration
            // Two copies are needed because updateConfiguration changes the shared Resources.
            // config600 has its width set to the smallest width, so grid_columns resolves the same
            // way in either orientation, and configDefault restores the original afterwards.
            val config600 = Configuration(currentConfig)
            val configDefault = Configuration(currentConfig)
            config600.screenWidthDp = config600.smallestScreenWidthDp
            res.updateConfiguration(config600, res.displayMetrics)
            val columns = res.getInteger(R.integer.grid_columns)
            // Restoring must follow the read; without it the app's Resources would keep reporting
            // the narrowed screen width.
            res.updateConfiguration(configDefault, res.displayMetrics)

            return columns
        }

        /**
         * Order is [medium, large]; saveArtworkFromBytes writes a copy for each entry, and
         * deleteArtworkFiles removes copies by the same list.
         */
        fun getArtworkSizes(context: Context): IntArray {
            return intArrayOf(getArtworkMediumSize(context), getArtworkLargeSize(context))
        }

        fun getArtworkMediumSize(context: Context): Int {
            // -1 marks "not computed yet". Once stored, the value is reused even if the display or
            // grid configuration changes later.
            var sizeMedium = AppPreferences.getInt(context, sizeMediumKey, -1)
            if (sizeMedium == -1) {
                val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val size = Point()
                display.getSize(size)
                val screenSize = min(size.x, size.y)

                // Example: on a 1080x1920 display the shorter side is 1080; with 4 columns that
                // gives 270, the remainder mod 20 is 10, and the size becomes 280. With 3 columns
                // it is 360, already a multiple of 20.
                sizeMedium = screenSize / getGridColumns(context)
                // round up to a multiple of 20
                val extra = sizeMedium % 20
                if (extra != 0) sizeMedium += 20 - extra
                AppPreferences.putInt(context, sizeMediumKey, sizeMedium)
            }
            return sizeMedium
        }

        fun getArtworkLargeSize(context: Context): Int {
            var sizeLarge = AppPreferences.getInt(context, sizeLargeKey, -1)
            if (sizeLarge == -1) {
                val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val size = Point()
                display.getSize(size)
                // The large size is the shorter display side, for example 1080 on a 1080x1920
                // display, and it is not rounded.
                sizeLarge = min(size.x, size.y)

                AppPreferences.putInt(context, sizeLargeKey, sizeLarge)
            }
            return sizeLarge
        }

        /**
         * Writes the full image plus medium and large square copies. Only on success is the cached
         * image for this file URI evicted, so a failed save leaves any cached bitmap in place.
         */
        fun saveArtworkFromBytes(context: Context, data: ByteArray, file: File): ArtworkSaveResult {
            val sizes = getArtworkSizes(context)
            val results = decodeAndSaveArtwork(data, file, sizes)
            if (results.success) {
                val imageUri = Uri.fromFile(file).toString()
                ArtworkCache.getInstance(context).evict(imageUri)
            }
            return results
        }

        /**
         * Returns a failed result without writing anything when decoding throws, runs out of
         * memory, or BitmapFactory returns null for undecodable bytes. A decoded bitmap is handed
         * to saveScaledBitmaps, which recycles it.
         */
        fun decodeAndSaveArtwork(byteArray: ByteArray, file: File, sizes: IntArray): ArtworkSaveResult {
            val results = ArtworkSaveResult()
            results.success = false
            var bmp: Bitmap? = null
            try {
                bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, bitmapOptions.get())
            } catch (e: OutOfMemoryError) {
                RouteLog.error(TAG, "out of memory decoding artwork")
                return results
            } catch (e: Exception) {
                RouteLog.exception(TAG, "error decoding artwork", e)
                return results
            }
            if (bmp == null) {
                RouteLog.error(TAG, "failed to decode artwork")
                return results
            }

            return saveScaledBitmaps(bmp, file, sizes)
        }

        /**
         * Creates missing parent directories and writes JPEG at quality 75. Returns compress's
         * result, or false when any exception is thrown; the stream is closed in finally whatever
         * happens.
         */
        fun saveBitmapJpeg(bmp: Bitmap, file: File): Boolean {
            var os: FileOutputStream? = null
            var result = false
            try {
                file.parentFile?.mkdirs()
                try {
                    os = FileOutputStream(file)
                } catch (e: FileNotFoundException) {
                    os = FileOutputStream(file)
                }

                result = bmp.compress(Bitmap.CompressFormat.JPEG, 75, os)
            } catch (e: Exception) {
                RouteLog.exception(TAG, "failed to write bitmap file", e)
            } finally {
                try {
                    os?.close()
                } catch (e: Exception) {
                    RouteLog.exception(TAG, "error closing stream", e)
                }

            }
            return result
        }

        /**
         * Takes ownership of bmp and recycles it on every return path. The uncropped image is
         * written to file first, then the palette colour is taken, then the image is cropped to a
         * square and one copy per size is written. The loop stops at the first failure, and with
         * an empty sizes array success stays false even though file was written.
         */
        fun saveScaledBitmaps(bmp: Bitmap, file: File, sizes: IntArray): ArtworkSaveResult {
            var bitmap = bmp
            val results = ArtworkSaveResult()
            results.success = false

            if (!saveBitmapJpeg(bitmap, file)) {
                RouteLog.error(TAG, "error saving bitmap " + file.path)
                bitmap.recycle()
                return results
            }

            try {
                // getVibrantColor returns Color.BLACK when no vibrant swatch exists, and
                // saveArtworkRecord later stores that case as no colour. A palette failure is only
                // logged and does not stop the save.
                val p = Palette.Builder(bitmap).generate()
                results.size = p.getVibrantColor(Color.BLACK)
            } catch (e: Exception) {
                RouteLog.exception(TAG, "palette error", e)
            }


            // crop to square
            val w = bitmap.width
            val h = bitmap.height
            try {
                // Landscape images keep a centred square. For example, 800x600 gives an x offset
                // of 400-300=100 and keeps columns 100..699.
                if (w > h) {
                    val cropped = Bitmap.createBitmap(bitmap, w / 2 - h / 2, 0, h, h)
                    // The source is recycled only after the copy exists, and bitmap then refers to
                    // the square crop for the scaling loop.
                    bitmap.recycle()
                    bitmap = cropped
                } else if (w < h) {
                    // Portrait images keep the top square rather than a centred one. For example,
                    // 600x800 keeps rows 0..599.
                    val cropped = Bitmap.createBitmap(bitmap, 0, 0, w, w)
                    bitmap.recycle()
                    bitmap = cropped
                }
            } catch (e: OutOfMemoryError) {
                RouteLog.exception(TAG, "error cropping bitmap", e)
                bitmap.recycle()
                return results
            }

            for (size in sizes) {
                // Example: for file .../artwork/a/abc and sizes [280, 1080], this writes abc-280
                // and abc-1080 next to abc.
                val savePath = File(file.path + "-" + size)
                // createScaledBitmap may return the same bitmap when size equals its side. The
                // check before recycling keeps the square source alive for the next size.
                val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
                if (scaled == null) {
                    RouteLog.error(TAG, "error scaling bitmap " + file.path)
                    break
                }

                results.success = saveBitmapJpeg(scaled, savePath)
                if (scaled != bitmap) {
                    scaled.recycle()
                }

                if (!results.success) {
                    RouteLog.error(TAG, "error saving bitmap " + file.path)
                    break
                }
            }
            bitmap.recycle()
            return results
        }

        /**
         * Picks the reader from the URI scheme: http and https go through the shared OkHttp client
         * with a blocking execute(), file reads the path directly, and anything else goes through
         * the ContentResolver. A non-2xx reply or missing body gives null. I/O exceptions are not
         * caught here and reach the caller.
         */
        fun fetchImageBytes(context: Context, url: String): ByteArray? {
            var byteArray: ByteArray?
            val parsed = Uri.parse(url)
            when (parsed.scheme) {
                "http", "https" -> {
                    val newReq = Request.Builder().url(url).build()
                    val newCall = App.getHttpClient().newCall(newReq)
                    val resp = newCall.execute()
                    if (!resp.isSuccessful) {
                        resp.close()
                        return null
                    }
                    // bytes() reads the whole body into memory and closes the response.
                    byteArray = resp.body?.bytes()
                }
                "file" -> {
                    byteArray = File(parsed.path!!).readBytes()
                }
                else -> {
                    val stream = context.contentResolver.openInputStream(Uri.parse(url))
                    byteArray = stream?.use { it.readBytes() }
                }
            }
            return byteArray
        }

        /**
         * Stores raw embedded-picture bytes under "<signature>_ep", replacing any earlier file. A
         * write failure is only logged.
         */
        fun saveEmbeddedPicture(context: Context, signature: String, ep: ByteArray) {
            val epFile = artworkFile(context, signature + "_ep")
            epFile.parentFile?.mkdirs()
            epFile.delete()
            if (runCatching { epFile.writeBytes(ep) }.isFailure) {
                RouteLog.error(TAG, "error saving embeddedPicture for signature=" + signature)
            }
        }

        /**
         * Reads and then deletes the file, so each picture saved by saveEmbeddedPicture can be
         * loaded at most once. Returns null if none is waiting.
         */
        fun loadEmbeddedPicture(context: Context, signature: String): ByteArray? {
            val epFile = artworkFile(context, signature + "_ep")
            if (epFile.exists()) {
                val byteArray = epFile.readBytes()
                epFile.delete()
                return byteArray
            }
            return null
        }

        /**
         * Like saveArtworkFromBytes, but only the medium copy is written besides the full image.
         */
        fun saveArtworkSmall(context: Context, data: ByteArray, file: File): ArtworkSaveResult {
            val sizes = intArrayOf(getArtworkMediumSize(context))
            val results = decodeAndSaveArtwork(data, file, sizes)
            if (results.success) {
                val imageUri = Uri.fromFile(file).toString()
                ArtworkCache.getInstance(context).evict(imageUri)
            }
            return results
        }

        /**
         * Example: albumKey("Artist", "Album") hashes "album|artist|album", because the type tag
         * is lowercased along with the names.
         */
        fun albumKey(artist: String, album: String): String? {
            return hashKey("ALBUM", artist, album)
        }

        fun artistKey(artist: String): String? {
            return hashKey("ARTIST", artist)
        }

        fun collectionKey(collectionId: Long): String? {
            return hashKey("COLLECTION", collectionId.toString())
        }

        /**
         * Lowercases each part with the default locale and joins the parts with "|", so keys
         * differing only in letter case share one hash. Returns null only when hashing throws.
         */
        fun hashKey(vararg keys: String): String? {
            val keyBuilder = StringBuilder()
            var i = 0
            val length = keys.size
            while (i < length) {
                if (i > 0) {
                    keyBuilder.append("|")
                }
                val key = keys[i].lowercase(Locale.getDefault())
                keyBuilder.append(key)
                ++i
            }

            try {
                return ByteEncoding.md5(keyBuilder.toString().toByteArray(charset("UTF-8")))
            } catch (e: Exception) {
                RouteLog.exception(TAG, "encoding error", e)
            }

            return null
        }

        /**
         * Buckets files by the first character of key, for example key "abc123" maps to
         * <filesDir>/artwork/a/abc123. key must be non-empty, since key[0] throws otherwise.
         */
        fun artworkFile(context: Context, key: String): File {
            return File("" + getArtworkDir(context) + File.separator + key[0] + File.separator + key)
        }

        /**
         * Removes the full image and the "-size" copies for the sizes cached now. Copies written
         * under different cached sizes are not found. The cache eviction runs even when deletion
         * threw.
         */
        fun deleteArtworkFiles(context: Context, filePath: String) {
            val sizes = getArtworkSizes(context)
            val file = File(filePath)
            try {
                if (file.exists()) {
                    file.delete()
                }

                for (size in sizes) {
                    val savePath = File(file.path + "-" + size)
                    if (savePath.exists()) {
                        savePath.delete()
                    }
                }
            } catch (e: Exception) {
                RouteLog.exception(TAG, "error deleting artwork files", e)
            }

            val imageUri = Uri.fromFile(file).toString()
            ArtworkCache.getInstance(context).evict(imageUri)
        }

        fun getArtworkDir(context: Context): String {
            return File(context.filesDir, "artwork").path
        }

        /**
         * The hash is computed once up front. A match needs both the byte length and the hash at
         * the same index of expectedSizes and expectedHashes.
         */
        fun isPlaceholderArtwork(data: ByteArray): Boolean {
            val hash = ByteEncoding.md5(data)
            var i = 0
            val length = expectedSizes.size
            while (i < length) {
                if (expectedSizes[i] == data.size && expectedHashes[i] == hash) {
                    return true
                }
                ++i
            }
            return false
        }

        /**
         * headers are passed to setDataSource along with the URI. When there is no embedded
         * picture and seekTime is given, a frame at that time is returned instead. The retriever
         * is always released, and setDataSource failures propagate.
         */
        fun extractEmbeddedArt(context: Context, uri: Uri, headers: Map<String, String>?, seekTime: Long? = null): ByteArray? {
            val retriever = DTMediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri, headers)
                val byteArray = retriever.embeddedPicture
                // fall back to a frame when there is no embedded picture
                return if (byteArray == null && seekTime != null) retriever.getFrameAtTime(seekTime) else byteArray
            } finally {
                retriever.release()
            }
        }

        /**
         * The base URL comes from the "ArtworkSearchUrl" preference, with the artwork_search_url
         * resource as its default, or from itunesBaseBytes without an App instance. Returns null
         * for an unparsable base URL, a non-2xx reply, a missing body or any exception, including
         * JSON errors in parseItunesResults.
         */
        fun searchItunesAlbums(albumName: String): ArrayList<AlbumSearchResult>? {
            try {
                val builder = (App.instance?.let { AppPreferences.getString(it, "ArtworkSearchUrl", it.getString(R.string.artwork_search_url)) } ?: String(itunesBaseBytes, Charsets.UTF_8)).toHttpUrlOrNull()?.newBuilder() ?: return null
                builder.addPathSegment("search")
                builder.addQueryParameter("media", "music")
                builder.addQueryParameter("entity", "album")
                builder.addQueryParameter("attribute", "albumTerm")
                builder.addQueryParameter("term", albumName)
                val req = Request.Builder().url(builder.build()).build()
                val response = App.getHttpClient().newCall(req).execute()

                if (!response.isSuccessful) {
                    RouteLog.error(TAG, "album search error " + response.code)
                    response.close()
                    return null
                }

                // string() reads the whole body and closes the response, so no explicit close is
                // needed on this path.
                val str = response.body?.string() ?: return null
                return parseItunesResults(str)
            } catch (e: Exception) {
                RouteLog.exception(TAG, "album search error", e)
                return null
            }
        }

        /**
         * All values are decoded afresh on each call. The request carries four query parameters:
         * the api value, json format, the album.search method and the album name. Any failure is
         * logged and gives null, and parseLastFmResults may also return null.
         */
        fun searchLastFmAlbums(albumName: String): ArrayList<AlbumSearchResult>? {
            try {
                val chars = Charset.forName("UTF-8")
                val lastFmBaseDecode = Base64.decode(lastFmBaseUriKey, Base64.DEFAULT)
                val lastFmBaseBytes = String(ByteEncoding.decrypt(lastFmData.toByteArray(chars), lastFmBaseDecode))

                val lastFmApiDecode = Base64.decode(lastFmApiKeyKey, Base64.DEFAULT)
                val lastFmApiBytes = String(ByteEncoding.decrypt(lastFmData.toByteArray(chars), lastFmApiDecode))

                val lastFmBuilder = lastFmBaseBytes.toHttpUrlOrNull()?.newBuilder() ?: return null

                val apiKeyParamDecode = Base64.decode(apiKeyParam, Base64.DEFAULT)
                val apiKeyParamBytes = String(apiKeyParamDecode)

                lastFmBuilder.addQueryParameter(apiKeyParamBytes, lastFmApiBytes)

                val formatParamDecode = Base64.decode(formatParam, Base64.DEFAULT)
                val formatParamBytes = String(formatParamDecode)

                val formatBytes = "json"

                lastFmBuilder.addQueryParameter(formatParamBytes, formatBytes)

                val methodParamDecode = Base64.decode(methodParam, Base64.DEFAULT)
                val methodParamBytes = String(methodParamDecode)

                lastFmBuilder.addQueryParameter(methodParamBytes, albumSearchMethod)

                val albumParamDecode = Base64.decode(albumParam, Base64.DEFAULT)
                val albumParamBytes = String(albumParamDecode)

                lastFmBuilder.addQueryParameter(albumParamBytes, albumName)

                val req = Request.Builder().url(lastFmBuilder.build()).build()
                val resp = App.getHttpClient().newCall(req).execute()

                if (!resp.isSuccessful) {
                    RouteLog.error(TAG, "album search error " + resp.code)
                    resp.close()
                    return null
                }

                val str = resp.body?.string() ?: return null
                return parseLastFmResults(str)
            } catch (e: Exception) {
                RouteLog.exception(TAG, "album search error", e)
                return null
            }
        }

        /**
         * Cuts at the first occurrence of each delimiter, in order. For example, "Title (Live) -
         * Deluxe" becomes "Title" at " (", and "Name: Part 2" becomes "Name". The trim removes
         * spaces and control characters.
         */
        fun stripTitleSuffix(title: String): String {
            var strippedTitle = title
            val delim = arrayOf(" (", " - ", ": ")
            for (item in delim) {
                val delimIndex = strippedTitle.indexOf(item)
                if (delimIndex != -1) {
                    strippedTitle = strippedTitle.substring(0, delimIndex)
                }
            }
            return strippedTitle.trim { it <= ' ' }
        }

        /**
         * Color.BLACK, the palette default, is stored as a null colour. The method inserts an
         * Artwork row when localPath is unknown and otherwise updates its time, signature and
         * colour, passing signature even when it is null. Returns the row id.
         */
        fun saveArtworkRecord(context: Context, localPath: String, paletteSize: Int, lastModified: Long = System.currentTimeMillis(), signature: String? = null): Long {
            val size = if (Color.BLACK == paletteSize) null else paletteSize
            // add entry to artwork table
            return MediaDatabase.companion.getDatabase(context).artistDao2.let { artistDao ->
                var artistId = artistDao.getIdByPath(localPath)
                if (null == artistId) {
                    artistId = artistDao.insert(Artwork(null, localPath, signature, Date(lastModified), size))
                } else {
                    artistDao.update(artistId, lastModified, signature, size)
                }
                artistId
            }
        }

        // true for image URLs whose file name marks a cleaned or bad image
        fun isBadArtwork(url: String): Boolean {
            // Only the part after the last slash is searched, so markers in the host or directory
            // do not count. For example, ".../img/photo+CLEAN.jpg" is true, while a string with no
            // slash is false.
            val slashIndex = url.lastIndexOf("/")
            if (slashIndex == -1) {
                return false
            }
            val lowerUrl = url.lowercase(Locale.getDefault())
            return lowerUrl.indexOf("+clean", slashIndex) != -1 ||
                lowerUrl.indexOf("statsclean", slashIndex) != -1 ||
                lowerUrl.indexOf("_bad_tag", slashIndex) != -1
        }

        /**
         * Draws up to four decoded files into a 2x2 grid on a size-by-size ARGB_8888 canvas. Paths
         * beyond the fourth are ignored. Returns null when nothing was drawn, and the caller owns
         * the returned bitmap.
         */
        fun createCollage(artworkPaths: List<String>, size: Int): Bitmap? {
            val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            var tile: Bitmap? = null
            var count = 0
            for (i in 0 until 4) {
                if (i < artworkPaths.size) {
                    try {
                        val bmp = BitmapFactory.decodeFile(artworkPaths[i], bitmapOptions.get())
                        if (bmp != null) {
                            // The previous tile is recycled only after a new one decodes, so a
                            // failed decode keeps the last good image for reuse. If the first path
                            // fails, quadrant 0 stays transparent.
                            tile?.recycle()
                            tile = bmp
                        }
                    } catch (e: OutOfMemoryError) {
                        RouteLog.error(TAG, "out of memory decoding artwork")
                    } catch (e: Exception) {
                        RouteLog.exception(TAG, "error decoding artwork", e)
                    }
                }
                // missing tiles repeat the last decoded artwork
                tile?.let { bmp ->
                    val halfSize = size / 2
                    // Index i maps to a column of i%2 and a row of i/2. For example, with size
                    // 500, i=3 gives Rect(250, 250, 500, 500), the bottom-right quadrant.
                    val tileLeft = i % 2
                    val tileTop = i / 2
                    val destItem = Rect(if (0 == tileLeft) 0 else halfSize,
                        if (0 == tileTop) 0 else halfSize,
                        if (0 == tileLeft) halfSize else size,
                        if (0 == tileTop) halfSize else size)
                    // A null source rect draws the whole bitmap, scaled into the destination
                    // quadrant.
                    val destSrc: Rect? = null
                    canvas.drawBitmap(bmp, destSrc, destItem, null)
                    ++count
                }
            }
            tile?.recycle()
            if (count==0) {
                result.recycle()
                return null
            }
            return result
        }

        /**
         * Requires artist.image and artist.bio.summary; when either is missing, getJSONArray or
         * getJSONObject throws, and fetchArtistInfo catches the exception. The scan stops at the
         * first image whose size is "mega" in any case, even when its URL is empty or rejected by
         * isBadArtwork.
         */
        fun parseArtistInfo(response: String): ArtistInfo {
            val json = JSONObject(response)
            val artistObj = json.optJSONObject("artist") ?: return ArtistInfo()
            var imageUrl: String? = null
            val images = artistObj.getJSONArray("image")
            var i = 0
            val len = images.length()
            while (i < len) {
                val image = images.getJSONObject(i)
                if (image.getString("size").equals("mega", true)) {
                    val urlStr = image.getString("#text")
                    if (!TextUtils.isEmpty(urlStr) && !isBadArtwork(urlStr)) {
                        imageUrl = urlStr
                    }
                    break
                }
                ++i
            }
            val bio = artistObj.getJSONObject("bio")
            val summaryHtml = bio.getString("summary")
            var summary: String? = null
            if (!TextUtils.isEmpty(summaryHtml)) {
                // Html.fromHtml turns the summary markup into plain text before the marker cuts
                // below.
                var text = Html.fromHtml(summaryHtml).toString().trim { it <= ' ' }
                if (!TextUtils.isEmpty(text)) {
                    // Each entry is Base64-decoded as UTF-8, and the text is cut before its first
                    // occurrence, entry by entry in this order.
                    val delim = arrayOf("UmVhZCBtb3JlIGFib3V0", "IG9uIExhc3QuZm0", "aHR0cDovL3d3dy5teXNwYWNlLg", "d3d3Lm15c3BhY2Uu", "UmVhZCBtb3Jl")
                    run {
                        var i = 0
                        while (i < delim.size) {
                            val delimStr = String(Base64.decode(delim[i], Base64.DEFAULT), Charsets.UTF_8)
                            val delimIndex = text.indexOf(delimStr)
                            if (delimIndex != -1) {
                                text = text.substring(0, delimIndex).trim { it <= ' ' }
                            }
                            ++i
                        }
                    }
                    // cut once more at the second marker and drop the last word before it
                    val markerStr = String(Base64.decode("IG9uIExhc3QuZm0", Base64.DEFAULT), Charsets.UTF_8)
                    val markerIndex = text.indexOf(markerStr)
                    if (markerIndex != -1) {
                        text = text.substring(0, markerIndex).trim { it <= ' ' }
                        val spaceIndex = text.lastIndexOf(" ")
                        if (spaceIndex != -1) {
                            text = text.substring(0, spaceIndex).trim { it <= ' ' }
                        }
                    }
                    summary = text
                }
            }

            return ArtistInfo(imageUrl, summary)
        }

        /**
         * Returns an empty list when "results" is absent. Items missing any of the three fields
         * throw. Only thumbnails containing "100x100" are kept, for example ".../100x100bb.jpg"
         * becomes ".../1200x1200bb.jpg" for artworkUrl and ".../500x500bb.jpg" for the thumbnail.
         */
        fun parseItunesResults(str: String): ArrayList<AlbumSearchResult> {
            val json = JSONObject(str)
            val results = ArrayList<AlbumSearchResult>()
            val items = json.optJSONArray("results") ?: return results

            var i = 0
            val len = items.length()
            while (i < len) {
                val item = items.getJSONObject(i)
                val title = item.getString("collectionName")
                val artist = item.getString("artistName")
                val artworkThumbUrl = item.getString("artworkUrl100")
                if (artworkThumbUrl.indexOf("100x100") != -1) {
                    val artworkUrl = artworkThumbUrl.replace("100x100", "1200x1200")
                    val artworkThumbnailUrl = artworkThumbUrl.replace("100x100", "500x500")
                    results.add(AlbumSearchResult(title, artist, artworkUrl, artworkThumbnailUrl))
                }
                ++i
            }
            return results
        }

        /**
         * "albummatches" must be a JSON object, or an empty list is returned. Its "album" entry
         * may be an array or a single object, and a single object is wrapped in an array so one
         * loop handles both.
         */
        fun parseLastFmResults(str: String): ArrayList<AlbumSearchResult>? {
            val json = JSONObject(str)
            val resultsObj = json.getJSONObject("results") ?: return null
            val results = ArrayList<AlbumSearchResult>()
            val matches = resultsObj.get("albummatches")
            if (matches !is JSONObject) return results

            var albumMatches = matches.optJSONArray("album")
            if (null == albumMatches) {
                val albumMatchesObj = matches.optJSONObject("album")
                if (null != albumMatchesObj) {
                    albumMatches = JSONArray().put(albumMatchesObj)
                }
            }
            if (null == albumMatches) return results

            var i = 0
            val len = albumMatches.length()
            while (i < len) {
                val match = albumMatches.getJSONObject(i)
                val title = match.getString("name")
                val artist = match.getString("artist")
                val images = match.getJSONArray("image")
                var artworkUrl: String? = null
                var j = 0
                val lenImage = images.length()
                // artworkUrl ends as the "large" entry's "#text", or as the last entry's when no
                // image is marked "large". Matches whose chosen URL is empty are skipped.
                while (j < lenImage) {
                    val image = images.getJSONObject(j)
                    artworkUrl = image.getString("#text")
                    if ("large" == image.getString("size")) {
                        break
                    }
                    ++j
                }

                if (null != artworkUrl && artworkUrl.isNotEmpty()) {
                    var fullSizeUrl: String = artworkUrl
                    // replace the path segment after "/u/" with "_"
                    val wikiStartIndex = artworkUrl.indexOf("/u/")
                    // Example: ".../i/u/174s/abc.png" becomes ".../i/u/_/abc.png", and the
                    // original URL is kept as the thumbnail.
                    if (wikiStartIndex != -1) {
                        val wikiInsertIndex = artworkUrl.indexOf("/", wikiStartIndex + 3)
                        fullSizeUrl = artworkUrl.substring(0, wikiStartIndex + 3) + "_" + artworkUrl.substring(wikiInsertIndex)
                    }

                    results.add(AlbumSearchResult(title, artist, fullSizeUrl, artworkUrl))
                }
                ++i
            }
            return results
        }

        /**
         * Builds the same kind of request as searchLastFmAlbums, but the method value comes from
         * lastFmGetInfoKey and the name goes in the artist parameter. Every failure is logged and
         * gives null.
         */
        fun fetchArtistInfo(artistName: String): ArtistInfo? {
            try {
                val chars = Charset.forName("UTF-8")
                val lastFmBaseDecode = Base64.decode(lastFmBaseUriKey, Base64.DEFAULT)
                val lastFmBaseBytes = String(ByteEncoding.decrypt(lastFmData.toByteArray(chars), lastFmBaseDecode))

                val lastFmApiDecode = Base64.decode(lastFmApiKeyKey, Base64.DEFAULT)
                val lastFmApiBytes = String(ByteEncoding.decrypt(lastFmData.toByteArray(chars), lastFmApiDecode))

                val lastFmGetDecode = Base64.decode(lastFmGetInfoKey, Base64.DEFAULT)
                val lastFmGetBytes = String(ByteEncoding.decrypt(lastFmData.toByteArray(chars), lastFmGetDecode))

                val lastFmBuilder = lastFmBaseBytes.toHttpUrlOrNull()?.newBuilder() ?: return null

                val apiKeyParamDecode = Base64.decode(apiKeyParam, Base64.DEFAULT)
                val apiKeyParamBytes = String(apiKeyParamDecode)

                lastFmBuilder.addQueryParameter(apiKeyParamBytes, lastFmApiBytes)

                val formatParamDecode = Base64.decode(formatParam, Base64.DEFAULT)
                val formatParamBytes = String(formatParamDecode)

                val formatBytes = "json"

                lastFmBuilder.addQueryParameter(formatParamBytes, formatBytes)

                val methodParamDecode = Base64.decode(methodParam, Base64.DEFAULT)
                val methodParamBytes = String(methodParamDecode)

                val methodBytes = lastFmGetBytes

                lastFmBuilder.addQueryParameter(methodParamBytes, methodBytes)

                val artistParamDecode = Base64.decode(artistParam, Base64.DEFAULT)
                val artistParamBytes = String(artistParamDecode)

                val artistBytes = artistName

                lastFmBuilder.addQueryParameter(artistParamBytes, artistBytes)

                val req = Request.Builder().url(lastFmBuilder.build()).build()
                val resp = App.getHttpClient().newCall(req).execute()

                if (!resp.isSuccessful) {
                    RouteLog.error(TAG, "artist search error " + resp.code)
                    resp.close()
                    return null
                }

                val str = resp.body?.string() ?: return null
                return parseArtistInfo(str)
            } catch (e: Exception) {
                RouteLog.exception(TAG, "artist search error", e)
                return null
            }
        }

        /**
         * The decoded credentials go in an Authorization header rather than the query. The search
         * returns the id of the first result that matches under any of the three rules below, or
         * null when none matches or anything fails.
         */
        fun searchDiscogsArtistId(context: Context, artistName: String): String? {
            try {
                val chars = Charset.forName("UTF-8")
                val discogsBaseDecode = Base64.decode(discogsBaseUriKey, Base64.DEFAULT)
                val discogsBaseBytes = String(ByteEncoding.decrypt(discogsData.toByteArray(chars), discogsBaseDecode))

                val discogsApiDecode = Base64.decode(discogsApiKeyKey, Base64.DEFAULT)
                val discogsApiBytes = String(ByteEncoding.decrypt(discogsData.toByteArray(chars), discogsApiDecode))

                val discogsSecretDecode = Base64.decode(discogsSecretKey, Base64.DEFAULT)
                val discogsSecretBytes = String(ByteEncoding.decrypt(discogsData.toByteArray(chars), discogsSecretDecode))

                val discogsBuilder = discogsBaseBytes.toHttpUrlOrNull()?.newBuilder() ?: return null

                discogsBuilder.addQueryParameter("q", artistName)
                discogsBuilder.addQueryParameter("type", "artist")

                val discogsPath = "database/search"

                // HttpUrl.Builder keeps path and query separately, so adding the path after the
                // query parameters still yields .../database/search?q=...&type=artist.
                discogsBuilder.addPathSegments(discogsPath)

                val req = Request.Builder().url(discogsBuilder.build()).addHeader("Authorization", "Discogs key=" + discogsApiBytes + ", secret=" + discogsSecretBytes).build()
                val resp = App.getHttpClient().newCall(req).execute()

                if (!resp.isSuccessful) {
                    RouteLog.error(TAG, "artist id error " + resp.code)
                    resp.close()
                    return null
                }

                val str = resp.body?.string() ?: return null

                val json = JSONObject(str)
                val results = json.getJSONArray("results")
                var i = 0
                val len = results.length()
                while (i < len) {
                    val result = results.getJSONObject(i)
                    val title = result.getString("title")
                    // Rule one is an edit distance of at most 3. For example, "The Band" against
                    // the title "Band" is 4 apart, but rule two strips "the " from the local name
                    // and matches, ignoring case.
                    if (TextDistance.compute(artistName, title) <= 3) {
                        return result.getString("id")
                    }
                    if (artistName.lowercase(Locale.getDefault()).startsWith("the ")) {
                        if (title.equals(artistName.substring(4), true)) {
                            return result.getString("id")
                        }
                    }
                    // "A & B" splits on "&" into "A " and " B", which are trimmed, and a title
                    // containing both, case-sensitively, matches. Names with three or more parts
                    // fail the size check.
                    if (artistName.indexOf(" & ")!=-1) {
                        val splitName = artistName.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (2==splitName.size) {
                            if (title.indexOf(splitName[0].trim{it <= ' '})!=-1 &&
                                title.indexOf(splitName[1].trim{it <= ' '})!=-1) {
                                return result.getString("id")
                            }
                        }
                    }
                    ++i
                }
            } catch (e: Exception) {
                RouteLog.exception(TAG, "artist id error", e)
            }

            return null
        }

        /**
         * Makes two blocking requests: the id lookup, then artists/<id>. Returns every image "uri"
         * in reply order, or null when there is no id, the images array is missing or empty, or
         * any step fails.
         */
        fun getDiscogsArtistImages(context: Context, artistName: String): ArrayList<String>? {
            val artistIdKey = searchDiscogsArtistId(context, artistName)
            if (null == artistIdKey) return null

            try {
                val chars = Charset.forName("UTF-8")
                val discogsBaseDecode = Base64.decode(discogsBaseUriKey, Base64.DEFAULT)
                val discogsBaseBytes = String(ByteEncoding.decrypt(discogsData.toByteArray(chars), discogsBaseDecode))

                val discogsApiDecode = Base64.decode(discogsApiKeyKey, Base64.DEFAULT)
                val discogsApiBytes = String(ByteEncoding.decrypt(discogsData.toByteArray(chars), discogsApiDecode))

                val discogsSecretDecode = Base64.decode(discogsSecretKey, Base64.DEFAULT)
                val discogsSecretBytes = String(ByteEncoding.decrypt(discogsData.toByteArray(chars), discogsSecretDecode))

                val discogsBuilder = discogsBaseBytes.toHttpUrlOrNull()?.newBuilder() ?: return null

                val discogsPath = "artists/" + artistIdKey

                discogsBuilder.addPathSegments(discogsPath)

                val req = Request.Builder().url(discogsBuilder.build()).addHeader("Authorization", "Discogs key=" + discogsApiBytes + ", secret=" + discogsSecretBytes).build()
                val resp = App.getHttpClient().newCall(req).execute()

                if (!resp.isSuccessful) {
                    RouteLog.error(TAG, "artist images error " + resp.code)
                    resp.close()
                    return null
                }

                val str = resp.body?.string() ?: return null

                val json = JSONObject(str)
                val imagesArray = json.optJSONArray("images")
                if (null == imagesArray || imagesArray.length()<=0) return null

                val imagesList = ArrayList<String>()
                var i = 0
                val len = imagesArray.length()
                while (i < len) {
                    val curImage = imagesArray.getJSONObject(i)
                    val imageUrl = curImage.getString("uri")
                    imagesList.add(imageUrl)
                    ++i
                }

                return imagesList
            } catch (e: Exception) {
                RouteLog.exception(TAG, "artist images error", e)
            }
            return null
        }

        /**
         * A title passes when it is equal ignoring case, equal after stripTitleSuffix, or within
         * edit distance 3. An artist passes when equal ignoring case or within distance 2. The
         * first passing result is kept until an exact title match replaces it and ends the loop.
         * For example, with ["Album (Deluxe)", "Album"] and title "Album", the second is returned.
         */
        fun findBestAlbumMatch(albumResults: ArrayList<AlbumSearchResult>, albumTitle: String, strippedAlbumTitle: String, albumArtist: String): AlbumSearchResult? {
            var bestMatchResult: AlbumSearchResult? = null
            for (result in albumResults) {
                // name mismatch
                val nameMatch = albumTitle.equals(result.title, true)
                if (!nameMatch &&
                    !(strippedAlbumTitle.equals(stripTitleSuffix(result.title), true)) &&
                    TextDistance.compute(albumTitle, result.title) > 3) {
                    continue
                }
                // artist mismatch
                if (!(albumArtist.equals(result.artist, true)) && TextDistance.compute(albumArtist, result.artist) > 2) {
                    continue
                }
                // already have a match and this title is not exact
                if (null != bestMatchResult && !nameMatch) {
                    continue
                }

                bestMatchResult = result
                if (nameMatch) {
                    break
                }
            }

            return bestMatchResult
        }

        /**
         * Uses the same title rule as findBestAlbumMatch. The artist rule also admits results by
         * "Various Artists". When nothing passes, the fallback keeps results whose lowercased
         * title and artist contain the local ones as substrings.
         */
        fun filterAlbumResults(albumResults: ArrayList<AlbumSearchResult>, albumTitle: String, albumArtist: String): ArrayList<AlbumSearchResult> {
            val filteredResults = ArrayList<AlbumSearchResult>()

            val strippedAlbumTitle = stripTitleSuffix(albumTitle)
            for (result in albumResults) {
                // name mismatch
                val nameMatch = albumTitle.equals(result.title, true)
                if (!nameMatch &&
                    !(strippedAlbumTitle.equals(stripTitleSuffix(result.title), true)) &&
                    TextDistance.compute(albumTitle, result.title) > 3) {
                    continue
                }
                // artist mismatch
                val artistMatch = albumArtist.equals(result.artist, true)
                if (!artistMatch && TextDistance.compute(albumArtist, result.artist) > 2 &&
                    !("Various Artists".equals(result.artist, true))) {
                    continue
                }
                if (nameMatch) {
                    // Inserting at index 0 puts exact title matches ahead of near matches, in
                    // reverse of their input order.
                    filteredResults.add(0, result)
                } else {
                    filteredResults.add(result)
                }
            }
            if (0==filteredResults.size) {
                for (result in albumResults) {
                    if (result.title.lowercase(Locale.getDefault()).indexOf(albumTitle.lowercase(Locale.getDefault()))!=-1) {
                        if (result.artist.lowercase(Locale.getDefault()).indexOf(albumArtist.lowercase(Locale.getDefault()))!=-1) {
                            filteredResults.add(result)
                        }
                    }
                }
            }
            return filteredResults
        }

        /**
         * Fetch exceptions propagate to the caller. When an artwork row already carries this MD5
         * signature, its id is returned and no files are written. Otherwise the image is saved
         * under artworkFile(filename) and recorded with its palette colour and checksum. Returns
         * null if the fetch or the save fails.
         */
        fun downloadArtwork(context: Context, imageUrl: String, filename: String): Long? {
            val byteArray = fetchImageBytes(context, imageUrl) ?: return null

            // check if we have this artwork already
            val checksum = ByteEncoding.md5(byteArray)
            val artistId = if (null == checksum) null else MediaDatabase.companion.getDatabase(context).artistDao2.getIdBySignature(checksum)
            if (null != artistId) {
                return artistId
            }

            val file = artworkFile(context, filename)
            val results = saveArtworkFromBytes(context, byteArray, file)
            if (!results.success) {
                return null
            }

            val imageUri = file.path

            val lastModified = System.currentTimeMillis()

            return saveArtworkRecord(context, imageUri, results.size, lastModified, checksum)
        }
    }
}
