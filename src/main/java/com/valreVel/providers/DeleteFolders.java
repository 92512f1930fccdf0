package com.valreVel.providers;

import unnamed.SqlDatabase;

public class DeleteFolders extends NGMediaProvider.Transaction {
    public DeleteFolders(NGMediaProvider mediaProvider, String name, String selection) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.selection = selection;
    }

    @Override
    public void execute(SqlDatabase database) {
        database.delete("Folders", selection, null);

        // The whole folder-id cache is cleared, whatever the selection matched. The map itself
        // serves as the lock.
        synchronized (NGMediaProvider.getFolderIds(mediaProvider)) {
            NGMediaProvider.getFolderIds(mediaProvider).clear();
        }
    }

    public final NGMediaProvider mediaProvider;
    public final String selection;
}
