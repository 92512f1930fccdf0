/*
 * Reads and writes rows of the Albums table through Room, mapping them to and from Album,
 * AlbumWithArtist, AlbumListItem and plain id or name lists. The constructor builds three
 * whole-entity adapters and six shared single-statement updates against __db, and each write
 * method acquires one of those statements, binds it, runs it inside a transaction and releases it.
 * Read methods bind a pooled RoomSQLiteQuery, or run a caller-built SupportSQLiteQuery, and copy
 * the cursor into new objects before closing it. Most methods first call
 * assertNotSuspendingTransaction, which makes Room throw if the call happens inside a suspending
 * transaction. Assigning an artwork id always clears bit 1 of Flags in the same UPDATE.
 */
package unnamed;

import android.database.Cursor;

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

public final class AlbumDaoImpl implements MediaDao {
  /**
   * Database that every adapter, shared statement, query and transaction in this class runs
   * against.
   */
  public final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so an Album whose _id matches an existing row replaces that row
   * instead of failing with a conflict.
   */
  public final EntityInsertionAdapter<Album> __insertionAdapterOfAlbum;

  /**
   * Deletes by _id alone; no other Album field affects which row is removed.
   */
  public final EntityDeletionOrUpdateAdapter<Album> __deletionAdapterOfAlbum;

  /**
   * Rewrites all ten columns of the row whose _id equals the album's id. OR ABORT makes a
   * constraint violation fail the statement rather than replace or skip rows.
   */
  public final EntityDeletionOrUpdateAdapter<Album> __updateAdapterOfAlbum;

  /**
   * Deletes one album row by _id. Like the statements below, it is compiled when first acquired
   * and then reused between acquire and release calls.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Sets ArtworkId unconditionally and clears bit 1 of Flags in the same statement. Example: Flags
   * 5 (binary 101) becomes 4 (binary 100).
   */
  public final SharedSQLiteStatement __preparedStmtOfSetArtworkId;

  /**
   * Same change as __preparedStmtOfSetArtworkId, but only for a row whose ArtworkId is still NULL.
   * An album that already has artwork is left unchanged, and the UPDATE affects zero rows.
   */
  public final SharedSQLiteStatement __preparedStmtOfSetArtworkIdIfNull;

  /**
   * Writes the bound integer into Pinned as is. Readers turn any nonzero value into true.
   */
  public final SharedSQLiteStatement __preparedStmtOfSetPinned;

  /**
   * ORs the bound mask into Flags, so 4 | 3 gives 7. A row whose Flags is NULL stays NULL, because
   * SQLite bit operators return NULL when either operand is NULL.
   */
  public final SharedSQLiteStatement __preparedStmtOfAddFlags;

  /**
   * Clears the bits of the bound mask from Flags, so 7 & ~2 gives 5. Bits that are not in the mask
   * are kept.
   */
  public final SharedSQLiteStatement __preparedStmtOfRemoveFlags;

  /**
   * Only creates the adapter and statement objects. Each SQL string is compiled by Room when its
   * statement is first acquired, so constructing this DAO does no database work.
   */
  public AlbumDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlbum = new EntityInsertionAdapter<Album>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder numbers 1 to 10 that bind below must follow.
        // Reordering one without the other would store values in the wrong columns.
        return "INSERT OR REPLACE INTO `Albums` (`_id`,`Name`,`SortName`,`DateAdded`,`ArtistId`,`ArtworkId`,`ArtworkLocalSearchDate`,`ArtworkOnlineSearchDate`,`Pinned`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Album value) {
        // Nullable boxed fields get an explicit bindNull. Passing a null Long to bindLong would
        // throw NullPointerException on unboxing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSortName());
        }
        final Long _tmp;
        // DateConverter turns the Date into a Long timestamp. When it returns null, the column is
        // stored as NULL.
        _tmp = DateConverter.INSTANCE.toTimestamp(value.getDateAdded());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // ArtistId has no NULL branch, so the column always receives a number.
        stmt.bindLong(5, value.getArtistId());
        if (value.getArtworkId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getArtworkId());
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.INSTANCE.toTimestamp(value.getArtworkLocalSearchDate());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.INSTANCE.toTimestamp(value.getArtworkOnlineSearchDate());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        final Integer _tmp_3;
        // Boolean Pinned is stored as an integer: true gives 1, false gives 0, and null stays
        // NULL.
        if (value.getPinned() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getPinned() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_3);
        }
        if (value.getFlags() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getFlags());
        }
      }
    };
    this.__deletionAdapterOfAlbum = new EntityDeletionOrUpdateAdapter<Album>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Albums` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Album value) {
        // Only the id is bound, matching the single placeholder in the DELETE.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfAlbum = new EntityDeletionOrUpdateAdapter<Album>(__db) {
      @Override
      public String createQuery() {
        // The SET list uses placeholders 1 to 10 and the WHERE key is placeholder 11. bind must
        // fill all eleven.
        return "UPDATE OR ABORT `Albums` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`ArtistId` = ?,`ArtworkId` = ?,`ArtworkLocalSearchDate` = ?,`ArtworkOnlineSearchDate` = ?,`Pinned` = ?,`Flags` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Album value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSortName());
        }
        final Long _tmp;
        _tmp = DateConverter.INSTANCE.toTimestamp(value.getDateAdded());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        stmt.bindLong(5, value.getArtistId());
        if (value.getArtworkId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getArtworkId());
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.INSTANCE.toTimestamp(value.getArtworkLocalSearchDate());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.INSTANCE.toTimestamp(value.getArtworkOnlineSearchDate());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getPinned() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getPinned() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_3);
        }
        if (value.getFlags() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getFlags());
        }
        // Placeholder 11 is the WHERE key and gets the same id as placeholder 1. The row is
        // therefore found by the album's own id, and _id is rewritten to that same value.
        if (value.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Albums WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfSetArtworkId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfSetArtworkIdIfNull = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=? AND ArtworkId IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfSetPinned = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET Pinned=? WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfAddFlags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET Flags = Flags | ? WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveFlags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET Flags = Flags & ~? WHERE _id=?";
        return _query;
      }
    };
  }

  /**
   * Binds albumArtworkTrackId as the new ArtworkId and albumId as the row key, then runs the
   * only-if-NULL artwork update. Nothing changes when the album already has an ArtworkId or no row
   * has that id; in that case Flags bit 1 is not cleared either.
   */
  @Override
  public void updateMediaDate(long albumId, long albumArtworkTrackId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetArtworkIdIfNull.acquire();
    _stmt.bindLong(1, albumArtworkTrackId);
    _stmt.bindLong(2, albumId);
    // The order begin, execute, mark successful, end matters. If executeUpdateDelete throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction and runs even on failure, so the shared statement is
      // returned for reuse. Without it, later acquire calls would have to compile a fresh
      // statement.
      __preparedStmtOfSetArtworkIdIfNull.release(_stmt);
    }
  }

  /**
   * The LEFT OUTER JOIN keeps the album even when no Artists row matches its ArtistId, and the
   * artist name is then null. Returns null when no album has the given id.
   */
  @Override
  public AlbumWithArtist getAlbum(long albumID) {
    final String _sql = "SELECT Albums._id, Albums.Name, Artists.Name AS Artist FROM Albums LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Albums._id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Fixed indexes 0, 1 and 2 follow the SELECT column order. Changing that order without
      // updating these would read the wrong columns.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      final int _cursorIndexOfArtistName = 2;
      final AlbumWithArtist _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        // _id is read without a NULL check because it is the matched key.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        _result = new AlbumWithArtist(_tmpId,_tmpName,_tmpArtistName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor first, then returns the query object to RoomSQLiteQuery's pool. The
      // query must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Stores rating in the Pinned column of albumId through the shared statement, inside a
   * transaction. Any integer is written as is, and readers map it to a Boolean: rating 3 reads
   * back as true, 0 as false.
   */
  @Override
  public void setAlbumRating(long albumId, int rating) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetPinned.acquire();
    _stmt.bindLong(1, rating);
    _stmt.bindLong(2, albumId);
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
   * Wraps the caller's query in a LimitOffsetPagingSource that pages it with LIMIT and OFFSET and
   * invalidates when the Albums table changes. convertRows maps each loaded page. The query must
   * select the columns named below for them to be filled.
   */
  @Override
  public PagingSource<Integer, AlbumListItem> observeAlbums(SupportSQLiteQuery query) {
    return new LimitOffsetPagingSource<AlbumListItem>(query, __db, "Albums") {
      @Override
      public List<AlbumListItem> convertRows(final Cursor _cursor) {
        // Columns are looked up by name, and a missing one yields -1. Missing Album columns become
        // null (or 0 for ArtistId), and AlbumListItem setters for missing extra columns are
        // skipped, so the item keeps its own defaults.
        final int _cursorIndexOf_tmpArtistName = CursorUtil.getColumnIndex(_cursor, "ArtistName");
        final int _cursorIndexOf_tmpArtworkLocalPath = CursorUtil.getColumnIndex(_cursor, "ArtworkLocalPath");
        final int _cursorIndexOf_tmpArtworkVibrantColor = CursorUtil.getColumnIndex(_cursor, "ArtworkVibrantColor");
        final int _cursorIndexOf_tmpArtworkDateModified = CursorUtil.getColumnIndex(_cursor, "ArtworkDateModified");
        final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndex(_cursor, "MediaCount");
        final int _cursorIndexOfYear = CursorUtil.getColumnIndex(_cursor, "Year");
        final int _cursorIndexOfMaxSourceType = CursorUtil.getColumnIndex(_cursor, "MaxSourceType");
        final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "Name");
        final int _cursorIndexOfSortName = CursorUtil.getColumnIndex(_cursor, "SortName");
        final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndex(_cursor, "DateAdded");
        final int _cursorIndexOfArtistId = CursorUtil.getColumnIndex(_cursor, "ArtistId");
        final int _cursorIndexOfArtworkId = CursorUtil.getColumnIndex(_cursor, "ArtworkId");
        final int _cursorIndexOfArtworkLocalSearchDate = CursorUtil.getColumnIndex(_cursor, "ArtworkLocalSearchDate");
        final int _cursorIndexOfArtworkOnlineSearchDate = CursorUtil.getColumnIndex(_cursor, "ArtworkOnlineSearchDate");
        final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(_cursor, "Pinned");
        final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "Flags");
        // getCount sizes the list for the rows in this page, so it does not grow while rows are
        // added.
        final List<AlbumListItem> _result = new ArrayList<AlbumListItem>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final AlbumListItem _item;
          final Album _tmpAlbum;
          final Long _tmpId;
          if (_cursorIndexOfId == -1 || _cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpName;
          if (_cursorIndexOfName == -1 || _cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpSortName;
          if (_cursorIndexOfSortName == -1 || _cursor.isNull(_cursorIndexOfSortName)) {
            _tmpSortName = null;
          } else {
            _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
          }
          final Date _tmpDateAdded;
          // An absent column gives a null Date without calling the converter. A present NULL
          // column passes null to toDate.
          if (_cursorIndexOfDateAdded == -1) {
            _tmpDateAdded = null;
          } else {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateAdded)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateAdded);
            }
            _tmpDateAdded = DateConverter.INSTANCE.toDate(_tmp);
          }
          final long _tmpArtistId;
          if (_cursorIndexOfArtistId == -1) {
            // When ArtistId is not selected, the primitive falls back to 0 instead of null.
            _tmpArtistId = 0;
          } else {
            _tmpArtistId = _cursor.getLong(_cursorIndexOfArtistId);
          }
          final Long _tmpArtworkId;
          if (_cursorIndexOfArtworkId == -1 || _cursor.isNull(_cursorIndexOfArtworkId)) {
            _tmpArtworkId = null;
          } else {
            _tmpArtworkId = _cursor.getLong(_cursorIndexOfArtworkId);
          }
          final Date _tmpArtworkLocalSearchDate;
          if (_cursorIndexOfArtworkLocalSearchDate == -1) {
            _tmpArtworkLocalSearchDate = null;
          } else {
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfArtworkLocalSearchDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfArtworkLocalSearchDate);
            }
            _tmpArtworkLocalSearchDate = DateConverter.INSTANCE.toDate(_tmp_1);
          }
          final Date _tmpArtworkOnlineSearchDate;
          if (_cursorIndexOfArtworkOnlineSearchDate == -1) {
            _tmpArtworkOnlineSearchDate = null;
          } else {
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfArtworkOnlineSearchDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfArtworkOnlineSearchDate);
            }
            _tmpArtworkOnlineSearchDate = DateConverter.INSTANCE.toDate(_tmp_2);
          }
          final Boolean _tmpPinned;
          if (_cursorIndexOfPinned == -1) {
            _tmpPinned = null;
          } else {
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfPinned)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfPinned);
            }
            // NULL stays null, 0 becomes false and any other value becomes true. For example, 2
            // maps to true.
            _tmpPinned = _tmp_3 == null ? null : _tmp_3 != 0;
          }
          final Long _tmpFlags;
          if (_cursorIndexOfFlags == -1 || _cursor.isNull(_cursorIndexOfFlags)) {
            _tmpFlags = null;
          } else {
            _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
          }
          // The Album is built from the entity columns first. The list item is then filled from
          // the extra joined columns, and the Album is attached last.
          _tmpAlbum = new Album(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpArtistId,_tmpArtworkId,_tmpArtworkLocalSearchDate,_tmpArtworkOnlineSearchDate,_tmpPinned,_tmpFlags);
          _item = new AlbumListItem();
          if (_cursorIndexOf_tmpArtistName != -1) {
            final String _tmpArtistName;
            if (_cursor.isNull(_cursorIndexOf_tmpArtistName)) {
              _tmpArtistName = null;
            } else {
              _tmpArtistName = _cursor.getString(_cursorIndexOf_tmpArtistName);
            }
            _item.setArtistName(_tmpArtistName);
          }
          if (_cursorIndexOf_tmpArtworkLocalPath != -1) {
            final String _tmpArtworkLocalPath;
            if (_cursor.isNull(_cursorIndexOf_tmpArtworkLocalPath)) {
              _tmpArtworkLocalPath = null;
            } else {
              _tmpArtworkLocalPath = _cursor.getString(_cursorIndexOf_tmpArtworkLocalPath);
            }
            _item.setArtworkLocalPath(_tmpArtworkLocalPath);
          }
          if (_cursorIndexOf_tmpArtworkVibrantColor != -1) {
            final Integer _tmpArtworkVibrantColor;
            if (_cursor.isNull(_cursorIndexOf_tmpArtworkVibrantColor)) {
              _tmpArtworkVibrantColor = null;
            } else {
              _tmpArtworkVibrantColor = _cursor.getInt(_cursorIndexOf_tmpArtworkVibrantColor);
            }
            _item.setArtworkVibrantColor(_tmpArtworkVibrantColor);
          }
          if (_cursorIndexOf_tmpArtworkDateModified != -1) {
            final Long _tmpArtworkDateModified;
            if (_cursor.isNull(_cursorIndexOf_tmpArtworkDateModified)) {
              _tmpArtworkDateModified = null;
            } else {
              _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOf_tmpArtworkDateModified);
            }
            _item.setArtworkDateModified(_tmpArtworkDateModified);
          }
          if (_cursorIndexOfMediaCount != -1) {
            final int _tmpMediaCount;
            // MediaCount and MaxSourceType are read into primitive ints with no NULL check, unlike
            // the other extra columns.
            _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
            _item.setMediaCount(_tmpMediaCount);
          }
          if (_cursorIndexOfYear != -1) {
            final Integer _tmpYear;
            if (_cursor.isNull(_cursorIndexOfYear)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getInt(_cursorIndexOfYear);
            }
            _item.setYear(_tmpYear);
          }
          if (_cursorIndexOfMaxSourceType != -1) {
            final int _tmpMaxSourceType;
            _tmpMaxSourceType = _cursor.getInt(_cursorIndexOfMaxSourceType);
            _item.setMaxSourceType(_tmpMaxSourceType);
          }
          _item.setAlbum(_tmpAlbum);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  /**
   * Runs the remove-flags statement, clearing the bits of flags from the Flags column of albumId,
   * and returns how many rows the UPDATE changed. Example: flags 2 on a row with Flags 7 leaves 5
   * and returns 1. The result is 0 when no row has that id.
   */
  @Override
  public int countMedia(long albumId, long flags) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveFlags.acquire();
    _stmt.bindLong(1, flags);
    _stmt.bindLong(2, albumId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveFlags.release(_stmt);
    }
  }

  /**
   * Returns the _id of every album whose Flags shares at least one bit with flag. With flag 1,
   * Flags 3 matches but 2 does not. Flag 0 and rows whose Flags is NULL match nothing, because 0
   * and NULL both fail != 0.
   */
  @Override
  public List<Long> getAlbumMediaIds(long flag) {
    final String _sql = "SELECT _id FROM Albums WHERE Flags & ? != 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, flag);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // A NULL id is kept in the list as a null element rather than skipped.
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
   * Sets albumId's ArtworkId to artworkId unconditionally and clears Flags bit 1, overwriting any
   * existing artwork. updateMediaDate is the variant that only fills a NULL ArtworkId.
   */
  @Override
  public void addMediaToAlbum(long albumId, long artworkId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetArtworkId.acquire();
    _stmt.bindLong(1, artworkId);
    _stmt.bindLong(2, albumId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetArtworkId.release(_stmt);
    }
  }

  /**
   * Runs the caller's query and reads column 0 of each row as a Long, so the caller must select
   * the id first. Only the cursor is closed; the query object stays with the caller.
   */
  @Override
  public List<Long> getAlbumIds(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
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
   * Uses the same column-by-name mapping as observeAlbums.convertRows, but loads the whole result
   * at once, with no paging and no invalidation.
   */
  @Override
  public List<AlbumListItem> queryAlbums(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _cursorIndexOf_tmpArtistName = CursorUtil.getColumnIndex(_cursor, "ArtistName");
      final int _cursorIndexOf_tmpArtworkLocalPath = CursorUtil.getColumnIndex(_cursor, "ArtworkLocalPath");
      final int _cursorIndexOf_tmpArtworkVibrantColor = CursorUtil.getColumnIndex(_cursor, "ArtworkVibrantColor");
      final int _cursorIndexOf_tmpArtworkDateModified = CursorUtil.getColumnIndex(_cursor, "ArtworkDateModified");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndex(_cursor, "MediaCount");
      final int _cursorIndexOfYear = CursorUtil.getColumnIndex(_cursor, "Year");
      final int _cursorIndexOfMaxSourceType = CursorUtil.getColumnIndex(_cursor, "MaxSourceType");
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "Name");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndex(_cursor, "SortName");
      final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndex(_cursor, "DateAdded");
      final int _cursorIndexOfArtistId = CursorUtil.getColumnIndex(_cursor, "ArtistId");
      final int _cursorIndexOfArtworkId = CursorUtil.getColumnIndex(_cursor, "ArtworkId");
      final int _cursorIndexOfArtworkLocalSearchDate = CursorUtil.getColumnIndex(_cursor, "ArtworkLocalSearchDate");
      final int _cursorIndexOfArtworkOnlineSearchDate = CursorUtil.getColumnIndex(_cursor, "ArtworkOnlineSearchDate");
      final int _cursorIndexOfPinned = CursorUtil.getColumnIndex(_cursor, "Pinned");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "Flags");
      final List<AlbumListItem> _result = new ArrayList<AlbumListItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AlbumListItem _item;
        final Album _tmpAlbum;
        final Long _tmpId;
        if (_cursorIndexOfId == -1 || _cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursorIndexOfName == -1 || _cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpSortName;
        if (_cursorIndexOfSortName == -1 || _cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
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
          _tmpDateAdded = DateConverter.INSTANCE.toDate(_tmp);
        }
        final long _tmpArtistId;
        if (_cursorIndexOfArtistId == -1) {
          _tmpArtistId = 0;
        } else {
          _tmpArtistId = _cursor.getLong(_cursorIndexOfArtistId);
        }
        final Long _tmpArtworkId;
        if (_cursorIndexOfArtworkId == -1 || _cursor.isNull(_cursorIndexOfArtworkId)) {
          _tmpArtworkId = null;
        } else {
          _tmpArtworkId = _cursor.getLong(_cursorIndexOfArtworkId);
        }
        final Date _tmpArtworkLocalSearchDate;
        if (_cursorIndexOfArtworkLocalSearchDate == -1) {
          _tmpArtworkLocalSearchDate = null;
        } else {
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfArtworkLocalSearchDate)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfArtworkLocalSearchDate);
          }
          _tmpArtworkLocalSearchDate = DateConverter.INSTANCE.toDate(_tmp_1);
        }
        final Date _tmpArtworkOnlineSearchDate;
        if (_cursorIndexOfArtworkOnlineSearchDate == -1) {
          _tmpArtworkOnlineSearchDate = null;
        } else {
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfArtworkOnlineSearchDate)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfArtworkOnlineSearchDate);
          }
          _tmpArtworkOnlineSearchDate = DateConverter.INSTANCE.toDate(_tmp_2);
        }
        final Boolean _tmpPinned;
        if (_cursorIndexOfPinned == -1) {
          _tmpPinned = null;
        } else {
          final Integer _tmp_3;
          if (_cursor.isNull(_cursorIndexOfPinned)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getInt(_cursorIndexOfPinned);
          }
          _tmpPinned = _tmp_3 == null ? null : _tmp_3 != 0;
        }
        final Long _tmpFlags;
        if (_cursorIndexOfFlags == -1 || _cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
        }
        _tmpAlbum = new Album(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpArtistId,_tmpArtworkId,_tmpArtworkLocalSearchDate,_tmpArtworkOnlineSearchDate,_tmpPinned,_tmpFlags);
        _item = new AlbumListItem();
        if (_cursorIndexOf_tmpArtistName != -1) {
          final String _tmpArtistName;
          if (_cursor.isNull(_cursorIndexOf_tmpArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _cursor.getString(_cursorIndexOf_tmpArtistName);
          }
          _item.setArtistName(_tmpArtistName);
        }
        if (_cursorIndexOf_tmpArtworkLocalPath != -1) {
          final String _tmpArtworkLocalPath;
          if (_cursor.isNull(_cursorIndexOf_tmpArtworkLocalPath)) {
            _tmpArtworkLocalPath = null;
          } else {
            _tmpArtworkLocalPath = _cursor.getString(_cursorIndexOf_tmpArtworkLocalPath);
          }
          _item.setArtworkLocalPath(_tmpArtworkLocalPath);
        }
        if (_cursorIndexOf_tmpArtworkVibrantColor != -1) {
          final Integer _tmpArtworkVibrantColor;
          if (_cursor.isNull(_cursorIndexOf_tmpArtworkVibrantColor)) {
            _tmpArtworkVibrantColor = null;
          } else {
            _tmpArtworkVibrantColor = _cursor.getInt(_cursorIndexOf_tmpArtworkVibrantColor);
          }
          _item.setArtworkVibrantColor(_tmpArtworkVibrantColor);
        }
        if (_cursorIndexOf_tmpArtworkDateModified != -1) {
          final Long _tmpArtworkDateModified;
          if (_cursor.isNull(_cursorIndexOf_tmpArtworkDateModified)) {
            _tmpArtworkDateModified = null;
          } else {
            _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOf_tmpArtworkDateModified);
          }
          _item.setArtworkDateModified(_tmpArtworkDateModified);
        }
        if (_cursorIndexOfMediaCount != -1) {
          final int _tmpMediaCount;
          _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
          _item.setMediaCount(_tmpMediaCount);
        }
        if (_cursorIndexOfYear != -1) {
          final Integer _tmpYear;
          if (_cursor.isNull(_cursorIndexOfYear)) {
            _tmpYear = null;
          } else {
            _tmpYear = _cursor.getInt(_cursorIndexOfYear);
          }
          _item.setYear(_tmpYear);
        }
        if (_cursorIndexOfMaxSourceType != -1) {
          final int _tmpMaxSourceType;
          _tmpMaxSourceType = _cursor.getInt(_cursorIndexOfMaxSourceType);
          _item.setMaxSourceType(_tmpMaxSourceType);
        }
        _item.setAlbum(_tmpAlbum);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public Long getUnknownAlbumId(String name) {
    // The same name is bound to both placeholders. The query finds an album named name whose
    // ArtistId is the id of an artist also named name. When several artists share that name, the
    // scalar subquery yields only the first one SQLite returns.
    final String _sql = "SELECT Albums._id FROM Albums WHERE Albums.Name=? AND Albums.ArtistId=(SELECT Artists._id FROM Artists WHERE Artists.Name=?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null name binds NULL. Name = NULL is never true in SQL, so the method then returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // Only the first matching row is used; any other albums with the same names are ignored.
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
   * Runs the caller's query and reads column 0 of each row as a String, keeping NULL values as
   * null elements. The cursor is closed, and the query stays with the caller.
   */
  @Override
  public List<String> getAlbumNames(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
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
   * Reports no type converter classes to Room. DateConverter is called directly through its
   * INSTANCE in this class.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
