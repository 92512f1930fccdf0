/*
 * Room database for the media library: a lazily built shared instance, seven schema migrations
 * covering versions 20 to 27, and helper routines used by DbCallback and the migrations.
 * getDatabase builds the instance once with DbCallback attached. On a fresh database,
 * DbCallback.onCreate calls insertSmartCollections; on later opens, RatingsUploadAction runs
 * uploadRatings in the background. updateSignatures recomputes audio signatures and is run by the
 * 22-to-23 migration. The static instance field is filled by getDatabase and read by everything
 * else through getInstance.
 */
package com.valreVel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.SQLiteUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.SetOptions;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.MediaDao;
import unnamed.MediaDao2;
import unnamed.AppPreferences;
import unnamed.ByteEncoding;
import unnamed.ArtistDao;
import unnamed.PremiumUtils;
import unnamed.RatingPlayCount;
import unnamed.CollectionDao;

/**
 * Room generates the concrete subclass and the DAO getters below, so callers obtain the database
 * through companion.getDatabase rather than constructing it.
 */
public abstract class MediaDatabase extends RoomDatabase {
    /**
     * Null until getDatabase has built the database; getInstance returns it unchecked.
     */
    public static MediaDatabase instance;
    public static final Companion companion = new Companion(null);
    public static final String TAG = "MediaDatabase";
    public static final Migration20To21 MIGRATION_20_21 = new Migration20To21(20, 21);
    public static final Migration21To22 MIGRATION_21_22 = new Migration21To22(21, 22);
    public static final Migration22To23 MIGRATION_22_23 = new Migration22To23(22, 23);
    public static final Migration23To24 MIGRATION_23_24 = new Migration23To24(23, 24);
    public static final Migration24To25 MIGRATION_24_25 = new Migration24To25(24, 25);
    public static final Migration25To26 MIGRATION_25_26 = new Migration25To26(25, 26);
    public static final Migration26To27 MIGRATION_26_27 = new Migration26To27(26, 27);
    /**
     * Parallel to smartCollectionNames: entry i of each array describes the same smart collection.
     * insertSmartCollections loops over the ids' length and indexes the names with it, so both
     * arrays must keep the same length.
     */
    public static final long[] smartCollectionIds;
    public static final int[] smartCollectionNames;
    /**
     * Preference key that marks the ratings as already uploaded; once it is true, uploadRatings
     * does nothing.
     */
    public static final String ratingsSavedKey;

    public abstract MediaDao getMediaDao();

    public abstract MediaDao2 getMediaDao2();

    public abstract ArtistDao getArtistDao2();

    public abstract CollectionDao getCollectionDao();

    static {
        long[] ids = {-2, -3, -4};
        smartCollectionIds = ids;
        smartCollectionNames = new int[]{R.string.recently_added, R.string.most_played, R.string.top_rated};
        ratingsSavedKey = "UserRatingsSaved2";
    }

    public static final MediaDatabase getInstance() {
        return instance;
    }

    public static final Migration20To21 getMigration20To21() {
        return MIGRATION_20_21;
    }

    public static final Migration21To22 getMigration21To22() {
        return MIGRATION_21_22;
    }

    public static final Migration22To23 getMigration22To23() {
        return MIGRATION_22_23;
    }

    public static final Migration23To24 getMigration23To24() {
        return MIGRATION_23_24;
    }

    public static final Migration24To25 getMigration24To25() {
        return MIGRATION_24_25;
    }

    public static final Migration25To26 getMigration25To26() {
        return MIGRATION_25_26;
    }

    public static final Migration26To27 getMigration26To27() {
        return MIGRATION_26_27;
    }

    public static final String getRatingsSavedKey() {
        return ratingsSavedKey;
    }

    public static final long[] getSmartCollectionIds() {
        return smartCollectionIds;
    }

    public static final int[] getSmartCollectionNames() {
        return smartCollectionNames;
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * In the shown code only getDatabase calls this, and it replaces any instance already stored.
     */
    public static final void setInstance(MediaDatabase database) {
        MediaDatabase.instance = database;
    }

    public static final class Companion {

        public static final void access$updateSignatures(Companion companion, SupportSQLiteDatabase db) {
            companion.updateSignatures(db);
        }

        public static final void access$uploadRatings(Companion companion, Context context) {
            companion.uploadRatings(context);
        }

        /**
         * Builds the database at most once per process. The method is synchronized, so two threads
         * can't both see a null instance and build two copies. Room gets the application context,
         * while DbCallback keeps the context passed in. Room chains the listed migrations, so a
         * file at version 20 runs all seven in order.
         */
        public final synchronized MediaDatabase getDatabase(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (MediaDatabase.getInstance() == null) {
                MediaDatabase.setInstance((MediaDatabase) Room.databaseBuilder(context.getApplicationContext(), MediaDatabase.class, "MediaDatabase.sqlite").addCallback(new DbCallback(context)).addMigrations(MediaDatabase.getMigration20To21(), MediaDatabase.getMigration21To22(), MediaDatabase.getMigration22To23(), MediaDatabase.getMigration23To24(), MediaDatabase.getMigration24To25(), MediaDatabase.getMigration25To26(), MediaDatabase.getMigration26To27()).build());
            }
            MediaDatabase database = MediaDatabase.getInstance();
            Intrinsics.checkNotNull(database);
            return database;
        }

        public final void insertSmartCollections(Context context, SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(db, "db");
            // All three rows go in one transaction. If any insert throws, the catch logs it, and
            // endTransaction without setTransactionSuccessful rolls back every row.
            db.beginTransaction();
            try {
                long currentTimeMillis = System.currentTimeMillis();
                int size = MediaDatabase.getSmartCollectionIds().length;
                for (int i = 0; i < size; i++) {
                    long plId = MediaDatabase.getSmartCollectionIds()[i];
                    ContentValues values = new ContentValues();
                    values.put("_id", Long.valueOf(plId));
                    values.put("Name", context.getString(MediaDatabase.getSmartCollectionNames()[i]));
                    // SortName is a space followed by the id, so id -2 gives a space then -2; the
                    // leading space sorts before letters and digits in byte-wise ordering.
                    values.put("SortName", Intrinsics.stringPlus(" ", Long.valueOf(plId)));
                    values.put("Type", Integer.valueOf(NGMediaStore.PlaylistType.Smart.getValue()));
                    values.put("DateAdded", Long.valueOf(currentTimeMillis));
                    values.put("DateModified", Long.valueOf(currentTimeMillis));
                    // Conflict algorithm 0 is SQLiteDatabase.CONFLICT_NONE, so a duplicate _id
                    // throws and the whole batch is rolled back.
                    db.insert("Collections", 0, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(MediaDatabase.getTag(), "error inserting smart collections", e);
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Copies every track's rating and play count to the signed-in user's Firestore media
         * collection, guarded by ratingsSavedKey. It returns without doing anything unless the
         * user is premium, the flag is unset and a user is signed in. Writes are asynchronous, so
         * the flag is set once all writes are issued; a write that fails later is only logged by
         * onRatingSaved.
         */
        public final void uploadRatings(Context context) {
            if (PremiumUtils.isPremium(context)) {
                if (!AppPreferences.getBoolean(context, MediaDatabase.getRatingsSavedKey(), false)) {
                    FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();

                    if (mUser == null) {
                        return;
                    }
                    try {
                        List<RatingPlayCount> ratings = getDatabase(context).getMediaDao2().getAllTags();
                        CollectionReference mediaRef = FirebaseFirestore.getInstance().collection("users").document(mUser.getUid()).collection("media");
                        Intrinsics.checkNotNullExpressionValue(mediaRef, "getInstance().collection\u2026.uid).collection(\"media\")");
                        for (RatingPlayCount rating : ratings) {
                            // Rows with neither a rating nor plays are skipped. For the rest, only
                            // positive fields are sent, so rating 4 with 0 plays gives just r = 4.
                            if (!(rating.getRating() == 0 && rating.getPlayCount() == 0)) {
                                Map<String, Object> values = new LinkedHashMap<>();
                                if (rating.getRating() > 0) {
                                    values.put("r", Integer.valueOf(rating.getRating()));
                                }
                                if (rating.getPlayCount() > 0) {
                                    values.put("pc", Long.valueOf(rating.getPlayCount()));
                                }
                                // Each track's document id is its row id, and SetOptions.merge
                                // keeps any other fields already stored in that document.
                                mediaRef.document(rating.getId()).set(values, SetOptions.merge()).addOnCompleteListener(task -> onRatingSaved(task));
                            }
                        }
                        AppPreferences.putBoolean(context, MediaDatabase.getRatingsSavedKey(), true);
                    } catch (Exception e) {
                        Log.e(MediaDatabase.getTag(), "error uploading ratings", e);
                    }
                }
            }
        }

        /**
         * Completion listener for each Firestore write: success is silent, and a failure is logged
         * with its exception but not retried.
         */
        public static final void onRatingSaved(Task task) {
            Intrinsics.checkNotNullParameter(task, "task");
            if (!task.isSuccessful()) {
                Log.e(MediaDatabase.getTag(), "error saving rating", task.getException());
            }
        }

        /**
         * Recomputes the signature of every audio row in MediaInfo from its title, artist, album
         * and track number. Where the result differs from the stored value, it writes the new one
         * to Media and to the Collection_Media rows that held the old value.
         */
        public final void updateSignatures(SupportSQLiteDatabase db) {
            long trackNumber;
            Cursor c = db.query(SupportSQLiteQueryBuilder.builder("MediaInfo").columns(new String[]{"_id", "Signature", "Title", "ArtistName", "AlbumName", "TrackNumber"}).selection(Intrinsics.stringPlus("Type=", Integer.valueOf(NGMediaStore.MediaType.Audio.getValue())), null).create());
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String signature = c.getString(1);
                String title = c.getString(2);
                String artist = c.getString(3);
                String album = c.getString(4);
                // A null track number counts as 0; otherwise only the last three digits are kept,
                // so 2005 becomes 5.
                if (c.isNull(5)) {
                    trackNumber = 0;
                } else {
                    trackNumber = c.getLong(5) % 1000;
                }
                // Signature source: "A|title|artist|album|track", lower-cased
                StringBuilder sb = new StringBuilder();
                sb.append("A|");
                // The title must be non-null, since this check throws on null; an empty or null
                // artist or album instead falls back to <unknown>.
                Intrinsics.checkNotNullExpressionValue(title, "title");
                String lowerCase = title.toLowerCase();
                Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase()");
                sb.append(lowerCase);
                sb.append("|");
                String artistPart;
                if (TextUtils.isEmpty(artist)) {
                    artistPart = "<unknown>";
                } else {
                    Intrinsics.checkNotNullExpressionValue(artist, "artist");
                    String lowerCase2 = artist.toLowerCase();
                    Intrinsics.checkNotNullExpressionValue(lowerCase2, "this as java.lang.String).toLowerCase()");
                    artistPart = lowerCase2;
                }
                sb.append(artistPart);
                sb.append("|");
                String albumPart;
                if (TextUtils.isEmpty(album)) {
                    albumPart = "<unknown>";
                } else {
                    Intrinsics.checkNotNullExpressionValue(album, "album");
                    String lowerCase3 = album.toLowerCase();
                    Intrinsics.checkNotNullExpressionValue(lowerCase3, "this as java.lang.String).toLowerCase()");
                    albumPart = lowerCase3;
                }
                sb.append(albumPart);
                sb.append("|");
                sb.append(trackNumber);
                // For title Song, no artist, album Best and track 3, the source string is
                // A|song|<unknown>|best|3.
                String sig;
                try {
                    StringBuilder stringBuilder = sb;
                    String sigData = stringBuilder.toString();
                    Intrinsics.checkNotNullExpressionValue(sigData, "sb.toString()");
                    Charset charset = Charset.forName("UTF-8");
                    Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
                    byte[] encoded = sigData.getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(encoded, "this as java.lang.String).getBytes(charset)");
                    sig = ByteEncoding.encode(encoded);
                } catch (Exception e) {
                    Log.d(MediaDatabase.getTag(), "encoding error", e);
                    continue;
                }
                // areEqual handles null, so a row with no stored signature is updated whenever the
                // new signature is non-null.
                if (!Intrinsics.areEqual(sig, signature)) {
                    ContentValues values = new ContentValues();
                    values.put("Signature", sig);
                    try {
                        // Media is updated by row id first, then Collection_Media by the old
                        // signature. A constraint violation in either is logged and the loop moves
                        // on, so a Media update can stand without the matching collection update.
                        db.update("Media", 0, values, "_id=?", new Long[]{Long.valueOf(id)});
                        db.update("Collection_Media", 0, values, "Signature=?", new String[]{signature});
                    } catch (SQLiteConstraintException e2) {
                        Log.e(MediaDatabase.getTag(), "error updating signature", e2);
                    }
                }
            }
            c.close();
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Each migration's start and end versions come from the constructor arguments in the static
     * fields above, and Room picks which migrations to run by those numbers.
     */
    public static final class Migration20To21 extends Migration {
        public Migration20To21(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            SQLiteUtils.addColumnIfMissing(db, "Media", "RemotePath", "TEXT");
        }
    }

    public static final class Migration21To22 extends Migration {
        public Migration21To22(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            SQLiteUtils.addColumnIfMissing(db, "Collections", "RemoteId", "TEXT");
        }
    }

    public static final class Migration22To23 extends Migration {
        public Migration22To23(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // Debug builds skip the signature rewrite and keep the signatures stored at version
            // 22.
            if (!App.IS_DEBUG) {
                MediaDatabase.companion.updateSignatures(db);
            }
        }
    }

    public static final class Migration23To24 extends Migration {
        public Migration23To24(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // Maps each table to its date columns holding text timestamps, which this migration
            // turns into epoch milliseconds.
            Map<String, String[]> map = MapsKt.mapOf(TuplesKt.to("Media", new String[]{"DateAdded", "LastPlayDate"}), TuplesKt.to("Albums", new String[]{"DateAdded", "ArtworkLocalSearchDate", "ArtworkOnlineSearchDate"}), TuplesKt.to("Artists", new String[]{"DateAdded", "ArtworkSearchDate", "BiographySearchDate"}), TuplesKt.to("Composers", new String[]{"DateAdded"}), TuplesKt.to("Genres", new String[]{"DateAdded"}), TuplesKt.to("Artwork", new String[]{"DateModified"}));
            long currentTimeMillis = System.currentTimeMillis();
            // Convert date columns to epoch milliseconds
            for (String table : map.keySet()) {
                for (String column : map.get(table)) {
                    // strftime('%s', value, 'utc') reads the text as local time and gives UTC
                    // seconds, and the factor 1000 turns them into milliseconds. Text it cannot
                    // parse yields NULL, which IFNULL replaces with the migration's start time.
                    // The WHERE clause leaves NULL cells untouched.
                    String sql = "UPDATE " + table + " SET " + column + "=IFNULL(strftime('%s'," + column + ",'utc')*1000," + currentTimeMillis + ") WHERE " + column + " IS NOT NULL;";
                    db.execSQL(sql);
                }
            }
            // With writable_schema on, the stored CREATE TABLE text in sqlite_master is edited in
            // place. Declared DATETIME columns then read as INTEGER and Collections.RemoteId as
            // TEXT, without rebuilding any table.
            db.execSQL("PRAGMA writable_schema = 1;");
            db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'DATETIME', 'INTEGER') WHERE type = 'table' AND sql LIKE '%DATETIME%';");
            db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'RemoteId INTEGER', 'RemoteId TEXT') WHERE type = 'table' AND name = 'Collections' AND sql LIKE '%RemoteId INTEGER%';");
            db.execSQL("PRAGMA writable_schema = 0;");
            // Commit and leave the transaction so VACUUM can run, then start a new one
            db.setTransactionSuccessful();
            db.endTransaction();
            try {
                db.execSQL("VACUUM;");
            } finally {
                // The finally reopens a transaction even if VACUUM throws, because Room ends the
                // transaction it wrapped around migrate after this method returns.
                db.beginTransaction();
            }
        }
    }

    public static final class Migration24To25 extends Migration {
        public Migration24To25(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            db.execSQL("ALTER TABLE Media ADD COLUMN FileName TEXT");
            // Each row's file name comes from RemotePath when present, otherwise from LocalPath.
            Cursor cursor = db.query("SELECT _id,IFNULL(RemotePath,LocalPath) FROM Media");
            // The outer loop runs once: the inner loop drains the cursor, then the cursor is
            // closed and the method returns.
            while (true) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    if (path != null) {
                        // The name is whatever follows the last slash, so a path ending in
                        // /music/song.mp3 gives song.mp3, and a path without a slash is kept
                        // whole. Rows with neither path keep a NULL FileName.
                        int idx = path.lastIndexOf('/');
                        ContentValues values = new ContentValues();
                        String fileName = path.substring(idx == -1 ? 0 : 1 + idx);
                        Intrinsics.checkNotNullExpressionValue(fileName, "this as java.lang.String).substring(startIndex)");
                        values.put("FileName", fileName);
                        Unit unit = Unit.INSTANCE;
                        db.update("Media", 0, values, "_id=?", new Long[]{Long.valueOf(cursor.getLong(0))});
                    }
                }
                cursor.close();
                return;
            }
        }
    }

    public static final class Migration25To26 extends Migration {
        public Migration25To26(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            db.execSQL("ALTER TABLE Artwork ADD COLUMN Signature TEXT");
            // Existing artwork rows start with a NULL Signature, and the index serves lookups on
            // that column.
            db.execSQL("CREATE INDEX ArtworkSignatureIndex ON Artwork(Signature)");
        }
    }

    public static final class Migration26To27 extends Migration {
        public Migration26To27(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // Existing rows in all three tables start with a NULL Flags value.
            db.execSQL("ALTER TABLE Media ADD COLUMN Flags INTEGER");
            db.execSQL("ALTER TABLE Albums ADD COLUMN Flags INTEGER");
            db.execSQL("ALTER TABLE Artists ADD COLUMN Flags INTEGER");
        }
    }
}
