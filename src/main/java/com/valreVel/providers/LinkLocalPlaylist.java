/*
 * Transaction that links an existing local playlist, stored as a Collections row, to a cloud
 * playlist. It writes the remote id onto that row and copies the cloud playlist's name and dates
 * over the local values.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import unnamed.CloudPlaylist;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class LinkLocalPlaylist extends NGMediaProvider.Transaction {
    public LinkLocalPlaylist(NGMediaProvider mediaProvider, String name, String remoteId, CloudPlaylist playlist, long collectionId) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.remoteId = remoteId;
        this.playlist = playlist;
        this.collectionId = collectionId;
    }
    @Override
    public void execute(SupportSQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("RemoteId", remoteId);
        values.put("Name", playlist.name);
        // The cloud name serves as both the display name and the sort name.
        values.put("SortName", playlist.name);
        values.put("DateAdded", playlist.dateCreated);
        values.put("DateModified", playlist.dateModified);

        int count = database.update("Collections",
                0,
                values,
                "_id=?",
                new String[]{ String.valueOf(collectionId) });

        // A zero count means no row has that _id; this is only logged at debug level and the
        // transaction goes on without failing.
        if (count == 0)
            NGMediaProvider.logger.debug("error linking local playlist: " + playlist.name);
    }
    public final NGMediaProvider mediaProvider;
    public final String remoteId;
    public final CloudPlaylist playlist;
    public final long collectionId;
}
