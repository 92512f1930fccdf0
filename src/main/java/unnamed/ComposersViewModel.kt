package unnamed

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import java.util.HashMap

@OptIn(ExperimentalCoroutinesApi::class)
class ComposersViewModel(app: Application) : SortedListViewModel<Composer>(app) {
    private val composerDao: ComposerDao = MediaDatabase.getDatabase(app).genreDao

    /**
     * Ids of the composers matching the current query, in its sort order.
     */
    override fun getIds(): List<Long> {
        return composerDao.queryIds(currentQuery.let {
            ComposerDao.queryColumn("Composers._id", it)
        })
    }

    override val items: List<Composer>
        get() {
            return composerDao.queryItems(ComposerDao.queryFor(currentQuery))
        }

    /**
     * A new Pager is built for each query, and flatMapLatest drops the old one. The outer cachedIn
     * shares the paged data across collectors within viewModelScope.
     */
    val composers = queryFlow.flatMapLatest {
        ComposerDao.queryFor(it).let { q ->
            Pager(
                PagingConfig(
                    pageSize = 50,
                    enablePlaceholders = true,
                ),
            ) { composerDao.pagingSource(q) }.flow.cachedIn(viewModelScope)
        }
    }.cachedIn(viewModelScope)

    override val sectionIndex: HashMap<Int, String>
        get() {
            // Section letters are the first character of the sort column for each row of the
            // current query.
            return buildSectionIndex { column ->
                composerDao.queryLetters(ComposerDao.queryColumn("substr(${column},1,1)", currentQuery))
            }
        }
}
