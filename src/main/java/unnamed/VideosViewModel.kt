/*
 * Builds one SQL query for video rows and serves it two ways: as a paged flow for the list, and as
 * a plain list through getItems, which runs the same query once for currentQuery. Each new value
 * of queryFlow replaces the previous Pager, since flatMapLatest drops the old inner flow, and
 * cachedIn keeps the paged data shared across collectors for as long as viewModelScope lives.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.sqlite.db.SimpleSQLiteQuery
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/** The videos list: paged video rows (Media.Type 1) of the current query, filtered by title. */
class VideosViewModel(app: Application) : SortedListViewModel<TrackSummary>(app) {
    private val mediaDao = MediaDatabase.companion.getDatabase(app).mediaDao2

    private val videosFlow: Flow<PagingData<TrackSummary>> = queryFlow.flatMapLatest { query ->
        Pager(PagingConfig(pageSize = 50, enablePlaceholders = true)) {
            mediaDao.getPagedTracks(videosQuery(query))
        }.flow
    }.cachedIn(viewModelScope)

    fun results(): Flow<PagingData<TrackSummary>> = videosFlow

    override fun getItems(): List<TrackSummary> = mediaDao.getTracksByQuery(videosQuery(currentQuery))

    /**
     * Only the title filter is bound as a parameter, wrapped in % for a substring match, so the
     * filter "cat" binds "%cat%". A null or empty filter adds no condition. orderBy is appended as
     * raw SQL text, so it must already be a valid ORDER BY expression.
     */
    private fun videosQuery(query: QueryArgsBuilder): SimpleSQLiteQuery {
        val args = ArrayList<Any>()
        val sql = StringBuilder("SELECT Media._id, Media.LocalPath, Media.Title, Media.Duration, Artwork.LocalPath AS ArtworkPath, " +
                "Sources.Type AS SourceType, Media.Pinned FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
                "LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id WHERE Media.Type=1")
        if (!query.filter.isNullOrEmpty()) {
            sql.append(" AND Media.Title LIKE ?")
            args.add("%" + query.filter + "%")
        }
        query.orderBy?.let { sql.append(" ORDER BY ").append(it) }
        return SimpleSQLiteQuery(sql.toString(), args.toArray())
    }
}
