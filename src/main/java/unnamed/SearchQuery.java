/*
 * Sorts a play-from-search request into exactly one case, any, genre, artist, album, song or
 * unstructured, in the constructor, from the query text and the MediaStore focus extra. Callers
 * read the public flags to pick a case and the string fields for its search terms.
 */
package unnamed;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * A play-from-search request: the spoken query and the focus (artist, album, genre, song) with
 * its fields from the extras. A null or empty query asks for any music.
 */
public final class SearchQuery {
    public final String query;
    /**
     * Set only for a null or empty query; then every other flag stays false and every field stays
     * null.
     */
    public boolean isAny;
    /**
     * Set when the extras name no known focus, including when extras are null.
     */
    public boolean isUnstructured;
    public boolean isGenreFocus;
    public boolean isArtistFocus;
    public boolean isAlbumFocus;
    public boolean isSongFocus;
    public String genre;
    public String artist;
    public String album;
    public String song;

    public SearchQuery(String query, Bundle extras) {
        this.query = query;
        if (TextUtils.isEmpty(query)) {
            isAny = true;
            // Returning here means extras are never read for an empty query.
            return;
        }
        // When focus is non-null, extras came from a non-null bundle, so the getString calls in
        // the branches below cannot see null extras.
        String focus = extras == null ? null : extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        if (MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE.equals(focus)) {
            isGenreFocus = true;
            genre = extras.getString("android.intent.extra.genre");
            // Genre falls back to the spoken query. The artist, album and song branches have no
            // such fallback, so their fields can stay null even with the focus flag set.
            if (TextUtils.isEmpty(genre))
                genre = query;
        } else if (MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus)) {
            isArtistFocus = true;
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus)) {
            isAlbumFocus = true;
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(focus)) {
            isSongFocus = true;
            song = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else {
            isUnstructured = true;
        }
    }
}
