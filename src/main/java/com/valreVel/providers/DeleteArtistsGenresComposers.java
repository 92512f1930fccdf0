/*
 * Transaction that deletes rows from up to three tables, Artists, Genres and Composers, each
 * driven by its own selection; a null selection skips that table. For each table it processes, it
 * logs the deleted count, reloads that table's name cache on the provider and notifies the related
 * content URI. Caches and listeners therefore change only for tables actually touched.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DeleteArtistsGenresComposers extends NGMediaProvider.Transaction {
    public DeleteArtistsGenresComposers(NGMediaProvider mediaProvider, String name, String artistSelection, String genreSelection, String composerSelection) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.artistWhere = artistSelection;
        this.genreWhere = genreSelection;
        this.composerWhere = composerSelection;
    }

    @Override
    public void execute(SupportSQLiteDatabase database) {
        // count is reused for each table's log line and holds only the latest table's result.
        long count = 0;

        if (artistWhere != null) {
            count = database.delete("Artists", artistWhere, null);
            NGMediaProvider.logger.info( "deleted " + count + " artist records");

            synchronized (mediaProvider.artistIds) {
                // The cache is rebuilt from the table after the delete rather than edited in
                // place.
                mediaProvider.artistIds = mediaProvider.loadNameMap(database, "Artists");
            }

            // Artist deletions are announced on the album-artists URI.
            mediaProvider.notifyChange(NGMediaStore.Artist.ALBUM_ARTISTS_URI);
        }

        if (genreWhere != null) {
            count = database.delete("Genres", genreWhere, null);
            NGMediaProvider.logger.info( "deleted " + count + " genre records");

            synchronized (mediaProvider.genreIds) {
                mediaProvider.genreIds = mediaProvider.loadNameMap(database, "Genres");
            }

            mediaProvider.notifyChange(NGMediaStore.Genre.CONTENT_URI);
        }

        if (composerWhere != null) {
            count = database.delete("Composers", composerWhere, null);
            NGMediaProvider.logger.info( "deleted " + count + " composer records");

            synchronized (mediaProvider.composerIds) {
                mediaProvider.composerIds = mediaProvider.loadNameMap(database, "Composers");
            }

            mediaProvider.notifyChange(NGMediaStore.Composer.CONTENT_URI);
        }
    }

    public final NGMediaProvider mediaProvider;
    public final String artistWhere;
    public final String genreWhere;
    public final String composerWhere;
}
