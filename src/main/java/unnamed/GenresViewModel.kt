/*
 * Lists genres with their album and song counts from the Media and Genres tables, both as pages
 * and as a whole list. One SQL builder serves the paging source, getItems and the section index;
 * each passes its own column list but the same filter, local-only flag and ORDER BY. flow starts a
 * new Pager each time queryFlow emits a query, drops the previous one, and caches its pages in
 * viewModelScope.
 */
package unnamed

import android.app.Application
import android.database.Cursor
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.room.paging.LimitOffsetPagingSource
import androidx.sqlite.db.SimpleSQLiteQuery
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/** The genres list: the genres of the songs, with their album and song counts, paged. */
class GenresViewModel(app: Application) : SortedListViewModel<GenreItem>(app) {
    private val db = MediaDatabase.companion.getDatabase(app)

    val flow: Flow<PagingData<GenreItem>> = queryFlow.flatMapLatest { query ->
        Pager(PagingConfig(pageSize = 50, enablePlaceholders = true)) {
            // Naming both tables makes Room invalidate the source when either table changes; the
            // source adds LIMIT and OFFSET to the query for each page.
            object : LimitOffsetPagingSource<GenreItem>(buildQuery("Genres._id, Genres.Name", query), db, "Genres", "Media") {
                override fun convertRows(cursor: Cursor) = rows(cursor)
            }
        }.flow
    }.cachedIn(viewModelScope)

    override fun getItems(): List<GenreItem> = db.query(buildQuery("Genres._id, Genres.Name", currentQuery)).use { rows(it) }

    override fun getIds(): List<Long> = items.map { it.id }

    /**
     * Fetches the first character of the given column for every row, in the query's order, and
     * hands these to buildSectionIndex.
     */
    override fun getSectionIndex(): HashMap<Int, String>? = buildSectionIndex { column ->
        db.query(buildQuery("substr($column,1,1)", currentQuery)).use { cursor ->
            List(cursor.count) { cursor.moveToNext(); cursor.getString(0) }
        }
    }

    /**
     * Reads columns by position. Id and name are columns 0 and 1, and the counts are the last two,
     * because buildQuery appends AlbumCount and MediaCount after the requested columns.
     */
    private fun rows(cursor: Cursor) = List(cursor.count) {
        cursor.moveToNext()
        GenreItem(cursor.getLong(0), cursor.getString(1), cursor.getInt(cursor.columnCount - 2), cursor.getInt(cursor.columnCount - 1))
    }

    companion object {
        /** The ORDER BY of the genres sort menu's values (name, album count, song count). */
        fun key(sorting: Pair<Int, Boolean>): String {
            val byName = "Genres.SortName" + SortedListViewModel.getCOLLATE_SUFFIX()
            // Sort value 7 orders by album count, 8 by song count, and any other value by name.
            var sort = when (sorting.first) {
                7 -> "AlbumCount DESC"
                8 -> "MediaCount DESC"
                else -> byName
            }
            if (sorting.second) sort = EpisodeQuery.reverseSortOrder(sort)
            // Count sorts get the name as a tie-breaker. For example, (8, false) gives "MediaCount
            // DESC, Genres.SortName" plus the collate suffix; an order that already starts with
            // the name gets nothing added.
            return if (sort.startsWith("Genres.SortName")) sort else "$sort, $byName"
        }

        /** The columns, album and song counts of the genres whose name holds every word of the filter. */
        fun buildQuery(columns: String, query: QueryArgsBuilder): SimpleSQLiteQuery {
            // Only Media rows of Type 2 are counted. The inner join leaves out rows whose GenreId
            // matches no genre, so genres with no such rows do not appear.
            val sql = StringBuilder("SELECT $columns, COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(*) AS MediaCount " +
                    "FROM Media INNER JOIN Genres ON Media.GenreId=Genres._id WHERE Media.Type=2")
            val args = ArrayList<Any>()
            // localOnly is nullable, so only an explicit true narrows the query.
            if (query.localOnly == true) sql.append(" AND Media.LocalPath IS NOT NULL")
            // Each space-separated word adds a LIKE clause, and all clauses are ANDed. The filter
            // "hip hop" needs both "%hip%" and "%hop%" in the name.
            query.filter?.split(" ")?.forEach { word ->
                sql.append(" AND Genres.Name LIKE ?")
                args.add("%$word%")
            }
            // Grouping by genre makes both COUNTs per genre rather than over all matched rows.
            sql.append(" GROUP BY Genres._id")
            query.orderBy?.let { sql.append(" ORDER BY ").append(it) }
            return SimpleSQLiteQuery(sql.toString(), args.toArray())
        }
    }
}
