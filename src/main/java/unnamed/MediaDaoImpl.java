/*
 * Maps the SQLite `Media` table to Java objects through Room, reading it with fixed and
 * caller-built queries and changing it with single-column updates, deletes and bit operations on
 * `Flags`. The constructor prepares one insert, one delete and one update adapter for whole
 * `MediaItem3` rows, plus thirteen reusable one-line statements. Each write method acquires one of
 * these statements, binds its arguments in placeholder order, runs it in its own transaction and
 * releases it in a `finally` block. Fixed reads take a pooled `RoomSQLiteQuery`, map the cursor,
 * then close the cursor and release the query. Queries passed in by the caller are mapped by
 * column name with defaults, and the `Flow` and `PagingSource` variants rerun when the watched
 * tables change.
 */
package unnamed;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements MediaDao2 over a RoomDatabase. Apart from the prepared statements and adapters built
 * in the constructor, it keeps no state, so every method works only from its arguments and the
 * database.
 */
public final class MediaDaoImpl implements MediaDao2 {
    /**
     * Database that every query and statement in this class runs against; the write methods also
     * begin and end their transactions on it.
     */
    public final RoomDatabase __db;

    /**
     * Writes a whole `MediaItem3` as one row, replacing any row it clashes with; its 29 bind
     * indices follow the column list in its INSERT text.
     */
    public final EntityInsertionAdapter<MediaItem3> mediaInsertionAdapter;

    /**
     * Removes the row whose `_id` equals the entity's id; only the id is bound, and every other
     * field of the entity is ignored.
     */
    public final EntityDeletionOrUpdateAdapter<MediaItem3> mediaDeletionAdapter;

    /**
     * Overwrites all 29 columns of the row whose `_id` equals the entity's id, binding 30 values
     * with the key repeated last.
     */
    public final EntityDeletionOrUpdateAdapter<MediaItem3> mediaUpdateAdapter;

    /**
     * Deletes by `_id`; `getPlayCount` runs it, binding the id at index 1.
     */
    public final SharedSQLiteStatement deleteStatement;

    /**
     * Sets `LocalPath` for one `_id`; `updateLocalPath` runs it.
     */
    public final SharedSQLiteStatement updateLocalPathStatement;

    /**
     * Sets `Duration` for one `_id`; `countByGenre` runs it.
     */
    public final SharedSQLiteStatement updateDurationStatement;

    /**
     * Sets `LastPlayPosition` for one `_id`; `countMedia` runs it.
     */
    public final SharedSQLiteStatement updateLastPlayPositionStatement;

    /**
     * Sets `UserRating` for one `_id`; `updateRating` runs it.
     */
    public final SharedSQLiteStatement updateUserRatingStatement;

    /**
     * Sets `PlayCount` and `LastPlayDate` together for one `_id`; `countFiltered` runs it.
     */
    public final SharedSQLiteStatement updatePlayCountStatement;

    /**
     * Sets `ArtworkId` and clears bit 1 of `Flags` for one `_id`; `countByArtist` runs it.
     */
    public final SharedSQLiteStatement updateArtworkStatement;

    /**
     * Sets `ArtworkId` and clears bit 1 of `Flags` for every row of one `AlbumId`;
     * `countByCollection` runs it.
     */
    public final SharedSQLiteStatement updateArtworkByAlbumStatement;

    /**
     * Sets `Pinned` for one `_id`; `setRating` runs it.
     */
    public final SharedSQLiteStatement updatePinnedStatement;

    /**
     * ORs a caller mask into `Flags` for one `_id`; `countByFolder` runs it.
     */
    public final SharedSQLiteStatement setFlagsStatement;

    /**
     * Clears the bits of a caller mask from `Flags` for one `_id`; `countInAlbum` runs it.
     */
    public final SharedSQLiteStatement clearFlagsStatement;

    /**
     * Sets bit 1 of `Flags` on every row that has no artwork and does not have bit 4 set; it takes
     * no arguments, and `countAll` runs it.
     */
    public final SharedSQLiteStatement markArtworkMissingStatement;

    /**
     * Only the SQL text is supplied here, and each statement is compiled when it is first
     * acquired. The database passed in is shared by every adapter and statement, so all of them
     * act on the same connection pool.
     */
    public MediaDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.mediaInsertionAdapter = new EntityInsertionAdapter<MediaItem3>(__db) {
            // The same column order is used by the update adapter's SET list, so a new column must
            // be added at the same index in both bind methods.
            @Override
            protected String createQuery() {
                // With OR REPLACE, a row that clashes on a unique or primary-key constraint is
                // deleted and the new row is inserted in its place. Inserting an item whose `_id`
                // already exists therefore overwrites all 29 columns rather than failing.
                return "INSERT OR REPLACE INTO `Media` (`_id`,`Signature`,`DateAdded`,`SourceId`,`RemoteId`,`Pinned`,`LocalPath`,`RemotePath`,`FileName`,`FolderId`,`Size`,`Type`,`MimeType`,`AudioCodec`,`Title`,`SortTitle`,`ArtistId`,`ComposerId`,`AlbumId`,`GenreId`,`TrackNumber`,`Duration`,`Year`,`PlayCount`,`UserRating`,`LastPlayPosition`,`LastPlayDate`,`ArtworkId`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, MediaItem3 entity) {
                // Each nullable field is tested first and written as SQL NULL when absent, because
                // the `bindLong` and `bindString` calls need a real value.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId());
                }
                if (entity.getSignature() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getSignature());
                }
                final Long _tmp;
                // Index 3 holds `DateAdded` as the Long returned by `DateConverter.toTimestamp`;
                // when that result is null the column gets NULL.
                _tmp = DateConverter.toTimestamp(entity.getDateAdded());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, _tmp);
                }
                if (entity.getSourceId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getSourceId());
                }
                if (entity.getRemoteId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getRemoteId());
                }
                final Integer _tmp_1;
                // `Pinned` is three-valued: true binds 1, false binds 0 and null binds NULL. The
                // cursor mappers below read any non-zero value back as true.
                if (entity.isPinned() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = entity.isPinned() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp_1);
                }
                if (entity.getLocalPath() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getLocalPath());
                }
                if (entity.getRemotePath() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getRemotePath());
                }
                if (entity.getFileName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getFileName());
                }
                if (entity.getFolderId() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getFolderId());
                }
                // `Size` and `Type` are bound with no null check, so these two columns always
                // receive a number from the insert.
                statement.bindLong(11, entity.getSize());
                statement.bindLong(12, entity.getType());
                if (entity.getMimeType() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getMimeType());
                }
                if (entity.getAudioCodec() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getAudioCodec());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getTitle());
                }
                if (entity.getSortTitle() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getSortTitle());
                }
                // `ArtistId`, `ComposerId`, `AlbumId` and `GenreId` are likewise bound without a
                // null check, at indices 17 to 20.
                statement.bindLong(17, entity.getArtistId());
                statement.bindLong(18, entity.getComposerId());
                statement.bindLong(19, entity.getAlbumId());
                statement.bindLong(20, entity.getGenreId());
                if (entity.getTrackNumber() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, entity.getTrackNumber());
                }
                if (entity.getDuration() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindLong(22, entity.getDuration());
                }
                if (entity.getYear() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getYear());
                }
                if (entity.getPlayCount() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindLong(24, entity.getPlayCount());
                }
                if (entity.getUserRating() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, entity.getUserRating());
                }
                if (entity.getLastPlayPosition() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindLong(26, entity.getLastPlayPosition());
                }
                final Long _tmp_2;
                // `LastPlayDate` goes through the same conversion as `DateAdded` and lands at
                // index 27.
                _tmp_2 = DateConverter.toTimestamp(entity.getLastPlayDate());
                if (_tmp_2 == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, _tmp_2);
                }
                if (entity.getArtworkId() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindLong(28, entity.getArtworkId());
                }
                if (entity.getFlags() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindLong(29, entity.getFlags());
                }
            }
        };
        this.mediaDeletionAdapter = new EntityDeletionOrUpdateAdapter<MediaItem3>(__db) {
            @Override
            protected String createQuery() {
                // A null entity id binds NULL, and `_id = NULL` is never true in SQL, so deleting
                // such an entity removes nothing.
                return "DELETE FROM `Media` WHERE `_id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, MediaItem3 entity) {
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId());
                }
            }
        };
        this.mediaUpdateAdapter = new EntityDeletionOrUpdateAdapter<MediaItem3>(__db) {
            @Override
            protected String createQuery() {
                // The statement has 30 placeholders: 29 in the SET list, in the insert's order,
                // and one more for the WHERE key. OR ABORT makes a constraint violation cancel
                // this statement and undo its changes, instead of replacing a clashing row as the
                // insert does.
                return "UPDATE OR ABORT `Media` SET `_id` = ?,`Signature` = ?,`DateAdded` = ?,`SourceId` = ?,`RemoteId` = ?,`Pinned` = ?,`LocalPath` = ?,`RemotePath` = ?,`FileName` = ?,`FolderId` = ?,`Size` = ?,`Type` = ?,`MimeType` = ?,`AudioCodec` = ?,`Title` = ?,`SortTitle` = ?,`ArtistId` = ?,`ComposerId` = ?,`AlbumId` = ?,`GenreId` = ?,`TrackNumber` = ?,`Duration` = ?,`Year` = ?,`PlayCount` = ?,`UserRating` = ?,`LastPlayPosition` = ?,`LastPlayDate` = ?,`ArtworkId` = ?,`Flags` = ? WHERE `_id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, MediaItem3 entity) {
                // Indices 1 to 29 repeat the insertion binding exactly, and any change to one must
                // be mirrored in the other.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId());
                }
                if (entity.getSignature() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getSignature());
                }
                final Long _tmp;
                _tmp = DateConverter.toTimestamp(entity.getDateAdded());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, _tmp);
                }
                if (entity.getSourceId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getSourceId());
                }
                if (entity.getRemoteId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getRemoteId());
                }
                final Integer _tmp_1;
                if (entity.isPinned() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = entity.isPinned() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp_1);
                }
                if (entity.getLocalPath() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getLocalPath());
                }
                if (entity.getRemotePath() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getRemotePath());
                }
                if (entity.getFileName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getFileName());
                }
                if (entity.getFolderId() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getFolderId());
                }
                statement.bindLong(11, entity.getSize());
                statement.bindLong(12, entity.getType());
                if (entity.getMimeType() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getMimeType());
                }
                if (entity.getAudioCodec() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getAudioCodec());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getTitle());
                }
                if (entity.getSortTitle() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getSortTitle());
                }
                statement.bindLong(17, entity.getArtistId());
                statement.bindLong(18, entity.getComposerId());
                statement.bindLong(19, entity.getAlbumId());
                statement.bindLong(20, entity.getGenreId());
                if (entity.getTrackNumber() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, entity.getTrackNumber());
                }
                if (entity.getDuration() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindLong(22, entity.getDuration());
                }
                if (entity.getYear() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getYear());
                }
                if (entity.getPlayCount() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindLong(24, entity.getPlayCount());
                }
                if (entity.getUserRating() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, entity.getUserRating());
                }
                if (entity.getLastPlayPosition() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindLong(26, entity.getLastPlayPosition());
                }
                final Long _tmp_2;
                _tmp_2 = DateConverter.toTimestamp(entity.getLastPlayDate());
                if (_tmp_2 == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, _tmp_2);
                }
                if (entity.getArtworkId() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindLong(28, entity.getArtworkId());
                }
                if (entity.getFlags() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindLong(29, entity.getFlags());
                }
                // Index 30 is the WHERE key. Index 1 gets the same id, so the matched row keeps
                // its `_id`, and an entity with a null id updates no row.
                if (entity.getId() == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindLong(30, entity.getId());
                }
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A single placeholder takes the row's `_id`.
                final String _query = "DELETE FROM Media WHERE _id = ?";
                return _query;
            }
        };
        this.updateLocalPathStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Index 1 takes the new path and index 2 takes the `_id`.
                final String _query = "UPDATE Media SET LocalPath=? WHERE _id=?";
                return _query;
            }
        };
        this.updateDurationStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Index 1 takes the new duration value and index 2 takes the `_id`.
                final String _query = "UPDATE Media SET Duration=? WHERE _id=?";
                return _query;
            }
        };
        this.updateLastPlayPositionStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Index 1 takes the position value and index 2 takes the `_id`.
                final String _query = "UPDATE Media SET LastPlayPosition=? WHERE _id=?";
                return _query;
            }
        };
        this.updateUserRatingStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Index 1 takes the rating value and index 2 takes the `_id`.
                final String _query = "UPDATE Media SET UserRating=? WHERE _id=?";
                return _query;
            }
        };
        this.updatePlayCountStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There are three placeholders, in order: the PlayCount value, the LastPlayDate
                // value, then the `_id`.
                final String _query = "UPDATE Media SET PlayCount=?, LastPlayDate=? WHERE _id=?";
                return _query;
            }
        };
        this.updateArtworkStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Besides setting `ArtworkId`, this clears bit 1 of `Flags`. For example, Flags 5
                // (binary 101) becomes 5 & ~1 = 4. A NULL `Flags` stays NULL, because a bit
                // operation on NULL gives NULL.
                final String _query = "UPDATE Media SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?";
                return _query;
            }
        };
        this.updateArtworkByAlbumStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Same change as the per-row artwork statement, but keyed by `AlbumId`, so a
                // single run can change every track of an album.
                final String _query = "UPDATE Media SET ArtworkId=?, Flags = Flags & ~1 WHERE AlbumId=?";
                return _query;
            }
        };
        this.updatePinnedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Media SET Pinned=? WHERE _id=?";
                return _query;
            }
        };
        this.setFlagsStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // ORs the bound mask into `Flags`. With Flags 4 and mask 1, the result is 5. A
                // mask of 0 leaves the value unchanged, and a NULL `Flags` stays NULL.
                final String _query = "UPDATE Media SET Flags = Flags | ? WHERE _id=?";
                return _query;
            }
        };
        this.clearFlagsStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes the bits of the bound mask. With Flags 7 and mask 2, the result is 7 &
                // ~2 = 5. Bits not in the mask are kept.
                final String _query = "UPDATE Media SET Flags = Flags & ~? WHERE _id=?";
                return _query;
            }
        };
        this.markArtworkMissingStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Since `&` binds tighter than `=` in SQLite, the test reads (Flags & 4) = 0.
                // Flags 0 becomes 1 and Flags 2 becomes 3, while Flags 4 is skipped. A row with
                // NULL `Flags` is not matched, because NULL & 4 = 0 is NULL. The two artwork
                // statements above clear this bit again once an `ArtworkId` is written.
                final String _query = "UPDATE Media SET Flags = Flags | 1 WHERE ArtworkId IS NULL AND Flags & 4 = 0";
                return _query;
            }
        };
    }

    /**
     * Returns up to four artwork paths of Type 2 rows that have been played, with the most played
     * first and ties ordered by SortTitle without regard to case. Track artwork is preferred over
     * album artwork through IFNULL. The WHERE clause filters on the result alias, so rows with
     * neither kind of artwork are dropped.
     */
    @Override
    public List<String> getAllPaths() {
        // Each LEFT OUTER JOIN keeps the media row even when no album or artwork row matches; the
        // missing side then reads as NULL and falls through IFNULL.
        final String _sql = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.PlayCount > 0 ORDER BY Media.PlayCount DESC, Media.SortTitle COLLATE NOCASE LIMIT 4";
        // The pooled query has zero bind arguments and must be handed back with `release` once the
        // cursor is finished.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Fails at once when called from inside a suspending Room transaction, where this blocking
        // read is not allowed.
        this.__db.assertNotSuspendingTransaction();
        // The two trailing arguments mean the cursor is not copied into memory first and no
        // cancellation signal is watched.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The row count only sizes the list up front; an empty result gives an empty list,
            // never null.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and returning the query to the pool both sit in `finally`, so a
            // failure while mapping still frees them.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Writes `mediaId` into `LastPlayPosition` of the row whose `_id` equals `sourceId`, then
     * returns the number of rows changed, which is 0 when no row has that `_id`. For example,
     * countMedia(42, 90000) sets LastPlayPosition to 90000 on row 42.
     */
    @Override
    public int countMedia(final long sourceId, final long mediaId) {
        this.__db.assertNotSuspendingTransaction();
        // `acquire` hands out the shared compiled statement, so it must be released in `finally`
        // before another call can reuse it.
        final SupportSQLiteStatement _stmt = this.updateLastPlayPositionStatement.acquire();
        int _argIndex = 1;
        // The value goes to placeholder 1 (`LastPlayPosition`) and the key goes to placeholder 2
        // (`_id`), the reverse of the parameter order.
        _stmt.bindLong(_argIndex, mediaId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sourceId);
        // `setTransactionSuccessful` is reached only after the update returns. An exception
        // therefore skips it, and `endTransaction` rolls the change back. Inside a caller's
        // transaction, this one nests and commits with the outer one.
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.updateLastPlayPositionStatement.release(_stmt);
        }
    }

    /**
     * Counts the Type 2 rows with PlayCount > 0 and totals their Duration. COUNT(*) always yields
     * one row, so with no matches the result is PlayStats(0, 0): the NULL SUM is read by
     * `getLong`, which returns 0 for NULL on Android's SQLite cursor.
     */
    @Override
    public PlayStats getSourceList() {
        final String _sql = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND PlayCount > 0 LIMIT 25";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final PlayStats _result;
            if (_cursor.moveToFirst()) {
                final int _tmpMediaCount;
                _tmpMediaCount = _cursor.getInt(0);
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(1);
                _result = new PlayStats(_tmpMediaCount, _tmpDuration);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs a query built by the caller and maps each row to a TrackSummary. The caller owns the
     * query object, so this method closes the cursor but releases nothing. Columns are found by
     * name, so the selected columns decide which fields are filled and which fall back to
     * defaults.
     */
    @Override
    public List<TrackSummary> getTracksByQuery(final SupportSQLiteQuery query) {
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            // `getColumnIndex` returns -1 for a column the query did not select; each field below
            // checks for that before reading.
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndex(_cursor, "LocalPath");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "Title");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndex(_cursor, "Duration");
            final int _cursorIndexOfArtworkPath = CursorUtil.getColumnIndex(_cursor, "ArtworkPath");
            final int _cursorIndexOfSourceType = CursorUtil.getColumnIndex(_cursor, "SourceType");
            final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(_cursor, "Pinned");
            final List<TrackSummary> _result = new ArrayList<TrackSummary>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final TrackSummary _item;
                final long _tmpId;
                // A missing `_id` column gives id 0 rather than an error.
                if (_cursorIndexOfId == -1) {
                    _tmpId = 0;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final String _tmpLocalPath;
                // A string field becomes null both when its column is missing and when the value
                // is SQL NULL.
                if (_cursorIndexOfLocalPath == -1 || _cursor.isNull(_cursorIndexOfLocalPath)) {
                    _tmpLocalPath = null;
                } else {
                    _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
                }
                final String _tmpTitle;
                if (_cursorIndexOfTitle == -1 || _cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final Long _tmpDuration;
                if (_cursorIndexOfDuration == -1 || _cursor.isNull(_cursorIndexOfDuration)) {
                    _tmpDuration = null;
                } else {
                    _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                }
                final String _tmpArtworkPath;
                if (_cursorIndexOfArtworkPath == -1 || _cursor.isNull(_cursorIndexOfArtworkPath)) {
                    _tmpArtworkPath = null;
                } else {
                    _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
                }
                final int _tmpSourceType;
                // `SourceType` defaults to 0 when its column is missing; a NULL value also reads
                // as 0 through `getInt`.
                if (_cursorIndexOfSourceType == -1) {
                    _tmpSourceType = 0;
                } else {
                    _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
                }
                final Boolean _tmpPinned;
                final Integer _tmp;
                // `Pinned` becomes null when its column is missing or NULL. Otherwise any non-zero
                // value becomes true, so 1 and 2 both give true and 0 gives false.
                if (_cursorIndexOfPinned == -1) {
                    _tmp = null;
                } else {
                    if (_cursor.isNull(_cursorIndexOfPinned)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getInt(_cursorIndexOfPinned);
                    }
                }
                _tmpPinned = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
                _item = new TrackSummary(_tmpId,_tmpLocalPath,_tmpTitle,_tmpDuration,_tmpArtworkPath,_tmpSourceType,_tmpPinned);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    /**
     * Looks up the first row whose `Signature` equals the argument. A null argument binds NULL,
     * and `Signature = NULL` matches nothing, so the result is null, as it is when no row matches.
     */
    @Override
    public MediaLookup findByName(final String playlistId) {
        final String _sql = "SELECT _id, Type, Signature, LocalPath, AlbumId, Flags FROM Media WHERE Signature=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (playlistId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, playlistId);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // These indices are fixed by the order of the SELECT list, so reordering the columns
            // in the SQL must be matched here.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfType = 1;
            final int _cursorIndexOfSignature = 2;
            final int _cursorIndexOfLocalPath = 3;
            final int _cursorIndexOfAlbumId = 4;
            final int _cursorIndexOfFlags = 5;
            final MediaLookup _result;
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final String _tmpSignature;
                if (_cursor.isNull(_cursorIndexOfSignature)) {
                    _tmpSignature = null;
                } else {
                    _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
                }
                final String _tmpPath;
                if (_cursor.isNull(_cursorIndexOfLocalPath)) {
                    _tmpPath = null;
                } else {
                    _tmpPath = _cursor.getString(_cursorIndexOfLocalPath);
                }
                final long _tmpAlbumId;
                // `AlbumId` is read as a primitive, so a NULL album reads as 0, while `Flags`
                // below stays a nullable Long.
                _tmpAlbumId = _cursor.getLong(_cursorIndexOfAlbumId);
                final Long _tmpFlags;
                if (_cursor.isNull(_cursorIndexOfFlags)) {
                    _tmpFlags = null;
                } else {
                    _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
                }
                _result = new MediaLookup(_tmpId,_tmpType,_tmpSignature,_tmpPath,_tmpAlbumId,_tmpFlags);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `PlayCount` of the row with this `_id`. Both a missing row and a NULL count give
     * 0, so the two cases cannot be told apart.
     */
    @Override
    public long getFileSize(final long id) {
        final String _sql = "SELECT PlayCount FROM Media WHERE _id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `_id` of the first row whose `SourceId` equals `mediaId` and whose `RemoteId`
     * matches `sourceId` as a LIKE pattern. In that pattern `%` matches any run of characters and
     * `_` matches one, so "abc%" matches "abcdef". SQLite's LIKE ignores ASCII case by default. A
     * null pattern matches nothing, and the method returns null whenever no row matches.
     */
    @Override
    public Long findIdByPath(final long mediaId, final String sourceId) {
        final String _sql = "SELECT _id FROM Media WHERE SourceId=? AND RemoteId LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, mediaId);
        _argIndex = 2;
        if (sourceId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sourceId);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Long _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getLong(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Maps a caller-built query to DetailedTrack rows, by column name and with the same defaults
     * as `getTracksByQuery`. The cursor is closed here, while the query object stays with the
     * caller.
     */
    @Override
    public List<DetailedTrack> getCollectionItems(final SupportSQLiteQuery query) {
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndex(_cursor, "LocalPath");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndex(_cursor, "FileName");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndex(_cursor, "Size");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "Title");
            final int _cursorIndexOfArtistName = CursorUtil.getColumnIndex(_cursor, "ArtistName");
            final int _cursorIndexOfArtworkPath = CursorUtil.getColumnIndex(_cursor, "ArtworkPath");
            final int _cursorIndexOfArtworkDateModified = CursorUtil.getColumnIndex(_cursor, "ArtworkDateModified");
            final int _cursorIndexOfSourceType = CursorUtil.getColumnIndex(_cursor, "SourceType");
            final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(_cursor, "Pinned");
            // `MediaId` is read from its own column, apart from `_id`. It is null when the query
            // does not select it or the value is NULL.
            final int _cursorIndexOfMediaId = CursorUtil.getColumnIndex(_cursor, "MediaId");
            final List<DetailedTrack> _result = new ArrayList<DetailedTrack>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DetailedTrack _item;
                final long _tmpId;
                if (_cursorIndexOfId == -1) {
                    _tmpId = 0;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final String _tmpLocalPath;
                if (_cursorIndexOfLocalPath == -1 || _cursor.isNull(_cursorIndexOfLocalPath)) {
                    _tmpLocalPath = null;
                } else {
                    _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
                }
                final String _tmpFileName;
                if (_cursorIndexOfFileName == -1 || _cursor.isNull(_cursorIndexOfFileName)) {
                    _tmpFileName = null;
                } else {
                    _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                }
                final Long _tmpSize;
                // `Size` is nullable in this mapping, unlike the insert, which always binds a
                // number for it.
                if (_cursorIndexOfSize == -1 || _cursor.isNull(_cursorIndexOfSize)) {
                    _tmpSize = null;
                } else {
                    _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                }
                final String _tmpTitle;
                if (_cursorIndexOfTitle == -1 || _cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final String _tmpArtistName;
                if (_cursorIndexOfArtistName == -1 || _cursor.isNull(_cursorIndexOfArtistName)) {
                    _tmpArtistName = null;
                } else {
                    _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
                }
                final String _tmpArtworkPath;
                if (_cursorIndexOfArtworkPath == -1 || _cursor.isNull(_cursorIndexOfArtworkPath)) {
                    _tmpArtworkPath = null;
                } else {
                    _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
                }
                final Long _tmpArtworkDateModified;
                // `ArtworkDateModified` is copied as a raw Long, with no date conversion.
                if (_cursorIndexOfArtworkDateModified == -1 || _cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                    _tmpArtworkDateModified = null;
                } else {
                    _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
                }
                final int _tmpSourceType;
                if (_cursorIndexOfSourceType == -1) {
                    _tmpSourceType = 0;
                } else {
                    _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
                }
                final Boolean _tmpPinned;
                final Integer _tmp;
                if (_cursorIndexOfPinned == -1) {
                    _tmp = null;
                } else {
                    if (_cursor.isNull(_cursorIndexOfPinned)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getInt(_cursorIndexOfPinned);
                    }
                }
                _tmpPinned = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
                final Long _tmpMediaId;
                if (_cursorIndexOfMediaId == -1 || _cursor.isNull(_cursorIndexOfMediaId)) {
                    _tmpMediaId = null;
                } else {
                    _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
                }
                _item = new DetailedTrack(_tmpId,_tmpLocalPath,_tmpFileName,_tmpSize,_tmpTitle,_tmpArtistName,_tmpArtworkPath,_tmpArtworkDateModified,_tmpSourceType,_tmpPinned,_tmpMediaId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    /**
     * Returns the `RemoteId` of every row whose `SourceId` equals the argument, in no fixed order;
     * rows with a NULL RemoteId give null entries.
     */
    @Override
    public List<String> getTitles(final long mediaId) {
        final String _sql = "SELECT RemoteId FROM Media WHERE SourceId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, mediaId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Writes `rating` into `UserRating` of the row with this `_id` and returns the number of rows
     * changed, which is 0 when the id is absent.
     */
    @Override
    public int updateRating(final long id, final int rating) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateUserRatingStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, rating);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.updateUserRatingStatement.release(_stmt);
        }
    }

    /**
     * Writes `rating` into the `Pinned` column of the row with this `_id` and discards the
     * changed-row count. Since the mappers read any non-zero `Pinned` as true, a rating of 3 later
     * reads back as pinned and 0 as not pinned.
     */
    @Override
    public void setRating(final long id, final int rating) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updatePinnedStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, rating);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.updatePinnedStatement.release(_stmt);
        }
    }

    /**
     * Deletes the row with this `_id` and returns the number of rows deleted, which is 0 when
     * there is no such row.
     */
    @Override
    public int getPlayCount(final long id) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.deleteStatement.release(_stmt);
        }
    }

    /**
     * Clears the bits of `albumId` from `Flags` on the row whose `_id` is `sourceId`, and returns
     * the changed-row count. For example, countInAlbum(10, 1) turns Flags 5 on row 10 into 4.
     */
    @Override
    public int countInAlbum(final long sourceId, final long albumId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.clearFlagsStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, albumId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sourceId);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.clearFlagsStatement.release(_stmt);
        }
    }

    /**
     * Returns the ids of rows that share at least one bit with `flag`, since the test reads (Flags
     * & ?) != 0. With flag 3, rows with Flags 1, 2 or 6 match and rows with Flags 4 or 0 do not.
     * NULL `Flags` never matches, and a flag of 0 matches nothing.
     */
    @Override
    public List<Long> getIdsOf(final long flag) {
        final String _sql = "SELECT _id FROM Media WHERE Flags & ? != 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, flag);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Long _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns up to four artwork paths of Type 2 rows added after the given timestamp, newest
     * first. It uses the same track-then-album artwork fallback as `getAllPaths`. The argument is
     * compared with `DateAdded` as the raw long that `DateConverter.toTimestamp` stores.
     */
    @Override
    public List<String> getNamesOf(final long id) {
        final String _sql = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.DateAdded > ? ORDER BY Media.DateAdded DESC LIMIT 4";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Sets `ArtworkId` to `albumId` on the row whose `_id` is `artistId` and clears bit 1 of its
     * `Flags`. It returns the changed-row count. For example, countByArtist(8, 30) gives row 8
     * artwork 30 and turns its Flags 1 into 0.
     */
    @Override
    public int countByArtist(final long artistId, final long albumId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateArtworkStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, albumId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, artistId);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.updateArtworkStatement.release(_stmt);
        }
    }

    /**
     * Reads column 0 of each row of a caller-built query as a nullable Long. The position is
     * fixed, so the caller's SELECT must put the id first.
     */
    @Override
    public List<Long> getIdList(final SupportSQLiteQuery query) {
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Long _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    /**
     * LimitOffsetPagingSource runs the caller's query one page at a time with LIMIT and OFFSET. It
     * invalidates itself when the `Media` table changes, so the pager loads it again.
     * `convertRows` maps each page with the same rules as `getTracksByQuery`.
     */
    @Override
    public PagingSource<Integer, TrackSummary> getPagedTracks(final SupportSQLiteQuery query) {
        return new LimitOffsetPagingSource<TrackSummary>(query, __db, "Media") {
            @Override
            public List<TrackSummary> convertRows(final Cursor cursor) {
                final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "_id");
                final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndex(cursor, "LocalPath");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(cursor, "Title");
                final int _cursorIndexOfDuration = CursorUtil.getColumnIndex(cursor, "Duration");
                final int _cursorIndexOfArtworkPath = CursorUtil.getColumnIndex(cursor, "ArtworkPath");
                final int _cursorIndexOfSourceType = CursorUtil.getColumnIndex(cursor, "SourceType");
                final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(cursor, "Pinned");
                final List<TrackSummary> _result = new ArrayList<TrackSummary>(cursor.getCount());
                while(cursor.moveToNext()) {
                    final TrackSummary _item;
                    final long _tmpId;
                    if (_cursorIndexOfId == -1) {
                        _tmpId = 0;
                    } else {
                        _tmpId = cursor.getLong(_cursorIndexOfId);
                    }
                    final String _tmpLocalPath;
                    if (_cursorIndexOfLocalPath == -1 || cursor.isNull(_cursorIndexOfLocalPath)) {
                        _tmpLocalPath = null;
                    } else {
                        _tmpLocalPath = cursor.getString(_cursorIndexOfLocalPath);
                    }
                    final String _tmpTitle;
                    if (_cursorIndexOfTitle == -1 || cursor.isNull(_cursorIndexOfTitle)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = cursor.getString(_cursorIndexOfTitle);
                    }
                    final Long _tmpDuration;
                    if (_cursorIndexOfDuration == -1 || cursor.isNull(_cursorIndexOfDuration)) {
                        _tmpDuration = null;
                    } else {
                        _tmpDuration = cursor.getLong(_cursorIndexOfDuration);
                    }
                    final String _tmpArtworkPath;
                    if (_cursorIndexOfArtworkPath == -1 || cursor.isNull(_cursorIndexOfArtworkPath)) {
                        _tmpArtworkPath = null;
                    } else {
                        _tmpArtworkPath = cursor.getString(_cursorIndexOfArtworkPath);
                    }
                    final int _tmpSourceType;
                    if (_cursorIndexOfSourceType == -1) {
                        _tmpSourceType = 0;
                    } else {
                        _tmpSourceType = cursor.getInt(_cursorIndexOfSourceType);
                    }
                    final Boolean _tmpPinned;
                    final Integer _tmp;
                    if (_cursorIndexOfPinned == -1) {
                        _tmp = null;
                    } else {
                        if (cursor.isNull(_cursorIndexOfPinned)) {
                            _tmp = null;
                        } else {
                            _tmp = cursor.getInt(_cursorIndexOfPinned);
                        }
                    }
                    _tmpPinned = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
                    _item = new TrackSummary(_tmpId,_tmpLocalPath,_tmpTitle,_tmpDuration,_tmpArtworkPath,_tmpSourceType,_tmpPinned);
                    _result.add(_item);
                }
                return _result;
            }
        };
    }

    /**
     * Returns the title of the row with this `_id` and the name of its artist. The LEFT OUTER JOIN
     * keeps the track when no artist row matches, and the artist name is then null. The result is
     * null only when no media row has that id.
     */
    @Override
    public TitleArtist getPathOf(final long id) {
        final String _sql = "SELECT Media.Title, Artists.Name AS ArtistName FROM Media LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id WHERE Media._id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTitle = 0;
            final int _cursorIndexOfArtistName = 1;
            final TitleArtist _result;
            if (_cursor.moveToFirst()) {
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final String _tmpArtistName;
                if (_cursor.isNull(_cursorIndexOfArtistName)) {
                    _tmpArtistName = null;
                } else {
                    _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
                }
                _result = new TitleArtist(_tmpTitle,_tmpArtistName);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `Signature` of the row with this `_id`; both a missing row and a NULL signature
     * give null.
     */
    @Override
    public String getFileNameOf(final long id) {
        final String _sql = "SELECT Signature FROM Media WHERE _id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `_id` of the first row whose file name matches `name` as a LIKE pattern and
     * whose `Size` equals `size` exactly. SQLite column names ignore case, so `Filename` refers to
     * the `FileName` column. A null name matches nothing, and null is returned when there is no
     * match.
     */
    @Override
    public Long findIdByName(final String name, final long size) {
        final String _sql = "SELECT _id FROM Media WHERE Filename LIKE ? AND Size=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, size);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Long _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getLong(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns up to four artwork paths of Type 2 rows rated above 3, highest rated first and ties
     * ordered by SortTitle without regard to case. It uses the same track-then-album artwork
     * fallback as `getAllPaths`, and a NULL rating never passes `> 3`.
     */
    @Override
    public List<String> getAllNames() {
        final String _sql = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.UserRating > 3 ORDER BY Media.UserRating DESC, Media.SortTitle COLLATE NOCASE LIMIT 4";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists the id and local path of each row that has a path and belongs to a source whose `Type`
     * is not 0. Although the join is LEFT OUTER, a row without a source drops out, because NULL !=
     * 0 is not true.
     */
    @Override
    public List<LocalPathEntry> getArtworkList() {
        final String _sql = "SELECT Media._id, Media.LocalPath FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id WHERE Sources.Type != 0 AND Media.LocalPath IS NOT NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<LocalPathEntry> _result = new ArrayList<LocalPathEntry>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LocalPathEntry _item;
                final long _tmpId;
                // `_id` is read as a primitive; the path is nullable in the mapping even though
                // the WHERE clause already excludes NULL paths.
                _tmpId = _cursor.getLong(0);
                final String _tmpPath;
                if (_cursor.isNull(1)) {
                    _tmpPath = null;
                } else {
                    _tmpPath = _cursor.getString(1);
                }
                _item = new LocalPathEntry(_tmpId,_tmpPath);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `LocalPath` of the row with this `_id`; a missing row and a NULL path both give
     * null.
     */
    @Override
    public String getLocalPath(final long id) {
        final String _sql = "SELECT LocalPath FROM Media WHERE _id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs the LocalPath statement. A null localPath writes SQL NULL. The row is selected by _id
     * equal to id.
     */
    @Override
    public int updateLocalPath(final long id, final String localPath) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateLocalPathStatement.acquire();
        int _argIndex = 1;
        if (localPath == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, localPath);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // The returned value is the changed-row count, which is 0 when no row has that `_id`. A
        // failure rolls the change back before the statement is released.
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.updateLocalPathStatement.release(_stmt);
        }
    }

    /**
     * Uses the same columns and mapping as `findByName` but selects by `_id`, and returns null
     * when no row has that id.
     */
    @Override
    public MediaLookup findSourceOf(final long id) {
        final String _sql = "SELECT _id, Type, Signature, LocalPath, AlbumId, Flags FROM Media WHERE _id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfType = 1;
            final int _cursorIndexOfSignature = 2;
            final int _cursorIndexOfLocalPath = 3;
            final int _cursorIndexOfAlbumId = 4;
            final int _cursorIndexOfFlags = 5;
            final MediaLookup _result;
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final String _tmpSignature;
                if (_cursor.isNull(_cursorIndexOfSignature)) {
                    _tmpSignature = null;
                } else {
                    _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
                }
                final String _tmpPath;
                if (_cursor.isNull(_cursorIndexOfLocalPath)) {
                    _tmpPath = null;
                } else {
                    _tmpPath = _cursor.getString(_cursorIndexOfLocalPath);
                }
                final long _tmpAlbumId;
                // A NULL `AlbumId` reads as 0 here, as it does in `findByName`.
                _tmpAlbumId = _cursor.getLong(_cursorIndexOfAlbumId);
                final Long _tmpFlags;
                if (_cursor.isNull(_cursorIndexOfFlags)) {
                    _tmpFlags = null;
                } else {
                    _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
                }
                _result = new MediaLookup(_tmpId,_tmpType,_tmpSignature,_tmpPath,_tmpAlbumId,_tmpFlags);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Pages a caller-built query into DetailedTrack rows. The source is invalidated when either
     * `Media` or `Collection_Media` changes, so a query that joins the collection table also
     * refreshes when that table changes.
     */
    @Override
    public PagingSource<Integer, DetailedTrack> getPagedCollection(
            final SupportSQLiteQuery query) {
        return new LimitOffsetPagingSource<DetailedTrack>(query, __db, "Media", "Collection_Media") {
            @Override
            public List<DetailedTrack> convertRows(final Cursor cursor) {
                final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "_id");
                final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndex(cursor, "LocalPath");
                final int _cursorIndexOfFileName = CursorUtil.getColumnIndex(cursor, "FileName");
                final int _cursorIndexOfSize = CursorUtil.getColumnIndex(cursor, "Size");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(cursor, "Title");
                final int _cursorIndexOfArtistName = CursorUtil.getColumnIndex(cursor, "ArtistName");
                final int _cursorIndexOfArtworkPath = CursorUtil.getColumnIndex(cursor, "ArtworkPath");
                final int _cursorIndexOfArtworkDateModified = CursorUtil.getColumnIndex(cursor, "ArtworkDateModified");
                final int _cursorIndexOfSourceType = CursorUtil.getColumnIndex(cursor, "SourceType");
                final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(cursor, "Pinned");
                final int _cursorIndexOfMediaId = CursorUtil.getColumnIndex(cursor, "MediaId");
                final List<DetailedTrack> _result = new ArrayList<DetailedTrack>(cursor.getCount());
                while(cursor.moveToNext()) {
                    final DetailedTrack _item;
                    final long _tmpId;
                    if (_cursorIndexOfId == -1) {
                        _tmpId = 0;
                    } else {
                        _tmpId = cursor.getLong(_cursorIndexOfId);
                    }
                    final String _tmpLocalPath;
                    if (_cursorIndexOfLocalPath == -1 || cursor.isNull(_cursorIndexOfLocalPath)) {
                        _tmpLocalPath = null;
                    } else {
                        _tmpLocalPath = cursor.getString(_cursorIndexOfLocalPath);
                    }
                    final String _tmpFileName;
                    if (_cursorIndexOfFileName == -1 || cursor.isNull(_cursorIndexOfFileName)) {
                        _tmpFileName = null;
                    } else {
                        _tmpFileName = cursor.getString(_cursorIndexOfFileName);
                    }
                    final Long _tmpSize;
                    if (_cursorIndexOfSize == -1 || cursor.isNull(_cursorIndexOfSize)) {
                        _tmpSize = null;
                    } else {
                        _tmpSize = cursor.getLong(_cursorIndexOfSize);
                    }
                    final String _tmpTitle;
                    if (_cursorIndexOfTitle == -1 || cursor.isNull(_cursorIndexOfTitle)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = cursor.getString(_cursorIndexOfTitle);
                    }
                    final String _tmpArtistName;
                    if (_cursorIndexOfArtistName == -1 || cursor.isNull(_cursorIndexOfArtistName)) {
                        _tmpArtistName = null;
                    } else {
                        _tmpArtistName = cursor.getString(_cursorIndexOfArtistName);
                    }
                    final String _tmpArtworkPath;
                    if (_cursorIndexOfArtworkPath == -1 || cursor.isNull(_cursorIndexOfArtworkPath)) {
                        _tmpArtworkPath = null;
                    } else {
                        _tmpArtworkPath = cursor.getString(_cursorIndexOfArtworkPath);
                    }
                    final Long _tmpArtworkDateModified;
                    if (_cursorIndexOfArtworkDateModified == -1 || cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                        _tmpArtworkDateModified = null;
                    } else {
                        _tmpArtworkDateModified = cursor.getLong(_cursorIndexOfArtworkDateModified);
                    }
                    final int _tmpSourceType;
                    if (_cursorIndexOfSourceType == -1) {
                        _tmpSourceType = 0;
                    } else {
                        _tmpSourceType = cursor.getInt(_cursorIndexOfSourceType);
                    }
                    final Boolean _tmpPinned;
                    final Integer _tmp;
                    if (_cursorIndexOfPinned == -1) {
                        _tmp = null;
                    } else {
                        if (cursor.isNull(_cursorIndexOfPinned)) {
                            _tmp = null;
                        } else {
                            _tmp = cursor.getInt(_cursorIndexOfPinned);
                        }
                    }
                    _tmpPinned = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
                    final Long _tmpMediaId;
                    if (_cursorIndexOfMediaId == -1 || cursor.isNull(_cursorIndexOfMediaId)) {
                        _tmpMediaId = null;
                    } else {
                        _tmpMediaId = cursor.getLong(_cursorIndexOfMediaId);
                    }
                    _item = new DetailedTrack(_tmpId,_tmpLocalPath,_tmpFileName,_tmpSize,_tmpTitle,_tmpArtistName,_tmpArtworkPath,_tmpArtworkDateModified,_tmpSourceType,_tmpPinned,_tmpMediaId);
                    _result.add(_item);
                }
                return _result;
            }
        };
    }

    /**
     * Returns the `Signature` of every row with the given `Type`, in no fixed order; NULL
     * signatures give null entries.
     */
    @Override
    public List<String> getNamesByType(final int type) {
        final String _sql = "SELECT Signature FROM Media WHERE Type=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Writes `sourceId` into `Duration` of the row whose `_id` is `genreId`, and returns the
     * changed-row count. For example, countByGenre(5, 240000) sets Duration to 240000 on row 5.
     */
    @Override
    public int countByGenre(final long genreId, final long sourceId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateDurationStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sourceId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, genreId);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.updateDurationStatement.release(_stmt);
        }
    }

    /**
     * Lists the signature, rating and play count of each Type 2 row that has a rating or a play
     * count. Either value may still be NULL on its own, and `getInt` and `getLong` then read it as
     * 0. A row with a NULL rating and 7 plays therefore maps to (signature, 0, 7).
     */
    @Override
    public List<RatingPlayCount> getAllTags() {
        final String _sql = "SELECT Signature, UserRating, PlayCount FROM Media WHERE Type=2 AND (UserRating IS NOT NULL OR PlayCount IS NOT NULL)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfSignature = 0;
            final int _cursorIndexOfUserRating = 1;
            final int _cursorIndexOfPlayCount = 2;
            final List<RatingPlayCount> _result = new ArrayList<RatingPlayCount>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final RatingPlayCount _item;
                final String _tmpSignature;
                if (_cursor.isNull(_cursorIndexOfSignature)) {
                    _tmpSignature = null;
                } else {
                    _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
                }
                final int _tmpUserRating;
                _tmpUserRating = _cursor.getInt(_cursorIndexOfUserRating);
                final long _tmpPlayCount;
                _tmpPlayCount = _cursor.getLong(_cursorIndexOfPlayCount);
                _item = new RatingPlayCount(_tmpSignature,_tmpUserRating,_tmpPlayCount);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts the Type 2 rows rated above 3 and totals their `Duration`. There is always one result
     * row, so no matches give PlayStats(0, 0) rather than null.
     */
    @Override
    public PlayStats getDefaultSource() {
        final String _sql = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND UserRating > 3";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final PlayStats _result;
            if (_cursor.moveToFirst()) {
                final int _tmpMediaCount;
                _tmpMediaCount = _cursor.getInt(0);
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(1);
                _result = new PlayStats(_tmpMediaCount, _tmpDuration);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Binds `albumId` as `PlayCount` and `sourceId` as `LastPlayDate` on the row whose `_id` is
     * `genreId`, and returns the changed-row count. The date is stored as the raw long passed in,
     * with no `DateConverter` call.
     */
    @Override
    public int countFiltered(final long genreId, final long albumId, final long sourceId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updatePlayCountStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, albumId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sourceId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, genreId);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.updatePlayCountStatement.release(_stmt);
        }
    }

    /**
     * Runs the statement that marks artwork as missing, with nothing to bind, and returns how many
     * rows gained bit 1. Rows that already had bit 1 but still match the WHERE clause are counted
     * again.
     */
    @Override
    public int countAll() {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.markArtworkMissingStatement.acquire();
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.markArtworkMissingStatement.release(_stmt);
        }
    }

    /**
     * ORs `sourceId` as a mask into `Flags` of the row whose `_id` is `albumId`, and returns the
     * changed-row count. For example, countByFolder(9, 4) turns Flags 1 on row 9 into 5.
     */
    @Override
    public int countByFolder(final long albumId, final long sourceId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.setFlagsStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sourceId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, albumId);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.setFlagsStatement.release(_stmt);
        }
    }

    /**
     * Maps the caller's query the same way as `getIdList`: column 0 of each row is read as a
     * nullable Long, and the caller keeps ownership of the query.
     */
    @Override
    public List<Long> getIds(final SupportSQLiteQuery query) {
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Long _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    /**
     * Counts the Type 2 rows added after the given timestamp and totals their `Duration`. It
     * returns PlayStats(0, 0) when none match, because the single aggregate row is always present.
     */
    @Override
    public PlayStats getSourceOf(final long id) {
        final String _sql = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND DateAdded > ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final PlayStats _result;
            if (_cursor.moveToFirst()) {
                final int _tmpMediaCount;
                _tmpMediaCount = _cursor.getInt(0);
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(1);
                _result = new PlayStats(_tmpMediaCount, _tmpDuration);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `LastPlayPosition` of the row with this `_id`; a missing row or a NULL position
     * gives 0.
     */
    @Override
    public long getDurationOf(final long id) {
        final String _sql = "SELECT LastPlayPosition FROM Media WHERE _id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Sets `ArtworkId` to `albumId` and clears bit 1 of `Flags` on every row whose `AlbumId`
     * equals `artistId`, and returns how many rows changed. For example, countByCollection(7, 12)
     * gives each track of album 7 artwork 12.
     */
    @Override
    public int countByCollection(final long artistId, final long albumId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateArtworkByAlbumStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, albumId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, artistId);
        this.__db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.updateArtworkByAlbumStatement.release(_stmt);
        }
    }

    /**
     * Reads column 0 of each row of a caller-built query as a nullable String, so the wanted text
     * must be the first column selected.
     */
    @Override
    public List<String> getStringsForQuery(final SupportSQLiteQuery query) {
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    /**
     * Returns a Flow that runs the caller's query when it is collected and runs it again each time
     * Room reports a change to `Media`. The `false` argument means each run is not wrapped in a
     * transaction. Rows are mapped exactly as in `getCollectionItems`.
     */
    @Override
    public Flow<List<DetailedTrack>> getLiveTracks(final SupportSQLiteQuery query) {
        return CoroutinesRoom.createFlow(__db, false, new String[]{"Media"}, new Callable<List<DetailedTrack>>() {
            @Override
            public List<DetailedTrack> call() throws Exception {
                // The cursor opened on each run is closed in `finally`, and the caller's query
                // object is reused for every later run of the Flow.
                final Cursor _cursor = DBUtil.query(__db, query, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
                    final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndex(_cursor, "LocalPath");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndex(_cursor, "FileName");
                    final int _cursorIndexOfSize = CursorUtil.getColumnIndex(_cursor, "Size");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "Title");
                    final int _cursorIndexOfArtistName = CursorUtil.getColumnIndex(_cursor, "ArtistName");
                    final int _cursorIndexOfArtworkPath = CursorUtil.getColumnIndex(_cursor, "ArtworkPath");
                    final int _cursorIndexOfArtworkDateModified = CursorUtil.getColumnIndex(_cursor, "ArtworkDateModified");
                    final int _cursorIndexOfSourceType = CursorUtil.getColumnIndex(_cursor, "SourceType");
                    final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(_cursor, "Pinned");
                    final int _cursorIndexOfMediaId = CursorUtil.getColumnIndex(_cursor, "MediaId");
                    final List<DetailedTrack> _result = new ArrayList<DetailedTrack>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DetailedTrack _item;
                        final long _tmpId;
                        if (_cursorIndexOfId == -1) {
                            _tmpId = 0;
                        } else {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        final String _tmpLocalPath;
                        if (_cursorIndexOfLocalPath == -1 || _cursor.isNull(_cursorIndexOfLocalPath)) {
                            _tmpLocalPath = null;
                        } else {
                            _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
                        }
                        final String _tmpFileName;
                        if (_cursorIndexOfFileName == -1 || _cursor.isNull(_cursorIndexOfFileName)) {
                            _tmpFileName = null;
                        } else {
                            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        }
                        final Long _tmpSize;
                        if (_cursorIndexOfSize == -1 || _cursor.isNull(_cursorIndexOfSize)) {
                            _tmpSize = null;
                        } else {
                            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                        }
                        final String _tmpTitle;
                        if (_cursorIndexOfTitle == -1 || _cursor.isNull(_cursorIndexOfTitle)) {
                            _tmpTitle = null;
                        } else {
                            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        }
                        final String _tmpArtistName;
                        if (_cursorIndexOfArtistName == -1 || _cursor.isNull(_cursorIndexOfArtistName)) {
                            _tmpArtistName = null;
                        } else {
                            _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
                        }
                        final String _tmpArtworkPath;
                        if (_cursorIndexOfArtworkPath == -1 || _cursor.isNull(_cursorIndexOfArtworkPath)) {
                            _tmpArtworkPath = null;
                        } else {
                            _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
                        }
                        final Long _tmpArtworkDateModified;
                        if (_cursorIndexOfArtworkDateModified == -1 || _cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                            _tmpArtworkDateModified = null;
                        } else {
                            _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
                        }
                        final int _tmpSourceType;
                        if (_cursorIndexOfSourceType == -1) {
                            _tmpSourceType = 0;
                        } else {
                            _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
                        }
                        final Boolean _tmpPinned;
                        final Integer _tmp;
                        if (_cursorIndexOfPinned == -1) {
                            _tmp = null;
                        } else {
                            if (_cursor.isNull(_cursorIndexOfPinned)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getInt(_cursorIndexOfPinned);
                            }
                        }
                        _tmpPinned = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
                        final Long _tmpMediaId;
                        if (_cursorIndexOfMediaId == -1 || _cursor.isNull(_cursorIndexOfMediaId)) {
                            _tmpMediaId = null;
                        } else {
                            _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
                        }
                        _item = new DetailedTrack(_tmpId,_tmpLocalPath,_tmpFileName,_tmpSize,_tmpTitle,_tmpArtistName,_tmpArtworkPath,_tmpArtworkDateModified,_tmpSourceType,_tmpPinned,_tmpMediaId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Returns the `LocalPath` of every row whose `SourceId` equals the argument; rows without a
     * path give null entries.
     */
    @Override
    public List<String> getNamesOfAlbum(final long mediaId) {
        final String _sql = "SELECT LocalPath FROM Media WHERE SourceId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, mediaId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns an empty list, so no converter instances are supplied to this class; `DateConverter`
     * is called statically in the bind methods instead.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
