/*
 * Builds lists of media ids for the player by querying the media provider. Genre, album, artist
 * and search requests each become a selection, and queryMedia adds an audio-only filter before
 * running it on the media content uri. Playlists are read from their collection's members uri
 * instead. search collects its selection fragments and their arguments in matching lists, which
 * like fills.
 */
package com.valreVel.providers;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import unnamed.EpisodeQuery;
import unnamed.SearchQuery;

/**
 * Media ids for the player: the songs of a playlist, genre, album or artist, and the songs that a
 * play-from-search request names, read through the media provider.
 */
public final class MediaQueries {
    /**
     * Groups tracks by album, then track number, then title, so each album plays in order.
     */
    private static final String TRACK_ORDER = "AlbumId, TrackNumber, SortTitle";

    private MediaQueries() {}

    public static ArrayList<Long> getPlaylistMediaIds(Context context, long id) {
        return EpisodeQuery.queryIds(context, NGMediaStore.Collection.Members.getMembersUriById(id), "MediaId", null, null, null);
    }

    public static ArrayList<Long> getGenreMediaIds(Context context, long id) {
        return queryMedia(context, "GenreId=?", new String[] { String.valueOf(id) }, TRACK_ORDER);
    }

    public static ArrayList<Long> getAlbumMediaIds(Context context, long id) {
        return queryMedia(context, "AlbumId=?", new String[] { String.valueOf(id) }, "TrackNumber, SortTitle");
    }

    public static ArrayList<Long> getArtistMediaIds(Context context, long id) {
        // The same id is bound to both placeholders, which matches songs where it is the track
        // artist or the album artist.
        return queryMedia(context, "(ArtistId=? OR AlbumArtistId=?)", new String[] { String.valueOf(id), String.valueOf(id) }, TRACK_ORDER);
    }

    /** The audio that the request names by its focus; any music for an empty request. */
    public static ArrayList<Long> search(Context context, SearchQuery search) {
        // The two lists stay aligned: each "?" added to where gets its argument at the same index
        // in args.
        ArrayList<String> where = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        String order = NGMediaStore.Media.DEFAULT_SORT_ORDER;
        if (search.isGenreFocus) {
            like(where, args, "GenreName", search.genre);
        } else if (search.isArtistFocus) {
            like(where, args, "ArtistName", search.artist);
            order = TRACK_ORDER;
        } else if (search.isAlbumFocus || search.isSongFocus) {
            like(where, args, "Title", search.song);
            like(where, args, "AlbumName", search.album);
            like(where, args, "ArtistName", search.artist);
            order = TRACK_ORDER;
        } else if (search.isUnstructured) {
            where.add("(Title LIKE ? OR ArtistName LIKE ? OR AlbumName LIKE ? OR GenreName LIKE ?)");
            // One copy of the term for each of the four placeholders.
            for (int i = 0; i < 4; i++)
                args.add("%" + search.query + "%");
        }
        // An empty where, as with a genre focus whose genre is empty, leaves only the audio
        // filter, so every song is returned.
        return queryMedia(context, TextUtils.join(" AND ", where), args.toArray(new String[0]), order);
    }

    private static void like(ArrayList<String> where, ArrayList<String> args, String column, String value) {
        if (TextUtils.isEmpty(value))
            return;
        where.add(column + " LIKE ?");
        args.add("%" + value + "%");
    }

    private static ArrayList<Long> queryMedia(Context context, String where, String[] args, String order) {
        // Every query through here is limited to audio.
        String audio = "Type=" + NGMediaStore.MediaType.Audio.getValue();
        return EpisodeQuery.queryIds(context, NGMediaStore.Media.CONTENT_URI, "_id",
                TextUtils.isEmpty(where) ? audio : audio + " AND " + where, args, order);
    }
}
