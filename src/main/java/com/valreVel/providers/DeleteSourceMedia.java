/*
 * Transaction that removes every Media row belonging to one source id and signals the provider
 * only when at least one row was removed.
 */
package com.valreVel.providers;

import java.util.ArrayList;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DeleteSourceMedia extends NGMediaProvider.Transaction {
    public DeleteSourceMedia(NGMediaProvider mediaProvider, String name, long sourceId, ArrayList deletedMedia) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.sourceId = sourceId;
        this.deletedMedia = deletedMedia;
    }

    @Override
    public void execute(SupportSQLiteDatabase database) {
        int deleted = database.delete("Media",
                        "SourceId=?",
                        new String[]{String.valueOf(sourceId)});

        // With zero rows deleted nothing is signalled. Otherwise message 4 goes to the worker
        // handler, and the caller-supplied deletedMedia list is broadcast as given rather than
        // taken from the delete.
        if (deleted > 0) {
            NGMediaProvider.logger.info( "removed " + deleted + " local media items");
            mediaProvider.workerHandler.sendEmptyMessage(4);
            mediaProvider.broadcastMediaDeletedList(deletedMedia);
        }
    }

    public final NGMediaProvider mediaProvider;
    public final long sourceId;
    public final ArrayList deletedMedia;
}
