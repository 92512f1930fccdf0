package com.valreVel.providers;

import unnamed.SqlDatabase;

public class DeleteArtistsGenresComposers extends NGMediaProvider.Transaction {
    public DeleteArtistsGenresComposers(NGMediaProvider mediaProvider, String name, String artistSelection, String genreSelection, String composerSelection) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.artistWhere = artistSelection;
        this.genreWhere = genreSelection;
        this.composerWhere = composerSelection;
    }

    @Override
    public void execute(SqlDatabase database) {
        // One counter is reused for each table's log line.
        long count = 0;

        // A null selection skips that table entirely. Each table's cache is reloaded and its URI
        // notified only when that table was processed.
        if (artistWhere != null) {
            count = database.delete("Artists", artistWhere, null);
            NGMediaProvider.getLog().info( "deleted " + count + " artist records");

            synchronized (NGMediaProvider.getArtistIds(mediaProvider)) {
                // The artist map is reloaded from the whole table, not patched with the deleted
                // rows.
                NGMediaProvider.setArtistIds(mediaProvider, NGMediaProvider.loadNameMapFor(mediaProvider, database, "Artists"));
            }

            // Artist deletions are announced on the album-artists URI.
            NGMediaProvider.notifyUriChangedFor(mediaProvider, NGMediaStore.Artist.albumArtistsUri);
        }

        if (genreWhere != null) {
            count = database.delete("Genres", genreWhere, null);
            NGMediaProvider.getLog().info( "deleted " + count + " genre records");

            synchronized (NGMediaProvider.getGenreIds(mediaProvider)) {
                NGMediaProvider.setGenreIds(mediaProvider, NGMediaProvider.loadNameMapFor(mediaProvider, database, "Genres"));
            }

            NGMediaProvider.notifyUriChangedFor(mediaProvider, NGMediaStore.Genre.contentUri);
        }

        if (composerWhere != null) {
            count = database.delete("Composers", composerWhere, null);
            NGMediaProvider.getLog().info( "deleted " + count + " composer records");

            synchronized (NGMediaProvider.getComposerIds(mediaProvider)) {
                NGMediaProvider.setComposerIds(mediaProvider, NGMediaProvider.loadNameMapFor(mediaProvider, database, "Composers"));
            }

            NGMediaProvider.notifyUriChangedFor(mediaProvider, NGMediaStore.Composer.contentUri);
        }
    }

    public final NGMediaProvider mediaProvider;
    public final String artistWhere;
    public final String genreWhere;
    public final String composerWhere;
}
