/*
 * Declares the database operations for albums and their media, and builds album list queries at
 * run time. AlbumQueries starts from a fixed SELECT over Media joined to albums and artists,
 * restricted to type 2 rows that have an album. buildQuery then appends optional filters with
 * their bound arguments, a grouping by album and an optional ordering. The resulting
 * SimpleSQLiteQuery fits the SupportSQLiteQuery parameter of the list methods. DefaultArgs
 * supplies the default album name for getUnknownAlbumId.
 */
package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

/** Data access object for media tables */
public interface MediaDao extends BaseDao<Album> {

  final AlbumQueries QUERIES = AlbumQueries.INSTANCE;

  public abstract void updateMediaDate(long mediaId, long dateModified);

  public abstract AlbumWithArtist getAlbum(long albumId);

  public abstract void setAlbumRating(long albumId, int rating);

  public abstract PagingSource<Integer, AlbumListItem> observeAlbums(SupportSQLiteQuery query);

  public abstract int countMedia(long albumId, long sourceId);

  public abstract List<Long> getAlbumMediaIds(long albumId);

  public abstract void addMediaToAlbum(long albumId, long mediaId);

  public abstract List<AlbumListItem> queryAlbums(SupportSQLiteQuery query);

  public abstract Long getUnknownAlbumId(String albumName);

  public abstract List<Long> getAlbumIds(SupportSQLiteQuery query);

  public abstract List<String> getAlbumNames(SupportSQLiteQuery query);

  public static final class AlbumQueries {

    public static final AlbumQueries INSTANCE = new AlbumQueries();

    /**
     * column is inserted into the SELECT list as raw text. Because buildQuery groups by AlbumId,
     * each row holds that column and a media count for one album.
     */
    public SimpleSQLiteQuery columnQuery(String column, QueryArgsBuilder queryArgs) {
      return buildQuery("SELECT " + column + ", " +
          "COUNT(*) AS MediaCount FROM Media " +
          "LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Media.Type=2 AND Albums._id IS NOT NULL", queryArgs);
    }

    public SimpleSQLiteQuery albumsQuery(QueryArgsBuilder queryArgs) {
      return buildQuery("SELECT Albums.*, Artists.Name AS ArtistName, " +
          "Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified, " +
          "COUNT(*) AS MediaCount, MAX(Year) AS Year, MAX(Sources.Type) AS MaxSourceType FROM Media " +
          "LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id " +
          "LEFT OUTER JOIN Artwork ON Albums.ArtworkId=Artwork._id WHERE Media.Type=2 AND Albums._id IS NOT NULL", queryArgs);
    }

    /**
     * Every filter begins with AND, since both base queries already end in a WHERE clause.
     * queryArguments gets one value per ? in the same order the placeholders are appended, which
     * SimpleSQLiteQuery binds by position.
     */
    public SimpleSQLiteQuery buildQuery(String query, QueryArgsBuilder args) {
      List<Object> queryArguments = new ArrayList<Object>();
      StringBuilder queryText = new StringBuilder(query);
      if(Boolean.TRUE.equals(args.getLocalOnly())) {
        queryText.append(" AND Media.LocalPath IS NOT NULL");
      }
      {
        Number composerId = args.getComposerId();
        if(composerId != null) {
          long _composerId = composerId.longValue();
          queryText.append(" AND Media.ComposerId=?");
          queryArguments.add(_composerId);
        }
      }
      {
        Number artistId = args.getArtistId();
        if(artistId != null) {
          long _artistId = artistId.longValue();
          queryText.append(" AND Albums.ArtistId=?");
          queryArguments.add(_artistId);
        }
      }
      {
        Number genreId = args.getGenreId();
        if(genreId != null) {
          long _genreId = genreId.longValue();
          queryText.append(" AND Media.GenreId=?");
          queryArguments.add(_genreId);
        }
      }
      {
        String searchText = args.getFilter();
        if(searchText != null) {
          // Each space-separated word adds its own LIKE clause, so every word must occur somewhere
          // in the album name followed by the artist name. A filter of rock live binds %rock% and
          // %live%.
          for(String searchTextWord : new Regex(" ").split(searchText, 0)) {
            queryText.append(" AND Albums.Name||Artists.Name LIKE ?");
            queryArguments.add("%" + searchTextWord + "%");
          }
        }
      }
      {
        List<Long> labelNoneIds = args.getSourceIds();
        if(labelNoneIds != null) {
          queryText.append(" AND Media.SourceId IN (");
          // Produces one placeholder per id, comma-separated: three ids give IN (?,?,?), and an
          // empty list gives IN () with no arguments.
          for(int i = 0, n = labelNoneIds.size(); i < n; ++i) {
            queryText.append(i == labelNoneIds.size() - 1 ? "?" : "?,");
            queryArguments.add(labelNoneIds.get(i));
          }
          queryText.append(")");
        }
      }
      // Grouping comes after all WHERE filters and before ORDER BY, as SQL syntax requires. It
      // folds each album's media rows into one row for the COUNT and MAX aggregates.
      queryText.append(" GROUP BY AlbumId");
      {
        String sort = args.getOrderBy();
        if(sort != null) {
          // The sort text is spliced in as SQL, not bound as an argument.
          queryText.append(" ORDER BY " + sort);
        }
      }
      return new SimpleSQLiteQuery(queryText.toString(), queryArguments.toArray());
    }

  }

  public static final class DefaultArgs {

    /**
     * With mask 1 the call looks up <unknown> whatever albumName holds; with mask 0, albumName is
     * passed through. A non-null marker always throws.
     */
    public static Long getUnknownAlbumId(MediaDao dao, String albumName, int mask, Object marker) {
      if(marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUnknownAlbumId");
      }
      // Bit 0 of the mask means the album name was omitted
      return dao.getUnknownAlbumId((mask & 1) != 0 ? "<unknown>" : albumName);
    }

  }

}
