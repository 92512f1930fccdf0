/*
 * Reads and writes the Artists table, plus Artwork rows and composer rows, through the Room
 * database held in __db. The constructor builds one adapter or shared statement per kind of write.
 * Each artist write method acquires its statement, binds the values and then the id, runs it
 * inside a transaction, and releases the statement in finally. Read methods run fixed SQL or a
 * caller-supplied query and map cursor columns by name into ArtistInfo, ComposerInfo, Artwork, ids
 * or names. The composer paging source shares its row mapping with the list query, while the
 * artist paging source carries its own copy of the queryArtistInfos mapping, so edits must go to
 * both.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.paging.PagingSource;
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
import java.util.Date;
import java.util.List;

public final class ArtistDaoImpl implements ArtistDao {
    /**
     * Every adapter, shared statement and query in this class runs against this database. It is
     * supplied once by the caller and never replaced.
     */
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<ArtistEntity> __insertionAdapterOfArtistEntity;

    public final EntityDeletionOrUpdateAdapter<ArtistEntity> __deletionAdapterOfArtistEntity;

    public final EntityDeletionOrUpdateAdapter<ArtistEntity> __updateAdapterOfArtistEntity;

    public final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public final SharedSQLiteStatement __preparedStmtOfUpdateArtworkId;

    public final SharedSQLiteStatement __preparedStmtOfUpdateBiography;

    public final SharedSQLiteStatement __preparedStmtOfUpdatePinned;

    public final SharedSQLiteStatement __preparedStmtOfSetFlags;

    public final SharedSQLiteStatement __preparedStmtOfClearFlags;

    public ArtistDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE means an entity whose _id already exists replaces that row instead of
        // failing. bind fills the ten placeholders in the same column order as the query.
        this.__insertionAdapterOfArtistEntity = new EntityInsertionAdapter<ArtistEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Artists` (`_id`,`Name`,`SortName`,`DateAdded`,`ArtworkId`,`ArtworkSearchDate`,`Biography`,`BiographySearchDate`,`Pinned`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final ArtistEntity value) {
                // Each nullable field binds SQL NULL when absent. The id, artwork id and flags
                // bind as integers, and name, sort name and biography bind as text.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                if (value.getSortName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getSortName());
                }
                final Long _tmp;
                // Dates are stored as the Long returned by DateConverter.toTimestamp, and a null
                // result binds NULL.
                _tmp = DateConverter.toTimestamp(value.getDateAdded());
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, _tmp);
                }
                if (value.getArtworkId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getArtworkId());
                }
                final Long _tmp_1;
                _tmp_1 = DateConverter.toTimestamp(value.getArtworkSearchDate());
                if (_tmp_1 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp_1);
                }
                if (value.getBiography() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getBiography());
                }
                final Long _tmp_2;
                _tmp_2 = DateConverter.toTimestamp(value.getBiographySearchDate());
                if (_tmp_2 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp_2);
                }
                final Integer _tmp_3;
                // Pinned is stored as an integer: true becomes 1, false becomes 0 and null stays
                // NULL, so the column holds three states.
                if (value.getPinned() == null) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = value.getPinned() ? 1 : 0;
                }
                if (_tmp_3 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp_3);
                }
                if (value.getFlags() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, value.getFlags());
                }
            }
        };
        // Deletes by _id alone and ignores every other field of the entity.
        this.__deletionAdapterOfArtistEntity = new EntityDeletionOrUpdateAdapter<ArtistEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Artists` WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ArtistEntity value) {
               if (value.getId() == null) {
                  stmt.bindNull(1);
               } else {
                  stmt.bindLong(1, value.getId());
               }
            }
        };
        // With UPDATE OR ABORT, a constraint violation aborts the statement. The eleventh
        // placeholder is the WHERE _id, which is why getId appears twice in the bind array.
        this.__updateAdapterOfArtistEntity = new EntityDeletionOrUpdateAdapter<ArtistEntity>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Artists` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`ArtworkId` = ?,`ArtworkSearchDate` = ?,`Biography` = ?,`BiographySearchDate` = ?,`Pinned` = ?,`Flags` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final ArtistEntity value) {
                // The ten SET columns, then the id again for the WHERE clause.
                final Long _pinned = value.getPinned() == null ? null : (value.getPinned() ? 1L : 0L);
                // Every entry must be null, a Long or a String, because the loop below picks its
                // binder by runtime type. Pinned is widened to 1L or 0L here for that reason, and
                // an entry of any other type would fail the String cast.
                final Object[] _values = {value.getId(), value.getName(), value.getSortName(), DateConverter.toTimestamp(value.getDateAdded()), value.getArtworkId(), DateConverter.toTimestamp(value.getArtworkSearchDate()), value.getBiography(), DateConverter.toTimestamp(value.getBiographySearchDate()), _pinned, value.getFlags(), value.getId()};
                // Placeholders are 1-based, so array index i binds parameter i + 1. Index 10, the
                // second id, becomes WHERE parameter 11.
                for (int i = 0; i < _values.length; i++) {
                    if (_values[i] == null) {
                        statement.bindNull(i + 1);
                    } else if (_values[i] instanceof Long) {
                        statement.bindLong(i + 1, (Long) _values[i]);
                    } else {
                        statement.bindString(i + 1, (String) _values[i]);
                    }
                }
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Artists WHERE _id=?";
            }
        };
        this.__preparedStmtOfUpdateArtworkId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Besides setting ArtworkId, this clears the bit with value 1 in Flags: Flags 5
                // becomes 4, and Flags 4 stays 4.
                return "UPDATE Artists SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?";
            }
        };
        this.__preparedStmtOfUpdateBiography = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Artists SET Biography=? WHERE _id=?";
            }
        };
        this.__preparedStmtOfUpdatePinned = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Artists SET Pinned=? WHERE _id=?";
            }
        };
        this.__preparedStmtOfSetFlags = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Artists SET Flags = Flags | ? WHERE _id=?";
            }
        };
        this.__preparedStmtOfClearFlags = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Clears every bit set in the bound mask: Flags 7 with mask 6 becomes 1. A NULL
                // Flags stays NULL, because NULL & anything is NULL in SQLite.
                return "UPDATE Artists SET Flags = Flags & ~? WHERE _id=?";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public String getArtistName(final long artistId) {
        final String _sql = "SELECT Name FROM Artists WHERE _id=?";
        // acquire takes a pooled query sized for one argument. The release in finally returns it
        // to the pool, so every path must reach that finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, artistId);
        // Room rejects this blocking call when it is made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory first, and null means no cancellation
        // signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            // Returns null both when no row has this id and when that row's Name is NULL, so
            // callers cannot tell the two apart.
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
            // Both the cursor and the pooled query are freed in finally, so an exception while
            // reading still releases them.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ArtistInfo> queryArtistInfos(final SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        // The query comes from the caller and may select any subset of columns. It is not released
        // here.
        final Cursor cursor_outer = DBUtil.query(__db, query, false, null);
        try {
            // getColumnIndex yields -1 for a column the query did not select, and every read below
            // tests for -1 first. A missing Artists column becomes null in the entity, while a
            // missing extra column leaves that ArtistInfo property unset.
            final int _cursorIndexOfAlbumCount_outer = CursorUtil.getColumnIndex(cursor_outer, "AlbumCount");
            final int _cursorIndexOfMediaCount_outer = CursorUtil.getColumnIndex(cursor_outer, "MediaCount");
            final int _cursorIndexOfMaxSourceType_outer = CursorUtil.getColumnIndex(cursor_outer, "MaxSourceType");
            final int _cursorIndexOfArtworkLocalPath_outer = CursorUtil.getColumnIndex(cursor_outer, "ArtworkLocalPath");
            final int _cursorIndexOfArtworkVibrantColor_outer = CursorUtil.getColumnIndex(cursor_outer, "ArtworkVibrantColor");
            final int _cursorIndexOfArtworkDateModified_outer = CursorUtil.getColumnIndex(cursor_outer, "ArtworkDateModified");
            final int _cursorIndexOfId_outer = CursorUtil.getColumnIndex(cursor_outer, "_id");
            final int _cursorIndexOfName_outer = CursorUtil.getColumnIndex(cursor_outer, "Name");
            final int _cursorIndexOfSortName_outer = CursorUtil.getColumnIndex(cursor_outer, "SortName");
            final int _cursorIndexOfDateAdded_outer = CursorUtil.getColumnIndex(cursor_outer, "DateAdded");
            final int _cursorIndexOfArtworkId_outer = CursorUtil.getColumnIndex(cursor_outer, "ArtworkId");
            final int _cursorIndexOfArtworkSearchDate_outer = CursorUtil.getColumnIndex(cursor_outer, "ArtworkSearchDate");
            final int _cursorIndexOfBiography_outer = CursorUtil.getColumnIndex(cursor_outer, "Biography");
            final int _cursorIndexOfBiographySearchDate_outer = CursorUtil.getColumnIndex(cursor_outer, "BiographySearchDate");
            final int _cursorIndexOfPinned_outer = CursorUtil.getColumnIndex(cursor_outer, "Pinned");
            final int _cursorIndexOfFlags_outer = CursorUtil.getColumnIndex(cursor_outer, "Flags");
            final List<ArtistInfo> _result_outer = new ArrayList<ArtistInfo>(cursor_outer.getCount());
            while (cursor_outer.moveToNext()) {
                final ArtistInfo item;
                final Long _tmpId;
                if (_cursorIndexOfId_outer == -1 || cursor_outer.isNull(_cursorIndexOfId_outer)) {
                    _tmpId = null;
                } else {
                    _tmpId = cursor_outer.getLong(_cursorIndexOfId_outer);
                }
                final String _tmpName;
                if (_cursorIndexOfName_outer == -1 || cursor_outer.isNull(_cursorIndexOfName_outer)) {
                    _tmpName = null;
                } else {
                    _tmpName = cursor_outer.getString(_cursorIndexOfName_outer);
                }
                final String _tmpSortName;
                if (_cursorIndexOfSortName_outer == -1 || cursor_outer.isNull(_cursorIndexOfSortName_outer)) {
                    _tmpSortName = null;
                } else {
                    _tmpSortName = cursor_outer.getString(_cursorIndexOfSortName_outer);
                }
                final Date _tmpDateAdded;
                // Date columns differ from the other columns. When the column is present, its
                // value goes through DateConverter.toDate even if it is NULL, and only a missing
                // column skips the converter.
                if (_cursorIndexOfDateAdded_outer == -1) {
                    _tmpDateAdded = null;
                } else {
                    final Long _tmp;
                    if (cursor_outer.isNull(_cursorIndexOfDateAdded_outer)) {
                        _tmp = null;
                    } else {
                        _tmp = cursor_outer.getLong(_cursorIndexOfDateAdded_outer);
                    }
                    _tmpDateAdded = DateConverter.toDate(_tmp);
                }
                final Long _tmpArtworkId;
                if (_cursorIndexOfArtworkId_outer == -1 || cursor_outer.isNull(_cursorIndexOfArtworkId_outer)) {
                    _tmpArtworkId = null;
                } else {
                    _tmpArtworkId = cursor_outer.getLong(_cursorIndexOfArtworkId_outer);
                }
                final Date _tmpArtworkSearchDate;
                if (_cursorIndexOfArtworkSearchDate_outer == -1) {
                    _tmpArtworkSearchDate = null;
                } else {
                    final Long _tmp_1;
                    if (cursor_outer.isNull(_cursorIndexOfArtworkSearchDate_outer)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = cursor_outer.getLong(_cursorIndexOfArtworkSearchDate_outer);
                    }
                    _tmpArtworkSearchDate = DateConverter.toDate(_tmp_1);
                }
                final String _tmpBiography;
                if (_cursorIndexOfBiography_outer == -1 || cursor_outer.isNull(_cursorIndexOfBiography_outer)) {
                    _tmpBiography = null;
                } else {
                    _tmpBiography = cursor_outer.getString(_cursorIndexOfBiography_outer);
                }
                final Date _tmpBiographySearchDate;
                if (_cursorIndexOfBiographySearchDate_outer == -1) {
                    _tmpBiographySearchDate = null;
                } else {
                    final Long _tmp_2;
                    if (cursor_outer.isNull(_cursorIndexOfBiographySearchDate_outer)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = cursor_outer.getLong(_cursorIndexOfBiographySearchDate_outer);
                    }
                    _tmpBiographySearchDate = DateConverter.toDate(_tmp_2);
                }
                final Boolean _tmpPinned;
                if (_cursorIndexOfPinned_outer == -1) {
                    _tmpPinned = null;
                } else {
                    final Integer _tmp_3;
                    if (cursor_outer.isNull(_cursorIndexOfPinned_outer)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = cursor_outer.getInt(_cursorIndexOfPinned_outer);
                    }
                    if (_tmp_3 == null) {
                        _tmpPinned = null;
                    } else {
                        // Any non-zero integer reads as true: 1 and 2 both give true, 0 gives
                        // false, and NULL gives null.
                        _tmpPinned = _tmp_3 != 0;
                    }
                }
                final Long _tmpFlags;
                if (_cursorIndexOfFlags_outer == -1 || cursor_outer.isNull(_cursorIndexOfFlags_outer)) {
                    _tmpFlags = null;
                } else {
                    _tmpFlags = cursor_outer.getLong(_cursorIndexOfFlags_outer);
                }
                // The entity is built from the ten Artists columns, then attached to the
                // ArtistInfo after the six extra columns have been set.
                final ArtistEntity _tmpEntity = new ArtistEntity(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpArtworkId,_tmpArtworkSearchDate,_tmpBiography,_tmpBiographySearchDate,_tmpPinned,_tmpFlags);
                item = new ArtistInfo();
                if (_cursorIndexOfAlbumCount_outer != -1) {
                    Integer _tmpAlbumCount;
                    if (cursor_outer.isNull(_cursorIndexOfAlbumCount_outer)) {
                        _tmpAlbumCount = null;
                    } else {
                        _tmpAlbumCount = cursor_outer.getInt(_cursorIndexOfAlbumCount_outer);
                    }
                    item.setAlbumCount(_tmpAlbumCount);
                }
                if (_cursorIndexOfMediaCount_outer != -1) {
                    Integer _tmpMediaCount;
                    if (cursor_outer.isNull(_cursorIndexOfMediaCount_outer)) {
                        _tmpMediaCount = null;
                    } else {
                        _tmpMediaCount = cursor_outer.getInt(_cursorIndexOfMediaCount_outer);
                    }
                    item.setMediaCount(_tmpMediaCount);
                }
                if (_cursorIndexOfMaxSourceType_outer != -1) {
                    item.setMaxSourceType(cursor_outer.getInt(_cursorIndexOfMaxSourceType_outer));
                }
                if (_cursorIndexOfArtworkLocalPath_outer != -1) {
                    String _tmpArtworkLocalPath;
                    if (cursor_outer.isNull(_cursorIndexOfArtworkLocalPath_outer)) {
                        _tmpArtworkLocalPath = null;
                    } else {
                        _tmpArtworkLocalPath = cursor_outer.getString(_cursorIndexOfArtworkLocalPath_outer);
                    }
                    item.setArtworkLocalPath(_tmpArtworkLocalPath);
                }
                if (_cursorIndexOfArtworkVibrantColor_outer != -1) {
                    Integer _tmpArtworkVibrantColor;
                    if (cursor_outer.isNull(_cursorIndexOfArtworkVibrantColor_outer)) {
                        _tmpArtworkVibrantColor = null;
                    } else {
                        _tmpArtworkVibrantColor = cursor_outer.getInt(_cursorIndexOfArtworkVibrantColor_outer);
                    }
                    item.setArtworkVibrantColor(_tmpArtworkVibrantColor);
                }
                if (_cursorIndexOfArtworkDateModified_outer != -1) {
                    Long _tmpArtworkDateModified;
                    if (cursor_outer.isNull(_cursorIndexOfArtworkDateModified_outer)) {
                        _tmpArtworkDateModified = null;
                    } else {
                        _tmpArtworkDateModified = cursor_outer.getLong(_cursorIndexOfArtworkDateModified_outer);
                    }
                    item.setArtworkDateModified(_tmpArtworkDateModified);
                }
                item.setEntity(_tmpEntity);
                _result_outer.add(item);
            }
            return _result_outer;
        } finally {
            // Only the cursor is closed here; the caller keeps ownership of the query.
            cursor_outer.close();
        }
    }

    @Override
    public void setPinned(final long id, final int value) {
        __db.assertNotSuspendingTransaction();
        // The shared UPDATE statement is bound before the transaction opens. The release in
        // finally hands it back for the next caller.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePinned.acquire();
        int _argIndex = 1;
        // value is bound exactly as given, so the caller decides what integer Pinned holds, and
        // the readers treat any non-zero value as pinned.
        _stmt.bindLong(_argIndex, value);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the change back.
        __db.beginTransaction();
        try {
            // The affected-row count is discarded, so an id with no row changes nothing and
            // reports nothing.
            _stmt.executeUpdateDelete();
            // Success is marked only after the update has run; without this call endTransaction
            // would roll the change back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdatePinned.release(_stmt);
        }
    }

    @Override
    public int clearFlags(final long id, final long flags) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearFlags.acquire();
        int _argIndex = 1;
        // flags is a bit mask whose set bits are cleared. For example, with mask 2, Flags 3
        // becomes 1.
        _stmt.bindLong(_argIndex, flags);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            // Returns the number of rows changed, which is 0 when no row has that id.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearFlags.release(_stmt);
        }
    }

    @Override
    public List<Long> getIdsWithFlags(final long flags) {
        // In SQLite, & binds tighter than !=, so this reads as (Flags & ?) != 0. With flags 3, a
        // row matches if its bit 1 or bit 2 is set, and rows whose Flags is NULL never match.
        final String _sql = "SELECT _id FROM Artists WHERE Flags & ? != 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, flags);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // One element per row, in cursor order. A NULL _id is kept as a null element.
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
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

    @Override
    public int updateArtworkId(final long id, final long artworkId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateArtworkId.acquire();
        int _argIndex = 1;
        // artworkId is bound first because ArtworkId comes before the WHERE id in the SQL. The
        // same statement also clears Flags bit 1.
        _stmt.bindLong(_argIndex, artworkId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            // Returns the number of rows changed, so 0 means no row had that id.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateArtworkId.release(_stmt);
        }
    }

    @Override
    public List<Long> queryIds(final SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        // Only column 0 is read, whatever else the query selects, and a NULL there is kept as a
        // null list element.
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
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

    @Override
    public PagingSource<Integer, ArtistInfo> artistInfoFactory(final SupportSQLiteQuery query) {
        // The paging source re-runs the query with a LIMIT and OFFSET for each page. It is
        // invalidated only when the Artists table changes, since that is the only table passed.
        return new LimitOffsetPagingSource<ArtistInfo>(query, __db, "Artists") {
            @Override
            public List<ArtistInfo> convertRows(final Cursor cursor) {
                // convertRows repeats the queryArtistInfos mapping line for line. A change to
                // either must be copied to the other, or list results and paged results will
                // differ.
                final int _cursorIndexOfAlbumCount = CursorUtil.getColumnIndex(cursor, "AlbumCount");
                final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndex(cursor, "MediaCount");
                final int _cursorIndexOfMaxSourceType = CursorUtil.getColumnIndex(cursor, "MaxSourceType");
                final int _cursorIndexOfArtworkLocalPath = CursorUtil.getColumnIndex(cursor, "ArtworkLocalPath");
                final int _cursorIndexOfArtworkVibrantColor = CursorUtil.getColumnIndex(cursor, "ArtworkVibrantColor");
                final int _cursorIndexOfArtworkDateModified = CursorUtil.getColumnIndex(cursor, "ArtworkDateModified");
                final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "_id");
                final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "Name");
                final int _cursorIndexOfSortName = CursorUtil.getColumnIndex(cursor, "SortName");
                final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndex(cursor, "DateAdded");
                final int _cursorIndexOfArtworkId = CursorUtil.getColumnIndex(cursor, "ArtworkId");
                final int _cursorIndexOfArtworkSearchDate = CursorUtil.getColumnIndex(cursor, "ArtworkSearchDate");
                final int _cursorIndexOfBiography = CursorUtil.getColumnIndex(cursor, "Biography");
                final int _cursorIndexOfBiographySearchDate = CursorUtil.getColumnIndex(cursor, "BiographySearchDate");
                final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(cursor, "Pinned");
                final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(cursor, "Flags");
                final List<ArtistInfo> _result = new ArrayList<ArtistInfo>(cursor.getCount());
                while (cursor.moveToNext()) {
                    final ArtistInfo item;
                    final Long _tmpId;
                    if (_cursorIndexOfId == -1 || cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = cursor.getLong(_cursorIndexOfId);
                    }
                    final String _tmpName;
                    if (_cursorIndexOfName == -1 || cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = cursor.getString(_cursorIndexOfName);
                    }
                    final String _tmpSortName;
                    if (_cursorIndexOfSortName == -1 || cursor.isNull(_cursorIndexOfSortName)) {
                        _tmpSortName = null;
                    } else {
                        _tmpSortName = cursor.getString(_cursorIndexOfSortName);
                    }
                    final Date _tmpDateAdded;
                    if (_cursorIndexOfDateAdded == -1) {
                        _tmpDateAdded = null;
                    } else {
                        final Long _tmp;
                        if (cursor.isNull(_cursorIndexOfDateAdded)) {
                            _tmp = null;
                        } else {
                            _tmp = cursor.getLong(_cursorIndexOfDateAdded);
                        }
                        _tmpDateAdded = DateConverter.toDate(_tmp);
                    }
                    final Long _tmpArtworkId;
                    if (_cursorIndexOfArtworkId == -1 || cursor.isNull(_cursorIndexOfArtworkId)) {
                        _tmpArtworkId = null;
                    } else {
                        _tmpArtworkId = cursor.getLong(_cursorIndexOfArtworkId);
                    }
                    final Date _tmpArtworkSearchDate;
                    if (_cursorIndexOfArtworkSearchDate == -1) {
                        _tmpArtworkSearchDate = null;
                    } else {
                        final Long _tmp_1;
                        if (cursor.isNull(_cursorIndexOfArtworkSearchDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = cursor.getLong(_cursorIndexOfArtworkSearchDate);
                        }
                        _tmpArtworkSearchDate = DateConverter.toDate(_tmp_1);
                    }
                    final String _tmpBiography;
                    if (_cursorIndexOfBiography == -1 || cursor.isNull(_cursorIndexOfBiography)) {
                        _tmpBiography = null;
                    } else {
                        _tmpBiography = cursor.getString(_cursorIndexOfBiography);
                    }
                    final Date _tmpBiographySearchDate;
                    if (_cursorIndexOfBiographySearchDate == -1) {
                        _tmpBiographySearchDate = null;
                    } else {
                        final Long _tmp_2;
                        if (cursor.isNull(_cursorIndexOfBiographySearchDate)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = cursor.getLong(_cursorIndexOfBiographySearchDate);
                        }
                        _tmpBiographySearchDate = DateConverter.toDate(_tmp_2);
                    }
                    final Boolean _tmpPinned;
                    if (_cursorIndexOfPinned == -1) {
                        _tmpPinned = null;
                    } else {
                        final Integer _tmp_3;
                        if (cursor.isNull(_cursorIndexOfPinned)) {
                            _tmp_3 = null;
                        } else {
                            _tmp_3 = cursor.getInt(_cursorIndexOfPinned);
                        }
                        if (_tmp_3 == null) {
                            _tmpPinned = null;
                        } else {
                            _tmpPinned = _tmp_3 != 0;
                        }
                    }
                    final Long _tmpFlags;
                    if (_cursorIndexOfFlags == -1 || cursor.isNull(_cursorIndexOfFlags)) {
                        _tmpFlags = null;
                    } else {
                        _tmpFlags = cursor.getLong(_cursorIndexOfFlags);
                    }
                    final ArtistEntity _tmpEntity = new ArtistEntity(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpArtworkId,_tmpArtworkSearchDate,_tmpBiography,_tmpBiographySearchDate,_tmpPinned,_tmpFlags);
                    item = new ArtistInfo();
                    if (_cursorIndexOfAlbumCount != -1) {
                        Integer _tmpAlbumCount;
                        if (cursor.isNull(_cursorIndexOfAlbumCount)) {
                            _tmpAlbumCount = null;
                        } else {
                            _tmpAlbumCount = cursor.getInt(_cursorIndexOfAlbumCount);
                        }
                        item.setAlbumCount(_tmpAlbumCount);
                    }
                    if (_cursorIndexOfMediaCount != -1) {
                        Integer _tmpMediaCount;
                        if (cursor.isNull(_cursorIndexOfMediaCount)) {
                            _tmpMediaCount = null;
                        } else {
                            _tmpMediaCount = cursor.getInt(_cursorIndexOfMediaCount);
                        }
                        item.setMediaCount(_tmpMediaCount);
                    }
                    if (_cursorIndexOfMaxSourceType != -1) {
                        item.setMaxSourceType(cursor.getInt(_cursorIndexOfMaxSourceType));
                    }
                    if (_cursorIndexOfArtworkLocalPath != -1) {
                        String _tmpArtworkLocalPath;
                        if (cursor.isNull(_cursorIndexOfArtworkLocalPath)) {
                            _tmpArtworkLocalPath = null;
                        } else {
                            _tmpArtworkLocalPath = cursor.getString(_cursorIndexOfArtworkLocalPath);
                        }
                        item.setArtworkLocalPath(_tmpArtworkLocalPath);
                    }
                    if (_cursorIndexOfArtworkVibrantColor != -1) {
                        Integer _tmpArtworkVibrantColor;
                        if (cursor.isNull(_cursorIndexOfArtworkVibrantColor)) {
                            _tmpArtworkVibrantColor = null;
                        } else {
                            _tmpArtworkVibrantColor = cursor.getInt(_cursorIndexOfArtworkVibrantColor);
                        }
                        item.setArtworkVibrantColor(_tmpArtworkVibrantColor);
                    }
                    if (_cursorIndexOfArtworkDateModified != -1) {
                        Long _tmpArtworkDateModified;
                        if (cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                            _tmpArtworkDateModified = null;
                        } else {
                            _tmpArtworkDateModified = cursor.getLong(_cursorIndexOfArtworkDateModified);
                        }
                        item.setArtworkDateModified(_tmpArtworkDateModified);
                    }
                    item.setEntity(_tmpEntity);
                    _result.add(item);
                }
                return _result;
            }
        };
    }

    @Override
    public List<String> queryNames(final SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            // As with queryIds, only column 0 is read, and a NULL cell becomes a null element.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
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

    @Override
    public int setBiography(final long id, final String biography) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBiography.acquire();
        int _argIndex = 1;
        // A null biography binds NULL, which clears the stored text. The method returns the number
        // of rows changed.
        if (biography == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, biography);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateBiography.release(_stmt);
        }
    }

    /**
     * Runs sql with a single argument and returns column 0 of the first row. It returns null when
     * there is no row or that cell is NULL, and ignores any later rows. try-with-resources closes
     * the cursor on every path.
     */
    private Long queryLong(String sql, Object arg) {
        try (Cursor cursor = __db.query(sql, new Object[] { arg })) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    @Override
    public Long getIdByPath(String localPath) {
        // Looks up an Artwork row, not an Artists row, by exact LocalPath.
        return queryLong("SELECT _id FROM Artwork WHERE LocalPath=?", localPath);
    }

    @Override
    public Long getIdBySignature(String signature) {
        // Looks up an Artwork row by exact Signature; when several rows match, only the first one
        // returned counts.
        return queryLong("SELECT _id FROM Artwork WHERE Signature=?", signature);
    }

    @Override
    public long insert(Artwork artwork) {
        // Each ContentValues key must match an Artwork column name exactly.
        ContentValues values = new ContentValues();
        values.put("_id", artwork.getId());
        values.put("LocalPath", artwork.getPath());
        values.put("Signature", artwork.getSignature());
        // DateModified is stored as epoch milliseconds from Date.getTime. A null date throws
        // NullPointerException before anything is written.
        values.put("DateModified", artwork.getDateModified().getTime());
        values.put("VibrantColor", artwork.getVibrantColor());
        // CONFLICT_NONE adds no conflict clause to the insert, and the row id reported by the
        // writable database is returned.
        return __db.getOpenHelper().getWritableDatabase().insert("Artwork", SQLiteDatabase.CONFLICT_NONE, values);
    }

    @Override
    public void update(long id, long dateModified, String signature, Integer vibrantColor) {
        // Arguments bind in placeholder order: dateModified, signature, vibrantColor, then id. A
        // null vibrantColor stores NULL. Nothing is returned, so an unknown id changes no row and
        // gives no sign of it.
        __db.getOpenHelper().getWritableDatabase().execSQL(
                "UPDATE Artwork SET DateModified=?, Signature=?, VibrantColor=? WHERE _id=?",
                new Object[] { dateModified, signature, vibrantColor, id });
    }

    @Override
    public List<Artwork> getAll() {
        List<Artwork> result = new ArrayList<>();
        // The column positions 0 to 4 used below follow this SELECT list, so reordering the list
        // means changing the getters too.
        try (Cursor cursor = __db.query("SELECT _id, LocalPath, Signature, DateModified, VibrantColor FROM Artwork", null)) {
            // Only VibrantColor is tested for NULL so that it can stay null. DateModified is
            // turned back into a Date from its stored milliseconds.
            while (cursor.moveToNext())
                result.add(new Artwork(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        new Date(cursor.getLong(3)), cursor.isNull(4) ? null : cursor.getInt(4)));
        }
        return result;
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        // Runs one DELETE per id, each on its own. An empty list deletes nothing, and if one
        // statement fails, the earlier deletions stay.
        for (Long id : ids)
            __db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM Artwork WHERE _id=?", new Object[] { id });
    }

    @Override
    public List<ComposerInfo> queryComposerInfos(final SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        // Shares its row mapping with composerInfoFactory through convertComposerRows. The cursor
        // is closed here, and the query stays with the caller.
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            return convertComposerRows(_cursor);
        } finally {
            _cursor.close();
        }
    }

    @Override
    public PagingSource<Integer, ComposerInfo> composerInfoFactory(final SupportSQLiteQuery query) {
        // This paging source is invalidated when either the Composers table or the Media table
        // changes.
        return new LimitOffsetPagingSource<ComposerInfo>(query, __db, "Composers", "Media") {
            @Override
            public List<ComposerInfo> convertRows(final Cursor cursor) {
                return convertComposerRows(cursor);
            }
        };
    }

    /**
     * Unlike the artist mapping, every column here is required: getColumnIndexOrThrow throws
     * IllegalArgumentException if the query lacks _id, Name, AlbumCount or MediaCount.
     */
    private static List<ComposerInfo> convertComposerRows(final Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "Name");
        final int _cursorIndexOfAlbumCount = CursorUtil.getColumnIndexOrThrow(cursor, "AlbumCount");
        final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(cursor, "MediaCount");
        final List<ComposerInfo> _result = new ArrayList<ComposerInfo>(cursor.getCount());
        while (cursor.moveToNext()) {
            _result.add(new ComposerInfo(cursor.getLong(_cursorIndexOfId), cursor.getString(_cursorIndexOfName),
                    cursor.getInt(_cursorIndexOfAlbumCount), cursor.getInt(_cursorIndexOfMediaCount)));
        }
        return _result;
    }
}
