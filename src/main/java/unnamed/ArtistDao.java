package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/** Data access object for the Artists table. */
public interface ArtistDao {
    String getArtistName(long artistId);

    List<ArtistInfo> queryArtistInfos(SupportSQLiteQuery query);

    void setPinned(long id, int value);

    int clearFlags(long id, long flags);

    List<Long> getIdsWithFlags(long flags);

    int updateArtworkId(long id, long artworkId);

    List<Long> queryIds(SupportSQLiteQuery query);

    PagingSource<Integer, ArtistInfo> artistInfoFactory(SupportSQLiteQuery query);

    List<String> queryNames(SupportSQLiteQuery query);

    int setBiography(long id, String biography);

    // Rows of the Artwork table, whose files the artwork service writes.
    Long getIdByPath(String localPath);

    Long getIdBySignature(String signature);

    long insert(Artwork artwork);

    void update(long id, long dateModified, String signature, Integer vibrantColor);

    List<Artwork> getAll();

    void deleteByIds(List<Long> ids);
}
