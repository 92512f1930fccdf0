/*
 * Serves song data for the current query from the database's mediaDao2: lists of ids and items on
 * demand, a section index built from first letters, and a paged flow that rebuilds its Pager each
 * time queryFlow emits.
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

class SongsViewModel(app: Application) : SortedListViewModel<DetailedTrack>(app) {
    companion object {
    }

    private val songDao = MediaDatabase.companion.getDatabase(app).mediaDao2

    override fun getIds(): List<Long> {
        return songDao.getIds(MediaDao2.QUERIES.queryByArgsWithFlags(currentQuery, false, false))
    }

    override fun getItems(): List<DetailedTrack> {
        return songDao.getCollectionItems(MediaDao2.QUERIES.queryMedia(currentQuery, false))
    }

    /**
     * flatMapLatest drops the previous pager when a new query arrives. cachedIn(viewModelScope)
     * keeps loaded pages for later collectors until the view model is cleared. Pages hold 50
     * items, with placeholders enabled.
     */
    private val songsFlow: Flow<PagingData<DetailedTrack>> =
        queryFlow.flatMapLatest { query ->
            val query = MediaDao2.QUERIES.queryMedia(query, false)
            val pager = Pager(
                PagingConfig(pageSize = 50, enablePlaceholders = true)
            ) {
                songDao.getPagedCollection(query)
            }
            pager.flow
        }.cachedIn(viewModelScope)

    override fun getSectionIndex(): HashMap<Int, String>? {
        return buildSectionIndex {
            // Each section key comes from the first character of the given column, via SQL
            // substr(column, 1, 1).
            songDao.getStringsForQuery(MediaDao2.QUERIES.queryColumn(
                "substr(${it},1,1)", currentQuery))
        }
    }

    // With a folder selected, ids come from the folder-restricted query
    fun getFilteredSongIds(): List<Long> {
        // A null folderId counts as -1, so only folder ids of 0 or more use the query with the
        // first flag true. Null or -3 fall back to getIds().
        return if ((currentQuery.folderId ?: -1L) >= 0) songDao.getIds(MediaDao2.QUERIES.queryByArgsWithFlags(currentQuery, true, false)) else getIds()
    }

    fun getSongsFlow(): Flow<PagingData<DetailedTrack>> {
        return songsFlow
    }
}
