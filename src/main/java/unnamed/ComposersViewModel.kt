/*
 * Supplies composer lists for the current query through one DAO. It offers a paged flow that
 * restarts whenever the query flow emits, and it also offers blocking lookups of ids, full rows
 * and first-letter section names.
 */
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
class ComposersViewModel(app: Application) : SortedListViewModel<ComposerInfo>(app) {
    private val composerDao: ArtistDao = MediaDatabase.companion.getDatabase(app).artistDao2

    override fun getIds(): List<Long> {
        return composerDao.queryIds(currentQuery.let {
            ArtistDao.buildComposerColumnQuery("Composers._id", it)
        })
    }

    override fun getItems(): List<ComposerInfo> {
            return composerDao.queryComposerInfos(ArtistDao.buildComposerQuery(currentQuery))
        }

    /**
     * flatMapLatest drops the previous pager as soon as a new query arrives, so only pages for the
     * latest query are emitted. cachedIn keeps loaded pages in viewModelScope, so a new collector
     * reuses them instead of reloading.
     */
    val composers = queryFlow.flatMapLatest {
        ArtistDao.buildComposerQuery(it).let { q ->
            Pager(
                PagingConfig(
                    pageSize = 50,
                    enablePlaceholders = true,
                ),
            ) { composerDao.composerInfoFactory(q) }.flow
        }
    }.cachedIn(viewModelScope)

    override fun getSectionIndex(): HashMap<Int, String>? {
            // Each lookup selects only the first character of the given column, for rows matching
            // currentQuery.
            return buildSectionIndex { column ->
                composerDao.queryNames(ArtistDao.buildComposerColumnQuery("substr(${column},1,1)", currentQuery))
            }
        }
}
