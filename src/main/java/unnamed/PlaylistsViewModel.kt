/*
 * Lists collections joined with their artwork, through one SQL query built from the sort and
 * filter arguments. The paged flow makes a new Pager whenever queryFlow emits, and getItems runs
 * the same query once for currentQuery.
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

/** The playlists list: the collections (smart ones included) with their artwork, paged. */
class PlaylistsViewModel(app: Application) : SortedListViewModel<CollectionWithArtwork>(app) {
    private val dao = MediaDatabase.companion.getDatabase(app).collectionDao

    /**
     * flatMapLatest drops the previous query's pages when a new query arrives; cachedIn keeps
     * loaded pages so a new collector doesn't reload them.
     */
    private val playlistsFlow: Flow<PagingData<CollectionWithArtwork>> = queryFlow.flatMapLatest { query ->
        Pager(PagingConfig(pageSize = 50, enablePlaceholders = true)) { dao.pagedTracks(buildQuery(query)) }.flow
    }.cachedIn(viewModelScope)

    fun getPlaylistsFlow() = playlistsFlow

    override fun getItems(): List<CollectionWithArtwork> = dao.queryTracks(buildQuery(currentQuery))

    override fun getIds(): List<Long> = items.map { it.id }

    companion object {
        fun defaultSourceName() = "Collections.SortName" + SortedListViewModel.getCOLLATE_SUFFIX()

        /** The collections whose name holds every word of the filter, in the query's order. */
        fun buildQuery(query: QueryArgsBuilder): SimpleSQLiteQuery {
            // WHERE 1 lets every filter word append its clause with AND, whether or not one came
            // before.
            val sql = StringBuilder("SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified " +
                    "FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE 1")
            val args = ArrayList<Any>()
            // Filter "road trip" gives two LIKE clauses with arguments "%road%" and "%trip%"; with
            // no filter, every collection matches.
            query.filter?.split(" ")?.forEach { word ->
                sql.append(" AND Collections.Name LIKE ?")
                args.add("%$word%")
            }
            // orderBy goes into the SQL text as it stands, not as a bound argument;
            // defaultSourceName gives one such value.
            query.orderBy?.let { sql.append(" ORDER BY ").append(it) }
            return SimpleSQLiteQuery(sql.toString(), args.toArray())
        }
    }
}
