/*
 * Room data access for the Collections table and the tables joined to it: Artwork,
 * Collection_Media, Media, Albums and Folders. Entity writes bind through three adapters built in
 * the constructor, and single-column updates go through two shared statements; setPinned,
 * setArtworkId and moveItem each run inside a transaction. Blocking reads assert they are not
 * inside a suspending transaction, map cursor columns into objects and close the cursor in
 * finally. Pooled RoomSQLiteQuery objects acquired here are released, while caller-supplied
 * queries are left to the caller. The LiveData, PagingSource and Flow methods re-run their queries
 * when the tables they watch change.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.paging.PagingSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class CollectionDao implements CollectionQueries {
   /**
    * The one database every adapter, shared statement and query below is bound to.
    */
   public final RoomDatabase __db;

   /**
    * Binds a whole entity for INSERT OR REPLACE, so a row whose _id already exists is replaced
    * instead of rejected.
    */
   public final EntityInsertionAdapter<CollectionEntity> __insertionAdapterOfCollectionEntity;

   /**
    * Deletes by _id alone; no other field of the entity is bound.
    */
   public final EntityDeletionOrUpdateAdapter<CollectionEntity> __deletionAdapterOfCollectionEntity;

   /**
    * UPDATE OR ABORT binds ten parameters: the nine columns, then the id again for the WHERE
    * clause. A constraint violation aborts the statement.
    */
   public final EntityDeletionOrUpdateAdapter<CollectionEntity> __updateAdapterOfCollectionEntity;

   /**
    * Compiled once and handed out through acquire/release, so callers must release it before the
    * next call can reuse it.
    */
   public final SharedSQLiteStatement __preparedStmtOfSetArtworkId;

   public final SharedSQLiteStatement __preparedStmtOfSetPinned;

   public CollectionDao(RoomDatabase database) {
      this.__db = database;
      this.__insertionAdapterOfCollectionEntity = new EntityInsertionAdapter<CollectionEntity>(database) {
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `Collections` (`_id`,`RemoteId`,`Name`,`SortName`,`Type`,`ArtworkId`,`DateAdded`,`DateModified`,`Pinned`) VALUES (?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, CollectionEntity value) {
            // Parameters are 1-based and follow the column list. A null id, remote id, name, sort
            // name or artwork id binds NULL.
            if (value.getId() == null) {
              stmt.bindNull(1);
            } else {
              stmt.bindLong(1, value.getId());
            }
            if (value.getRemoteId() == null) {
              stmt.bindNull(2);
            } else {
              stmt.bindString(2, value.getRemoteId());
            }
            if (value.getName() == null) {
              stmt.bindNull(3);
            } else {
              stmt.bindString(3, value.getName());
            }
            if (value.getSortName() == null) {
              stmt.bindNull(4);
            } else {
              stmt.bindString(4, value.getSortName());
            }
            // Type is a primitive int, so it is always bound and never NULL.
            stmt.bindLong(5, value.getType());
            if (value.getArtworkId() == null) {
              stmt.bindNull(6);
            } else {
              stmt.bindLong(6, value.getArtworkId());
            }
            final Long _tmp;
            // Dates go through DateConverter to a Long timestamp; a null timestamp binds NULL.
            _tmp = DateConverter.INSTANCE.toTimestamp(value.getDateAdded());
            if (_tmp == null) {
              stmt.bindNull(7);
            } else {
              stmt.bindLong(7, _tmp);
            }
            final Long _tmp_1;
            _tmp_1 = DateConverter.INSTANCE.toTimestamp(value.getDateModified());
            if (_tmp_1 == null) {
              stmt.bindNull(8);
            } else {
              stmt.bindLong(8, _tmp_1);
            }
            final Integer _tmp_2;
            // Pinned is a nullable Boolean stored as 1, 0 or NULL; for example, Boolean.TRUE binds
            // 1.
            if (value.getPinned() == null) {
              _tmp_2 = null;
            } else {
              _tmp_2 = value.getPinned() ? 1 : 0;
            }
            if (_tmp_2 == null) {
              stmt.bindNull(9);
            } else {
              stmt.bindLong(9, _tmp_2);
            }
         }
      };
      this.__deletionAdapterOfCollectionEntity = new EntityDeletionOrUpdateAdapter<CollectionEntity>(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM `Collections` WHERE `_id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, CollectionEntity value) {
            // A null id binds NULL, and `_id` = NULL matches no row, so nothing is deleted.
            if (value.getId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindLong(1, value.getId());
            }
         }
      };
      this.__updateAdapterOfCollectionEntity = new EntityDeletionOrUpdateAdapter<CollectionEntity>(database) {
         @Override
         public String createQuery() {
            return "UPDATE OR ABORT `Collections` SET `_id` = ?,`RemoteId` = ?,`Name` = ?,`SortName` = ?,`Type` = ?,`ArtworkId` = ?,`DateAdded` = ?,`DateModified` = ?,`Pinned` = ? WHERE `_id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, CollectionEntity value) {
            // The nine SET columns bind as the insert binds them; the id again for the WHERE clause.
            final Long _pinned = value.getPinned() == null ? null : (value.getPinned() ? 1L : 0L);
            // Type becomes a Long through the cast, and pinned is built as a Long. The id, artwork
            // id and timestamps are Longs too, so non-null entries are Longs except the text
            // columns.
            final Object[] _values = {value.getId(), value.getRemoteId(), value.getName(), value.getSortName(), (long) value.getType(), value.getArtworkId(), DateConverter.toTimestamp(value.getDateAdded()), DateConverter.toTimestamp(value.getDateModified()), _pinned};
            for (int i = 0; i < _values.length; i++) {
               // Position i + 1 because SQLite parameters are 1-based. Null binds NULL, a Long
               // binds an integer, and anything else is cast to String.
               if (_values[i] == null) {
                  stmt.bindNull(i + 1);
               } else if (_values[i] instanceof Long) {
                  stmt.bindLong(i + 1, (Long) _values[i]);
               } else {
                  stmt.bindString(i + 1, (String) _values[i]);
               }
            }
            // Parameter 10 fills the WHERE `_id` = ?, so the row is matched by the entity's own
            // id.
            if (value.getId() == null) {
               stmt.bindNull(10);
            } else {
               stmt.bindLong(10, value.getId());
            }
         }
      };
      this.__preparedStmtOfSetArtworkId = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            final String _query = "UPDATE Collections SET ArtworkId=? WHERE _id=?";
            return _query;
         }
      };
      this.__preparedStmtOfSetPinned = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            final String _query = "UPDATE Collections SET Pinned=? WHERE _id=?";
            return _query;
         }
      };
   }

   @Override
   public List<Long> getIdsWithoutArtwork() {
      final String _sql = "SELECT _id FROM Collections WHERE ArtworkId IS NULL";
      // No bind arguments. The query object comes from Room's pool and goes back in the finally
      // block.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      __db.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // The list is sized to the row count; a NULL _id would be added as a null element.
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
   public LiveData<String> observeArtworkPath(final long collectionId) {
      // The LEFT OUTER JOIN keeps a collection with no matching artwork as one row with a NULL
      // path. An unknown collection id gives no row at all. Both cases end up as null.
      final String _sql = "SELECT Artwork.LocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id=?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, collectionId);
      // The LiveData re-runs call() whenever Collections or Artwork is invalidated and reuses the
      // same bound statement each time. That is why the statement is released only in finalize,
      // not after each run.
      return __db.getInvalidationTracker().createLiveData(new String[]{"Collections","Artwork"}, false, new Callable<String>() {
        @Override
        public String call() throws Exception {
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
          }
        }

        @Override
        public void finalize() {
          _statement.release();
        }
      });
   }

   @Override
   public void setPinned(final long id, final int pinned) {
      __db.assertNotSuspendingTransaction();
      // The statement is bound before the transaction begins. Release in finally returns it to the
      // shared pool after endTransaction has committed or rolled back, even when the update
      // throws.
      final SupportSQLiteStatement _stmt = __preparedStmtOfSetPinned.acquire();
      int _argIndex = 1;
      // The int is written unchanged; readers below treat any non-zero value as true.
      _stmt.bindLong(_argIndex, pinned);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
        __preparedStmtOfSetPinned.release(_stmt);
      }
   }

   /**
    * Runs a caller-built query and maps each row into a CollectionWithArtwork. Columns are looked
    * up by name, so a query may leave any of them out. A missing column (index -1) leaves that
    * field null, or 0 for Type, and a missing artwork column leaves the wrapper's field unset.
    * Only the cursor is closed here; the query stays with the caller.
    */
   @Override
   public List<CollectionWithArtwork> queryTracks(final SupportSQLiteQuery query) {
      __db.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(__db, query, false, null);
      try {
        final int _cursorIndexOfArtworkLocalPath = CursorUtil.getColumnIndex(_cursor, "ArtworkLocalPath");
        final int _cursorIndexOfArtworkDateModified = CursorUtil.getColumnIndex(_cursor, "ArtworkDateModified");
        final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndex(_cursor, "RemoteId");
        final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "Name");
        final int _cursorIndexOfSortName = CursorUtil.getColumnIndex(_cursor, "SortName");
        final int _cursorIndexOfType = CursorUtil.getColumnIndex(_cursor, "Type");
        final int _cursorIndexOfArtworkId = CursorUtil.getColumnIndex(_cursor, "ArtworkId");
        final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndex(_cursor, "DateAdded");
        final int _cursorIndexOfDateModified = CursorUtil.getColumnIndex(_cursor, "DateModified");
        final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(_cursor, "Pinned");
        final List<CollectionWithArtwork> _result = new ArrayList<CollectionWithArtwork>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final CollectionEntity _item;
          final Long _tmpId;
          if (_cursorIndexOfId == -1) {
            _tmpId = null;
          } else {
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
          }
          final String _tmpRemoteId;
          if (_cursorIndexOfRemoteId == -1) {
            _tmpRemoteId = null;
          } else {
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
          }
          final String _tmpName;
          if (_cursorIndexOfName == -1) {
            _tmpName = null;
          } else {
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
          }
          final String _tmpSortName;
          if (_cursorIndexOfSortName == -1) {
            _tmpSortName = null;
          } else {
            if (_cursor.isNull(_cursorIndexOfSortName)) {
              _tmpSortName = null;
            } else {
              _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
            }
          }
          final int _tmpType;
          if (_cursorIndexOfType == -1) {
            _tmpType = 0;
          } else {
            _tmpType = _cursor.getInt(_cursorIndexOfType);
          }
          final Long _tmpArtworkId;
          if (_cursorIndexOfArtworkId == -1) {
            _tmpArtworkId = null;
          } else {
            if (_cursor.isNull(_cursorIndexOfArtworkId)) {
              _tmpArtworkId = null;
            } else {
              _tmpArtworkId = _cursor.getLong(_cursorIndexOfArtworkId);
            }
          }
          final Date _tmpDateAdded;
          if (_cursorIndexOfDateAdded == -1) {
            _tmpDateAdded = null;
          } else {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateAdded)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateAdded);
            }
            // DateConverter turns the raw Long back into a Date; a NULL column hands it null.
            _tmpDateAdded = DateConverter.INSTANCE.toDate(_tmp);
          }
          final Date _tmpDateModified;
          if (_cursorIndexOfDateModified == -1) {
            _tmpDateModified = null;
          } else {
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDateModified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDateModified);
            }
            _tmpDateModified = DateConverter.INSTANCE.toDate(_tmp_1);
          }
          final Boolean _tmpPinned;
          if (_cursorIndexOfPinned == -1) {
            _tmpPinned = null;
          } else {
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfPinned)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfPinned);
            }
            if (_tmp_2 == null) {
              _tmpPinned = null;
            } else {
              // 0 reads as false, any other stored integer as true, and NULL stays null.
              _tmpPinned = _tmp_2 != 0;
            }
          }
          _item = new CollectionEntity(_tmpId,_tmpRemoteId,_tmpName,_tmpSortName,_tmpType,_tmpArtworkId,_tmpDateAdded,_tmpDateModified,_tmpPinned);
          final CollectionWithArtwork _item_1 = new CollectionWithArtwork();
          // The artwork setters run only when the query selected these aliased columns.
          if (_cursorIndexOfArtworkLocalPath != -1) {
            final String _tmpArtworkLocalPath;
            if (_cursor.isNull(_cursorIndexOfArtworkLocalPath)) {
              _tmpArtworkLocalPath = null;
            } else {
              _tmpArtworkLocalPath = _cursor.getString(_cursorIndexOfArtworkLocalPath);
            }
            _item_1.setArtworkLocalPath(_tmpArtworkLocalPath);
          }
          if (_cursorIndexOfArtworkDateModified != -1) {
            final Long _tmpArtworkDateModified;
            if (_cursor.isNull(_cursorIndexOfArtworkDateModified)) {
              _tmpArtworkDateModified = null;
            } else {
              _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
            }
            _item_1.setArtworkDateModified(_tmpArtworkDateModified);
          }
          _item_1.setCollection(_item);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _cursor.close();
      }
   }

   /**
    * Points a collection at an artwork row, or clears the link when artworkId is null, in its own
    * transaction. Returns the number of rows changed: 1 for an existing collection, 0 when no row
    * has that id.
    */
   @Override
   public int setArtworkId(final long collectionId, final Long artworkId) {
      __db.assertNotSuspendingTransaction();
      final SupportSQLiteStatement _stmt = __preparedStmtOfSetArtworkId.acquire();
      int _argIndex = 1;
      // NULL makes the collection show up in getIdsWithoutArtwork afterwards.
      if (artworkId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, artworkId);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, collectionId);
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
        __preparedStmtOfSetArtworkId.release(_stmt);
      }
   }

   /**
    * LimitOffsetPagingSource runs the caller's query in LIMIT/OFFSET windows and invalidates
    * itself when Collections changes. convertRows maps each page exactly as queryTracks does, with
    * the same handling of absent columns.
    */
   @Override
   public PagingSource<Integer, CollectionWithArtwork> pagedTracks(
      final SupportSQLiteQuery query) {
      return new LimitOffsetPagingSource<CollectionWithArtwork>(query, __db, "Collections") {
        @Override
        public List<CollectionWithArtwork> convertRows(Cursor cursor) {
          final int _cursorIndexOfArtworkLocalPath = CursorUtil.getColumnIndex(cursor, "ArtworkLocalPath");
          final int _cursorIndexOfArtworkDateModified = CursorUtil.getColumnIndex(cursor, "ArtworkDateModified");
          final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "_id");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndex(cursor, "RemoteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "Name");
          final int _cursorIndexOfSortName = CursorUtil.getColumnIndex(cursor, "SortName");
          final int _cursorIndexOfType = CursorUtil.getColumnIndex(cursor, "Type");
          final int _cursorIndexOfArtworkId = CursorUtil.getColumnIndex(cursor, "ArtworkId");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndex(cursor, "DateAdded");
          final int _cursorIndexOfDateModified = CursorUtil.getColumnIndex(cursor, "DateModified");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(cursor, "Pinned");
          final List<CollectionWithArtwork> _result = new ArrayList<CollectionWithArtwork>(cursor.getCount());
          while (cursor.moveToNext()) {
            final CollectionEntity _item;
            final Long _tmpId;
            if (_cursorIndexOfId == -1) {
              _tmpId = null;
            } else {
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getLong(_cursorIndexOfId);
              }
            }
            final String _tmpRemoteId;
            if (_cursorIndexOfRemoteId == -1) {
              _tmpRemoteId = null;
            } else {
              if (cursor.isNull(_cursorIndexOfRemoteId)) {
                _tmpRemoteId = null;
              } else {
                _tmpRemoteId = cursor.getString(_cursorIndexOfRemoteId);
              }
            }
            final String _tmpName;
            if (_cursorIndexOfName == -1) {
              _tmpName = null;
            } else {
              if (cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = cursor.getString(_cursorIndexOfName);
              }
            }
            final String _tmpSortName;
            if (_cursorIndexOfSortName == -1) {
              _tmpSortName = null;
            } else {
              if (cursor.isNull(_cursorIndexOfSortName)) {
                _tmpSortName = null;
              } else {
                _tmpSortName = cursor.getString(_cursorIndexOfSortName);
              }
            }
            final int _tmpType;
            if (_cursorIndexOfType == -1) {
              _tmpType = 0;
            } else {
              _tmpType = cursor.getInt(_cursorIndexOfType);
            }
            final Long _tmpArtworkId;
            if (_cursorIndexOfArtworkId == -1) {
              _tmpArtworkId = null;
            } else {
              if (cursor.isNull(_cursorIndexOfArtworkId)) {
                _tmpArtworkId = null;
              } else {
                _tmpArtworkId = cursor.getLong(_cursorIndexOfArtworkId);
              }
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
              _tmpDateAdded = DateConverter.INSTANCE.toDate(_tmp);
            }
            final Date _tmpDateModified;
            if (_cursorIndexOfDateModified == -1) {
              _tmpDateModified = null;
            } else {
              final Long _tmp_1;
              if (cursor.isNull(_cursorIndexOfDateModified)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getLong(_cursorIndexOfDateModified);
              }
              _tmpDateModified = DateConverter.INSTANCE.toDate(_tmp_1);
            }
            final Boolean _tmpPinned;
            if (_cursorIndexOfPinned == -1) {
              _tmpPinned = null;
            } else {
              final Integer _tmp_2;
              if (cursor.isNull(_cursorIndexOfPinned)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = cursor.getInt(_cursorIndexOfPinned);
              }
              if (_tmp_2 == null) {
                _tmpPinned = null;
              } else {
                _tmpPinned = _tmp_2 != 0;
              }
            }
            _item = new CollectionEntity(_tmpId,_tmpRemoteId,_tmpName,_tmpSortName,_tmpType,_tmpArtworkId,_tmpDateAdded,_tmpDateModified,_tmpPinned);
            final CollectionWithArtwork _item_1 = new CollectionWithArtwork();
            if (_cursorIndexOfArtworkLocalPath != -1) {
              final String _tmpArtworkLocalPath;
              if (cursor.isNull(_cursorIndexOfArtworkLocalPath)) {
                _tmpArtworkLocalPath = null;
              } else {
                _tmpArtworkLocalPath = cursor.getString(_cursorIndexOfArtworkLocalPath);
              }
              _item_1.setArtworkLocalPath(_tmpArtworkLocalPath);
            }
            if (_cursorIndexOfArtworkDateModified != -1) {
              final Long _tmpArtworkDateModified;
              if (cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                _tmpArtworkDateModified = null;
              } else {
                _tmpArtworkDateModified = cursor.getLong(_cursorIndexOfArtworkDateModified);
              }
              _item_1.setArtworkDateModified(_tmpArtworkDateModified);
            }
            _item_1.setCollection(_item);
            _result.add(_item_1);
          }
          return _result;
        }
      };
   }

   /**
    * Ids that match no collection give no row, and a repeated id still matches its row once. Rows
    * come back in SQLite's order, not the array's.
    */
   @Override
   public List<ArtworkInfo> getArtworkInfoByIds(final long[] ids) {
      final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      _stringBuilder.append("SELECT Collections._id, Collections.ArtworkId, Artwork.LocalPath AS ArtworkLocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id IN (");
      final int _inputSize = ids.length + 0;
      // One placeholder per id, bound in array order: ids {5, 9} give IN (?,?) with 5 at position
      // 1 and 9 at position 2.
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      final String _sql = _stringBuilder.toString();
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
      int _argIndex = 1;
      for (long _item : ids) {
        _statement.bindLong(_argIndex, _item);
        _argIndex++;
      }
      __db.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final List<ArtworkInfo> _result = new ArrayList<ArtworkInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final long _tmpId;
          // Column 0 is Collections._id, read as a primitive long. Columns 1 and 2 come through
          // the LEFT JOIN and are NULL when there is no artwork.
          _tmpId = _cursor.getLong(0);
          final Long _tmpArtworkId;
          if (_cursor.isNull(1)) {
            _tmpArtworkId = null;
          } else {
            _tmpArtworkId = _cursor.getLong(1);
          }
          final String _tmpArtworkLocalPath;
          if (_cursor.isNull(2)) {
            _tmpArtworkLocalPath = null;
          } else {
            _tmpArtworkLocalPath = _cursor.getString(2);
          }
          final ArtworkInfo _item_1 = new ArtworkInfo(_tmpId,_tmpArtworkId,_tmpArtworkLocalPath);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
   }

   /**
    * Reads only the first column of each row of the caller's query as a String, keeping NULLs as
    * null entries. The query itself is not released here.
    */
   @Override
   public List<String> queryNames(final SupportSQLiteQuery query) {
      __db.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(__db, query, false, null);
      try {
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

   /**
    * Every collection's Name, nulls included, in the order SQLite returns them.
    */
   @Override
   public List<String> getAllNames() {
      final String _sql = "SELECT Name FROM Collections";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      __db.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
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
        _statement.release();
      }
   }

   public static List<Class<?>> getEmptyClassList() {
      // This is the shared immutable empty list, so callers cannot add to it.
      return Collections.<Class<?>>emptyList();
   }

   @Override
   public List<Long> getIds() {
      List<Long> result = new ArrayList<>();
      // RoomDatabase.query with try-with-resources closes the cursor; there is no pooled
      // RoomSQLiteQuery to release.
      try (Cursor cursor = __db.query("SELECT _id FROM Collections", null)) {
         while (cursor.moveToNext())
            result.add(cursor.getLong(0));
      }
      return result;
   }

   /** The artwork files of the first four members of a collection that have one, in play order. */
   @Override
   public List<String> getArtworkPaths(long collectionId) {
      List<String> result = new ArrayList<>();
      // IFNULL prefers the member's own artwork and falls back to its album's. Members with
      // neither are dropped by the IS NOT NULL filter before LIMIT 4 counts rows, so they do not
      // use up slots. Members reach Media through Signature.
      try (Cursor cursor = __db.query("SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Collection_Media INNER JOIN Media ON Collection_Media.Signature=Media.Signature LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Collection_Media.CollectionId=? AND ArtworkLocalPath IS NOT NULL ORDER BY Collection_Media.PlayOrder LIMIT 4", new Object[] { collectionId })) {
         while (cursor.moveToNext())
            result.add(cursor.getString(0));
      }
      return result;
   }
   /** Moves the member at play position from to position to; the members between shift by one. */
   public void moveItem(long collectionId, int from, int to) {
      // The read and the rewrite share one runInTransaction. A failure part-way, such as an
      // out-of-range from or to, therefore rolls every PlayOrder back.
      __db.runInTransaction(() -> {
         List<Long> ids = new ArrayList<>();
         // Ids are listed by current PlayOrder, so positions in the list are play positions.
         try (Cursor cursor = __db.query("SELECT _id FROM Collection_Media WHERE CollectionId=? ORDER BY PlayOrder", new Object[] { collectionId })) {
            while (cursor.moveToNext())
               ids.add(cursor.getLong(0));
         }
         // Example: ids [a, b, c, d], from 0, to 2. The remove gives [b, c, d], and inserting at 2
         // gives [b, c, a, d]. from must be below the member count, and to at most count - 1.
         ids.add(to, ids.remove(from));
         try (SupportSQLiteStatement statement = __db.compileStatement("UPDATE Collection_Media SET PlayOrder=? WHERE _id=?")) {
            // Every member is rewritten with PlayOrder 0 to n - 1. The list order becomes the
            // stored order even if the old values had gaps or ties.
            for (int i = 0; i < ids.size(); i++) {
               statement.bindLong(1, i);
               statement.bindLong(2, ids.get(i));
               statement.executeUpdateDelete();
            }
         } catch (java.io.IOException e) {
            throw new RuntimeException(e);
         }
      });
   }
   /** Count and total duration of a collection's members. */
   public PlayStats getPlaylistStats(long collectionId) {
      // An aggregate without GROUP BY always yields exactly one row, so moveToFirst finds it even
      // for an empty collection. COUNT(*) is then 0 and SUM is NULL.
      try (Cursor cursor = __db.query("SELECT COUNT(*), SUM(Media.Duration) FROM Collection_Media INNER JOIN Media ON Collection_Media.Signature=Media.Signature WHERE Collection_Media.CollectionId=?", new Object[] { collectionId })) {
         cursor.moveToFirst();
         return new PlayStats(cursor.getInt(0), cursor.getLong(1));
      }
   }
   /** The folders of the query's folder (the top ones without one), with their subfolder and song counts, kept up to date. */
   public kotlinx.coroutines.flow.Flow<List<FolderItem>> folderFlow(final SupportSQLiteQuery query) {
      // createFlow re-runs the lambda each time Folders or Media is invalidated; false means it
      // runs outside a transaction.
      return androidx.room.CoroutinesRoom.createFlow(__db, false, new String[] { "Folders", "Media" }, () -> {
         List<FolderItem> result = new ArrayList<>();
         try (Cursor cursor = DBUtil.query(__db, query, false, null)) {
            // Columns are read by position (id, name, then the two counts), matching the select
            // list built by queryFor.
            while (cursor.moveToNext())
               result.add(new FolderItem(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
         }
         return result;
      });
   }

   /** The first column of each row as a long. */
   public List<Long> queryIds(SupportSQLiteQuery query) {
      List<Long> result = new ArrayList<>();
      // The caller's query is only read; closing the cursor is the only cleanup.
      try (Cursor cursor = __db.query(query)) {
         while (cursor.moveToNext())
            result.add(cursor.getLong(0));
      }
      return result;
   }

   public static androidx.sqlite.db.SimpleSQLiteQuery queryFor(QueryArgsBuilder args) {
      // The subqueries count a folder's direct children and its Media rows of Type 2. folderFlow
      // reads the four columns in this order.
      return queryColumn("Folders._id, Folders.Name, (SELECT COUNT(*) FROM Folders AS Sub WHERE Sub.ParentId=Folders._id), "
            + "(SELECT COUNT(*) FROM Media WHERE Media.FolderId=Folders._id AND Media.Type=2)", args);
   }

   /** The column of the folders in the query's folder whose name holds every word of its filter, by name. */
   public static androidx.sqlite.db.SimpleSQLiteQuery queryColumn(String column, QueryArgsBuilder args) {
      // column is pasted into the SQL text as is, so it must be SQL. The folder id and filter
      // words go in as bound values.
      StringBuilder sql = new StringBuilder("SELECT " + column + " FROM Folders WHERE ");
      List<Object> values = new ArrayList<>();
      // A null folder id selects top-level folders, those with no ParentId.
      if (args.getFolderId() == null) {
         sql.append("Folders.ParentId IS NULL");
      } else {
         sql.append("Folders.ParentId=?");
         values.add(args.getFolderId());
      }
      if (args.getFilter() != null) {
         // One LIKE per space-separated word, ANDed together: "rock live" binds %rock% and %live%,
         // so a name must contain both. Two spaces in a row give an empty word, whose %% matches
         // any name.
         for (String word : args.getFilter().split(" ")) {
            sql.append(" AND Folders.Name LIKE ?");
            values.add("%" + word + "%");
         }
      }
      // The suffix from SortedListViewModel goes right after ORDER BY Folders.Name.
      sql.append(" ORDER BY Folders.Name").append(SortedListViewModel.getCOLLATE_SUFFIX());
      return new androidx.sqlite.db.SimpleSQLiteQuery(sql.toString(), values.toArray());
   }
}
