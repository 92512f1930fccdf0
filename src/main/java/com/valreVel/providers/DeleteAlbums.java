package com.valreVel.providers;

import unnamed.SqlDatabase;

public class DeleteAlbums extends NGMediaProvider.Transaction {
    public DeleteAlbums(NGMediaProvider mediaProvider, String name, String selection) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.selection = selection;
    }

    @Override
    public void execute(SqlDatabase database) {
        long count = database.delete("Albums", selection, null);
        NGMediaProvider.getLog().info("deleted " + count + " album records");

        // Both album keys and album names are rebuilt from the database under the current key
        // map's lock.
        synchronized (NGMediaProvider.getAlbumKeys(mediaProvider)) {
            NGMediaProvider.setAlbumKeys(mediaProvider, NGMediaProvider.loadAlbumKeysFor(mediaProvider, database));
            NGMediaProvider.setAlbumNames(mediaProvider, NGMediaProvider.loadNameMapFor(mediaProvider, database, "Albums"));
        }

        // Observers are notified only after the caches have been rebuilt.
        NGMediaProvider.notifyUriChangedFor(mediaProvider, NGMediaStore.Album.contentUri);
    }

    public final NGMediaProvider mediaProvider;
    public final String selection;
}
