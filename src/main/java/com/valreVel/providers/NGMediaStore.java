/*
 * Defines the content URIs, stored enum codes and collated sort orders for a media library
 * provider, and adapts that library to MediaDomain. The authority is picked once from the App
 * build flags, and every URI helper and the fileUri prefix is built from it. Domain.getItem
 * queries one media row through the ContentResolver and turns it into a MediaItem2 carrying
 * MediaMetadataCompat. The play count, bookmark, position and rating methods call MediaDao2
 * directly and do not go through the provider. The enums persist their getValue() codes, and
 * getItem maps a stored source type back by array position, so declaration order matters.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.db.MediaDatabase;

import java.io.File;

import unnamed.MediaDao2;
import unnamed.MediaDomain;
import unnamed.MediaItem2;
import unnamed.MetadataHelper;
import unnamed.PlayStatsSync;

/**
 * Static holder for provider constants and helpers; it has no instance state, and every nested
 * contract class only builds strings and Uris from the chosen authority.
 */
public final class NGMediaStore {

    private static final String TAG = "NGMediaStore";

    /**
     * Picks one of four authorities from two flags: IS_DEBUG selects the "dt" prefix over "ng",
     * and IS_RELEASE adds "p" (debug plus release gives "dtpmedia", neither gives "ngmedia").
     */
    public static final String authority = App.IS_DEBUG ? (App.IS_RELEASE ? "dtpmedia" : "dtmedia") : (App.IS_RELEASE ? "ngpmedia" : "ngmedia");
    public static final String baseUri = ContentResolver.SCHEME_CONTENT + "://" + authority;
    public static final String rootUri = baseUri + "/";
    public static String getRootUri() { return rootUri; }

    /**
     * Prefix for artwork file URIs; getItem appends a local path to it directly, so an absolute
     * path such as "/x/a.jpg" becomes rootUri + "file/x/a.jpg".
     */
    public static final String fileUri = rootUri + "file";

    /**
     * Each getValue() equals the constant's position in declaration order, and getItem relies on
     * this when it indexes values() with a stored int, so new constants must be appended with the
     * next value.
     */
    public enum SourceType {
        Local(0),
        Dropbox(1),
        OneDrive(2),
        GoogleDrive(3),
        Web(4)
        ;

        private final int val;
        SourceType(int val) { this.val = val; }
        public final int getValue() { return val; }

        /**
         * Returns a new array on each call, listing the constants in declaration order, so callers
         * may modify it.
         */
        public static SourceType[] all() {
            return new SourceType[] {Local, Dropbox, OneDrive, GoogleDrive, Web};
        }
    }

    public enum PlaylistType {
        Normal(0),
        Smart(1)
        ;

        private final int val;
        PlaylistType(int val) { this.val = val; }
        public final int getValue() { return val; }
        public static PlaylistType[] all() {
            return new PlaylistType[] {Normal, Smart};
        }
    }

    /**
     * Codes are stored as ints and run 0 to 14 in declaration order; getItem publishes the raw
     * stored value, so existing codes must not be renumbered.
     */
    public enum AudioCodec {
        Unknown(0),
        Mp3(1),
        Aac(2),
        Alac(3),
        Vorbis(4),
        Flac(5),
        Pcm(6),
        WmaV1(7),
        WmaV2(8),
        WmaPro(9),
        WmaLossless(10),
        Opus(11),
        Dts(12),
        Ac3(13),
        Dsd(14),
        ;

        private final int val;
        AudioCodec(int val) { this.val = val; }
        public final int getValue() { return val; }

        public static AudioCodec[] all() {
            return new AudioCodec[] {
                    Unknown, Mp3, Aac, Alac, Vorbis, Flac, Pcm, WmaV1, WmaV2, WmaPro, WmaLossless, Opus, Dts, Ac3, Dsd
            };
        }

        /**
         * Maps a lowercase codec name by exact, case-sensitive match, so "MP3" falls through to
         * Unknown; null also yields Unknown without logging.
         */
        public static AudioCodec fromName(final String codecName) {
            if (codecName == null) {
                return AudioCodec.Unknown;
            } else if ("mp3".equals(codecName)) {
                return AudioCodec.Mp3;
            } else if ("aac".equals(codecName)) {
                return AudioCodec.Aac;
            } else if ("alac".equals(codecName)) {
                return AudioCodec.Alac;
            } else if ("vorbis".equals(codecName)) {
                return AudioCodec.Vorbis;
            } else if ("flac".equals(codecName)) {
                return AudioCodec.Flac;
            } else if (codecName.startsWith("pcm_")) {
                return AudioCodec.Pcm;
            } else if ("wmav1".equals(codecName)) {
                return AudioCodec.WmaV1;
            } else if ("wmav2".equals(codecName)) {
                return AudioCodec.WmaV2;
            } else if ("wmapro".equals(codecName)) {
                return AudioCodec.WmaPro;
            } else if ("wmalossless".equals(codecName)) {
                return AudioCodec.WmaLossless;
            } else if ("opus".equals(codecName)) {
                return AudioCodec.Opus;
            } else if ("dts".equals(codecName)) {
                return AudioCodec.Dts;
            } else if ("ac3".equals(codecName)) {
                return AudioCodec.Ac3;
            } else if (codecName.startsWith("dsd_")) {
                return AudioCodec.Dsd;
            } else {
                // Names that match nothing are logged at debug level and mapped to Unknown rather
                // than rejected.
                Log.d(TAG, "unhandled AudioCodec: " + codecName);

                return AudioCodec.Unknown;
            }
        }
    }

    public enum MediaType {
        Unknown(0),
        Video(1),
        Audio(2),
        Image(3),
        ;

        private final int val;
        MediaType(int val) { this.val = val; }

        public final int getValue() { return val; }

        public static MediaType[] all() {
            return new MediaType[] {Unknown, Video, Audio, Image};
        }
    }

    /**
     * On API 21 and later, sorting uses the UNICODE collation; older devices fall back to SQLite's
     * case-insensitive NOCASE. The chosen clause is appended to every SORT_* column below.
     */
    public static final String collate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? " COLLATE UNICODE" : " COLLATE NOCASE";
    public static String getCollate() { return collate; }

    // cached metadata for media items
    public static final class Media implements BaseColumns {
        /**
         * Each call parses a fresh Uri; CONTENT_URI caches the same value once at class
         * initialisation.
         */
        public static Uri getMediaUri() { return Uri.parse(getRootUri() + "media"); }
        public static final Uri CONTENT_URI = getMediaUri();

        public static Uri getMediaUriById(long id) { return Uri.parse(getRootUri() + "media/" + String.valueOf(id)); }

        /**
         * Each sort string is a column name with the collate clause appended, e.g. "SortTitle
         * COLLATE NOCASE" before API 21, ready for use as a query sort order.
         */
        public static final String SORT_TITLE = "SortTitle" + getCollate();
        public static final String SORT_ALBUM_NAME = "AlbumName" + getCollate();
        public static final String SORT_ARTIST_NAME = "SortArtistName" + getCollate();
        /**
         * SORT_TITLE is static, so access through a null reference resolves at compile time and
         * never throws; the default order equals SORT_TITLE.
         */
        public static final String DEFAULT_SORT_ORDER = ((Media) null).SORT_TITLE;
    }

    public static final class Folder implements BaseColumns {
        public static Uri getFoldersUri() { return Uri.parse(getRootUri() + "folder"); }
        public static final Uri CONTENT_URI = getFoldersUri();

        public static Uri getFolderUri(long id) { return Uri.parse(getRootUri() + "folder/" + String.valueOf(id)); }

        public static final String SORT_NAME = "Name" + getCollate();
        public static final String DEFAULT_SORT_ORDER = ((Folder) null).SORT_NAME;
    }

    public static final class Album implements BaseColumns {
        public static Uri getAlbumsUri() { return Uri.parse(getRootUri() + "albums"); }
        public static final Uri CONTENT_URI = getAlbumsUri();

        public static Uri getAlbumUri(long id) { return Uri.parse(getRootUri() + "albums/" + String.valueOf(id)); }

        public static final String SORT_ALBUM_NAME = "SortAlbumName" + getCollate();
        public static final String SORT_ARTIST_NAME = "SortArtistName" + getCollate();
        public static final String DEFAULT_SORT_ORDER = ((Album) null).SORT_ALBUM_NAME;
    }

    public static final class Artist implements BaseColumns {
        public static Uri getArtistsUri() { return Uri.parse(getRootUri() + "artists"); }
        public static final Uri CONTENT_URI = getArtistsUri();
        public static Uri getArtistUri(long id) { return Uri.parse(getRootUri() + "artists/" + String.valueOf(id)); }

        /**
         * Album artists have their own path under the root, separate from the artists collection
         * and its per-id URIs.
         */
        public static Uri getAlbumArtistsUri() { return Uri.parse(getRootUri() + "albumartists"); }
        public static final Uri ALBUM_ARTISTS_URI = getAlbumArtistsUri();

        public static final String SORT_ARTIST_NAME = "SortArtistName" + getCollate();
        public static final String DEFAULT_SORT_ORDER = ((Artist) null).SORT_ARTIST_NAME;
    }

    public static final class Genre implements BaseColumns {
        public static Uri getGenresUri() { return Uri.parse(getRootUri() + "genres"); }
        public static final Uri CONTENT_URI = getGenresUri();

        public static final String SORT_GENRE_NAME = "SortGenreName" + getCollate();
        public static final String DEFAULT_SORT_ORDER = ((Genre) null).SORT_GENRE_NAME;
    }

    public static final class Composer implements BaseColumns {
        public static Uri getComposersUri() { return Uri.parse(getRootUri() + "composers"); }
        public static final Uri CONTENT_URI = getComposersUri();

        public static final String SORT_COMPOSER_NAME = "SortComposerName" + getCollate();
        public static final String DEFAULT_SORT_ORDER = ((Composer) null).SORT_COMPOSER_NAME;
    }

    public static final class Collection implements BaseColumns {
        public static Uri getCollectionUri() { return Uri.parse(getRootUri() + "collection"); }
        public static final Uri CONTENT_URI = getCollectionUri();

        public static Uri getCollectionUriById(long id) { return Uri.parse(getRootUri() + "collection/" + String.valueOf(id)); }

        public static final String SORT_NAME = "SortName" + getCollate();
        public static final String DEFAULT_SORT_ORDER = ((Collection) null).SORT_NAME;

        public static final class Members {
            public static final Uri getMembersUri() { return Uri.parse(getRootUri() + "collection/members"); }
            public static final Uri CONTENT_URI = getMembersUri();

            /**
             * The collection id sits between "collection/" and "/members", e.g. id 7 gives rootUri
             * + "collection/7/members".
             */
            public static final Uri getMembersUriById(long id) { return Uri.parse(getRootUri() + "collection/" + String.valueOf(id) + "/members"); }

            /**
             * Only the prefix and suffix are checked, so both rootUri + "collection/7/members" and
             * the plain members URI rootUri + "collection/members" match, and the id part is not
             * checked to be numeric.
             */
            public static final boolean isMembersUri(final Uri uri) {
                String str = uri.toString();

                return str.startsWith(getRootUri() + "collection/") && str.endsWith("/members");
            }
        }
    }

    public static final class Video {
        public static Uri getVideoUri() { return Uri.parse(getRootUri() + "video"); }
        public static final Uri CONTENT_URI = getVideoUri();
    }

    /**
     * Ids passed to every method here must be Long values; a different type throws
     * ClassCastException, which getItem catches but the update methods do not.
     */
    public static final class Domain extends MediaDomain {
        public Domain(final Context context) { super(context); }

        /**
         * getItem reads the result columns by fixed positions 0 to 16, so reordering, inserting or
         * removing a name here silently shifts every value it reads.
         */
        public static final String PROJECTION_NAMES[] = {
                "Signature",
                "SourceType",
                "RemoteId",
                "LocalPath",
                "MimeType",
                "AudioCodec",
                "Size",
                "Title",
                "ArtistName",
                "AlbumName",
                "AlbumArtistName",
                "GenreName",
                "Duration",
                "ArtworkLocalPath",
                "AlbumArtworkLocalPath",
                "UserRating",
                "TrackNumber", // int(discNumber * 1000 + trackNumber)
        };

        /**
         * Returns null when the row is missing, when more than one row matches, or when any step
         * throws; the cursor is closed in every case.
         */
        @Override
        public MediaItem2 getItem(final Object id) {
            Cursor cursor = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                // The (long) cast unboxes id, so a non-Long id throws here and ends in the catch
                // block.
                cursor = resolver.query(Media.getMediaUriById((long) id), PROJECTION_NAMES, null, null, null);

                // Requires exactly one row, so an ambiguous or empty result yields null instead of
                // picking a row.
                if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
                    final int signatureIndex = 0;
                    final int sourceTypeIndex = 1;
                    final int remoteIdIndex = 2;
                    final int localPathIndex = 3;
                    final int mimeTypeIndex = 4;
                    final int audioCodecIndex = 5;
                    final int sizeIndex = 6;

                    final int titleIndex = 7;
                    final int artistNameIndex = 8;
                    final int albumNameIndex = 9;
                    final int albumArtistNameIndex = 10;
                    final int genreNameIndex = 11;

                    final int durationIndex = 12;
                    final int artworkLocalPathIndex = 13;
                    final int albumArtworkLocalPathIndex = 14;
                    final int userRatingIndex = 15;
                    final int trackNumberIndex = 16;

                    String signature = cursor.getString(signatureIndex);
                    int sourceTypeValue = cursor.getInt(sourceTypeIndex);
                    String remoteId = cursor.getString(remoteIdIndex);
                    String localPath = cursor.getString(localPathIndex);
                    String mimeType = cursor.getString(mimeTypeIndex);
                    int audioCodecValue = cursor.getInt(audioCodecIndex);
                    long fileSize = cursor.getLong(sizeIndex);

                    String title = cursor.getString(titleIndex);
                    String artistName = cursor.getString(artistNameIndex);
                    String albumName = cursor.getString(albumNameIndex);
                    String albumArtistName = cursor.getString(albumArtistNameIndex);
                    String genreName = cursor.getString(genreNameIndex);

                    long duration = cursor.getLong(durationIndex);
                    String artworkLocalPath = cursor.getString(artworkLocalPathIndex);
                    String albumArtworkLocalPath = cursor.getString(albumArtworkLocalPathIndex);
                    int userRating = cursor.getInt(userRatingIndex);

                    Uri localPathUri = null;
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                    // The media id has the form "class name:id", e.g.
                    // "com.valreVel.providers.NGMediaStore$Domain:42" for id 42.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", getClass().getName(), id));
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);

                    // The "<unknown>" placeholder is left out of the metadata, so that key stays
                    // absent; the same applies to album, album artist and genre.
                    if (!"<unknown>".equals(artistName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);

                    if (!"<unknown>".equals(albumName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);

                    if (!"<unknown>".equals(albumArtistName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtistName);

                    if (!"<unknown>".equals(genreName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genreName);

                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

                    // unpack track and disc
                    if (!cursor.isNull(trackNumberIndex)) {
                        // The column stores disc * 1000 + track, so 2005 unpacks to disc 2, track
                        // 5. A null column leaves both keys out, while 0 is published as disc 0,
                        // track 0.
                        final int trackCode = cursor.getInt(trackNumberIndex);
                        final int trackNum = trackCode % 1000;
                        final int discNum = trackCode / 1000;

                        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum);
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNum);
                    }

                    // artwork uris; album artwork wins as display icon
                    if (artworkLocalPath != null) {
                        // Concatenation is plain string joining, so the stored path must begin
                        // with "/" to form a proper path segment after "file".
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, fileUri + artworkLocalPath);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUri + artworkLocalPath);
                    }
                    if (albumArtworkLocalPath != null) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, fileUri + albumArtworkLocalPath);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUri + albumArtworkLocalPath);
                    }

                    RatingCompat userRatingCompat = null;
                    // Only whole ratings 1 to 5 become star ratings; 0, negative or larger stored
                    // values are published as unrated on the five-star scale.
                    if (userRating >= 1 && userRating <= 5)
                        userRatingCompat = RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, userRating);
                    else
                        userRatingCompat = RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);

                    // only add user rating if != null
                    if (userRatingCompat != null)
                        builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, userRatingCompat);

                    // The raw AudioCodec value is stored under a custom metadata key, so readers
                    // must map it back through the enum's codes.
                    MetadataHelper.putInt(builder, "android.media.metadata.CODEC_AUDIO", audioCodecValue);

                    if (!TextUtils.isEmpty(localPath)) {
                        File localPathFile = new File(localPath);
                        localPathUri = Uri.fromFile(localPathFile);

                        // use the current length of the local file
                        fileSize = localPathFile.length();
                    }

                    // values()[sourceTypeValue] works only while stored codes equal ordinals; an
                    // out-of-range code throws ArrayIndexOutOfBoundsException, which the catch
                    // below turns into a null result.
                    MediaItem2 item = new MediaItem2(context, localPathUri, SourceType.values()[sourceTypeValue], remoteId, fileSize, signature, mimeType, builder.build());
                    item.setDomain(id, this);
                    return item;
                }
            } catch (Exception e) {
                // Any failure in the query or in building the item is logged and reported to the
                // caller as null.
                Log.e(TAG, "getItem error", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return null;
        }

        /**
         * Returns whatever getDurationOf reports for the media id, going straight to the database
         * rather than through the provider.
         */
        @Override
        public long getPlayCount(Object id) {
            return MediaDatabase.companion.getDatabase(context).getMediaDao2().getDurationOf((Long) id);
        }

        /**
         * Reads the current value from getFileSize, adds one, and writes it with the current time
         * through countFiltered. It succeeds only when that call returns 1.
         */
        @Override
        public boolean incrementPlayCount(Object id) {
            MediaDao2 dao = MediaDatabase.companion.getDatabase(context).getMediaDao2();
            Long mediaId = (Long) id;
            long position = dao.getFileSize(mediaId) + 1;
            boolean updated = dao.countFiltered(mediaId.longValue(), position, System.currentTimeMillis()) == 1;
            // Notified with the new count even when the database write did not return 1.
            PlayStatsSync.Companion.onPlayCountChanged(context, dao, mediaId, position);
            return updated;
        }

        /**
         * Returns true only when countByGenre, called with the id and the position, returns 1; a
         * failing call propagates to the caller.
         */
        @Override
        public boolean setBookmark(Object id, long position) {
            return MediaDatabase.companion.getDatabase(context).getMediaDao2().countByGenre(((Long) id).longValue(), position) == 1;
        }

        /**
         * Same pattern as setBookmark, using countMedia to store the last playback position.
         */
        @Override
        public boolean setLastPosition(Object id, long position) {
            return MediaDatabase.companion.getDatabase(context).getMediaDao2().countMedia(((Long) id).longValue(), position) == 1;
        }

        /**
         * Accepts only five-star ratings and returns false without writing for any other style. An
         * unrated value is stored as 0 stars.
         */
        @Override
        public boolean setRating(Object id, RatingCompat rating) {
            if (rating.getRatingStyle() != RatingCompat.RATING_5_STARS)
                return false;

            // getStarRating is a float and the cast truncates, so 3.7 stars is stored as 3.
            int stars = rating.isRated() ? (int)rating.getStarRating() : 0;

            long mediaId = (Long) id;
            MediaDao2 dao = MediaDatabase.companion.getDatabase(context).getMediaDao2();

            // Writes the database first, then the file tag through writeRatingToFile, then
            // notifies PlayStatsSync; the last two steps run even if the database update did not
            // return 1.
            boolean updated = dao.updateRating(mediaId, stars) == 1;
            MediaDao2.QUERIES.writeRatingToFile(dao, mediaId, stars);
            PlayStatsSync.Companion.onRatingChanged(context, dao, mediaId, stars);
            return updated;
        }
    }

    /**
     * Returns true only for an exact match against a fixed list after lowercasing, so "Audiobooks"
     * matches but "Spoken Word" or "Podcast " with a trailing space do not.
     */
    public static boolean isSpokenWord(final String genreName) {
        if (genreName == null)
            return false;

        String lowerGenre = genreName.toLowerCase();

        return lowerGenre.equals("podcast")
                || lowerGenre.equals("podcasts")
                || lowerGenre.equals("audiobook")
                || lowerGenre.equals("audiobooks")
                || lowerGenre.equals("book")
                || lowerGenre.equals("books")
                || lowerGenre.equals("spoken")
                || lowerGenre.equals("book & spoken")
                || lowerGenre.equals("books & spoken")
                ;
    }
}
