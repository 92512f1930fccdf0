/*
 * Declares the media-table queries of a data access interface, and MediaQueries builds the raw SQL
 * for them. buildQuery starts from a base SELECT whose text ends in a WHERE condition and may
 * rewrite it to read through Collection_Media. It then appends one AND condition for each field
 * set in a QueryArgsBuilder, followed by ORDER BY and, for one built-in list, LIMIT. Each ?
 * placeholder gets its value pushed to an argument list in the same left-to-right order, and the
 * two together form a SimpleSQLiteQuery. writeRatingToFile writes a rating into the audio file by
 * way of a temporary copy.
 */
package unnamed;

import androidx.paging.PagingSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.valreVel.media.TagEditor;
import com.valreVel.providers.NGMediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.Flow;

public interface MediaDao2 extends BaseDao<MediaItem3> {

    /**
     * A shared MediaQueries singleton, reachable from the interface itself.
     */
    MediaQueries QUERIES = MediaQueries.INSTANCE;

    List<String> getAllPaths();

    int countMedia(long sourceId, long type);

    List<TrackSummary> getTracksByQuery(SupportSQLiteQuery query);

    List<DetailedTrack> getCollectionItems(SupportSQLiteQuery query);

    List<Long> getIds(SupportSQLiteQuery query);

    PagingSource<Integer, TrackSummary> getPagedTracks(SupportSQLiteQuery query);

    PagingSource<Integer, DetailedTrack> getPagedCollection(SupportSQLiteQuery query);

    Flow<List<DetailedTrack>> getLiveTracks(SupportSQLiteQuery query);

    int countAll();

    int countInAlbum(long albumId, long filterFlags);

    int countByArtist(long artistId, long filterFlags);

    int countByFolder(long folderId, long filterFlags);

    int countByGenre(long genreId, long filterFlags);

    int countByCollection(long collectionId, long filterFlags);

    int countFiltered(long sourceId, long filterFlags, long filterFlags2);

    List<RatingPlayCount> getAllTags();

    List<String> getNamesOfAlbum(long albumId);

    List<Long> getIdsOf(long type);

    List<String> getNamesByType(int type);

    List<String> getNamesOf(long folderId);

    /**
     * When this returns null, writeRatingToFile stops without touching any file.
     */
    String getLocalPath(long artworkId);

    int getPlayCount(long trackId);

    List<String> getTitles(long sourceId);

    String getFileNameOf(long trackId);

    long getFileSize(long trackId);

    long getDurationOf(long trackId);

    PlayStats getSourceOf(long trackId);

    PlayStats getDefaultSource();

    PlayStats getSourceList();

    MediaLookup findByName(String name);

    MediaLookup findSourceOf(long id);

    Long findIdByPath(long sourceId, String signature);

    int updateLocalPath(long trackId, String localPath);

    Long findIdByName(String signature, long size);

    int updateRating(long trackId, int rating);

    List<String> getAllNames();

    List<LocalPathEntry> getArtworkList();

    void setRating(long originType, int rating);

    List<Long> getIdList(SupportSQLiteQuery query);

    TitleArtist getPathOf(long id);

    List<String> getStringsForQuery(SupportSQLiteQuery query);

    final class MediaQueries {
        public static final MediaQueries INSTANCE = new MediaQueries();

        /**
         * Selects track rows (Media.Type=2) with the artist name, the source type, and an artwork
         * path that uses the track's own artwork and falls back to its album's through IFNULL.
         * Every join is LEFT OUTER, so a track with no artist, album, artwork or source still
         * appears, with nulls. The text has one "WHERE " and ends in a condition, and buildQuery
         * relies on both when it inserts the collection filter and appends " AND ..." clauses.
         */
        public static final String BASE_QUERY = "SELECT Media._id, Media.LocalPath, Media.Size, Media.Title, Media.Pinned, Artists.Name AS ArtistName, IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkPath, IFNULL(TrackArtwork.DateModified, AlbumArtwork.DateModified) AS ArtworkDateModified, Sources.Type AS SourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2";
        /**
         * A minimal FROM part that still joins Artists, which the text filter in buildQuery
         * matches on. Callers put their own SELECT list in front.
         */
        public static final String ARTIST_FROM_CLAUSE = "FROM Media LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id WHERE Type=2";

        // bits set in mask select the default value (false) for the matching parameter
        public static SimpleSQLiteQuery queryByArgsWithFlagsDefault(MediaQueries queries, QueryArgsBuilder queryArgs, boolean s, boolean locked, int mask, Object marker) {
            // marker is ignored. For example, mask 6 sets both bits, so s and locked both become
            // false whatever was passed.
            return queries.queryByArgsWithFlags(queryArgs, (mask & 2) != 0 ? false : s, (mask & 4) != 0 ? false : locked);
        }

        // bits set in mask select the default value (false) for the matching parameter
        public static SimpleSQLiteQuery queryMediaDefault(MediaQueries queries, QueryArgsBuilder queryArgs, boolean s, int mask, Object marker) {
            return queries.queryMedia(queryArgs, (mask & 2) != 0 ? false : s);
        }

        // bits set in mask select the default value (false) for the matching parameter
        public static SimpleSQLiteQuery buildQueryDefault(MediaQueries queries, String baseQuery, QueryArgsBuilder queryArgs, boolean addWhere, boolean isCollection, int mask, Object marker) {
            // queryColumn passes mask 12 (4 + 8), which forces both addWhere and isCollection to
            // false.
            return queries.buildQuery(baseQuery, queryArgs, (mask & 4) != 0 ? false : addWhere, (mask & 8) != 0 ? false : isCollection);
        }

        /**
         * Selects only Media._id. s is passed on as addWhere (the folder filter), and locked as
         * isCollection, which decides whether a collection query returns Media._id or
         * Collection_Media._id.
         */
        public SimpleSQLiteQuery queryByArgsWithFlags(QueryArgsBuilder queryArgs, boolean s, boolean locked) {
            return buildQuery("SELECT Media._id " + ARTIST_FROM_CLAUSE, queryArgs, s, locked);
        }
        /**
         * isCollection has no effect here, because BASE_QUERY does not start with "SELECT
         * Media._id FROM".
         */
        public SimpleSQLiteQuery queryMedia(QueryArgsBuilder queryArgs, boolean s) {
            return buildQuery(BASE_QUERY, queryArgs, s, false);
        }
        /**
         * Builds the SQL and its argument list in one pass. The steps run in placeholder order, so
         * any new ? must be added to queryArgs2 at the point where its text is appended.
         */
        public SimpleSQLiteQuery buildQuery(String baseQuery, QueryArgsBuilder queryArgs, boolean addWhere, boolean isCollection) {
            ArrayList<Object> queryArgs2 = new ArrayList();
            StringBuilder queryBuilder = null;

            // A negative id names a built-in list rather than a stored collection: -2 is added in
            // the last 14 days, -3 is played at least once, and -4 is rated above 3. Any other
            // negative id leaves queryBuilder null and falls through to the unfiltered base query.
            Long args = queryArgs.getCollectionId();
            if (args != null) {
                long flag = args.longValue();
                if (flag < 0) {
                    switch ((int)flag) {
                        case -2:
                            queryBuilder = new StringBuilder(baseQuery);
                            // The cutoff is written into the SQL as a number, so it uses no
                            // argument slot.
                            queryBuilder.append(" AND Media.DateAdded > " + recentCutoffMillis());
                            break;
                        case -3:
                            queryBuilder = new StringBuilder(baseQuery);
                            queryBuilder.append(" AND Media.PlayCount > 0");
                            break;
                        case -4:
                            queryBuilder = new StringBuilder(baseQuery);
                            queryBuilder.append(" AND Media.UserRating > 3");
                            break;
                    }
                } else {
                    // This is added first because its placeholder is inserted right after WHERE,
                    // ahead of every placeholder appended later.
                    queryArgs2.add(flag);

                    // Rows now come from Collection_Media, matched to Media by Signature, giving
                    // one row per collection entry.
                    StringBuilder builder = new StringBuilder(StringsKt.replace(baseQuery, "FROM Media", "FROM Collection_Media LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature", false));
                    // For an id-only select, inserting at offset 7 (just after "SELECT ") turns
                    // "SELECT Media._id FROM" into "SELECT Collection_Media._id FROM", which
                    // returns entry ids. With isCollection true, the media ids are kept instead.
                    if (StringsKt.startsWith(builder, "SELECT Media._id FROM", false)) {
                        if (!isCollection) {
                            builder.insert(7, "Collection_");
                        }
                    } else {
                        // For a wider select, an alias is added after "Media._id" (9 characters),
                        // giving "SELECT Media._id AS MediaId, Collection_Media._id AS _id, ...".
                        // _id is then the entry id and MediaId the media id. A select without
                        // Media._id is left unchanged.
                        int position = builder.indexOf("Media._id");
                        if (position != -1) {
                            position += 9;
                            builder.insert(position, " AS MediaId, Collection_Media._id AS _id");
                        }
                    }

                    // The collection condition becomes the first condition in the WHERE clause; 6
                    // is the length of "WHERE ".
                    int whereClause = builder.indexOf("WHERE ");
                    builder.insert(whereClause + 6, "Collection_Media.CollectionId=? AND ");

                    queryBuilder = builder;
                }
            }
            // Reached when there is no collection id or when the negative id is not one of the
            // listed ones.
            if (queryBuilder == null) queryBuilder = new StringBuilder(baseQuery);

            String field = queryArgs.getOrderBy();
            // A sort on Media.FileName adds that column to the select list just before Media.Size.
            // Selects without Media.Size, such as the id-only ones, are left unchanged.
            if (field != null && StringsKt.contains(field, "Media.FileName", false)) {
                int pos2 = queryBuilder.indexOf("Media.Size");
                if (pos2 != -1) {
                    queryBuilder.insert(pos2, "Media.FileName, ");
                }
            }

            /* local */
            if (Boolean.TRUE.equals(queryArgs.getLocalOnly())) {
                queryBuilder.append(" AND Media.LocalPath IS NOT NULL");
            }

            /* composer */
            Long composer = queryArgs.getComposerId();
            // Each optional id below adds one equality condition and pushes its value. A null id
            // adds nothing.
            if (composer != null) {
                queryBuilder.append(" AND Media.ComposerId=?");
                queryArgs2.add(composer);
            }

            /* artist */
            Long artist = queryArgs.getArtistId();
            if (artist != null) {
                queryBuilder.append(" AND Media.ArtistId=?");
                queryArgs2.add(artist);
            }

            /* album */
            Long album = queryArgs.getAlbumId();
            if (album != null) {
                queryBuilder.append(" AND Media.AlbumId=?");
                queryArgs2.add(album);
            }

            /* genre */
            Long genre = queryArgs.getGenreId();
            if (genre != null) {
                queryBuilder.append(" AND Media.GenreId=?");
                queryArgs2.add(genre);
            }

            /* folder */
            if (addWhere) {
                // With addWhere set, the folder is always constrained: a null folder id selects
                // rows where Media.FolderId IS NULL instead of dropping the condition.
                Long folder = queryArgs.getFolderId();
                if (folder == null) {
                    queryBuilder.append(" AND Media.FolderId IS NULL");
                } else {
                    queryBuilder.append(" AND Media.FolderId=?");
                    queryArgs2.add(folder);
                }
            }

            /* filter */
            String filter = queryArgs.getFilter();
            if (filter != null) {
                List<String> words = new Regex(" ").split(filter, 0);
                // A single word made of "codec:" and a name, such as "codec:flac", filters on the
                // value of the codec that AudioCodec.fromName returns for that name. The length
                // check (> 6) requires the name to be non-empty.
                if (words.size() == 1 && words.get(0).length() > 6 && StringsKt.startsWith(words.get(0), "codec:", false)) {
                    String name = words.get(0).substring(6);
                    NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.fromName(name);
                    queryBuilder.append(" AND AudioCodec=?");
                    queryArgs2.add(codec.getValue());
                } else if (words.size() == 1 && words.get(0).length() > 4 && StringsKt.startsWith(words.get(0), "src:", false)) {
                    // "src:cloud" keeps rows of the three cloud source types listed, and
                    // "src:local" keeps rows of the Local type, with the type values written into
                    // the SQL. Any other name after "src:" adds no condition at all.
                    String name = words.get(0).substring(4);
                    if (name.equals("cloud")) {
                        queryBuilder.append(" AND (SELECT Type FROM Sources WHERE Sources._id=Media.SourceId) IN (" + NGMediaStore.SourceType.Dropbox.getValue() + "," + NGMediaStore.SourceType.OneDrive.getValue() + "," + NGMediaStore.SourceType.GoogleDrive.getValue() + ")");
                    } else if (name.equals("local")) {
                        queryBuilder.append(" AND (SELECT Type FROM Sources WHERE Sources._id=Media.SourceId)=" + NGMediaStore.SourceType.Local.getValue());
                    }
                } else {
                    // Otherwise every word must occur somewhere in Title joined to the artist
                    // name. For example, "blue moon" adds two LIKE conditions binding "%blue%" and
                    // "%moon%". This needs Artists to be joined, which both BASE_QUERY and
                    // ARTIST_FROM_CLAUSE do.
                    for (String word : words) {
                        queryBuilder.append(" AND Media.Title||Artists.Name LIKE ?");
                        queryArgs2.add("%" + word + "%");
                    }
                }
            }

            /* source */
            List<Long> sources = queryArgs.getSourceIds();
            if (sources != null) {
                // One placeholder per id, comma-separated: three ids give "IN (?,?,?)" and three
                // arguments in list order.
                queryBuilder.append(" AND Media.SourceId IN (");
                int i = 0, n = sources.size();
                for (; i < n; ++i) {
                    queryBuilder.append(i == sources.size() - 1 ? "?" : "?,");
                    queryArgs2.add(sources.get(i));
                }
                queryBuilder.append(")");
            }

            // ORDER BY clause
            String order = queryArgs.getOrderBy();
            // The order text is appended as raw SQL, not bound, and after every condition, since
            // ORDER BY must follow WHERE.
            if (order != null) queryBuilder.append(" ORDER BY " + order);

            // the played list (-3) is limited to 25 rows
            args = queryArgs.getCollectionId();
            // LIMIT must come after ORDER BY, so it is the last clause appended.
            if (args != null && args.longValue() == -3) {
                queryBuilder.append(" LIMIT 25");
            }

            return new SimpleSQLiteQuery(queryBuilder.toString(), queryArgs2.toArray());
        }
        public SimpleSQLiteQuery queryColumn(String column, QueryArgsBuilder queryArgs) {
            // The column name is spliced into the SELECT list as raw text.
            return buildQueryDefault(this, "SELECT " + column + " " + ARTIST_FROM_CLAUSE, queryArgs, false, false, 12, null);
        }

        public SimpleSQLiteQuery queryVideos(QueryArgsBuilder queryArgs) {
            // This select joins no Artists table, and buildSimpleQuery's filter reads only Title.
            return buildSimpleQuery("SELECT Media._id AS _id, Media.LocalPath AS LocalPath, Media.Title AS Title, Media.Duration AS Duration, Media.Pinned AS Pinned, Artwork.LocalPath AS ArtworkPath, Sources.Type AS SourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id WHERE Media.Type=1", queryArgs);
        }
        /**
         * A reduced version of buildQuery that applies only the local flag, the text filter, the
         * source ids and the order. The collection, composer, artist, album, genre and folder
         * fields are ignored, and the codec: and src: forms get no special handling.
         */
        public SimpleSQLiteQuery buildSimpleQuery(String sql, QueryArgsBuilder queryArgs) {
            ArrayList<Object> args = new ArrayList();
            StringBuilder query = new StringBuilder(sql);

            // local
            if (Boolean.TRUE.equals(queryArgs.getLocalOnly())) {
                query.append(" AND Media.LocalPath IS NOT NULL");
            }

            // filter
            String filter = queryArgs.getFilter();
            if (filter != null) {
                for (String word : new Regex(" ").split(filter, 0)) {
                    query.append(" AND Media.Title LIKE ?");
                    args.add("%" + word + "%");
                }
            }

            // source
            List<Long> sources = queryArgs.getSourceIds();
            if (sources != null) {
                query.append(" AND Media.SourceId IN (");
                int i = 0, n = sources.size();
                for (; i < n; ++i) {
                    query.append(i == sources.size() - 1 ? "?" : "?,");
                    args.add(sources.get(i));
                }
                query.append(")");
            }

            // sort
            String order = queryArgs.getOrderBy();
            if (order != null) query.append(" ORDER BY " + order);
            return new SimpleSQLiteQuery(query.toString(), args.toArray());
        }

        /**
         * Never edits the original in place. The file is copied to a uuid-named sibling with the
         * same extension, the rating is saved there, and only after a successful save is the copy
         * renamed over the original.
         */
        public void writeRatingToFile(MediaDao2 dao, long trackId, int rating) {
            String fileName = dao.getLocalPath(trackId);
            if (fileName == null) return;

            File file = new File(fileName);
            String uuid = UUID.randomUUID().toString();
            String ext = FileTypes.getExtension(fileName);
            File tmpFile = new File(file.getParentFile(), uuid + "." + ext);

            if (!StorageLocator.copyFile(file, tmpFile)) {
                RouteLog.error("MediaDao", "error copying file for metadata edit: " + fileName);
                return;
            }

            TagEditor editor = new TagEditor();
            try {
                editor.open(tmpFile.getPath());
                editor.setRating(rating);
                // A false save or a failed rename is logged rather than thrown, and the original
                // file stays as it was.
                if (!editor.save()) {
                    RouteLog.error("MediaDao", "error writing metadata to " + fileName);
                } else if (!tmpFile.renameTo(file)) {
                    RouteLog.error("MediaDao", "error moving file to " + fileName);
                } else {
                    RouteLog.info("MediaDao", "wrote metadata to " + fileName);
                }
            } catch (Exception e) {
                RouteLog.error("MediaDao", "error writing metadata to " + fileName, e);
            } finally {
                // Runs on every path. The editor is closed, and a temp file that still exists
                // means the rename did not happen, so it is deleted.
                editor.close();
                if (tmpFile.exists()) {
                    RouteLog.info("MediaDao", "deleting tmpFile");
                    tmpFile.delete();
                }
            }
        }
        /**
         * 14 × 24 × 60 × 60 = 1,209,600 seconds, and multiplying by 1000L gives 1,209,600,000 ms
         * to subtract from now. The L makes that last product a long.
         */
        public long recentCutoffMillis() {
            // "recent" means within the last 14 days
            return System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000L;
        }
    }
}
