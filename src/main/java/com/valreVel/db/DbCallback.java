/*
 * Room lifecycle callback for the media database, registered by
 * MediaDatabase.companion.getDatabase. On first creation it records that the database is new and
 * seeds the smart collections. On every open it runs an asset SQL script. For a database that
 * already existed, it then starts the background ratings upload, and the offline cache if
 * downloads are enabled. Finally it notifies MediaLibraryService.controller.
 */
package com.valreVel.db;

import android.content.Context;

import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.util.SQLiteUtils;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;
import unnamed.BackgroundRunner;
import unnamed.ViewUtils;

public final class DbCallback extends RoomDatabase.Callback {
    // Set when the database was created rather than opened from an existing file
    public boolean created;
    public final Context context;

    public DbCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        this.created = true;
        MediaDatabase.companion.insertSmartCollections(this.context, db);
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // The script runs on every open, for both fresh and existing databases.
        SQLiteUtils.executeAssetScript(this.context, db, "sql/media_v1.sql");
        // Room calls onCreate before onOpen for a fresh database, so this branch runs only when
        // the file existed before this process opened it.
        if (!this.created) {
            BackgroundRunner.run(new RatingsUploadAction(this.context));
            if (SettingsUtils.isDownloadEnabled(this.context)) {
                DownloadService.startOfflineCache(this.context);
            }
        }
        if (ViewUtils.isAvailable(this.context)) {
            MediaLibraryService.controller.onDatabaseOpened(this.context, this.created);
        }
    }
}
