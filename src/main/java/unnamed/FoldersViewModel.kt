package unnamed

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
class FoldersViewModel(app: Application) : SortedListViewModel<Item>(app) {
    private val folderDao: FolderDao = MediaDatabase.getDatabase(app).collectionDao
    private val songDao: SongDao = MediaDatabase.getDatabase(app).ratingDao

    /**
     * flatMapLatest drops the previous query's folder flow as soon as a new query arrives.
     */
    private val folders = queryFlow.flatMapLatest {query->
        folderDao.folderFlow(FolderDao.queryFor(query))
    }.asLiveData(viewModelScope.coroutineContext)

    val songs = queryFlow.flatMapLatest {
        songDao.getLiveTracks(SongDao.MediaQueries.queryMedia(it, true))
    }.asLiveData(viewModelScope.coroutineContext)

    /**
     * Emits only once both folders and songs have a value; folders always come before songs in the
     * combined list.
     */
    val result = MediatorLiveData<List<Item>>().apply {
        addSource(folders) { list ->
            if (list != null) {
                if (songs.value != null) {
                    value = mutableListOf<Item>().apply {
                        addAll(list)
                        addAll(songs.value!!)
                    }
                }
            }
        }
        addSource(songs) { list ->
            if (list != null) {
                if (folders.value != null) {
                    value = mutableListOf<Item>().apply {
                        addAll(folders.value!!)
                        addAll(list)
                    }
                }
            }
        }
    }

    override fun getIds(): List<Long> {
        val result = mutableListOf<Long>()
        // Requires both sources to have emitted. Each folder expands to the song ids of its whole
        // subtree, followed by the ids of the top-level songs.
        folders.value!!.forEach {result.addAll(collectFolderIds(it.id))}
        songs.value!!.forEach { result.add(it.id) }
        return result
    }

    override val items: List<Item>
        get() {
            return mutableListOf<Item>().apply {
                addAll(folders.value!!)
                addAll(songs.value!!)
            }
        }


    fun collectFolderIds(parent: Long): List<Long> {
        // Song ids of this folder, followed by those of its subfolders, recursively
        val args = QueryArgs(
            listId = currentQuery.listId,
            sortType = currentQuery.sortType,
            sortDescending = currentQuery.sortDescending,
            folder = parent,
        )

        val list = mutableListOf<Long>()
        // Uses the current query's list and sort, but restricted to this folder.
        val songs = songDao.getIds(SongDao.MediaQueries.queryByArgsWithFlags(args,queue = true))
        list.addAll(songs)
        val folders = folderDao.queryIds(FolderDao.queryColumn("Folders._id", args))
        // Recursion depth equals the folder nesting depth; every subfolder costs two more queries.
        folders.forEach {
            list.addAll(collectFolderIds(it))
        }

        return list
    }
}
