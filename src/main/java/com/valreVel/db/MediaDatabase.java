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

import unnamed.MediaDao;
import unnamed.SupportSQLiteDatabase;
import unnamed.MediaDao2;
import unnamed.StringsKt;
import unnamed.AppPreferences;
import unnamed.SupportSQLiteQueryBuilder;
import unnamed.GenreDao;
import unnamed.Migration;
import unnamed.ByteEncoding;
import unnamed.DefaultConstructorMarker;
import unnamed.Intrinsics;
import unnamed.ArtistDao;
import unnamed.Room;
import unnamed.Task;
import unnamed.ComposerDao;
import unnamed.PremiumUtils;
import unnamed.RoomDatabase;
import unnamed.Unit;
import unnamed.RatingPlayCount;
import unnamed.AlbumDao;
import unnamed.ArtworkDao;
import unnamed.CollectionDao;
import unnamed.CollectionMediaDao;
import unnamed.MapsKt;
import unnamed.FirebaseUser;
import unnamed.SetOptions;
import unnamed.CollectionReference;
import unnamed.TuplesKt;
import unnamed.MediaInfoDao;

/**
 * Room database for the media library. Schema changes from version 20 to 27 are made by the nested
 * MigrationNToM classes, one version step each.
 */
public abstract class MediaDatabase extends RoomDatabase {
    public static MediaDatabase instance;
    public static final Companion companion = new Companion(null);
    public static final String TAG = "MediaDatabase";
    /**
     * Each migration covers exactly one step, so the chain 20→21→…→27 must stay unbroken for every
     * older version to reach 27.
     */
    public static final Migration20To21 MIGRATION_20_21 = new Migration20To21(20, 21);
    public static final Migration21To22 MIGRATION_21_22 = new Migration21To22(21, 22);
    public static final Migration22To23 MIGRATION_22_23 = new Migration22To23(22, 23);
    public static final Migration23To24 MIGRATION_23_24 = new Migration23To24(23, 24);
    public static final Migration24To25 MIGRATION_24_25 = new Migration24To25(24, 25);
    public static final Migration25To26 MIGRATION_25_26 = new Migration25To26(25, 26);
    public static final Migration26To27 MIGRATION_26_27 = new Migration26To27(26, 27);
    public static final long[] smartCollectionIds;
    public static final int[] smartCollectionNames;
    public static final String ratingsSavedKey;

    public abstract MediaDao getMediaDao();

    public abstract ComposerDao getComposerDao();

    public abstract GenreDao getGenreDao();

    public abstract MediaDao2 getMediaDao2();

    public abstract ArtistDao getArtistDao2();

    public abstract CollectionMediaDao getCollectionMediaDao();

    public abstract MediaInfoDao getMediaInfoDao();

    public abstract AlbumDao getAlbumDao();

    public abstract CollectionDao getCollectionDao();

    public abstract ArtworkDao getArtworkDao();

    static {
        // Fixed negative ids keep the smart collections apart from rows with auto-assigned ids,
        // which start at 1. This array is parallel to smartCollectionNames: same length, same
        // order.
        long[] ids = {-2, -3, -4};
        smartCollectionIds = ids;
        smartCollectionNames = new int[]{R.string.recently_added, R.string.most_played, R.string.top_rated};
        // Preference key marking that ratings were already uploaded once. Changing it makes every
        // premium user upload again.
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
         * Synchronized so that callers racing on first use build only one instance. Later calls
         * return the cached static instance.
         */
        public final synchronized MediaDatabase getDatabase(Context context) {
            Intrinsics.f(context, "context");
            if (MediaDatabase.getInstance() == null) {
                // Built from the application context so the static instance holds no shorter-lived
                // context.
                MediaDatabase.setInstance((MediaDatabase) Room.a(context.getApplicationContext(), MediaDatabase.class, "MediaDatabase.sqlite").a(new DbCallback(context)).b(MediaDatabase.getMigration20To21(), MediaDatabase.getMigration21To22(), MediaDatabase.getMigration22To23(), MediaDatabase.getMigration23To24(), MediaDatabase.getMigration24To25(), MediaDatabase.getMigration25To26(), MediaDatabase.getMigration26To27()).d());
            }
            MediaDatabase database = MediaDatabase.getInstance();
            Intrinsics.c(database);
            return database;
        }

        /**
         * Inserts one Collections row per smart collection id. Names are looked up by the same
         * index, so the two arrays must line up.
         */
        public final void insertSmartCollections(Context context, SupportSQLiteDatabase db) {
            Intrinsics.f(context, "context");
            Intrinsics.f(db, "db");
            db.i();
            try {
                long currentTimeMillis = System.currentTimeMillis();
                int size = MediaDatabase.getSmartCollectionIds().length;
                for (int i = 0; i < size; i++) {
                    long plId = MediaDatabase.getSmartCollectionIds()[i];
                    ContentValues values = new ContentValues();
                    values.put("_id", Long.valueOf(plId));
                    values.put("Name", context.getString(MediaDatabase.getSmartCollectionNames()[i]));
                    // The leading space gives, e.g., " -2". Under binary comparison it sorts ahead
                    // of names that start with a letter or digit.
                    values.put("SortName", Intrinsics.l(" ", Long.valueOf(plId)));
                    values.put("Type", Integer.valueOf(NGMediaStore.PlaylistType.Smart.getValue()));
                    values.put("DateAdded", Long.valueOf(currentTimeMillis));
                    values.put("DateModified", Long.valueOf(currentTimeMillis));
                    db.u0("Collections", 0, values);
                }
                db.q();
            } catch (Exception e) {
                Log.e(MediaDatabase.getTag(), "error inserting smart collections", e);
            } finally {
                db.t();
            }
        }

        /**
         * Runs only for premium users, and only until the saved flag is set. With no signed-in
         * user it returns without setting the flag, so the next call tries again.
         */
        public final void uploadRatings(Context context) {
            if (PremiumUtils.isPremium(context)) {
                if (!AppPreferences.getBoolean(context, MediaDatabase.getRatingsSavedKey(), false)) {
                    FirebaseUser mUser = FirebaseAuth.getInstance().i();

                    if (mUser == null) {
                        return;
                    }
                    try {
                        List<RatingPlayCount> ratings = getDatabase(context).getMediaDao2().getRatingPlayCounts();
                        CollectionReference mediaRef = FirebaseFirestore.e().a("users").F(mUser.t0()).f("media");
                        Intrinsics.e(mediaRef, "getInstance().collection\u2026.uid).collection(\"media\")");
                        for (RatingPlayCount rating : ratings) {
                            // Rows with both rating and play count at zero are not sent.
                            if (!(rating.getRating() == 0 && rating.getPlayCount() == 0)) {
                                Map<String, Object> values = new LinkedHashMap<>();
                                // Only positive values are put in the map. A zero field is left
                                // out of the write rather than sent as 0.
                                if (rating.getRating() > 0) {
                                    values.put("r", Integer.valueOf(rating.getRating()));
                                }
                                if (rating.getPlayCount() > 0) {
                                    values.put("pc", Long.valueOf(rating.getPlayCount()));
                                }
                                // Each media id becomes its own document under users/<uid>/media.
                                // The write completes asynchronously.
                                mediaRef.F(rating.getId()).u(values, SetOptions.c()).c(task -> onRatingSaved(task));
                            }
                        }
                        // Set once all writes are queued, not when they succeed. A failed write is
                        // only logged in onRatingSaved and is never retried.
                        AppPreferences.putBoolean(context, MediaDatabase.getRatingsSavedKey(), true);
                    } catch (Exception e) {
                        Log.e(MediaDatabase.getTag(), "error uploading ratings", e);
                    }
                }
            }
        }

        public static final void onRatingSaved(Task task) {
            Intrinsics.f(task, "task");
            if (!task.t()) {
                Log.e(MediaDatabase.getTag(), "error saving rating", task.o());
            }
        }

        /**
         * Recomputes the signature of every audio MediaInfo row. Where it changed, it is written
         * to Media by id and to Collection_Media by the old value.
         */
        public final void updateSignatures(SupportSQLiteDatabase db) {
            long trackNumber;
            Cursor c = db.w(SupportSQLiteQueryBuilder.c("MediaInfo").d(new String[]{"_id", "Signature", "Title", "ArtistName", "AlbumName", "TrackNumber"}).k(Intrinsics.l("Type=", Integer.valueOf(NGMediaStore.MediaType.Audio.getValue())), null).e());
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String signature = c.getString(1);
                String title = c.getString(2);
                String artist = c.getString(3);
                String album = c.getString(4);
                if (c.isNull(5)) {
                    trackNumber = 0;
                } else {
                    // Only the last three digits are kept: a stored 2005 becomes 5, and null
                    // becomes 0.
                    trackNumber = c.getLong(5) % 1000;
                }
                // Signature source: "A|title|artist|album|track", lower-cased
                StringBuilder sb = new StringBuilder();
                sb.append("A|");
                Intrinsics.e(title, "title");
                String lowerCase = title.toLowerCase();
                Intrinsics.e(lowerCase, "this as java.lang.String).toLowerCase()");
                sb.append(lowerCase);
                sb.append("|");
                String artistPart;
                if (TextUtils.isEmpty(artist)) {
                    artistPart = "<unknown>";
                } else {
                    Intrinsics.e(artist, "artist");
                    String lowerCase2 = artist.toLowerCase();
                    Intrinsics.e(lowerCase2, "this as java.lang.String).toLowerCase()");
                    artistPart = lowerCase2;
                }
                sb.append(artistPart);
                sb.append("|");
                String albumPart;
                if (TextUtils.isEmpty(album)) {
                    albumPart = "<unknown>";
                } else {
                    Intrinsics.e(album, "album");
                    String lowerCase3 = album.toLowerCase();
                    Intrinsics.e(lowerCase3, "this as java.lang.String).toLowerCase()");
                    albumPart = lowerCase3;
                }
                sb.append(albumPart);
                sb.append("|");
                sb.append(trackNumber);
                String sig;
                try {
                    StringBuilder stringBuilder = sb;
                    String sigData = stringBuilder.toString();
                    Intrinsics.e(sigData, "sb.toString()");
                    Charset charset = Charset.forName("UTF-8");
                    Intrinsics.e(charset, "forName(charsetName)");
                    byte[] encoded = sigData.getBytes(charset);
                    Intrinsics.e(encoded, "this as java.lang.String).getBytes(charset)");
                    // e.g. title "Song", empty artist, album "X", track 3 gives
                    // "A|song|<unknown>|x|3" before encoding.
                    sig = ByteEncoding.encode(encoded);
                } catch (Exception e) {
                    Log.d(MediaDatabase.getTag(), "encoding error", e);
                    // A row that fails to encode keeps its old signature, and the loop moves on.
                    continue;
                }
                // Unchanged signatures cause no writes.
                if (!Intrinsics.a(sig, signature)) {
                    ContentValues values = new ContentValues();
                    values.put("Signature", sig);
                    try {
                        db.k0("Media", 0, values, "_id=?", new Long[]{Long.valueOf(id)});
                        // Collection entries are matched by the old signature, so playlist
                        // membership follows the track.
                        db.k0("Collection_Media", 0, values, "Signature=?", new String[]{signature});
                    } catch (SQLiteConstraintException e2) {
                        Log.e(MediaDatabase.getTag(), "error updating signature", e2);
                    }
                }
            }
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public static final class Migration20To21 extends Migration {
        public Migration20To21(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void a(SupportSQLiteDatabase db) {
            Intrinsics.f(db, "db");
            SQLiteUtils.addColumnIfMissing(db, "Media", "RemotePath", "TEXT");
        }
    }

    public static final class Migration21To22 extends Migration {
        public Migration21To22(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void a(SupportSQLiteDatabase db) {
            Intrinsics.f(db, "db");
            SQLiteUtils.addColumnIfMissing(db, "Collections", "RemoteId", "TEXT");
        }
    }

    public static final class Migration22To23 extends Migration {
        public Migration22To23(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void a(SupportSQLiteDatabase db) {
            Intrinsics.f(db, "db");
            // Debug builds skip recomputing signatures in this step.
            if (!App.IS_DEBUG) {
                Companion.access$updateSignatures(MediaDatabase.companion, db);
            }
        }
    }

    public static final class Migration23To24 extends Migration {
        public Migration23To24(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void a(SupportSQLiteDatabase db) {
            Intrinsics.f(db, "db");
            // Tables and their date columns that are changed from date text to epoch milliseconds.
            Map<String, String[]> map = MapsKt.e(TuplesKt.a("Media", new String[]{"DateAdded", "LastPlayDate"}), TuplesKt.a("Albums", new String[]{"DateAdded", "ArtworkLocalSearchDate", "ArtworkOnlineSearchDate"}), TuplesKt.a("Artists", new String[]{"DateAdded", "ArtworkSearchDate", "BiographySearchDate"}), TuplesKt.a("Composers", new String[]{"DateAdded"}), TuplesKt.a("Genres", new String[]{"DateAdded"}), TuplesKt.a("Artwork", new String[]{"DateModified"}));
            long currentTimeMillis = System.currentTimeMillis();
            // Convert date columns to epoch milliseconds
            for (String table : map.keySet()) {
                for (String column : map.get(table)) {
                    // strftime('%s', …, 'utc') reads the stored value as local time and gives
                    // seconds. For example, 10 seconds gives 10000 ms. Values it cannot parse fall
                    // back to the current time, and NULLs stay NULL.
                    String sql = "UPDATE " + table + " SET " + column + "=IFNULL(strftime('%s'," + column + ",'utc')*1000," + currentTimeMillis + ") WHERE " + column + " IS NOT NULL;";
                    db.G(sql);
                }
            }
            // Rewrites the declared column types in sqlite_master in place, with no table rebuild.
            // Stored values are not touched by these statements.
            db.G("PRAGMA writable_schema = 1;");
            db.G("UPDATE sqlite_master SET sql = replace(sql, 'DATETIME', 'INTEGER') WHERE type = 'table' AND sql LIKE '%DATETIME%';");
            // Only a Collections declaration that still reads "RemoteId INTEGER" is changed to
            // TEXT.
            db.G("UPDATE sqlite_master SET sql = replace(sql, 'RemoteId INTEGER', 'RemoteId TEXT') WHERE type = 'table' AND name = 'Collections' AND sql LIKE '%RemoteId INTEGER%';");
            db.G("PRAGMA writable_schema = 0;");
            // Commit and leave the transaction so VACUUM can run, then start a new one
            db.q();
            db.t();
            try {
                db.G("VACUUM;");
            } finally {
                db.i();
            }
        }
    }

    public static final class Migration24To25 extends Migration {
        public Migration24To25(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void a(SupportSQLiteDatabase db) {
            Intrinsics.f(db, "db");
            db.G("ALTER TABLE Media ADD COLUMN FileName TEXT");
            // RemotePath wins over LocalPath. Rows where both are null are skipped and keep a null
            // FileName.
            Cursor cursor = db.q0("SELECT _id,IFNULL(RemotePath,LocalPath) FROM Media");
            while (true) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    if (path != null) {
                        int idx = StringsKt.K(path, '/', 0, false, 6, null);
                        ContentValues values = new ContentValues();
                        // With idx -1 the whole path is kept. Otherwise only the text after
                        // position idx is stored.
                        String fileName = path.substring(idx == -1 ? 0 : 1 + idx);
                        Intrinsics.e(fileName, "this as java.lang.String).substring(startIndex)");
                        values.put("FileName", fileName);
                        Unit unit = Unit.INSTANCE;
                        db.k0("Media", 0, values, "_id=?", new Long[]{Long.valueOf(cursor.getLong(0))});
                    }
                }
                return;
            }
        }
    }

    public static final class Migration25To26 extends Migration {
        public Migration25To26(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void a(SupportSQLiteDatabase db) {
            Intrinsics.f(db, "db");
            // The index lets Artwork be looked up by signature. New rows start with a null
            // Signature.
            db.G("ALTER TABLE Artwork ADD COLUMN Signature TEXT");
            db.G("CREATE INDEX ArtworkSignatureIndex ON Artwork(Signature)");
        }
    }

    public static final class Migration26To27 extends Migration {
        public Migration26To27(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void a(SupportSQLiteDatabase db) {
            Intrinsics.f(db, "db");
            db.G("ALTER TABLE Media ADD COLUMN Flags INTEGER");
            db.G("ALTER TABLE Albums ADD COLUMN Flags INTEGER");
            db.G("ALTER TABLE Artists ADD COLUMN Flags INTEGER");
        }
    }
}
