/*
 * Transaction that deletes album rows matching a caller-supplied selection and logs the count. It
 * then rebuilds the provider's cached album keys and album name map from the database and notifies
 * observers of the album URI.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DeleteAlbums extends NGMediaProvider.Transaction {
    public DeleteAlbums(NGMediaProvider mediaProvider, String name, String selection) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.selection = selection;
    }

    @Override
    public void execute(SupportSQLiteDatabase database) {
        long count = database.delete("Albums", selection, null);
        NGMediaProvider.logger.info("deleted " + count + " album records");

        synchronized (mediaProvider.albumKeys) {
            // Both caches are reloaded after the delete so they no longer hold removed albums.
            mediaProvider.albumKeys = mediaProvider.loadAlbumKeys(database);
            mediaProvider.albumNames = mediaProvider.loadNameMap(database, "Albums");
        }

        mediaProvider.notifyChange(NGMediaStore.Album.CONTENT_URI);
    }

    public final NGMediaProvider mediaProvider;
    public final String selection;
}
