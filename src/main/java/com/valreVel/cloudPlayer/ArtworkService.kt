/*
 * Downloads, extracts and stores artwork for albums, artists, media items and playlists, working
 * through database rows that carry a pending flag. Callers use the companion functions, which lead
 * into enqueue. On first use enqueue binds the service, buffers message codes until the binder
 * arrives, and then posts each code to a handler on a dedicated background thread. handleMessage
 * runs one pass per code in arrival order. After each pass it schedules a stop task five seconds
 * later, which unbinds and leaves the foreground only if no pass is still queued. The one-off
 * image functions run on BackgroundRunner instead and share the hash-deduplicating save helpers
 * with the passes.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import com.valreVel.androidPlayerPro.R
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.core.app.NotificationCompat
import unnamed.MediaDao
import com.valreVel.cloudPlayer.AppLog
import unnamed.ArtistDao
import unnamed.BackgroundRunner
import unnamed.ByteEncoding
import unnamed.CrashReporter
import unnamed.MediaDao2
import unnamed.MediaLookup
import unnamed.NetworkUtils
import unnamed.Toasts

/**
 * enqueue brings this service up through bindService. It implements Handler.Callback so that
 * backHandler delivers every message to handleMessage on handlerThread.
 */
class ArtworkService : Service(), Handler.Callback {

    /**
     * A partial wake lock, held from onCreate to onDestroy, lets passes keep running with the
     * screen off.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * backHandler uses handlerThread's looper, so the three passes and stopTask run one at a time
     * on that thread, while enqueue and onServiceConnected post to it from other threads.
     */
    private lateinit var handlerThread: HandlerThread
    private lateinit var backHandler: Handler

    /**
     * Built once on first use and reused. setNotificationTitle only swaps the title and reposts
     * under the same ID, so each item processed replaces the previous text instead of adding a
     * notification.
     */
    private val notificationBuilder: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(applicationContext, "general").apply {
            setContentText(applicationContext.getString(R.string.processing_artwork))
            setVisibility(1)
            setSmallIcon(R.drawable.ic_stat_image)
            setOngoing(true)
            setOnlyAlertOnce(false)
            setAutoCancel(true)
        }
    }

    /**
     * Runs on handlerThread five seconds after the last pass. Holding lock matters because enqueue
     * sends under the same lock, so no message can be sent between the hasMessages checks and
     * disconnect clearing instance.
     */
    private val stopTask = Runnable {
        lock.withLock {
            if (!backHandler.hasMessages(MSG_PROCESS_PENDING_ALBUMS)
                    && !backHandler.hasMessages(MSG_PROCESS_PENDING_MEDIA)
                    && !backHandler.hasMessages(MSG_PROCESS_PENDING_ARTISTS)) {
                // Also removes the notification; disconnect then clears instance so the next
                // enqueue binds again.
                stopForeground(true)
                disconnect(applicationContext)
            }
        }
    }

    /**
     * Handed to onServiceConnected, which reads service to reach this instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: ArtworkService
            get() = this@ArtworkService
    }

    /**
     * Cancels any pending stop first, so the service is not torn down while a pass runs. Each pass
     * catches OutOfMemoryError as well as Exception, so a failing pass is logged and the thread
     * stays alive for later messages.
     */
    override fun handleMessage(msg: Message): Boolean {
        backHandler.removeCallbacks(stopTask)

        when (msg.what) {
            MSG_PROCESS_PENDING_ALBUMS -> {
                try {
                    processPendingAlbums()
                } catch (e: OutOfMemoryError) {
                    AppLog.e(TAG, "processPendingAlbums oom", e)
                } catch (e: Exception) {
                    AppLog.e(TAG, "processPendingAlbums error", e)
                }
            }
            MSG_PROCESS_PENDING_MEDIA -> {
                try {
                    processPendingMedia()
                } catch (e: OutOfMemoryError) {
                    AppLog.e(TAG, "processPendingMedia oom", e)
                } catch (e: Exception) {
                    AppLog.e(TAG, "processPendingMedia error", e)
                }
            }
            MSG_PROCESS_PENDING_ARTISTS -> {
                try {
                    processPendingArtists()
                } catch (e: OutOfMemoryError) {
                    AppLog.e(TAG, "processPendingArtists oom", e)
                } catch (e: Exception) {
                    AppLog.e(TAG, "processPendingArtists error", e)
                }
            }
            else -> {
                AppLog.d(TAG, "handleMessage: unknown what=" + msg.what)
            }
        }

        // stop the service if no further message arrives within 5 seconds
        backHandler.postDelayed(stopTask, 5000L)
        return true
    }

    /**
     * Thrown by fetchMediaArtwork after the fourth retryable failure; processPendingMediaItem
     * handles it separately for items without a local path.
     */
    class RetryLimitException : Exception()

    /**
     * Returns null when the store has no item for mediaId, otherwise the embedded picture read
     * from its URI. Errors whose message contains 4XX back off retryCount × 120 s (120, 240, 360
     * s), and I/O or 5XX errors back off 3, 6 and 9 s. The fourth retryable failure throws
     * RetryLimitException, and any other error is rethrown at once. The sleeps block
     * handlerThread, so queued passes wait too.
     */
    @Throws(Exception::class)
    private fun fetchMediaArtwork(mediaId: Long): ByteArray? {
        val mediaItem = NGMediaStore.Domain(applicationContext).getItem(mediaId) ?: return null
        val uri = mediaItem.uri
        var retryCount = 0
        while (true) {
            try {
                return ArtworkUtils.extractEmbeddedArt(applicationContext, uri, null)
            } catch (e: Exception) {
                AppLog.e(TAG, "getPictureFromMediaFile error mediaId=$mediaId", e)
                when {
                    e.message?.contains("4XX") == true -> {
                        retryCount++
                        if (retryCount > 3)
                            throw RetryLimitException()
                        SystemClock.sleep(retryCount * 30L * 4 * 1000)
                    }
                    e.message?.contains("I/O error") == true
                            || e.message?.contains("5XX") == true -> {
                        retryCount++
                        if (retryCount > 3)
                            throw RetryLimitException()
                        SystemClock.sleep(retryCount * 3L * 1000)
                    }
                    else -> {
                        throw e
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent): LocalBinder {
        return LocalBinder()
    }

    /**
     * Albums whose name or artist is <unknown> or over 100 characters go to countMedia(…, 1L) and
     * are never searched. iTunes is queried first, and Last.fm only when iTunes returned results
     * with no acceptable match. A null result from either search returns without any write. On a
     * match the image is downloaded under albumKey and the returned id is linked with
     * addMediaToAlbum; a failed download writes nothing.
     */
    private fun processPendingAlbum(albumId: Long, dao: MediaDao) {
        val album = dao.getAlbum(albumId)
        val artist = album.artistName ?: ""
        val albumName = album.name ?: ""
        if ("<unknown>" == albumName || "<unknown>" == artist
                || albumName.length > 100 || artist.length > 100) {
            dao.countMedia(album.id, 1L)
            return
        }

        AppLog.d(TAG, "processPendingAlbum albumId=$albumId name=${albumName}")
        // This also calls startForeground, so the service becomes foreground from the first album
        // with a usable name.
        setNotificationTitle(albumName)

        // Both sources are searched with the stripped name, while findBestAlbumMatch still gets
        // the full name to compare against.
        val searchName = ArtworkUtils.stripTitleSuffix(albumName)
        val pictures = ArtworkUtils.searchItunesAlbums(searchName) ?: return
        var bestItem = ArtworkUtils.findBestAlbumMatch(pictures, albumName, searchName, artist)
        if (bestItem == null) {
            val albumList = ArtworkUtils.searchLastFmAlbums(searchName) ?: return
            bestItem = ArtworkUtils.findBestAlbumMatch(albumList, albumName, searchName, artist)
            if (bestItem == null) {
                dao.countMedia(album.id, 1L)
                return
            }
        }
        val indexKey = ArtworkUtils.albumKey(artist, albumName) ?: return
        ArtworkUtils.downloadArtwork(applicationContext, bestItem.artworkUrl, indexKey)?.let {
            dao.addMediaToAlbum(album.id, it.toLong())
        }
    }

    /**
     * Runs when bindService with BIND_AUTO_CREATE creates the service. The wake lock and thread
     * must exist before onServiceConnected posts to backHandler.
     */
    override fun onCreate() {
        super.onCreate()
        AppLog.d(TAG, "onCreate")

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "${getString(R.string.app_name)}:Artwork").apply {
            acquire()
        }

        handlerThread = HandlerThread(TAG).also { it.start() }
        backHandler = Handler(handlerThread.looper, this@ArtworkService)
    }

    /**
     * quit drops messages still queued, while a pass already running finishes on the thread.
     * release is wrapped because it throws if the lock is no longer held.
     */
    override fun onDestroy() {
        handlerThread.quit()

        try {
            wakeLock.release()
        } catch (e: Exception) {
            AppLog.e(TAG, "WakeLock release error", e)
        }

        AppLog.d(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Matters only if something calls startService; the companion functions bind rather than
     * start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * When App.IS_DEBUG is false the album loop always runs; in debug builds it runs only with a
     * network connection. The download setting is rechecked before each album, so turning it off
     * mid-pass stops the loop and sets App.artworkDeferred for resumeDeferred. An exception for
     * one album is logged and the loop continues.
     */
    private fun processPendingAlbums() {
        if (!App.IS_DEBUG || NetworkUtils.isConnected(applicationContext)) {
            val dao = MediaDatabase.companion.getDatabase(applicationContext).mediaDao
            val albumIds = dao.getAlbumMediaIds(1L)
            AppLog.d(TAG, "processPendingAlbums: " + albumIds.size + " albums")
            for (id in albumIds) {
                val albumId = id.toLong()
                if (!SettingsUtils.isDownloadArtwork(applicationContext)) {
                    App.artworkDeferred = true
                    break
                }
                try {
                    processPendingAlbum(albumId, dao)
                } catch (e: Exception) {
                    AppLog.e(TAG, "processPendingAlbums error albumId=$albumId", e)
                }
            }
        }

        // Runs even when the album loop was skipped or stopped early, rebuilding the collages of
        // collections -2 and -4.
        processPlaylistImage(applicationContext, longArrayOf(-2L, -4L))
    }

    /**
     * Various-artists, <unknown> and names over 100 characters get clearFlags(…, 1L) without a
     * lookup. A null fetchArtistInfo returns with no write. A biography is saved even when no
     * usable image follows. A missing URL, failed download or placeholder image calls clearFlags
     * instead of saving.
     */
    private fun processPendingArtist(artistId: Long, dao: ArtistDao) {
        val artistName = dao.getArtistName(artistId)
        AppLog.d(TAG, "processPendingArtist artistId=$artistId name=$artistName")
        setNotificationTitle(artistName)

        if (artistName == applicationContext.getString(R.string.various_artists)
                || artistName == "<unknown>" || artistName.length > 100) {
            dao.clearFlags(artistId, 1L)
            return
        }

        val pictureInfo = ArtworkUtils.fetchArtistInfo(artistName)
        if (pictureInfo == null) {
            return
        }

        // store bio if available
        pictureInfo.biography?.let { bioText ->
            dao.setBiography(artistId, bioText)
        }

        val pictureItem = pictureInfo.imageUrl
        if (pictureItem == null) {
            dao.clearFlags(artistId, 1L)
            return
        }

        val bytes = ArtworkUtils.fetchImageBytes(applicationContext, pictureItem)
        if (bytes == null || ArtworkUtils.isPlaceholderArtwork(bytes)) {
            dao.clearFlags(artistId, 1L)
            return
        }

        // Reuses an existing artwork row when an image with the same MD5 is already stored.
        saveArtistArtwork(applicationContext, artistId, artistName, bytes)
    }

    /**
     * Applies the same deferral rule as processPendingAlbums, checking the setting before each
     * artist. Ids come from getIdsWithFlags(1L), the value processPendingArtist clears.
     */
    private fun processPendingArtists() {
        val dao = MediaDatabase.companion.getDatabase(applicationContext).artistDao2
        val artistIds = dao.getIdsWithFlags(1L)
        AppLog.d(TAG, "processPendingArtists: " + artistIds.size + " artists")
        for (id in artistIds) {
            val artistId = id.toLong()
            if (!SettingsUtils.isDownloadArtwork(applicationContext)) {
                App.artworkDeferred = true
                break
            }
            try {
                processPendingArtist(artistId, dao)
            } catch (e: Exception) {
                AppLog.e(TAG, "processPendingArtists error artistId=$artistId", e)
            }
        }
    }

    /**
     * Repeats the query until it returns the same list twice in a row, so items added during a
     * pass are picked up. With nothing pending, the first round compares null with an empty list
     * and processes nothing; the second round's empty list then equals it and ends the loop. A
     * list that comes back unchanged ends the loop after one extra query, without being processed
     * again.
     */
    private fun processPendingMedia() {
        val dao = MediaDatabase.companion.getDatabase(applicationContext).mediaDao2

        var mediaIds: List<Number>? = null
        do {
            val lastMediaIds = dao.getIdsOf(1L)
            if (mediaIds == lastMediaIds)
                break

            AppLog.d(TAG, "processPendingMedia: ${lastMediaIds.size} items")

            lastMediaIds.forEach {
                val mediaId = it.toLong()
                try {
                    processPendingMediaItem(mediaId, dao)
                } catch (e: Exception) {
                    AppLog.e(TAG, "processPendingMedia error mediaId=$mediaId", e)
                }
            }

            mediaIds = lastMediaIds
        } while (true)
    }

    /**
     * Tries sources in order. First comes the embedded picture by signature when bit 2L is set in
     * flags. Next is a fetch from the media store, but only if that gave nothing and bit 4L is
     * clear. Last come cover files beside lookup.path. Bytes from any source are saved with
     * saveMediaArtwork.
     */
    @Throws(Exception::class)
    private fun processPendingMediaItem(mediaId: Long, dao: MediaDao2) {
        AppLog.d(TAG, "processPendingMedia: mediaId=$mediaId")
        var bytes: ByteArray? = null
        val mediaInfo = dao.getPathOf(mediaId)
        // Items with an <unknown> artist show only the title; others show "title - artist".
        if (mediaInfo.artistName == "<unknown>") {
            setNotificationTitle(mediaInfo.title ?: "")
        } else {
            setNotificationTitle(String.format("%s - %s", mediaInfo.title, mediaInfo.artistName))
        }
        val lookup = dao.findSourceOf(mediaId)
        val flags = lookup.flags ?: 0L
        if (flags and 2L != 0L) {
            bytes = ArtworkUtils.loadEmbeddedPicture(applicationContext, lookup.signature ?: "")
        }
        if (bytes == null && flags and 4L == 0L) {
            // An item with no local path, when downloads are off, is deferred before any fetch and
            // left for resumeDeferred.
            if (lookup.path == null && !SettingsUtils.isDownloadArtwork(applicationContext)) {
                App.artworkDeferred = true
                return
            }
            try {
                // countByFolder gets 4L when nothing was found and 2L when a picture was, the same
                // bits tested in flags above. An exception skips both writes.
                bytes = fetchMediaArtwork(lookup.id)
                if (bytes == null) {
                    dao.countByFolder(lookup.id, 4L)
                } else {
                    dao.countByFolder(lookup.id, 2L)
                }
            } catch (e: Exception) {
                // An item without a path that hit the retry limit returns here, before the cover
                // search and countInAlbum. Any other exception falls through to the cover search.
                if (lookup.path == null && e is RetryLimitException)
                    return
            }
        }

        if (bytes == null && lookup.path != null) {
            var i = 0
            // Checks up to 12 files in the directory of lookup.path, every extension of one name
            // before the next name: albumart.jpg, albumart.jpeg, albumart.png, folder.jpg and so
            // on. The first existing file wins.
            while (i < coverNames.size && bytes == null) {
                var j = 0
                while (j < imageExtensions.size && bytes == null) {
                    val imgFile = File(File(lookup.path!!).parentFile, "${coverNames[i]}.${imageExtensions[j]}")
                    if (imgFile.exists()) {
                        bytes = imgFile.readBytes()
                    }
                    j++
                }
                i++
            }
        }

        // success stays null only when no source gave bytes; a false return from saveMediaArtwork
        // skips countInAlbum.
        var success: Boolean? = null
        bytes?.let {
            success = saveMediaArtwork(applicationContext, lookup, it)
        }
        if (success == null) {
            dao.countInAlbum(lookup.id, 1L)
        }
    }

    /**
     * Calls startForeground on every update, which reposts the notification under ID. The first
     * call also moves the service into the foreground.
     */
    private fun setNotificationTitle(title: String) {
        notificationBuilder.setContentTitle(title)
        startForeground(ID, notificationBuilder.build())
    }

    companion object {
        val TAG = "ArtworkService"

        /**
         * Message codes for handleMessage. enqueue and onServiceConnected remove any queued copy
         * before sending, so each code is queued at most once.
         */
        const val MSG_PROCESS_PENDING_ALBUMS = 3344
        const val MSG_PROCESS_PENDING_MEDIA = 1122
        const val MSG_PROCESS_PENDING_ARTISTS = 5566
        private const val ID = 873924

        /**
         * Set once the binder arrives and cleared by disconnect. enqueue uses it to choose between
         * binding and posting directly.
         */
        private var instance: ArtworkService? = null
        /**
         * Holds bindService's result; disconnect calls unbindService only when it is true.
         */
        private var bound = false
        /**
         * Codes asked for while a bind is in progress. A non-null list means a bind was requested
         * and has not yet connected or been torn down.
         */
        private var pendingMessages: MutableList<Int>? = null
        /**
         * Guards instance, bound and pendingMessages in enqueue, disconnect and
         * onServiceConnected.
         */
        private val lock = ReentrantLock()

        /**
         * Base names and extensions of cover files searched beside a media file; array order is
         * search priority.
         */
        @JvmField val coverNames = arrayOf("albumart", "folder", "cover", "front")
        @JvmField val imageExtensions = arrayOf("jpg", "jpeg", "png")

        private val connection = object : ServiceConnection {
            // Drains pendingMessages into the new service's handler. Because each code is removed
            // before it is sent, a list such as [1122, 3344, 1122] ends with one 3344 and one 1122
            // queued, in that order, unless the first 1122 has already started.
            override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
                lock.withLock {
                    instance = (binder as LocalBinder).service
                    pendingMessages?.forEach {
                        val service = instance ?: return@forEach
                        service.backHandler.removeMessages(it)
                        service.backHandler.sendEmptyMessage(it)
                    }
                    pendingMessages = null
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                AppLog.d(TAG, "onServiceDisconnected")
                instance = null
            }
        }

        /**
         * On the IO dispatcher, deletes artwork rows whose file is gone, skipping rows with a null
         * id. It then queues all three passes if rows were removed or countAll reports any media.
         * The count goes back to the main dispatcher and is shown in a toast, even when it is
         * zero.
         */
        fun extractMissingArtwork(context: Context) {
            GlobalScope.launch(Dispatchers.Main) {
                val mediaCount = withContext(Dispatchers.IO) {
                    val artworkDao = MediaDatabase.companion.getDatabase(context).artistDao2
                    val missingIds = ArrayList<Long>()
                    for (artwork in artworkDao.getAll()) {
                        if (!File(artwork.path).exists()) {
                            missingIds.add(artwork.id ?: continue)
                        }
                    }
                    if (missingIds.size > 0) {
                        artworkDao.deleteByIds(missingIds)
                    }
                    val count = MediaDatabase.companion.getDatabase(context).mediaDao2.countAll()
                    if (missingIds.size > 0 || count > 0) {
                        enqueue(context, intArrayOf(MSG_PROCESS_PENDING_MEDIA,
                                MSG_PROCESS_PENDING_ALBUMS, MSG_PROCESS_PENDING_ARTISTS))
                    }
                    count
                }
                Toasts.show(context, context.getString(R.string.extracting_artwork_for_songs, mediaCount))
            }
        }

        /**
         * Clears App.artworkDeferred before enqueuing, so a pass that defers again sets it anew.
         * With the flag unset, nothing is queued.
         */
        fun resumeDeferred(context: Context) {
            if (!App.artworkDeferred) {
                return
            }
            App.artworkDeferred = false
            enqueue(context, intArrayOf(MSG_PROCESS_PENDING_MEDIA,
                    MSG_PROCESS_PENDING_ALBUMS, MSG_PROCESS_PENDING_ARTISTS))
        }

        /**
         * Downloads a chosen URL for one album outside the handler queue. It links the album with
         * addMediaToAlbum and countByCollection using the new id. A null albumKey or download
         * returns without writes, and errors are logged, not rethrown.
         */
        fun processAlbumImage(context: Context, albumId: Long, imageUrl: String) {
            BackgroundRunner.run {
                try {
                    val albumDao = MediaDatabase.companion.getDatabase(context).mediaDao
                    val album = albumDao.getAlbum(albumId)
                    val indexKey = ArtworkUtils.albumKey(album.artistName ?: "", album.name ?: "")
                            ?: return@run null
                    ArtworkUtils.downloadArtwork(context, imageUrl, indexKey)?.let {
                        val artworkId = it.toLong()
                        albumDao.addMediaToAlbum(albumId, artworkId)
                        MediaDatabase.companion.getDatabase(context).mediaDao2.countByCollection(albumId, artworkId)
                    }
                } catch (e: Exception) {
                    AppLog.e(TAG, "processAlbumImage error", e)
                }
            }
        }

        /**
         * Saves through saveArtistArtwork, so an image already stored under the same MD5 is
         * reused.
         */
        fun processArtistImage(context: Context, artistId: Long, imageUrl: String) {
            BackgroundRunner.run {
                try {
                    val bytes = ArtworkUtils.fetchImageBytes(context, imageUrl) ?: return@run null
                    val artistName = MediaDatabase.companion.getDatabase(context).artistDao2.getArtistName(artistId)
                    saveArtistArtwork(context, artistId, artistName, bytes)
                } catch (e: Exception) {
                    AppLog.e(TAG, "processArtistImage error", e)
                }
            }
        }

        /**
         * Mirrors the final step of the media pass, with lookup read fresh for mediaId.
         * Unsupported media types throw inside saveMediaArtwork and are logged here.
         */
        fun processMediaImage(context: Context, mediaId: Long, imageUrl: String) {
            BackgroundRunner.run {
                try {
                    val bytes = ArtworkUtils.fetchImageBytes(context, imageUrl) ?: return@run null
                    val lookup = MediaDatabase.companion.getDatabase(context).mediaDao2.findSourceOf(mediaId)
                    saveMediaArtwork(context, lookup, bytes)
                } catch (e: Exception) {
                    AppLog.e(TAG, "processMediaImage error", e)
                }
            }
        }

        /**
         * Rebuilds collages for every id collectionDao returns; an empty list does nothing.
         */
        fun processPlaylistImages(context: Context) {
            BackgroundRunner.run {
                try {
                    val playlistIds = MediaDatabase.companion.getDatabase(context).collectionDao.getIds()
                    if (!playlistIds.isEmpty()) {
                        processPlaylistImage(context, playlistIds.toLongArray())
                    }
                } catch (e: Exception) {
                    AppLog.e(TAG, "playlist artwork error", e)
                }
            }
        }

        fun processAlbums(context: Context) {
            // Uses the same network rule as processPendingAlbums, so connectivity is checked only
            // in debug builds.
            if (!App.IS_DEBUG || NetworkUtils.isConnected(context)) {
                enqueue(context, intArrayOf(MSG_PROCESS_PENDING_ALBUMS))
            }
        }

        fun processAlbumsAndArtists(context: Context) {
            enqueue(context, intArrayOf(MSG_PROCESS_PENDING_ALBUMS, MSG_PROCESS_PENDING_ARTISTS))
        }

        fun processMedia(context: Context) {
            enqueue(context, intArrayOf(MSG_PROCESS_PENDING_MEDIA))
        }

        // The names the library service and the screens call: each runs the pass that does its job.
        fun fetchMediaArtwork(context: Context) = processMedia(context)

        fun refreshCache(context: Context) = processMedia(context)

        fun refreshArtwork(context: Context) = resumeDeferred(context)

        /**
         * Runs on the caller's thread. Ids -2, -3 and -4 take their image list from songDao
         * queries, and other ids use the playlist's own paths. One try wraps the whole loop, so an
         * exception also skips the remaining playlists.
         */
        fun processPlaylistImage(context: Context, playlistIds: LongArray) {
            try {
                val songDao = MediaDatabase.companion.getDatabase(context).mediaDao2
                val artworkDao = MediaDatabase.companion.getDatabase(context).artistDao2
                val playlistDao = MediaDatabase.companion.getDatabase(context).collectionDao
                for (playlist in playlistDao.getArtworkInfoByIds(playlistIds)) {
                    val artworkPaths = when (playlist.id) {
                        -2L -> songDao.getNamesOf(MediaDao2.QUERIES.recentCutoffMillis())
                        -3L -> songDao.getAllPaths()
                        -4L -> songDao.getAllNames()
                        else -> playlistDao.getArtworkPaths(playlist.id)
                    }
                    var oldHash: String? = null
                    // With no images, the artwork id is cleared, its record deleted and the old
                    // files removed. A playlist with neither an id nor a path is simply skipped.
                    if (artworkPaths.isEmpty()) {
                        playlist.artworkId?.let { artworkId ->
                            playlistDao.setArtworkId(playlist.id, null)
                            artworkDao.deleteByIds(listOf(artworkId))
                        }
                        val oldPath = playlist.artworkLocalPath ?: continue
                        ArtworkUtils.deleteArtworkFiles(context, oldPath)
                        continue
                    }
                    // The old file is hashed before the collage is written, since the new file may
                    // overwrite this same path.
                    playlist.artworkLocalPath?.let {
                        oldHash = ByteEncoding.md5(File(it).readBytes())
                    }
                    val indexKey = ArtworkUtils.collectionKey(playlist.id) ?: continue
                    val bitmap = ArtworkUtils.createCollage(artworkPaths, ArtworkUtils.getArtworkLargeSize(context))
                            ?: continue
                    val file = ArtworkUtils.artworkFile(context, indexKey)
                    val result = ArtworkUtils.saveScaledBitmaps(bitmap, file, ArtworkUtils.getArtworkSizes(context))
                    bitmap.recycle()
                    if (!result.success) {
                        continue
                    }
                    // Unchanged output at the same path skips cache invalidation and a new record.
                    if (oldHash != null && playlist.artworkLocalPath == file.path
                            && oldHash == ByteEncoding.md5(File(file.path).readBytes())) {
                        AppLog.d(TAG, "no change in artwork for playlistId ${playlist.id}")
                        continue
                    }
                    // Drops Picasso's cached copy keyed by this file URI so the rewritten image is
                    // shown.
                    App.getPicasso(context).invalidate(Uri.fromFile(file).toString())
                    val artworkId = ArtworkUtils.saveArtworkRecord(context, file.path, result.size)
                    playlistDao.setArtworkId(playlist.id, artworkId)
                    AppLog.d(TAG, "updated artwork for playlistId ${playlist.id}")
                }
            } catch (e: Exception) {
                AppLog.e(TAG, "processPlaylistImage error", e)
            }
        }

        /**
         * Handles three cases under lock. With no instance and no pending list, it starts a bind
         * and stores the codes. If a bind is already pending, it appends the codes for
         * onServiceConnected to send. With a connected instance, it removes and re-sends each code
         * at once. Binding with the application context keeps the binding independent of the
         * caller's lifetime.
         */
        private fun enqueue(context: Context, messages: IntArray) {
            val applicationContext = context.applicationContext
            lock.withLock {
                if (instance == null) {
                    if (pendingMessages == null) {
                        pendingMessages = messages.toMutableList()
                        bound = applicationContext.bindService(
                                Intent(applicationContext, ArtworkService::class.java),
                                connection, Context.BIND_AUTO_CREATE)
                        if (!bound) {
                            AppLog.e(TAG, "error binding to ArtworkService")
                        }
                    } else {
                        for (what in messages) {
                            pendingMessages?.add(what)
                        }
                    }
                } else {
                    instance?.let { service ->
                        for (what in messages) {
                            service.backHandler.removeMessages(what)
                            service.backHandler.sendEmptyMessage(what)
                        }
                    }
                }
            }
        }

        /**
         * Called only from stopTask. It resets all three shared fields so the next enqueue binds
         * afresh, dropping codes still in pendingMessages. An IllegalArgumentException from
         * unbindService is reported rather than thrown.
         */
        private fun disconnect(context: Context) {
            val applicationContext = context.applicationContext
            lock.withLock {
                if (bound) {
                    try {
                        applicationContext.unbindService(connection)
                    } catch (e: IllegalArgumentException) {
                        CrashReporter.getInstance().recordException(e)
                    }
                }
                pendingMessages = null
                bound = false
                instance = null
            }
        }

        /**
         * Looks up an artwork row by the image's MD5 first, and only a new hash writes a file
         * named by artistKey plus a record. A null hash, name or key, or a failed write, returns
         * false without touching the artist.
         */
        private fun saveArtistArtwork(context: Context, artistId: Long, name: String?, bytes: ByteArray): Boolean {
            val hash = ByteEncoding.md5(bytes) ?: return false
            var artworkId = MediaDatabase.companion.getDatabase(context).artistDao2.getIdBySignature(hash)
            if (artworkId == null) {
                val indexKey = ArtworkUtils.artistKey(name ?: return false) ?: return false
                val file = ArtworkUtils.artworkFile(context, indexKey)
                val result = ArtworkUtils.saveArtworkFromBytes(context, bytes, file)
                if (!result.success) {
                    return false
                }
                artworkId = ArtworkUtils.saveArtworkRecord(context, file.path, result.size, 0L, hash)
            }
            MediaDatabase.companion.getDatabase(context).artistDao2.updateArtworkId(artistId, artworkId)
            return true
        }

        /**
         * Uses the same MD5 reuse as saveArtistArtwork, with the file named by lookup.signature.
         * Audio and video are saved the same way, and any other type throws. Audio items also call
         * updateMediaDate(albumId, artworkId) unless the album is the <unknown> one; when no such
         * album exists, the update always runs.
         */
        @Throws(Exception::class)
        private fun saveMediaArtwork(context: Context, lookup: MediaLookup, bytes: ByteArray): Boolean {
            val hash = ByteEncoding.md5(bytes) ?: return false
            var artworkId = MediaDatabase.companion.getDatabase(context).artistDao2.getIdBySignature(hash)
            if (artworkId == null) {
                val file = ArtworkUtils.artworkFile(context, lookup.signature ?: return false)
                val result = when (lookup.type) {
                    NGMediaStore.MediaType.Audio.value -> ArtworkUtils.saveArtworkFromBytes(context, bytes, file)
                    NGMediaStore.MediaType.Video.value -> ArtworkUtils.saveArtworkFromBytes(context, bytes, file)
                    else -> throw Exception("unhandled media type=${lookup.type}")
                }
                if (!result.success) {
                    return false
                }
                artworkId = ArtworkUtils.saveArtworkRecord(context, file.path, result.size, 0L, hash)
            }
            MediaDatabase.companion.getDatabase(context).mediaDao2.countByArtist(lookup.id, artworkId)
            if (lookup.type == NGMediaStore.MediaType.Audio.value) {
                val albumDao = MediaDatabase.companion.getDatabase(context).mediaDao
                val albumId = lookup.albumId
                val unknownAlbumId = albumDao.getUnknownAlbumId("<unknown>")
                if (unknownAlbumId == null || albumId != unknownAlbumId) {
                    albumDao.updateMediaDate(lookup.albumId, artworkId)
                }
            }
            return true
        }
    }
}
