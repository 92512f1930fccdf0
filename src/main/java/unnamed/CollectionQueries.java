/*
 * Declares the reads and writes on playlists: ids, names, artwork links and paths, and pinning.
 * Its raw-query methods run a caller-built SupportSQLiteQuery and return a list, a paging source
 * or names.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.paging.PagingSource;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/** Data access object for the Collections (playlists) table. */
public interface CollectionQueries {
    List<Long> getIdsWithoutArtwork();

    LiveData<String> observeArtworkPath(long collectionId);

    void setPinned(long id, int pinned);

    List<CollectionWithArtwork> queryTracks(SupportSQLiteQuery query);

    int setArtworkId(long collectionId, Long artworkId);

    PagingSource<Integer, CollectionWithArtwork> pagedTracks(SupportSQLiteQuery query);

    List<ArtworkInfo> getArtworkInfoByIds(long[] ids);

    List<String> queryNames(SupportSQLiteQuery query);

    List<String> getAllNames();

    List<Long> getIds();

    List<String> getArtworkPaths(long collectionId);
}
