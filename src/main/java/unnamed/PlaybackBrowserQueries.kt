/*
 * Turns rows of the media and podcast content providers, and entries of the radio directory, into
 * the row objects and MediaBrowserCompat items that PlaybackBrowser serves. The generic query
 * helper runs one ContentResolver query and maps each cursor row with a lambda. albums and tracks
 * wrap it with fixed URIs and column mappings, and each public query adds the selection for one
 * level of the tree. Level ids come from the parent id's hierarchy, where ids[1] is the category's
 * own id. The podcast and radio loaders move their reads to the IO dispatcher with withContext,
 * then send the list to the BrowserResult.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.support.v4.media.MediaDescriptionCompat
import android.util.Base64
import androidx.media.MediaBrowserServiceCompat
import com.valreVel.androidPlayerPro.R
import com.valreVel.helpers.RadioTimeHelper
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGPodcastStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The queries and loaders of PlaybackBrowser's tree, read through the media and podcast providers.

typealias QueryArgs = QueryArgsBuilder
/**
 * The result holder that MediaBrowserServiceCompat gives for loading children; each loader here
 * calls sendResult once, and RadioItemsLoader sends null when the directory can't be read.
 */
typealias BrowserResult = MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>

fun mainDispatcher(): CoroutineDispatcher = Dispatchers.Main
/**
 * The dispatcher that the podcast and radio loaders pass to withContext for their blocking
 * provider and network reads.
 */
fun ioDispatcher(): CoroutineDispatcher = Dispatchers.IO

/** Name and downloaded state of a browser row. */
class RowInfo(val name: String?, val status: Boolean? = null) {
    /**
     * title and downloaded are aliases of name and status; status stays null unless it is given.
     */
    val title get() = name
    val downloaded get() = status
}

/**
 * Plain holders filled from one provider row each; their id comes from _id, which the queries
 * require to be non-null with !!.
 */
class GenreInfo(val id: Long, val info: RowInfo, val albumCount: Int, val mediaCount: Int)
class FolderInfo(val id: Long, val info: RowInfo, val folderCount: Int, val mediaCount: Int)
class PlaylistStats(val mediaCount: Int) {
    /**
     * mediaCount picks the plural form and is also passed as its format argument.
     */
    fun describe(context: Context): String = context.resources.getQuantityString(R.plurals.Nsongs, mediaCount, mediaCount)
}
class PlaylistInfo(val id: Long, val info: RowInfo, val stats: PlaylistStats?, val artworkKey: String?)

// The browser's names for the library rows' fields
val AlbumListItem.id get() = album?.id
/**
 * A row without an album gives a RowInfo with a null name rather than failing.
 */
val AlbumListItem.info get() = RowInfo(album?.name)
val AlbumListItem.artist get() = artistName
val AlbumListItem.artworkKey get() = artworkLocalPath
val AlbumListItem.trackCount get() = mediaCount
/**
 * Album and artist rows carry no download state, so isDownloaded is always null for them.
 */
val AlbumListItem.isDownloaded: Boolean? get() = null
val ArtistInfo.id get() = entity?.id
val ArtistInfo.info get() = RowInfo(entity?.name)
val ArtistInfo.artworkKey get() = artworkLocalPath
val ArtistInfo.trackCount get() = mediaCount
val ArtistInfo.isDownloaded: Boolean? get() = null
val DetailedTrack.artist get() = artistName
val DetailedTrack.artworkKey get() = artworkPath

/**
 * Runs one provider query for all columns (null projection) and maps every row through row. use
 * closes the cursor even when row throws, and a null cursor gives an empty list.
 */
private fun <T> query(context: Context, uri: Uri, selection: String?, args: Array<String>?, sort: String?, row: (Cursor) -> T): List<T> =
    context.contentResolver.query(uri, null, selection, args, sort)?.use { c ->
        val list = ArrayList<T>()
        while (c.moveToNext()) list.add(row(c))
        list
    } ?: emptyList()

/**
 * These read a column by name and give null when the cursor lacks the column (index -1) or holds
 * SQL NULL there, so a missing column never throws.
 */
private fun Cursor.string(column: String) = getColumnIndex(column).let { if (it < 0 || isNull(it)) null else getString(it) }
private fun Cursor.long(column: String) = getColumnIndex(column).let { if (it < 0 || isNull(it)) null else getLong(it) }
/**
 * Unlike string and long, a missing or NULL column gives 0 here, not null; an album row without
 * MediaCount shows 0 tracks.
 */
private fun Cursor.int(column: String) = long(column)?.toInt() ?: 0
/**
 * Wraps the text in % for a substring match, e.g. "rock" becomes "%rock%". Null text gives null
 * arguments, which matches the null selection the callers pass for it.
 */
private fun like(text: String?) = if (text == null) null else arrayOf("%$text%")

private fun albums(context: Context, selection: String?, args: Array<String>?) =
    query(context, NGMediaStore.Album.CONTENT_URI, selection, args, NGMediaStore.Album.DEFAULT_SORT_ORDER) { c ->
        AlbumListItem().apply {
            // A NULL album name or sort name becomes an empty string, and a NULL artist id becomes
            // 0.
            album = Album(c.long("_id"), c.string("AlbumName") ?: "", c.string("SortAlbumName") ?: "", null, c.long("ArtistId") ?: 0, null, null, null, null, null)
            artistName = c.string("ArtistName")
            artworkLocalPath = c.string("ArtworkLocalPath")
            mediaCount = c.int("MediaCount")
            year = c.long("Year")?.toInt()
            maxSourceType = c.int("MaxSourceType")
        }
    }

/**
 * Maps media rows to DetailedTrack. _id must be non-null (!! throws otherwise) and is passed again
 * as the last argument. Pinned becomes a boolean, or null when the column is missing or NULL.
 */
private fun tracks(context: Context, selection: String, args: Array<String>, sort: String) =
    query(context, NGMediaStore.Media.CONTENT_URI, selection, args, sort) { c ->
        DetailedTrack(c.long("_id")!!, c.string("LocalPath"), c.string("FileName"), c.long("Size"), c.string("Title"), c.string("ArtistName"),
            c.string("ArtworkLocalPath"), null, c.int("SourceType"), c.long("Pinned")?.let { it != 0L }, c.long("_id"))
    }

/**
 * A null folderId selects the top level with IS NULL, since "=?" never matches NULL in SQL;
 * folderArgs then gives no argument, so the placeholder count still matches.
 */
private fun folderWhere(args: QueryArgs, column: String) = if (args.folderId == null) "$column IS NULL" else "$column=?"
private fun folderArgs(args: QueryArgs) = args.folderId?.let { arrayOf(it.toString()) } ?: arrayOf()

/**
 * With null text the selection and arguments are both null, so every album is listed; otherwise
 * only albums whose name contains the text.
 */
fun AlbumsQuery(context: Context, text: String?) = albums(context, text?.let { "AlbumName LIKE ?" }, like(text))

/** Albums that hold songs of the genre in ids[1]. */
fun AlbumsInHierarchyQuery(browser: PlaybackBrowser, ids: Array<String>) =
    albums(browser.context, "_id IN (SELECT AlbumId FROM Media WHERE GenreId=?)", arrayOf(ids[1]))

/** Albums of the artist in ids[1], as album artist or on some of their songs. */
fun ArtistAlbumsQuery(browser: PlaybackBrowser, ids: Array<String>) =
    albums(browser.context, "ArtistId=? OR _id IN (SELECT AlbumId FROM Media WHERE ArtistId=?)", arrayOf(ids[1], ids[1]))

/** Songs of the album in ids[1], in track order. */
fun AlbumTracksQuery(browser: PlaybackBrowser, ids: Array<String>) =
    tracks(browser.context, "AlbumId=?", arrayOf(ids[1]), "TrackNumber, SortTitle")

/**
 * Filters the same way as AlbumsQuery, on artist names, and sorts by SortArtistName.
 */
fun ArtistsQuery(context: Context, text: String?) =
    query(context, NGMediaStore.Artist.CONTENT_URI, text?.let { "Name LIKE ?" }, like(text), "SortArtistName") { c ->
        ArtistInfo().apply {
            // A NULL artist name or sort name becomes an empty string.
            entity = ArtistEntity(c.long("_id"), c.string("Name") ?: "", c.string("SortArtistName") ?: "", null, null, null, null, null, null, null)
            artworkLocalPath = c.string("ArtworkLocalPath")
            albumCount = c.int("AlbumCount")
            mediaCount = c.int("MediaCount")
            maxSourceType = c.int("MaxSourceType")
        }
    }

/**
 * Lists every genre unfiltered, in SortGenreName order.
 */
fun GenresQuery(context: Context) = query(context, NGMediaStore.Genre.CONTENT_URI, null, null, "SortGenreName") { c ->
    GenreInfo(c.long("_id")!!, RowInfo(c.string("Name")), c.int("AlbumCount"), c.int("MediaCount"))
}

/** Playlists whose name holds the text; all of them for null. */
fun SongsQuery(context: Context, text: String?) =
    query(context, NGMediaStore.Collection.CONTENT_URI, text?.let { "Name LIKE ?" }, like(text), "SortName") { c ->
        PlaylistInfo(c.long("_id")!!, RowInfo(c.string("Name")), PlaylistStats(c.int("MediaCount")), c.string("ArtworkLocalPath"))
    }

/** Subfolders of the folder in the arguments (top folders for none). */
fun CategoryFoldersQuery(browser: PlaybackBrowser, args: QueryArgs) =
    query(browser.context, NGMediaStore.Folder.CONTENT_URI, folderWhere(args, "ParentId"), folderArgs(args), NGMediaStore.Folder.DEFAULT_SORT_ORDER) { c ->
        FolderInfo(c.long("_id")!!, RowInfo(c.string("Name")), c.int("FolderCount"), c.int("MediaCount"))
    }

/** Songs of the folder in the arguments, in the order that playing the folder takes. */
fun CategorySongsQuery(browser: PlaybackBrowser, args: QueryArgs) =
    tracks(browser.context, folderWhere(args, "FolderId") + (if (args.downloadedOnly == true) " AND LocalPath IS NOT NULL" else ""),
        folderArgs(args), NGMediaStore.Media.DEFAULT_SORT_ORDER)

/**
 * Returns every playlist row, through SongsQuery with a null filter.
 */
fun CloudItemsLoader(browser: PlaybackBrowser) = SongsQuery(browser.context, null)

/**
 * These three send the lists that PlaybackBrowser.loadGenres, loadAlbums and loadArtists build, on
 * whatever dispatcher the caller runs them.
 */
suspend fun RootItemsLoader(result: BrowserResult, browser: PlaybackBrowser) = result.sendResult(PlaybackBrowser.loadGenres(browser.context))
suspend fun ExtraItemsLoader(result: BrowserResult, browser: PlaybackBrowser) = result.sendResult(PlaybackBrowser.loadAlbums(browser.context))
suspend fun OtherItemsLoader(result: BrowserResult, browser: PlaybackBrowser) = result.sendResult(PlaybackBrowser.loadArtists(browser.context))

/**
 * Builds a browser item carrying only an id, a title and a subtitle; the flags mark it browsable
 * (it opens children) or playable.
 */
private fun item(mediaId: String, title: String?, subtitle: String?, flags: Int) = MediaBrowserCompat.MediaItem(
    MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).setSubtitle(subtitle).build(), flags)

/** Subscribed podcasts, each opening its episodes. */
suspend fun PodcastResultsSender(result: BrowserResult, browser: PlaybackBrowser) = result.sendResult(withContext(ioDispatcher()) {
    // Each podcast becomes the browsable category id "__PODCASTS__/<id>", e.g. podcast 7 gives
    // "__PODCASTS__/7", which PodcastEpisodesLoader later reads back as ids[1].
    query(browser.context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), null, null, "FullTitle") { c ->
        item(MediaIdUtils.build("__PODCASTS__", c.long("_id").toString()), c.string("FullTitle"), null, FLAG_BROWSABLE)
    }
})

/** Episodes of the podcast in ids[1], played by their id. */
suspend fun PodcastEpisodesLoader(result: BrowserResult, browser: PlaybackBrowser, ids: Array<String>) = result.sendResult(withContext(ioDispatcher()) {
    // ids is the podcast's hierarchy, e.g. ["__PODCASTS__", "7"]. Each episode id is joined below
    // it, so episode 42 gets "__PODCASTS__/7|42" and extractMediaId gives back "42".
    query(browser.context, NGPodcastStore.Episodes.getPodcastEpisodesUri(ids[1].toLong()), null, null, null) { c ->
        item(MediaIdUtils.join(c.long("_id").toString(), *ids), c.string("FullTitle"), c.string("PodcastTitle"), FLAG_PLAYABLE)
    }
})

/** The radio directory at the url (its root for null): stations play, other links open. */
suspend fun RadioItemsLoader(result: BrowserResult, browser: PlaybackBrowser, url: String?) = result.sendResult(withContext(ioDispatcher()) {
    // Only IOException is caught, and it becomes a null result; any other exception propagates out
    // of the loader.
    try {
        // Header entries are replaced by their children (none when children is null), one level
        // deep, so a section's rows appear inline; other entries pass through unchanged.
        RadioTimeHelper.browse(browser.context, url).flatMap { if (it.isHeader) it.children.orEmpty() else listOf(it) }.mapNotNull {
            when {
                // Audio entries play under "__RADIO__|<guide_id>", because join puts the single
                // hierarchy part before '|'.
                it.isAudio() -> item(MediaIdUtils.join(it.guide_id, "__RADIO__"), it.text, it.subtext, FLAG_PLAYABLE)
                // Other linked entries become browsable ids that hold their URL as URL-safe Base64
                // without line breaks, so '/' and '|' in the URL can't split the media id. Entries
                // with neither audio nor a URL are dropped by mapNotNull.
                it.URL != null -> item(MediaIdUtils.build("__RADIO__", Base64.encodeToString(it.URL.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)), it.text, it.subtext, FLAG_BROWSABLE)
                else -> null
            }
        }
    } catch (e: java.io.IOException) {
        // Logs only the exception's text, without a stack trace, before the null result is sent.
        RouteLog.warn("PlaybackBrowser", "radio directory: $e")
        null
    }
})
