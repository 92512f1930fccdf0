/*
 * Builds the media browser tree and search results for media browser clients. onGetRoot admits
 * only callers accepted by the allowlist checker and advertises search and content-style support.
 * onLoadChildren maps a parent media id to its children: exact section ids are handled first, and
 * hierarchical ids fall through to prefix checks. Most branches detach the Result and launch a
 * main-dispatcher coroutine that runs queries on the IO dispatcher and then sends the items. The
 * companion builders turn query rows into MediaItems with artwork uris and download or grouping
 * hints; the media ids they build carry a section prefix or hierarchy, so browsing an item later
 * routes back into a matching branch.
 */
package unnamed

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.support.v4.media.MediaDescriptionCompat
import android.util.Base64
import androidx.media.MediaBrowserServiceCompat
import com.valreVel.androidPlayerPro.R
import com.valreVel.cloudPlayer.ArtworkUtils
import com.valreVel.cloudPlayer.SettingsUtils
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGPodcastStore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves the media browser tree and search results to media browser clients.
 */
class PlaybackBrowser(val context: Context) {

    /**
     * Decides which client packages may browse.
     */
    private val allowedCallers = CallerChecker(context, R.xml.allowed_media_browser_callers)

    /**
     * Returns the browser root for allowed callers, or null for all others.
     */
    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        // A null BrowserRoot refuses the connection under the MediaBrowserServiceCompat contract.
        // An allowed caller gets extras that enable search, which is routed to onSearch. The
        // extras also set the default style hint to 1 (list) for both browsable and playable
        // children; items override it with 2 (grid) where needed.
        return if (allowedCallers.isCallerAllowed(clientPackageName, clientUid)) {
            val extras = Bundle()
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
            extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            // "__ROOT__" is the id the client passes back to onLoadChildren, so it must match the
            // first case of the when below.
            MediaBrowserServiceCompat.BrowserRoot("__ROOT__", extras)
        } else {
            null
        }
    }

    /**
     * Loads the children of the given node of the browser tree.
     */
    fun onLoadChildren(app: Application, parentMediaId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // Computed once per call and appended to artwork uris as a "-size" suffix by the builders.
        val iconSize = ArtworkUtils.ArtworkService2.getArtworkMediumSize(context)

        // Bare section ids match the exact cases here. Ids that carry a payload or a deeper path,
        // such as a genre id built by buildGenreItem, miss them and reach the prefix checks in the
        // else branch.
        when (parentMediaId) {
            "__ROOT__" -> {
                // The order of the checks fixes the display order: radio, podcasts, playlists,
                // folders, genres, albums, artists.
                val enabledScreens = SettingsUtils.getEnabledScreens(context)
                val roots = mutableListOf<RootItem>()

                if (enabledScreens.contains("radio"))
                    roots.add(RootItem("__RADIO__", R.string.radio, false))
                // Podcasts also need at least one subscribed podcast, so an enabled screen with no
                // subscriptions is hidden. This count runs synchronously on the calling thread.
                if (enabledScreens.contains("podcasts") && EpisodeQuery.count(context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), null, null) > 0)
                    roots.add(RootItem("__PODCASTS__", R.string.podcasts, false))
                if (enabledScreens.contains("playlists"))
                    // The third argument marks playlists, albums and artists for grid display of
                    // their children.
                    roots.add(RootItem("__BY_PLAYLIST__", R.string.playlists, true))
                if (enabledScreens.contains("folders"))
                    roots.add(RootItem("__FOLDERS__", R.string.folders, false))
                if (enabledScreens.contains("genres"))
                    roots.add(RootItem("__BY_GENRE__", R.string.genres, false))
                if (enabledScreens.contains("albums"))
                    roots.add(RootItem("__BY_ALBUM__", R.string.albums, true))
                if (enabledScreens.contains("artists"))
                    roots.add(RootItem("__BY_ARTIST__", R.string.artists, true))

                // The root list is answered synchronously, without detach, because all its data is
                // already at hand.
                result.sendResult(roots.map { sec ->
                    val desc = MediaDescriptionCompat.Builder()
                            .setMediaId(sec.mediaId)
                            .setTitle(context.getString(sec.titleResId))
                // Grid sections get browsable hint 2, which overrides the list default set in
                // onGetRoot.
                if (sec.gridStyle)
                    desc.setExtras(Bundle().also { it.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2) })
                MediaBrowserCompat.MediaItem(desc.build(), FLAG_BROWSABLE)
                })
            }
            "__BY_GENRE__" -> {
                // detach() must run before onLoadChildren returns, because the result is sent
                // later from the coroutine. The loaders receive the result and this browser and
                // are left to send it.
                result.detach()
                GlobalScope.launch(mainDispatcher()) {
                    val genres = RootItemsLoader(result, this@PlaybackBrowser)
                }
            }
            "__BY_ALBUM__" -> {
                result.detach()
                GlobalScope.launch(mainDispatcher()) {
                    val albums = ExtraItemsLoader(result, this@PlaybackBrowser)
                }
            }
            "__BY_ARTIST__" -> {
                result.detach()
                GlobalScope.launch(mainDispatcher()) {
                    val artists = OtherItemsLoader(result, this@PlaybackBrowser)
                }
            }
            "__BY_PLAYLIST__" -> {
                result.detach()
                GlobalScope.launch(mainDispatcher()) {
                    // Playlists are read on the IO dispatcher; mapping and sendResult happen back
                    // on the main dispatcher.
                    val playlists = withContext(ioDispatcher()) {
                        CloudItemsLoader(this@PlaybackBrowser)
                    }

                    // Fallback artwork for playlists that have no artwork key.
                    val defaultArt = getResourceUri(context, R.drawable.default_album_artwork)

                    result.sendResult(playlists.map {
                        buildPlaylistItem(context, it, defaultArt, iconSize) })
                }
            }
            "__PODCASTS__" -> {
                result.detach()
                GlobalScope.launch(mainDispatcher()) {
                    val podcasts = PodcastResultsSender(result, this@PlaybackBrowser)
                }
            }
            else -> {
                // The hierarchy parts of the id are passed to the loaders and queries. Track
                // builders reuse them so child ids keep the full path.
                val ids = MediaIdUtils.getHierarchy(parentMediaId)
                if (parentMediaId.startsWith("__RADIO__")) {
                    result.detach()
                    // The payload is URL-safe Base64 of UTF-8 text, decoded here before the
                    // coroutine starts. The url stays null when getPayload returns null.
                    val url = MediaIdUtils.getPayload(parentMediaId)?.let {
                        String(Base64.decode(it, Base64.URL_SAFE), Charsets.UTF_8)
                    }
                    GlobalScope.launch(mainDispatcher()) {
                        val radios = RadioItemsLoader(result, this@PlaybackBrowser, url)
                    }
                } else if (parentMediaId.startsWith("__PODCASTS__")) {
                    result.detach()
                    GlobalScope.launch(mainDispatcher()) {
                        val episodes = PodcastEpisodesLoader(result, this@PlaybackBrowser, ids)
                    }
                } else if (parentMediaId.startsWith("__FOLDERS__")) {
                    result.detach()
                    // The payload is parsed with toLong, which throws NumberFormatException for
                    // non-numeric text. A null payload leaves folderId null.
                    val folderId = MediaIdUtils.getPayload(parentMediaId)

                    val queryArgs = QueryArgs()
                    // The folder query and the song query share these args, so the downloaded-only
                    // setting filters both.
                    queryArgs.downloadedOnly = SettingsUtils.isDownloadedOnly(context)
                    queryArgs.folderId = folderId?.toLong()

                    GlobalScope.launch(mainDispatcher()) {
                        // The two queries run one after the other on the IO dispatcher. The
                        // subfolders are listed before the songs in the result.
                        val folders = withContext(ioDispatcher()) { CategoryFoldersQuery(this@PlaybackBrowser, queryArgs) }
                        val items = withContext(ioDispatcher()) { CategorySongsQuery(this@PlaybackBrowser, queryArgs) }

                        val defaultArt = getResourceUri(context, R.drawable.default_album_artwork_2x)

                        // Subfolders first, then the songs of this folder
                        val allItems = folders.map {
                            // Subtitle lists the subfolder and song counts
                            val row = StringBuilder()
                            // With folderCount 2 and mediaCount 5, row is the subfolder plural,
                            // then ", ", then the song plural. If only one count is positive, only
                            // that part appears. If both are zero, no subtitle is set.
                            if (it.folderCount > 0)
                                row.append(context.resources.getQuantityString(R.plurals.Nsubfolders, it.folderCount,
                                        it.folderCount))
                            if (it.mediaCount > 0) {
                                if (row.isNotEmpty()) row.append(", ")
                                row.append(context.resources.getQuantityString(R.plurals.Nsongs, it.mediaCount,
                                        it.mediaCount))
                            }

                            val desc = MediaDescriptionCompat.Builder()
                                    .setMediaId(MediaIdUtils.build("__FOLDERS__", it.id.toString()))
                                    .setTitle(it.info.name)
                            if (row.isNotEmpty())
                                desc.setSubtitle(row.toString())
                            // status is compared with true so that a null status counts as not
                            // downloaded.
                            if (it.info.status == true)
                                desc.setExtras(Bundle().also {
                                    it.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                                })

                            MediaBrowserCompat.MediaItem(desc.build(), FLAG_BROWSABLE)
                        } + items.map {
                            // Songs get ids built from their own id plus this folder's hierarchy.
                            buildFolderItem(it, ids, defaultArt, iconSize) }

                        result.sendResult(allItems)
                    }
                }
                else if (parentMediaId.startsWith("__BY_GENRE__")) {
                    result.detach()
                    GlobalScope.launch(mainDispatcher()) {
                        // A genre node lists its albums; each album id re-enters the
                        // "__BY_ALBUM__" branch below.
                        val albums = withContext(ioDispatcher()) { AlbumsInHierarchyQuery(this@PlaybackBrowser, ids) }

                        val defaultArt = getResourceUri(context, R.drawable.default_album_artwork)

                        result.sendResult(albums.map {
                            buildAlbumItem(context, it, defaultArt, iconSize) })
                    }
                }
                else if (parentMediaId.startsWith("__BY_ARTIST__")) {
                    result.detach()
                    GlobalScope.launch(mainDispatcher()) {
                        // An artist node lists that artist's albums, built the same way as genre
                        // albums.
                        val albums = withContext(ioDispatcher()) { ArtistAlbumsQuery(this@PlaybackBrowser, ids) }

                        val defaultArt = getResourceUri(context, R.drawable.default_album_artwork)

                        result.sendResult(albums.map {
                            buildAlbumItem(context, it, defaultArt, iconSize) })
                    }
                }
                else if (parentMediaId.startsWith("__BY_ALBUM__")) {
                    result.detach()
                    GlobalScope.launch(mainDispatcher()) {
                        // An album node lists playable tracks whose ids join the track id with the
                        // album's hierarchy.
                        val tracks = withContext(ioDispatcher()) { AlbumTracksQuery(this@PlaybackBrowser, ids) }

                        val defaultArt = getResourceUri(context, R.drawable.default_album_artwork_2x)
                        result.sendResult(tracks.map {
                            buildFolderItem(it, ids, defaultArt, iconSize) })
                    }
                }
                else {
                    // Unmatched ids are answered at once with null, not an empty list and not
                    // detached.
                    result.sendResult(null)
                }
            }
        }
    }

    /**
     * Searches albums, artists and playlists for the query.
     */
    fun onSearch(query: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // Logged under the "AudioPlayerHelper" tag.
        RouteLog.info("AudioPlayerHelper", "onSearch: $query")

        // The result is sent from the coroutine, so it is detached first.
        result.detach()

        // The three loads run in sequence, each switching to the IO dispatcher itself.
        GlobalScope.launch(mainDispatcher()) {
            val albums = loadAlbums(context, query)
            val artists = loadArtists(context, query)
            val playlists = loadPlaylists(context, query)

            // Any match sends albums, then artists, then playlists in one list. If all three are
            // empty, the lowercased query is looked up in aliases, and a hit repeats the search
            // with the alias.
            if (albums.isNotEmpty() || artists.isNotEmpty() || playlists.isNotEmpty())
                result.sendResult(albums + artists + playlists)
            else
                // Try checking for similar names
                aliases[query.lowercase()]?.let {
                    // The alias results are sent even if they are empty too.
                    val albums = loadAlbums(context, it)
                    val artists = loadArtists(context, it)
                    val playlists = loadPlaylists(context, it)
                    // sendResult returns Unit, which is non-null, so the ?: fallback runs only
                    // when there is no alias. In that case it sends the empty combined list.
                    result.sendResult(albums + artists + playlists)
                }
                    ?: result.sendResult(albums + artists + playlists)

        }
    }

    /**
     * Top-level entry shown at the browser root.
     */
    data class RootItem(val mediaId: String, val titleResId: Int, val gridStyle: Boolean = false)

    companion object {
        // Alternate spellings searched when a query finds nothing
        private val aliases = mapOf(
                "odessa" to "odesza"
        )

        /**
         * Builds an android.resource uri for the given resource.
         */
        fun getResourceUri(context: Context, resId: Int): Uri {
            val res = context.resources
            return Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(res.getResourcePackageName(resId))
                    .appendPath(res.getResourceTypeName(resId))
                    .appendPath(res.getResourceEntryName(resId))
                    .build()
        }

        /**
         * Builds the browsable item of an album.
         */
        fun buildAlbumItem(context: Context, album: AlbumListItem, defaultArt: Uri, size: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            // MediaStore.UNKNOWN_STRING titles and artists are replaced with localized "unknown"
            // strings.
            val desc = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIdUtils.build("__BY_ALBUM__", album.id.toString()))
                    .setTitle(if (album.info.title == MediaStore.UNKNOWN_STRING) context.getString(R.string.unknown_album) else album.info.title)
                    .setSubtitle(if (album.artist == MediaStore.UNKNOWN_STRING) context.getString(R.string.unknown_artist) else album.artist)
            // The artwork key becomes fileUri followed by key-size; with size 256 and key k, the
            // suffix is "k-256". Without a key, defaultArt is kept.
            var artwork = defaultArt
            album.artworkKey?.let {
                val uri = Uri.parse("${NGMediaStore.fileUri}$it-$size")
                if (uri != null) artwork = uri
            }
            desc.setIconUri(artwork)

            // Extras are created only when needed, for a downloaded album or a group title.
            // Otherwise the description has no extras at all.
            var extras: Bundle? = null
            if (album.isDownloaded == true) {
                extras = Bundle()
                extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS,
                        MediaDescriptionCompat.STATUS_DOWNLOADED)
            }

            if (groupTitle != null) {
                (extras ?: Bundle().also { extras = it })
                        .putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
            }

            if (extras != null)
                desc.setExtras(extras)

            return MediaBrowserCompat.MediaItem(desc.build(), FLAG_BROWSABLE)
        }

        /**
         * Builds the browsable item of an artist, shown as a grid item.
         */
        fun buildArtistItem(context: Context, artist: ArtistInfo, defaultArt: Uri, size: Int, groupTitle: String?): MediaBrowserCompat.MediaItem {
            val desc = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIdUtils.build("__BY_ARTIST__", artist.id.toString()))
                    .setTitle(if (artist.info.title == MediaStore.UNKNOWN_STRING) context.getString(R.string.unknown_artist) else artist.info.title)
            var artwork = defaultArt
            artist.artworkKey?.let {
                val uri = Uri.parse("${NGMediaStore.fileUri}$it-$size")
                if (uri != null) artwork = uri
            }
            desc.setIconUri(artwork)

            // Artist items always carry extras, because browsable hint 2 shows the artist's albums
            // as a grid.
            val extras = Bundle()
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            if (artist.isDownloaded == true)
                extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS,
                        MediaDescriptionCompat.STATUS_DOWNLOADED)

            if (groupTitle != null) {
                extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
            }
            desc.setExtras(extras)

            return MediaBrowserCompat.MediaItem(desc.build(), FLAG_BROWSABLE)
        }

        /**
         * Builds the browsable item of a genre with its album and song counts.
         */
        fun buildGenreItem(context: Context, genre: GenreInfo): MediaBrowserCompat.MediaItem {
            // Both plurals are formatted with their count, and the subtitle joins them as "albums
            // (songs)".
            val albums = context.resources.getQuantityString(R.plurals.Nalbums, genre.albumCount,
                    genre.albumCount)
            val songs = context.resources.getQuantityString(R.plurals.Nsongs, genre.mediaCount,
                    genre.mediaCount)

            val desc = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIdUtils.build("__BY_GENRE__", genre.id.toString()))
                    .setTitle(if (genre.info.name == MediaStore.UNKNOWN_STRING) context.getString(R.string.unknown_genre) else genre.info.name)
                    .setSubtitle("${albums} (${songs})")
            val extras = Bundle()
            // Grid hint 2 makes the genre's albums show as a grid.
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            desc.setExtras(extras)

            return MediaBrowserCompat.MediaItem(desc.build(), FLAG_BROWSABLE)
        }

        /**
         * Builds the playable item of a playlist.
         */
        fun buildPlaylistItem(context: Context, playlist: PlaylistInfo, defaultArt: Uri, iconSize: Int): MediaBrowserCompat.MediaItem {
            // Playlists are marked playable rather than browsable, so the client plays them
            // instead of opening them. The subtitle is null when stats is null.
            val desc = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIdUtils.join("0", "__BY_PLAYLIST__", playlist.id.toString()))
                    .setTitle(playlist.info.title)
                    .setSubtitle(playlist.stats?.describe(context))

            var artwork = defaultArt
            playlist.artworkKey?.let {
                val uri = Uri.parse("${NGMediaStore.fileUri}$it-$iconSize")
                if (uri != null) artwork = uri
            }
            desc.setIconUri(artwork)

            // Only a downloaded value of true adds the download status; null or false add no
            // extras.
            if (playlist.info.downloaded == true) {
                desc.setExtras(Bundle().also {
                    it.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                })
            }

            return MediaBrowserCompat.MediaItem(desc.build(), FLAG_PLAYABLE)
        }

        /**
         * Builds the playable item of a track below the given hierarchy.
         */
        fun buildFolderItem(track: DetailedTrack, ids: Array<String>, defaultArt: Uri, iconSize: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            // The media id joins the track id with the hierarchy parts. Playback can then locate
            // the track within the album or folder it was listed under.
            val desc = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIdUtils.join(track.id.toString(), *ids))
                    .setTitle(track.title)
                    .setSubtitle(track.artist)

            var artwork = defaultArt
            track.artworkKey?.let {
                val uri = Uri.parse("${NGMediaStore.fileUri}$it-$iconSize")
                if (uri != null) artwork = uri
            }
            desc.setIconUri(artwork)

            // Extras are set only to carry a group title; tracks have no download status here.
            if (groupTitle != null) {
                desc.setExtras(Bundle().also {
                    it.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
                })
            }

            return MediaBrowserCompat.MediaItem(desc.build(), FLAG_PLAYABLE)
        }

        /**
         * Loads album items, optionally filtered by the query.
         */
        suspend fun loadAlbums(context: Context, query: String? = null): List<MediaBrowserCompat.MediaItem> = withContext(ioDispatcher()) {
            // Runs entirely on the IO dispatcher; a null query loads albums without a filter term.
            val albums = AlbumsQuery(context, query)

            val defaultArt = getResourceUri(context, R.drawable.default_album_artwork)
            // Quantity 0 with an empty argument yields only the plural word for zero in the
            // current locale. That word becomes the unit in "count word by artist".
            val songs = context.resources.getQuantityString(R.plurals.Nsongs, 0, "")

            albums.map {
                val desc = MediaDescriptionCompat.Builder()
                        .setMediaId("${MediaIdUtils.BY_ALBUM}${MediaIdUtils.DELIMITER}${it.id}")

                        .setTitle(it.info.title)
                        .setSubtitle("${it.trackCount} ${songs} by ${it.artistName}")

                var artwork = defaultArt
                it.artworkKey?.let {
                    // Search artwork uses the "-0" size suffix instead of the medium icon size.
                    val uri = Uri.parse("${NGMediaStore.fileUri}$it-0")
                    if (uri != null) artwork = uri
                }

                desc.setIconUri(artwork)
                MediaBrowserCompat.MediaItem(desc.build(), FLAG_BROWSABLE)
            }
        }

        /**
         * Loads artist items, optionally filtered by the query.
         */
        suspend fun loadArtists(context: Context, query: String? = null): List<MediaBrowserCompat.MediaItem> = withContext(ioDispatcher()) {
            val artists = ArtistsQuery(context, query)

            val defaultArt = getResourceUri(context, R.drawable.default_album_artwork)
            // Both unit words use the zero plural form, giving subtitles like "albumCount word /
            // trackCount word".
            val albums = context.resources.getQuantityString(R.plurals.Nalbums, 0, "")
            val songs = context.resources.getQuantityString(R.plurals.Nsongs, 0, "")

            artists.map {
                val desc = MediaDescriptionCompat.Builder()
                        .setMediaId("${MediaIdUtils.BY_ARTIST}${MediaIdUtils.DELIMITER}${it.id}")

                        .setTitle(it.info.title)
                        .setSubtitle("${it.albumCount} ${albums} / ${it.trackCount} ${songs}")

                var artwork = defaultArt
                it.artworkKey?.let {
                    val uri = Uri.parse("${NGMediaStore.fileUri}$it-0")
                    if (uri != null) artwork = uri
                }

                desc.setIconUri(artwork)
                MediaBrowserCompat.MediaItem(desc.build(), FLAG_BROWSABLE)
            }
        }

        /**
         * Loads genre items.
         */
        suspend fun loadGenres(context: Context): List<MediaBrowserCompat.MediaItem> = withContext(ioDispatcher()) {
            // Each genre row becomes an item via buildGenreItem, so genres have grid hints and
            // count subtitles.
            val artists = GenresQuery(context)

            artists.map {
                buildGenreItem(context, it)
            }
        }

        /**
         * Loads playlist items matching the query.
         */
        suspend fun loadPlaylists(context: Context, query: String?): List<MediaBrowserCompat.MediaItem> = withContext(ioDispatcher()) {
            // Playlist rows come from SongsQuery with the query and are built with the 2x default
            // art and the medium icon size.
            val playlists = SongsQuery(context, query)

            val defaultArt = getResourceUri(context, R.drawable.default_album_artwork_2x)
            val iconSize = ArtworkUtils.ArtworkService2.getArtworkMediumSize(context)

            playlists.map { buildPlaylistItem(context, it, defaultArt, iconSize) }
        }
    }
}
