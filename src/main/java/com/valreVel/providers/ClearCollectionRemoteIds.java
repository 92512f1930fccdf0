/*
 * Transaction that clears RemoteId on every Collections row, unlinking all collections from remote
 * ids at once.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class ClearCollectionRemoteIds extends NGMediaProvider.Transaction {
    public ClearCollectionRemoteIds(NGMediaProvider mediaProvider, String name) {
        // Transaction is an inner class of NGMediaProvider, so its constructor is bound to
        // mediaProvider as the enclosing instance.
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
    }

    @Override
    public void execute(SupportSQLiteDatabase database) {
        ContentValues values = new ContentValues(1);
        values.putNull("RemoteId");
        // The 0 is the conflict-algorithm argument; the null where clause selects every row.
        database.update("Collections", 0, values, null, null);
    }

    public final NGMediaProvider mediaProvider;
}
