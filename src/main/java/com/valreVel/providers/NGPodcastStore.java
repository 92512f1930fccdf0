/*
 * Defines the content URIs of the podcast provider and turns its episode rows into playable media
 * items. The authority is fixed when the class loads, from the debug and release flags, and every
 * URI built here depends on it. Each nested class appends its own path segment to the root. Domain
 * reads and updates single episode rows through those URIs. It reads title, duration, rating and
 * artwork into a metadata record and wraps the result in a PodcastTrack. On each request,
 * PodcastTrack looks up whether the episode plays from a downloaded file or from its source URL.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.SettingsUtils;

import java.io.File;
import java.util.Map;

import unnamed.ByteEncoding;
import unnamed.EpisodeQuery;
import unnamed.IoUtils;
import unnamed.MediaDomain;
import unnamed.MediaItem2;

public final class NGPodcastStore {
	/**
	 * Picks one of four authorities from the two build flags: the debug flag chooses between the
	 * two families, and the release flag chooses the variant within that family. Every URI below
	 * is built on this value, so it must match the authority the provider is registered under.
	 */
	public static final String authority = App.IS_DEBUG == true ? (App.IS_RELEASE ? "dtp" : "dt") + "podcast" : (App.IS_RELEASE ? "ngp" : "ng") + "podcast";
    public static final String baseUri = "content://" + NGPodcastStore.authority;
	public static final String rootUri = NGPodcastStore.baseUri + "/"; //$NON-NLS-1$
	
	public static String getRootUri() {
		return rootUri;
	}
	
	/**
	 * URIs for podcast rows: the whole table, the subscribed subset, or a single podcast by id.
	 */
	public final static class Podcasts implements BaseColumns
    {
        public static final Uri getPodcastsUri() {
            return Uri.parse(getRootUri() + "podcasts"); //$NON-NLS-1$
        }
        
        public static final Uri getSubscribedPodcastsUri() {
            return Uri.parse(getRootUri() + "podcasts/subscribed"); //$NON-NLS-1$
        }
        
        public static final Uri getPodcastUri(long podcastId) {
            return Uri.parse(getRootUri() + "podcasts/" + podcastId); //$NON-NLS-1$
        }
    }
	
	public final static class Directory implements BaseColumns
    {
        public static final Uri getDirectoryUri() {
            return Uri.parse(getRootUri() + "directory"); //$NON-NLS-1$
        }
    }
	
	/**
	 * Episode URIs, both flat under episodes and nested under one podcast; Domain and PodcastTrack
	 * always address a single episode through getEpisodeUri.
	 */
	public final static class Episodes implements BaseColumns
	{
		/**
		 * Built once when the nested class is initialised, from the authority the outer class has
		 * already fixed.
		 */
		public static final Uri contentUri = getEpisodesUri();

        public static final Uri getEpisodesUri() {
            return Uri.parse(getRootUri() + "episodes"); //$NON-NLS-1$
        }
        
        public static final Uri getPodcastEpisodesUri(long podcastId) {
            return Uri.parse(getRootUri() + "podcasts/" + podcastId + "/episodes");
        }
        
        public static final Uri getEpisodeUri(long episodeId) {
            return Uri.parse(getRootUri() + "episodes/" + episodeId); //$NON-NLS-1$
        }
	}
	
	/**
	 * Link rows between podcasts; getRelatedPodcastUri(id) is the URI that PodcastProviderUtil
	 * queries to list the podcasts linked to one podcast.
	 */
	public final static class RelatedPodcasts implements BaseColumns
	{
        public static final Uri getRelatedPodcastsUri() {
            return Uri.parse(getRootUri() + "relatedpodcasts"); //$NON-NLS-1$
        }
        
        public static final Uri getRelatedPodcastUri(long podcastId) {
            return Uri.parse(getRootUri() + "relatedpodcasts/" + podcastId); //$NON-NLS-1$
        }
	}
	
	public final static class Subscriptions implements BaseColumns
    {
        public static final Uri getSubscriptionsUri() {
            return Uri.parse(getRootUri() + "subscriptions"); //$NON-NLS-1$
        }
        
        public static final Uri getPodcastSubscriptionsUri(long podcastId) {
            return Uri.parse(getRootUri() + "podcasts/" + podcastId + "/subscriptions"); //$NON-NLS-1$
        }
    }
	
	public final static class SearchHistory implements BaseColumns
    {
        public static final Uri getSearchHistoryUri() {
            return Uri.parse(getRootUri() + "searchhistory"); //$NON-NLS-1$
        }
        
        public static final Uri getSearchHistoryItemUri(long id) {
            return Uri.parse(getRootUri() + "searchhistory/" + id);
        }
    }
	
	 public static final class Domain extends MediaDomain
	 {
	        /**
	         * getItem reads these columns by position 0 to 5, so reordering or inserting a column
	         * here shifts every read below.
	         */
	        public static final String[] projection = {
	            "FullTitle",
	            "Duration",
	            "PodcastTitle",
	            "Rating",
	            "PodcastArtworkPath",
	            "Type",
	        };

	        public Domain(Context context) {
	            super(context);
	        }

	        /**
	         * Returns null unless exactly one row matches. A non-Long id fails the cast inside the
	         * try, and that failure is logged and also gives null.
	         */
	        @Override
	        public MediaItem2 getItem(Object id) {
	            ContentResolver resolver = context.getContentResolver();
	            Cursor cur = null;
	            try {
	                cur = resolver.query(NGPodcastStore.Episodes.getEpisodeUri((Long) id), projection, null, null, null);
	                if (cur != null && cur.getCount() == 1 && cur.moveToNext()) {
	                	String fullTitle = cur.getString(0);
	                	long duration = cur.getLong(1);
	                	String podcastTitle = cur.getString(2);
	                	int rating = cur.getInt(3);
	                	String artworkPath = cur.getString(4);
	                	String type = cur.getString(5);
	                	
	                	MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();                	
	                	MediaItem2 item;
	                	
	                	// The media id joins the authority and the episode id with a colon, so id
	                	// 42 gives "<authority>:42". PodcastTrack encodes this same string into
	                	// encodedId.
	                	builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", authority, id));
	                	builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, fullTitle);
	                	
	                	if (podcastTitle != null) {
	                		builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, podcastTitle);
	                	}
	                	
	                	// A stored duration of 0 is treated as unknown, so the key is left out
	                	// rather than published as a zero length.
	                	if (duration != 0) {
	                		builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
	                	}
	                	
	                	// ratings are stored on a 5-star scale; anything outside it counts as unrated
	                	RatingCompat rating2;
	                	// For example, a stored 0, which setRating writes for an unrated value,
	                	// becomes unrated, and a stored 3 becomes three of five stars.
	                	if (rating < 1 || rating > 5) {
	                		rating2 = RatingCompat.newUnratedRating(5);
	                	}
	                	else {
	                		rating2 = RatingCompat.newStarRating(5, rating);
	                	}
	                	
	                	builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating2);
	                	
	                	if (artworkPath != null) {
	                		// The stored path is appended unchanged to NGMediaStore.fileUri to
	                		// form the artwork URI.
	                		builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, NGMediaStore.fileUri + artworkPath);
	                	}
	                	
	                	// The episode's Type column becomes the item's MIME type in the
	                	// constructor.
	                	item = new PodcastTrack(context, builder.build(), type);
	                	// Attaches this domain and the episode id to the item before it is handed
	                	// out.
	                	item.setDomain(id, this);
	                	
	                	return item;
	                }
	            }
	            catch (Exception ex) {
	                Log.e("NGPodcastStore", "getItem error", ex);
	            }
	            finally {
	                if (cur != null) cur.close();
	            }

	            return null;
	        }

	        public long getLastPlayPosition(Object id) {
	            Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long) id);
	            // Falls back to -1 when no value is found, so callers can tell "no saved position"
	            // apart from a position of 0.
	            long lastPosition = EpisodeQuery.queryLong(context, uri, "LastPlayPosition", null, null, null, -1);
	            return lastPosition;
	        }

	        public float getPlaybackSpeed(Object id) {
	            // The speed is one app-wide setting and the id is ignored, so every episode shares
	            // it and setPlaybackSpeed changes it for all episodes.
	            return SettingsUtils.getPlaybackSpeed(context);
	        }

	        @Override
	        public boolean incrementPlayCount(Object id) {
	            Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long) id);
	            // Reads the count, treating a missing value as 0, writes it plus one, and reports
	            // true only when EpisodeQuery.updateLong returns 1.
	            long playCount = EpisodeQuery.queryLong(context, uri, "PlayCount", null, null, null, 0);
	            long newPlayCount = EpisodeQuery.updateLong(context, uri, "PlayCount", null, null, ++playCount);
	            return newPlayCount == 1;
	        }

	        public boolean setDuration(Object id, long duration) {
	            Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long) id);
	            // Reports success only when updateLong returns 1, so an id with no matching row
	            // gives false.
	            long rows = EpisodeQuery.updateLong(context, uri, "Duration", null, null, duration);
	            return rows == 1;
	        }

	        public boolean setPlayPosition(Object id, long position) {
	        	// check for the resume position before committing the change
	            Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long) id);
	            // Both stored positions default to 0 when missing, so a fresh episode with
	            // position 0 takes the early return below.
	            long oldLastResumePosition = EpisodeQuery.queryLong(context, uri, "LastPlayPosition", null, null, null, 0);
	            long oldFurthestResumePosition = EpisodeQuery.queryLong(context, uri, "FurthestPlayPosition", null, null, null, 0);
	            if (position == oldLastResumePosition && position <= oldFurthestResumePosition) {
	            	return true;	// no meaningful change was made
	            }
	             
	            ContentValues values = new ContentValues();
	            
	            values.put("LastPlayPosition", position);
	            // Example: with last 100 and furthest 500, position 100 returns early without
	            // writing, position 200 writes only LastPlayPosition, and position 600 also raises
	            // FurthestPlayPosition. The furthest value therefore never decreases here.
	            if (position > oldFurthestResumePosition) {
	                values.put("FurthestPlayPosition", position);
	            }
	            
	            try {
	            	ContentResolver contentResolver = context.getContentResolver();
	            	// Any exception from the provider is reported as false rather than thrown; the
	            	// caller cannot tell that apart from zero rows updated.
	            	int affected = contentResolver.update(uri, values, null, null);
	            	return affected == 1;
	            }
	            catch (Exception ex) {
	            	return false;
	            }
	        }

	        public boolean setPlaybackSpeed(Object id, float speed) {
	            SettingsUtils.setPlaybackSpeed(context, speed);
	            // Only writes the shared setting, so it returns true whatever the id.
	            return true;
	        }
	        
	        @Override
	        public long getPlayCount(Object id) {
	            return EpisodeQuery.queryLong(context, NGPodcastStore.Episodes.getEpisodeUri((Long) id), "PlayCount", null, null, null, 0);
	        }

	        @Override
	        public boolean setBookmark(Object id, long position) {
	            // Bookmarks and last positions go through the same path, so either call can also
	            // advance the furthest position.
	            return setPlayPosition(id, position);
	        }

	        @Override
	        public boolean setLastPosition(Object id, long position) {
	            return setPlayPosition(id, position);
	        }

	        @Override
	        public boolean setRating(Object id, RatingCompat rating) {
	            // 5 is the value of RatingCompat.RATING_5_STARS; any other style returns false
	            // before the row is touched.
	            int type = rating.getRatingStyle();
	            // only 5-star ratings are supported
	            if (type != 5)
	                return false;

	            // An unrated 5-star rating is stored as 0, which getItem reads back as unrated. A
	            // fractional value is truncated by the cast, so 3.5 stars is stored as 3.
	            int value = (rating.isRated()) ?
	                (int)rating.getStarRating() : 0;

	            Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long) id);
	            int affected = EpisodeQuery.updateInt(context, uri, "Rating", null, null, value);
	            return affected == 1;
	        }
	    }
	 
	    /**
	     * Playable item for one episode; its location is not cached but queried from the provider
	     * on every call.
	     */
	    public static final class PodcastTrack extends MediaItem2
	    {
	        /**
	         * Encoded form of the authority-and-id media id built in Domain.getItem.
	         */
	        public String encodedId;

	        public PodcastTrack(Context context, MediaMetadataCompat metadata, String type) {
	            // The source type is passed as Web whether or not the episode is downloaded; the
	            // real location is decided later by getUri.
	            super(context, null, NGMediaStore.SourceType.Web, null, 0, null, null, metadata);
	            this.encodedId = ByteEncoding.encode(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
	            this.mimeType = type;
	        }

	        /** The player asks for the downloaded file first, then for the stream: both are resolved by getUri. */
	        @Override
	        public Pair<Uri, Map<String, String>> getLocalUri() {
	            Pair<Uri, Map<String, String>> uri = getUri();
	            return uri != null && "file".equals(uri.first.getScheme()) ? uri : null;
	        }

	        @Override
	        public Pair<Uri, Map<String, String>> getRemoteUri() {
	            return getUri();
	        }

	        public Pair<Uri, Map<String, String>> getUri() {
	            ContentResolver resolver = context.getContentResolver();
	            Cursor cur = null;
	            try {
	                // Casts the item's id to Long. A cursor with anything other than one row, or
	                // any exception during the query, leads to null.
	                cur = resolver.query(NGPodcastStore.Episodes.getEpisodeUri((Long) id), new String[] { "Location", "SourceUri" }, null, null, null);
	                if (cur != null && cur.getCount() == 1 && cur.moveToNext()) {
	                    Uri uri;
	                    
	                    String fileLocation = cur.getString(0);
	                    String sourceUri = cur.getString(1);
	                    
	                    // A non-empty Location means a downloaded copy, which takes priority over
	                    // SourceUri; getLocalUri relies on this to see a file scheme.
	                    if (!TextUtils.isEmpty(fileLocation)) {
	                        uri = Uri.fromFile(new File(fileLocation));
	                    }
	                    else
	                    {
	                        uri = Uri.parse(sourceUri);
	                    }
	                    // No request headers are supplied, so the map half of the returned pair is
	                    // null.
	                    return new Pair<Uri, Map<String, String>>(uri, null);
	                }
	            }
	            catch (Exception ex) {
	                Log.e("NGPodcastStore", "getUri error", ex);
	            }
	            finally {
	                IoUtils.closeQuietly(cur);
	            }
	            return null;
	        }	        
	    }
}
