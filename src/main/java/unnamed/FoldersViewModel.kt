/*
 * Lists a folder's contents as folders followed by songs, and each part is re-queried whenever
 * queryFlow emits. getIds expands every folder into all the song ids beneath it by recursing
 * through its subfolders, using blocking database calls.
 */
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
    private val folderDao: CollectionDao = MediaDatabase.companion.getDatabase(app).collectionDao
    private val songDao: MediaDao2 = MediaDatabase.companion.getDatabase(app).mediaDao2

    /**
     * Each source is LiveData bound to viewModelScope and restarts its query on every new query.
     */
    private val folders = queryFlow.flatMapLatest {query->
        folderDao.folderFlow(CollectionDao.queryFor(query))
    }.asLiveData(viewModelScope.coroutineContext)

    val songs = queryFlow.flatMapLatest {
        songDao.getLiveTracks(MediaDao2.QUERIES.queryMedia(it, true))
    }.asLiveData(viewModelScope.coroutineContext)

    /**
     * result emits only once both sources hold a value, so the UI never shows folders without
     * songs or songs without folders.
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
        // Throws through !! if either source has not loaded yet.
        folders.value!!.forEach {result.addAll(collectFolderIds(it.id))}
        songs.value!!.forEach { result.add(it.id) }
        return result
    }

    override fun getItems(): List<Item> {
            return mutableListOf<Item>().apply {
                addAll(folders.value!!)
                addAll(songs.value!!)
            }
        }


    /**
     * Example: folder 1 holds song 10 and subfolder 2, and subfolder 2 holds song 20, so the
     * result is [10, 20].
     */
    fun collectFolderIds(parent: Long): List<Long> {
        // Song ids of this folder, followed by those of its subfolders, recursively
        val args = QueryArgsBuilder(
            collectionId = currentQuery.collectionId,
            orderBy = currentQuery.orderBy,
            folderId = parent,
        )

        val list = mutableListOf<Long>()
        // Uses the current query's collection and ordering, restricted to this folder.
        val songs = songDao.getIds(MediaDao2.QUERIES.queryByArgsWithFlags(args, true, false))
        list.addAll(songs)
        val folders = folderDao.queryIds(CollectionDao.queryColumn("Folders._id", args))
        folders.forEach {
            list.addAll(collectFolderIds(it))
        }

        return list
    }
}
