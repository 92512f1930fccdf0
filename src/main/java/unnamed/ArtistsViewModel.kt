/*
 * Pages artist info from the media database for the current query, building a new Pager every time
 * queryFlow emits and caching the paged results in viewModelScope. It also answers id, item and
 * section-index lookups for the current query. buildSortOrder turns a sort choice into an SQL
 * ORDER BY fragment.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flatMapLatest

class ArtistsViewModel(app: Application) : SortedListViewModel<ArtistInfo>(app) {
    private val dao = MediaDatabase.companion.getDatabase(app).artistDao2

    @OptIn(ExperimentalCoroutinesApi::class)
    private val artistsFlow = queryFlow.flatMapLatest {
        val query = ArtistDao.buildQuery(it)
        Pager(PagingConfig(pageSize = 50, enablePlaceholders = true)) {
            dao.artistInfoFactory(query)
        }.flow.cachedIn(CoroutineScope(currentCoroutineContext()))
    }.cachedIn(viewModelScope)

    fun getArtistsFlow() = artistsFlow

    /**
     * Runs the same query as the paged list but returns only the Artists._id column.
     */
    override fun getIds() = dao.queryIds(ArtistDao.buildColumnQuery("Artists._id", currentQuery))
    override fun getItems() = dao.queryArtistInfos(ArtistDao.buildQuery(currentQuery))
    override fun getSectionIndex() =
        buildSectionIndex {
            // Asks for just the first character of the column given by buildSectionIndex, under
            // the current query.
            dao.queryNames(
                ArtistDao.buildColumnQuery(
                    "substr($it,1,1)",
                    currentQuery
                )
            )
        }

    companion object {
        /**
         * Example: (7, false) gives "AlbumCount DESC, Artists.SortName" plus the collate suffix;
         * null sorts by name; any value other than 0, 6, 7 or 8 throws. Reversing happens before
         * the name tiebreaker is added, so the tiebreaker keeps its direction.
         */
        fun buildSortOrder(sorting: Pair<Int, Boolean>?): String {
            val sortValue = sorting?.first ?: 0
            val reverse = sorting != null && sorting.second
            var result = when (sortValue) {
                0 -> "Artists.SortName ${SortedListViewModel.getCOLLATE_SUFFIX()}"
                6 -> "Artists.DateAdded DESC"
                7 -> "AlbumCount DESC"
                8 -> "MediaCount DESC"
                else -> throw IllegalStateException("unhandled sorting value: $sortValue")
            }

            if (reverse) result = EpisodeQuery.reverseSortOrder(result)

            // additional sort by artist name when not sorting by artist name
            return if (sortValue != 0) "$result, Artists.SortName ${SortedListViewModel.getCOLLATE_SUFFIX()}" else result
        }
    }
}
