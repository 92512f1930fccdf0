package com.valreVel.providers;

import java.util.ArrayList;

import unnamed.SqlDatabase;

public class DeleteSourceMedia extends NGMediaProvider.Transaction {
    public DeleteSourceMedia(NGMediaProvider mediaProvider, String name, long sourceId, ArrayList deletedMedia) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.sourceId = sourceId;
        this.deletedMedia = deletedMedia;
    }

    @Override
    public void execute(SqlDatabase database) {
        // Removes every Media row that belongs to this source.
        int deleted = database.delete("Media",
                        "SourceId=?",
                        new String[]{String.valueOf(sourceId)});

        // The worker message and the deletion notice are sent only when rows were removed.
        // deletedMedia is forwarded as given, not taken from this delete.
        if (deleted > 0) {
            NGMediaProvider.getLog().info( "removed " + deleted + " local media items");
            NGMediaProvider.getWorkerHandler(mediaProvider).sendEmptyMessage(4);
            NGMediaProvider.notifyMediaDeletedFor(mediaProvider, deletedMedia);
        }
    }

    public final NGMediaProvider mediaProvider;
    public final long sourceId;
    public final ArrayList deletedMedia;
}
