/*
 * Transaction that deletes Folders rows matching the selection and then empties the provider's
 * folder id cache.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DeleteFolders extends NGMediaProvider.Transaction {
    public DeleteFolders(NGMediaProvider mediaProvider, String name, String selection) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.selection = selection;
    }

    @Override
    public void execute(SupportSQLiteDatabase database) {
        database.delete("Folders", selection, null);

        synchronized (mediaProvider.folderIds) {
            // The cache is cleared, not reloaded, so later lookups have to fill it again.
            mediaProvider.folderIds.clear();
        }
    }

    public final NGMediaProvider mediaProvider;
    public final String selection;
}
