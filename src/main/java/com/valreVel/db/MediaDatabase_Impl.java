/*
 * Implements the Room database for the media library. createOpenHelper hands SQLite an open helper
 * whose delegate does four jobs: it creates ten tables and four indexes, drops them on a
 * destructive migration, checks the on-disk schema against a description of each table, and
 * notifies registered callbacks. When a connection opens, onOpen stores it and starts the
 * invalidation tracker, which watches the same ten tables named in createInvalidationTracker.
 * clearAllTables empties every table in one transaction, then checkpoints and vacuums the file.
 * The four DAO getters each create one instance lazily and share this database object;
 * getRequiredTypeConverters tells Room which converters each DAO needs.
 */
package com.valreVel.db;

import androidx.room.InvalidationTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import unnamed.AlbumDaoImpl;
import unnamed.ArtistDao;
import unnamed.ArtistDaoImpl;
import unnamed.CollectionDao;
import unnamed.MediaDao;
import unnamed.MediaDao2;
import unnamed.MediaDaoImpl;

/**
 * The unchecked-warning suppression covers the whole class, including the generic callback and
 * converter collections used below.
 */
@SuppressWarnings("unchecked")
public final class MediaDatabase_Impl extends MediaDatabase {

  /**
   * Caches the ArtistDao that getArtistDao2 returns. It stays null until the first call, and
   * volatile lets the unlocked read in the getter see a fully built object.
   */
  public volatile ArtistDao artistDao;

  /**
   * Caches the MediaDao that getMediaDao returns; the object stored here is an AlbumDaoImpl. It is
   * null until the first call.
   */
  public volatile MediaDao albumDao;

  /**
   * Caches the MediaDao2 that getMediaDao2 returns; the object stored here is a MediaDaoImpl. It
   * is null until the first call.
   */
  public volatile MediaDao2 mediaDao;

  /**
   * Caches the CollectionDao that getCollectionDao returns. It is null until the first call.
   */
  public volatile CollectionDao collectionDao;

  /**
   * RoomDatabase calls this during initialisation with the builder's configuration. The returned
   * helper opens the file and routes create, upgrade and open events through the RoomOpenHelper
   * built here.
   */
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 27 passed to the delegate is the schema version. RoomOpenHelper compares it with the
    // version stored in the file to decide whether to create tables, run migrations, or just open
    // the database.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(27) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every statement uses IF NOT EXISTS, so running this on a database that already holds
        // some tables adds only the missing ones. Each table has an _id INTEGER PRIMARY KEY
        // AUTOINCREMENT column. No FOREIGN KEY clauses are declared, so SQLite does not check id
        // columns such as ArtistId against the other tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Artists` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkSearchDate` INTEGER, `Biography` TEXT, `BiographySearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Composers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)");
        // ArtistId is NOT NULL here. Every nullability flag in these statements must match the
        // matching notNull argument in onValidateSchema, or validation fails after a migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Albums` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtistId` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkLocalSearchDate` INTEGER, `ArtworkOnlineSearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Genres` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Sources` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Type` INTEGER NOT NULL, `Info` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Folders` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `ParentId` INTEGER, `Pinned` INTEGER)");
        // Media has 29 columns. Ten of them are NOT NULL: Signature, DateAdded, Size, Type, Title,
        // SortTitle, ArtistId, ComposerId, AlbumId and GenreId. Any insert must supply those ten.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Signature` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `SourceId` INTEGER, `RemoteId` TEXT, `Pinned` INTEGER, `LocalPath` TEXT, `RemotePath` TEXT, `FileName` TEXT, `FolderId` INTEGER, `Size` INTEGER NOT NULL, `Type` INTEGER NOT NULL, `MimeType` TEXT, `AudioCodec` INTEGER, `Title` TEXT NOT NULL, `SortTitle` TEXT NOT NULL, `ArtistId` INTEGER NOT NULL, `ComposerId` INTEGER NOT NULL, `AlbumId` INTEGER NOT NULL, `GenreId` INTEGER NOT NULL, `TrackNumber` INTEGER, `Duration` INTEGER, `Year` INTEGER, `PlayCount` INTEGER, `UserRating` INTEGER, `LastPlayPosition` INTEGER, `LastPlayDate` INTEGER, `ArtworkId` INTEGER, `Flags` INTEGER)");
        // Index names and columns here must equal the TableInfo.Index entries for Media in
        // onValidateSchema. Renaming one side only makes validation report a mismatch.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `MediaSignatureIndex` ON `Media` (`Signature`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `MediaLocalPathIndex` ON `Media` (`LocalPath`)");
        // Only LocalPath and DateModified are required in Artwork; Signature and VibrantColor may
        // be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Artwork` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `LocalPath` TEXT NOT NULL, `Signature` TEXT, `DateModified` INTEGER NOT NULL, `VibrantColor` INTEGER)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `ArtworkLocalPathIndex` ON `Artwork` (`LocalPath`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `ArtworkSignatureIndex` ON `Artwork` (`Signature`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Collections` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `RemoteId` TEXT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `Type` INTEGER NOT NULL, `ArtworkId` INTEGER, `DateAdded` INTEGER NOT NULL, `DateModified` INTEGER NOT NULL, `Pinned` INTEGER)");
        // Rows of Collection_Media point at a collection through CollectionId and at a media item
        // through the text Signature, not through the Media _id. PlayOrder is required and holds
        // each row's position.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Collection_Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `CollectionId` INTEGER NOT NULL, `Signature` TEXT NOT NULL, `PlayOrder` INTEGER NOT NULL)");
        // Room keeps its own bookkeeping table beside the entity tables. It is created in this
        // method but is never dropped or cleared by the methods below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with the fixed id 42 keeps exactly one row. On open, RoomOpenHelper
        // reads the stored identity_hash back and compares it with the hash passed as the first
        // string at the end of the delegate.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa350bfdbdf98522c4c618236d4d07f2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Artists`");
        _db.execSQL("DROP TABLE IF EXISTS `Composers`");
        _db.execSQL("DROP TABLE IF EXISTS `Albums`");
        _db.execSQL("DROP TABLE IF EXISTS `Genres`");
        _db.execSQL("DROP TABLE IF EXISTS `Sources`");
        _db.execSQL("DROP TABLE IF EXISTS `Folders`");
        _db.execSQL("DROP TABLE IF EXISTS `Media`");
        _db.execSQL("DROP TABLE IF EXISTS `Artwork`");
        _db.execSQL("DROP TABLE IF EXISTS `Collections`");
        _db.execSQL("DROP TABLE IF EXISTS `Collection_Media`");
        // mCallbacks is null when the builder registered no callbacks, so the null check guards
        // every loop of this kind. The indexed loop visits callbacks in their registration order.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            // The drops above have already run, so each callback sees empty, missing tables when
            // it is notified.
            _callbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the tracker is set up and before callbacks run, so both
        // can use this database through the RoomDatabase methods.
        mDatabase = _db;
        // Prepares change tracking on this connection for the tables listed in
        // createInvalidationTracker. Observers are notified only after this call.
        internalInitInvalidationTracker(_db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            // Callbacks run last, when the database and its tracker are ready.
            _callbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // After a migration, Room removes its full-text-search sync triggers from the connection.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each map's initial capacity equals the table's column count: ten for Artists.
        final HashMap<String, TableInfo.Column> _columnsArtists = new HashMap<String, TableInfo.Column>(10);
        // The TableInfo.Column arguments are name, SQL type, notNull, primary-key position and
        // default value. _id has position 1 and notNull false, matching INTEGER PRIMARY KEY
        // without NOT NULL; every other column has position 0.
        _columnsArtists.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("ArtworkSearchDate", new TableInfo.Column("ArtworkSearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("Biography", new TableInfo.Column("Biography", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("BiographySearchDate", new TableInfo.Column("BiographySearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtists.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The foreign-key and index sets are empty, so a foreign key or an index found on the
        // existing Artists table makes the equals check below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysArtists = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesArtists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoArtists = new TableInfo("Artists", _columnsArtists, _foreignKeysArtists, _indicesArtists);
        final TableInfo _existingArtists = TableInfo.read(_db, "Artists");
        if (!_infoArtists.equals(_existingArtists)) {
          // The message names the table, then the entity class in parentheses, then the expected
          // and found descriptions. This lets a failed migration show exactly which column or
          // index differs.
          return new RoomOpenHelper.ValidationResult(false, "Artists(com.valreVel.db.models.Artist).\n"
                  + " Expected:\n" + _infoArtists + "\n"
                  + " Found:\n" + _existingArtists);
        }
        // Composers and Genres have the same five-column shape; each is checked separately against
        // its own name.
        final HashMap<String, TableInfo.Column> _columnsComposers = new HashMap<String, TableInfo.Column>(5);
        _columnsComposers.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComposers.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComposers.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComposers.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComposers.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysComposers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesComposers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoComposers = new TableInfo("Composers", _columnsComposers, _foreignKeysComposers, _indicesComposers);
        final TableInfo _existingComposers = TableInfo.read(_db, "Composers");
        if (!_infoComposers.equals(_existingComposers)) {
          return new RoomOpenHelper.ValidationResult(false, "Composers(com.valreVel.db.models.Composer).\n"
                  + " Expected:\n" + _infoComposers + "\n"
                  + " Found:\n" + _existingComposers);
        }
        final HashMap<String, TableInfo.Column> _columnsAlbums = new HashMap<String, TableInfo.Column>(10);
        _columnsAlbums.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // ArtistId is the one column that Albums requires but Artists does not have.
        _columnsAlbums.put("ArtistId", new TableInfo.Column("ArtistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("ArtworkLocalSearchDate", new TableInfo.Column("ArtworkLocalSearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("ArtworkOnlineSearchDate", new TableInfo.Column("ArtworkOnlineSearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbums.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbums = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbums = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbums = new TableInfo("Albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums);
        final TableInfo _existingAlbums = TableInfo.read(_db, "Albums");
        if (!_infoAlbums.equals(_existingAlbums)) {
          return new RoomOpenHelper.ValidationResult(false, "Albums(com.valreVel.db.models.Album).\n"
                  + " Expected:\n" + _infoAlbums + "\n"
                  + " Found:\n" + _existingAlbums);
        }
        final HashMap<String, TableInfo.Column> _columnsGenres = new HashMap<String, TableInfo.Column>(5);
        _columnsGenres.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGenres.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGenres.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGenres.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGenres.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGenres = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGenres = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGenres = new TableInfo("Genres", _columnsGenres, _foreignKeysGenres, _indicesGenres);
        final TableInfo _existingGenres = TableInfo.read(_db, "Genres");
        if (!_infoGenres.equals(_existingGenres)) {
          return new RoomOpenHelper.ValidationResult(false, "Genres(com.valreVel.db.models.Genre).\n"
                  + " Expected:\n" + _infoGenres + "\n"
                  + " Found:\n" + _existingGenres);
        }
        // Sources requires only Type; Info may be null.
        final HashMap<String, TableInfo.Column> _columnsSources = new HashMap<String, TableInfo.Column>(3);
        _columnsSources.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("Info", new TableInfo.Column("Info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSources = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSources = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSources = new TableInfo("Sources", _columnsSources, _foreignKeysSources, _indicesSources);
        final TableInfo _existingSources = TableInfo.read(_db, "Sources");
        if (!_infoSources.equals(_existingSources)) {
          return new RoomOpenHelper.ValidationResult(false, "Sources(com.valreVel.db.models.Source).\n"
                  + " Expected:\n" + _infoSources + "\n"
                  + " Found:\n" + _existingSources);
        }
        // ParentId is nullable, so a folder row may have no parent.
        final HashMap<String, TableInfo.Column> _columnsFolders = new HashMap<String, TableInfo.Column>(4);
        _columnsFolders.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("ParentId", new TableInfo.Column("ParentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolders.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolders = new TableInfo("Folders", _columnsFolders, _foreignKeysFolders, _indicesFolders);
        final TableInfo _existingFolders = TableInfo.read(_db, "Folders");
        if (!_infoFolders.equals(_existingFolders)) {
          return new RoomOpenHelper.ValidationResult(false, "Folders(com.valreVel.db.models.Folder).\n"
                  + " Expected:\n" + _infoFolders + "\n"
                  + " Found:\n" + _existingFolders);
        }
        // Capacity 29 matches the 29 Media columns created in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsMedia = new HashMap<String, TableInfo.Column>(29);
        _columnsMedia.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Signature", new TableInfo.Column("Signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("SourceId", new TableInfo.Column("SourceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("RemoteId", new TableInfo.Column("RemoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("RemotePath", new TableInfo.Column("RemotePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("FileName", new TableInfo.Column("FileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("FolderId", new TableInfo.Column("FolderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Size", new TableInfo.Column("Size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("MimeType", new TableInfo.Column("MimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("AudioCodec", new TableInfo.Column("AudioCodec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Title", new TableInfo.Column("Title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("SortTitle", new TableInfo.Column("SortTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("ArtistId", new TableInfo.Column("ArtistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("ComposerId", new TableInfo.Column("ComposerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("AlbumId", new TableInfo.Column("AlbumId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("GenreId", new TableInfo.Column("GenreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("TrackNumber", new TableInfo.Column("TrackNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Duration", new TableInfo.Column("Duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Year", new TableInfo.Column("Year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("PlayCount", new TableInfo.Column("PlayCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("UserRating", new TableInfo.Column("UserRating", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("LastPlayPosition", new TableInfo.Column("LastPlayPosition", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("LastPlayDate", new TableInfo.Column("LastPlayDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMedia = new HashSet<TableInfo.ForeignKey>(0);
        // Media is one of two tables here with a non-empty index set, so its two indexes must
        // exist on disk under these exact names.
        final HashSet<TableInfo.Index> _indicesMedia = new HashSet<TableInfo.Index>(2);
        // The Index arguments are name, unique (false), column list and sort order. Each index
        // covers one column in ascending order, matching a plain CREATE INDEX.
        _indicesMedia.add(new TableInfo.Index("MediaSignatureIndex", false, Arrays.asList("Signature"), Arrays.asList("ASC")));
        _indicesMedia.add(new TableInfo.Index("MediaLocalPathIndex", false, Arrays.asList("LocalPath"), Arrays.asList("ASC")));
        final TableInfo _infoMedia = new TableInfo("Media", _columnsMedia, _foreignKeysMedia, _indicesMedia);
        final TableInfo _existingMedia = TableInfo.read(_db, "Media");
        if (!_infoMedia.equals(_existingMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "Media(com.valreVel.db.models.Media).\n"
                  + " Expected:\n" + _infoMedia + "\n"
                  + " Found:\n" + _existingMedia);
        }
        final HashMap<String, TableInfo.Column> _columnsArtwork = new HashMap<String, TableInfo.Column>(5);
        _columnsArtwork.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtwork.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtwork.put("Signature", new TableInfo.Column("Signature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtwork.put("DateModified", new TableInfo.Column("DateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArtwork.put("VibrantColor", new TableInfo.Column("VibrantColor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysArtwork = new HashSet<TableInfo.ForeignKey>(0);
        // Artwork also declares two non-unique ascending indexes, on LocalPath and Signature.
        // Missing or extra indexes fail the check below.
        final HashSet<TableInfo.Index> _indicesArtwork = new HashSet<TableInfo.Index>(2);
        _indicesArtwork.add(new TableInfo.Index("ArtworkLocalPathIndex", false, Arrays.asList("LocalPath"), Arrays.asList("ASC")));
        _indicesArtwork.add(new TableInfo.Index("ArtworkSignatureIndex", false, Arrays.asList("Signature"), Arrays.asList("ASC")));
        final TableInfo _infoArtwork = new TableInfo("Artwork", _columnsArtwork, _foreignKeysArtwork, _indicesArtwork);
        final TableInfo _existingArtwork = TableInfo.read(_db, "Artwork");
        if (!_infoArtwork.equals(_existingArtwork)) {
          return new RoomOpenHelper.ValidationResult(false, "Artwork(com.valreVel.db.models.Artwork).\n"
                  + " Expected:\n" + _infoArtwork + "\n"
                  + " Found:\n" + _existingArtwork);
        }
        // Collections requires Name, SortName, Type, DateAdded and DateModified; RemoteId,
        // ArtworkId and Pinned may be null.
        final HashMap<String, TableInfo.Column> _columnsCollections = new HashMap<String, TableInfo.Column>(9);
        _columnsCollections.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("RemoteId", new TableInfo.Column("RemoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("DateModified", new TableInfo.Column("DateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollections.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollections = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollections = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollections = new TableInfo("Collections", _columnsCollections, _foreignKeysCollections, _indicesCollections);
        final TableInfo _existingCollections = TableInfo.read(_db, "Collections");
        if (!_infoCollections.equals(_existingCollections)) {
          return new RoomOpenHelper.ValidationResult(false, "Collections(com.valreVel.db.models.Collection).\n"
                  + " Expected:\n" + _infoCollections + "\n"
                  + " Found:\n" + _existingCollections);
        }
        // The map key name differs from the table name, but the TableInfo below is built with the
        // real name Collection_Media, and TableInfo.read reads that table.
        final HashMap<String, TableInfo.Column> _columnsCollectionMedia = new HashMap<String, TableInfo.Column>(4);
        _columnsCollectionMedia.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("CollectionId", new TableInfo.Column("CollectionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("Signature", new TableInfo.Column("Signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("PlayOrder", new TableInfo.Column("PlayOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollectionMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollectionMedia = new TableInfo("Collection_Media", _columnsCollectionMedia, _foreignKeysCollectionMedia, _indicesCollectionMedia);
        final TableInfo _existingCollectionMedia = TableInfo.read(_db, "Collection_Media");
        if (!_infoCollectionMedia.equals(_existingCollectionMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "Collection_Media(com.valreVel.db.models.CollectionMedia).\n"
                  + " Expected:\n" + _infoCollectionMedia + "\n"
                  + " Found:\n" + _existingCollectionMedia);
        }
        // It is reached only when all ten tables matched their expected descriptions. A null
        // message goes with a valid result.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fa350bfdbdf98522c4c618236d4d07f2", "9511695afaf2e63437f6bb6931bdcbb4");
    // The name comes from the builder configuration; with a null name, the open helper uses an
    // in-memory database. The RoomOpenHelper is registered as the callback that receives create,
    // upgrade and open events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen on the builder decides the concrete open helper. This method only
    // supplies its configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no shadow tables are mapped to content tables, and no views depend on
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracked names are the ten tables from createAllTables. A table missing from this list
    // would not notify observers when its rows change.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Artists","Composers","Albums","Genres","Sources","Folders","Media","Artwork","Collections","Collection_Media");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries,
    // because the deletes below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through RoomDatabase rather than the raw connection, so Room's
      // transaction bookkeeping and invalidation see it. All ten deletes then commit or roll back
      // together.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Artists`");
      _db.execSQL("DELETE FROM `Composers`");
      _db.execSQL("DELETE FROM `Albums`");
      _db.execSQL("DELETE FROM `Genres`");
      _db.execSQL("DELETE FROM `Sources`");
      _db.execSQL("DELETE FROM `Folders`");
      _db.execSQL("DELETE FROM `Media`");
      _db.execSQL("DELETE FROM `Artwork`");
      _db.execSQL("DELETE FROM `Collections`");
      _db.execSQL("DELETE FROM `Collection_Media`");
      // Without this mark, endTransaction rolls back, and every table keeps its rows.
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even if a delete throws. The transaction is always ended, and the
      // checkpoint and vacuum steps are still tried.
      super.endTransaction();
      // A full WAL checkpoint writes logged changes back into the main file; the result cursor is
      // closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction. If the caller had an outer transaction open, the
      // connection is still in it and the vacuum is skipped.
      if (!_db.inTransaction()) {
        // VACUUM rebuilds the file without the deleted rows.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // An empty list: no automatic migrations are declared, so any version change relies on
    // migrations added on the builder or on destructive fallback.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set, so the builder needs no AutoMigrationSpec instances.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO type to the converter classes it needs. Room uses this to check that converter
    // instances supplied on the builder cover every DAO.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // MediaDao's list comes from AlbumDaoImpl, the class that getMediaDao builds for that type.
    _typeConvertersMap.put(MediaDao.class, AlbumDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MediaDao2.class, MediaDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ArtistDao.class, ArtistDaoImpl.getRequiredConverters());
    // CollectionDao is mapped to an empty list, so it requires no type converters.
    _typeConvertersMap.put(CollectionDao.class, Arrays.<Class<?>>asList());
    return _typeConvertersMap;
  }

  /**
   * Lazy double-checked creation. The volatile field lets the first, unlocked read see a fully
   * built instance, and the second check inside the lock stops two threads each building one.
   * After the first call, the same AlbumDaoImpl held in albumDao is always returned.
   */
  @Override
  public MediaDao getMediaDao() {
    if (albumDao != null) {
      return albumDao;
    } else {
      // All four getters lock on this database object, so a thread building one DAO briefly blocks
      // the first call to any other getter.
      synchronized(this) {
        if(albumDao == null) {
          albumDao = new AlbumDaoImpl(this);
        }
        return albumDao;
      }
    }
  }

  /**
   * Same pattern; the MediaDaoImpl is cached in mediaDao.
   */
  @Override
  public MediaDao2 getMediaDao2() {
    if (mediaDao != null) {
      return mediaDao;
    } else {
      synchronized(this) {
        if(mediaDao == null) {
          mediaDao = new MediaDaoImpl(this);
        }
        return mediaDao;
      }
    }
  }

  /**
   * Same pattern; the ArtistDaoImpl is cached in artistDao.
   */
  @Override
  public ArtistDao getArtistDao2() {
    if (artistDao != null) {
      return artistDao;
    } else {
      synchronized(this) {
        if(artistDao == null) {
          artistDao = new ArtistDaoImpl(this);
        }
        return artistDao;
      }
    }
  }

  /**
   * Same pattern; the CollectionDao is cached in collectionDao.
   */
  @Override
  public CollectionDao getCollectionDao() {
    if (collectionDao != null) {
      return collectionDao;
    } else {
      synchronized(this) {
        if(collectionDao == null) {
          // Here the declared type itself is constructed, with this database passed to its
          // constructor, as with the other three implementations.
          collectionDao = new CollectionDao(this);
        }
        return collectionDao;
      }
    }
  }
}
