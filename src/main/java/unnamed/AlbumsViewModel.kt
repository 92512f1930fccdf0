/*
 * Backs the albums screen with data from the media DAO. Each query emitted by queryFlow becomes a
 * new Pager over observeAlbums. getIds, getItems and getSectionIndex run one-off queries against
 * currentQuery instead. buildSortOrder turns a sort menu choice into an ORDER BY clause.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/** The albums list: paged albums of the current query, with their ids, items and section letters. */
class AlbumsViewModel(app: Application) : SortedListViewModel<AlbumListItem>(app) {
    private val albumDao = MediaDatabase.companion.getDatabase(app).mediaDao

    /**
     * flatMapLatest drops the previous pager when a new query arrives, and cachedIn keeps the
     * loaded pages for as long as viewModelScope lives.
     */
    private val albumsFlow: Flow<PagingData<AlbumListItem>> = queryFlow.flatMapLatest { query ->
        Pager(PagingConfig(pageSize = 50, enablePlaceholders = true)) {
            albumDao.observeAlbums(MediaDao.QUERIES.albumsQuery(query))
        }.flow
    }.cachedIn(viewModelScope)

    fun getAlbumsFlow() = albumsFlow

    override fun getIds(): List<Long> = albumDao.getAlbumIds(MediaDao.QUERIES.columnQuery("Albums._id", currentQuery))

    override fun getItems(): List<AlbumListItem> = albumDao.queryAlbums(MediaDao.QUERIES.albumsQuery(currentQuery))

    override fun getSectionIndex(): HashMap<Int, String>? = buildSectionIndex {
        // Asks for the first character of the given column for each album of the current query;
        // the result is handed to buildSectionIndex.
        albumDao.getAlbumNames(MediaDao.QUERIES.columnQuery("substr($it,1,1)", currentQuery))
    }

    companion object {
        /** The ORDER BY of the albums sort menu's values (title, artist, year, song count, date added). */
        fun buildSortOrder(sorting: Pair<Int, Boolean>): String {
            val collate = SortedListViewModel.getCOLLATE_SUFFIX()
            var sort = when (sorting.first) {
                1 -> "Artists.SortName$collate"
                2 -> "Year DESC"
                8 -> "MediaCount DESC"
                6 -> "Albums.DateAdded DESC"
                else -> "Albums.SortName$collate"
            }
            if (sorting.second) sort = EpisodeQuery.reverseSortOrder(sort)
            // Every sort except the plain name sort gets the album name as a tie-break. For
            // example, (2, false) gives "Year DESC, Albums.SortName" plus the collate suffix,
            // while (0, true) gives only the reversed name order.
            return if (sorting.first == 0) sort else "$sort, Albums.SortName$collate"
        }
    }
}
