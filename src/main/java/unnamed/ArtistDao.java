package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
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

    // The composers of the songs, from the Composers table that Media.ComposerId points at.
    List<ComposerInfo> queryComposerInfos(SupportSQLiteQuery query);

    PagingSource<Integer, ComposerInfo> composerInfoFactory(SupportSQLiteQuery query);

    /** The artists list's rows: each artist of the songs with its artwork, album and song counts. */
    static SimpleSQLiteQuery buildQuery(QueryArgsBuilder args) {
        return buildColumnQuery("Artists.*, Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, "
                + "Artwork.DateModified AS ArtworkDateModified", args);
    }

    static SimpleSQLiteQuery buildColumnQuery(String columns, QueryArgsBuilder args) {
        return groupQuery("SELECT " + columns + ", COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(*) AS MediaCount, MAX(Sources.Type) AS MaxSourceType "
                + "FROM Media INNER JOIN Artists ON Media.ArtistId=Artists._id LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id "
                + "LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id WHERE Media.Type=2", "Artists", args);
    }

    /** The composers list's rows: each composer of the songs with its album and song counts. */
    static SimpleSQLiteQuery buildComposerQuery(QueryArgsBuilder args) {
        return buildComposerColumnQuery("Composers._id, Composers.Name", args);
    }

    static SimpleSQLiteQuery buildComposerColumnQuery(String columns, QueryArgsBuilder args) {
        return groupQuery("SELECT " + columns + ", COUNT(DISTINCT Media.AlbumId) AS AlbumCount, COUNT(*) AS MediaCount "
                + "FROM Media INNER JOIN Composers ON Media.ComposerId=Composers._id WHERE Media.Type=2", "Composers", args);
    }

    /** Adds the filters (local only, every word of the search text in the name), the grouping by table and the order. */
    private static SimpleSQLiteQuery groupQuery(String select, String table, QueryArgsBuilder args) {
        StringBuilder sql = new StringBuilder(select);
        List<Object> values = new ArrayList<>();
        if (Boolean.TRUE.equals(args.getLocalOnly())) {
            sql.append(" AND Media.LocalPath IS NOT NULL");
        }
        if (args.getFilter() != null) {
            for (String word : args.getFilter().split(" ")) {
                sql.append(" AND ").append(table).append(".Name LIKE ?");
                values.add("%" + word + "%");
            }
        }
        sql.append(" GROUP BY ").append(table).append("._id");
        if (args.getOrderBy() != null) {
            sql.append(" ORDER BY ").append(args.getOrderBy());
        }
        return new SimpleSQLiteQuery(sql.toString(), values.toArray());
    }
}
