/*
 * Browses an online radio directory over HTTP, turns its stations into playable media items, and
 * keeps a set of favorite station ids in app preferences. Browse, describe and search calls go
 * through a Retrofit service that is built fresh from the configured base URL and partner id.
 * Results are flattened into BrowseItem lists for display, while DescribeItem records feed
 * RadioMediaItem, which resolves a station's tune URL through nested playlists to a stream address
 * at play time. RadioMediaDomain and RadioPlayQueue fetch a station by id on demand. Favorites
 * flow both ways: setRating edits the local set and mirrors the change to Firestore, and
 * FavoritesListener merges Firestore snapshots back into the local set.
 */
package com.valreVel.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import unnamed.AppPreferences;
import unnamed.ByteEncoding;
import unnamed.DebugFlags;
import unnamed.EncodedStrings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.MediaDomain;
import unnamed.MediaItem2;
import unnamed.PremiumUtils;

public final class RadioTimeHelper {

	public static final String baseUrl = EncodedStrings.decode("aHR0cHM6Ly9vcG1sLnJhZGlvdGltZS5jb20=");
	public static final String partnerId = EncodedStrings.decode("V09WMUlqMk4=");

	// The directory's address and partner id are read from the settings RadioTimeBaseUrl and
	// RadioTimePartnerId; without them, the hidden values above.
	public static String getBaseUrl() {
		return AppPreferences.getString(App.instance, "RadioTimeBaseUrl", baseUrl);
	}

	/**
	 * A null partnerId constant falls back to an empty string, so the preference lookup always
	 * gets a non-null default.
	 */
	public static String getPartnerId() {
		return AppPreferences.getString(App.instance, "RadioTimePartnerId", partnerId != null ? partnerId : "");
	}

	public static DescribeItem describe(String id) throws IOException {
		return describeStation(id);
	}

	/**
	 * Returns display rows for one directory level and costs one network call, or one call per
	 * favorite on the favorites path. A null url means the root level. The "RadioFavorites"
	 * sentinel lists the saved favorites. Any other value is fetched as a full URL. Returns null
	 * when the response or its body is missing, but the favorites path returns a possibly empty
	 * list instead.
	 */
	public static List<BrowseItem> browse(Context context, String url) throws IOException {
		RadioTimeService service = createService();

		BrowseResult browseResult;

		if (url == null) {
			// The root request passes the device locale, such as "en_US", so the directory can
			// localize its top-level categories.
			browseResult = service.browseRoot(getPartnerId(), Locale.getDefault().toString(), null).execute().body();
		} else if ("RadioFavorites".equals(url)) {
			List<BrowseItem> stations = new ArrayList<BrowseItem>();

			Set<String> favorites = getFavorites(context);
			if (favorites != null && favorites.size() != 0) {
				for (String id : favorites) {
					// Each favorite id costs one describe request, made in sequence. Ids that
					// return no body are skipped, so the list can be shorter than the saved set.
					DescribeResult describeResult = service.describeGuide(getPartnerId(), id).execute().body();
					if (describeResult != null && describeResult.body != null && describeResult.body.size() > 0) {
						for (DescribeItem item : describeResult.body) {
							stations.add(new BrowseItem(item));
						}
					}
				}

				// Sorts by station name. A pair with a null name compares as equal, so such rows
				// stay roughly where the loop added them.
				Collections.sort(stations, new Comparator<BrowseItem>() {
					public int compare(BrowseItem lhs, BrowseItem rhs) {
						if (lhs.text != null && rhs.text != null) {
							return lhs.text.compareTo(rhs.text);
						}

						return 0;
					}
				});
			}

			return stations;
		} else {
			// Directory links may omit the render parameter, and the Gson converter needs a JSON
			// response, so "&render=json" is added only when no "&render=" is present.
			if (url.indexOf("&render=") == -1) {
				url += "&render=json";
			}
			browseResult = service.browseUrl(url).execute().body();
		}

		if (browseResult == null || browseResult.body == null) {
			return null;
		}

		List<BrowseItem> stations = new ArrayList<BrowseItem>();

		// The Favorites entry is prepended only at the root and only when the saved set is
		// non-empty.
		if (url == null) {
			Set<String> favorites = getFavorites(context);
			if (favorites != null && favorites.size() > 0) {
				BrowseItem favoritesItem = new BrowseItem();
				favoritesItem.text = context.getString(R.string.favorites);
				favoritesItem.URL = "RadioFavorites";
				stations.add(favoritesItem);
			}
		}

		for (BrowseItem item : browseResult.body) {
			if (url == null) {
				// At the root, entries whose key is "podcast" are dropped in any letter case.
				if ("podcast".equalsIgnoreCase(item.key)) {
					continue;
				}
			}

			// A group is flattened into a header row with the group's text, followed by its
			// children, so the caller receives one flat list.
			if (item.children != null) {
				stations.add(new BrowseItem(item.text));
				stations.addAll(item.children);
			} else {
				stations.add(item);
			}
		}

		return stations;
	}

	/**
	 * Asks the describe endpoint for one id and keeps only the first record in the body. It
	 * returns null when the body is null or empty.
	 */
	public static DescribeItem describeStation(String id) throws IOException {
		RadioTimeService service = createService();
		DescribeResult describeResult = service.describeGuide(getPartnerId(), id).execute().body();
		if (describeResult.body != null && describeResult.body.size() != 0) {
			return describeResult.body.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when no set was ever saved, which differs from a saved empty set. Callers below
	 * treat null as having no favorites.
	 */
	public static Set<String> getFavorites(Context context) {
		return AppPreferences.getStringSet(context, FAVORITES_KEY, null);
	}

	public static void saveFavorites(Context context, Set<String> favorites) {
		AppPreferences.putStringSet(context, FAVORITES_KEY, favorites);
	}

	/**
	 * The private constructor lets only the nested classes in this file extend it.
	 */
	public static class ApiObject {
		private ApiObject() {
		}
	}

	public static class Head extends ApiObject {
		public final String title;
		public final String status;

		public Head(String title, String status) {
			this.title = title;
			this.status = status;
		}
	}

	public static class Result<T> extends ApiObject {
		public final Head head;
		public final List<T> body;

		public Result(Head head, List<T> body) {
			this.head = head;
			this.body = body;
		}
	}

	public static class BrowseResult extends Result<BrowseItem> {
		public BrowseResult(Head head, List<BrowseItem> body) {
			super(head, body);
		}
	}

	public static class DescribeResult extends Result<DescribeItem> {
		public DescribeResult(Head head, List<DescribeItem> body) {
			super(head, body);
		}
	}

	/**
	 * Gson fills these fields by name from the directory's JSON, so the field names, including
	 * guide_id and URL, must match the response keys exactly.
	 */
	public static class BrowseItem extends ApiObject {
		public String type;
		public String text;
		public String subtext;
		public boolean isHeader;
		public String key;
		public String element;
		public String guide_id;
		public String URL;
		public String playing;
		public String current_track;
		public String bitrate;
		public String formats;
		public List<BrowseItem> children;
		public String image;

		/**
		 * Builds a header row that carries only a title. It is used when flattening groups.
		 */
		public BrowseItem(String text) {
			this.text = text;
			this.isHeader = true;
		}

		/**
		 * Adapts a describe record into a list row for the favorites view. The type is set to
		 * "audio" so that isAudio reports it as playable.
		 */
		public BrowseItem(DescribeItem describeItem) {
			this.guide_id = describeItem.guide_id;
			this.text = describeItem.name;
			this.image = describeItem.logo;
			this.subtext = describeItem.slogan;
			this.type = "audio";
		}

		public BrowseItem() {
		}

		public BrowseItem(String element, String type, String text, List<BrowseItem> children, String URL, String key, String bitrate, String guide_id, String subtext, String formats, String playing, String image, String current_track) {
			this.element = element;
			this.type = type;
			this.text = text;
			this.children = children;
			this.URL = URL;
			this.key = key;
			this.bitrate = bitrate;
			this.guide_id = guide_id;
			this.subtext = subtext;
			this.formats = formats;
			this.playing = playing;
			this.image = image;
			this.current_track = current_track;
		}

		/**
		 * Joins the bitrate with only the first of the comma-separated formats. For example,
		 * bitrate "128" with formats "mp3,aac" gives "128 mp3". Returns null when both are empty.
		 */
		public String getFormat() {
			StringBuilder str = new StringBuilder();
			if (!TextUtils.isEmpty(bitrate)) {
				str.append(bitrate);
			}

			if (!TextUtils.isEmpty(formats)) {
				if (str.length() > 0) {
					str.append(" ");
				}
				String[] strings = formats.split(",");
				str.append(strings[0]);
			}

			return str.length() > 0 ? str.toString() : null;
		}

		/**
		 * Prefers the current track, then the playing text, then the static subtext. A live row
		 * therefore shows what is on air when the directory supplies it.
		 */
		public String getSubtext() {
			if (current_track != null) {
				return current_track;
			}
			if (playing != null) {
				return playing;
			}
			return subtext;
		}

		public boolean isAudio() {
			return "audio".equalsIgnoreCase(type);
		}
	}

	public static class DescribeItem extends ApiObject {
		public String guide_id;
		public String name;
		public String slogan;
		public String frequency;
		public String genre_name;
		public String logo;
		public String location;
		public String url;

		public DescribeItem(String guide_id, String name, String slogan, String frequency, String genre_name, String logo, String location, String url) {
			this.guide_id = guide_id;
			this.name = name;
			this.slogan = slogan;
			this.frequency = frequency;
			this.genre_name = genre_name;
			this.logo = logo;
			this.location = location;
			this.url = url;
		}

		public String getSubTitle() {
			if (!TextUtils.isEmpty(slogan)) {
				return slogan;
			}

			if (!TextUtils.isEmpty(location)) {
				return location;
			}

			if (!TextUtils.isEmpty(url)) {
				int index = url.indexOf("://");
				if (index != -1) {
					url = url.substring(index + 3);
				}

				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				return url;
			}

			return null;
		}

		/**
		 * Builds "frequency | name", then appends the genre in parentheses only when neither the
		 * name nor the slogan already contains it, ignoring case. For example, frequency "101.1",
		 * name "Jazz FM" and genre "Jazz" give "101.1 | Jazz FM". With genre "Blues" and no
		 * slogan, the result is "101.1 | Jazz FM (Blues)".
		 */
		public String getTitle() {
			StringBuilder title = new StringBuilder();
			if (!TextUtils.isEmpty(frequency)) {
				title.append(frequency);
				title.append(" | ");
			}
			title.append(name);
			if (!TextUtils.isEmpty(genre_name)) {
				String genre = genre_name.toLowerCase();
				if ((TextUtils.isEmpty(slogan) || !slogan.toLowerCase().contains(genre))
						&& !name.toLowerCase().contains(genre)) {
					title.append(" (" + genre_name + ")");
				}
			}
			return title.toString();
		}
	}

	/**
	 * Returns true once any set has been saved, even an empty one.
	 */
	public static boolean hasFavorites(Context context) {
		return getFavorites(context) != null;
	}

	/**
	 * Runs a station search that also sends the per-install serial from getFavoritesUid. It
	 * flattens groups the same way browse does, and returns null when the response or its body is
	 * missing.
	 */
	public static List<BrowseItem> browseFavorites(Context context, String query) throws IOException {
		RadioTimeService service = createService();
		BrowseResult browseResult = service.searchStations(getPartnerId(), getFavoritesUid(context), query).execute().body();
		if (browseResult == null || browseResult.body == null) {
			return null;
		}

		List<BrowseItem> stations = new ArrayList<BrowseItem>();
		for (BrowseItem r : browseResult.body) {
			if (r.children != null) {
				stations.add(new BrowseItem(r.text));
				stations.addAll(r.children);
			} else {
				stations.add(r);
			}
		}

		return stations;
	}

	/**
	 * The first call derives an id from the user's email, or from the device id when there is no
	 * email, and encodes it. If neither is available, it uses a random UUID. The result is stored,
	 * so later calls return the same value without recomputing it.
	 */
	public static String getFavoritesUid(Context context) {
		String serial = AppPreferences.getString(context, FAVORITES_UID_KEY, null);
		if (serial != null) {
			return serial;
		}

		serial = SettingsUtils.getUserEmail(context);
		if (serial == null) {
			serial = DebugFlags.getDeviceId(context);
		}
		if (serial != null) {
			serial = ByteEncoding.encode(serial);
		}
		if (serial == null) {
			serial = UUID.randomUUID().toString();
		}

		AppPreferences.putString(context, FAVORITES_UID_KEY, serial);
		return serial;
	}

	/**
	 * Holds only a station id. Each call to getCurrentItem describes that station again over the
	 * network rather than caching the item.
	 */
	public static final class RadioPlayQueue extends PlayQueue {

		private static final long serialVersionUID = 0L;

		private String mStationId = null;
		private MediaDomain mMediaDomain = null;

		public RadioPlayQueue(String stationId) {
			super();
			mStationId = stationId;
		}

		/**
		 * Custom serialization reads and writes only the station id. The media domain is never
		 * serialized and is rebuilt lazily on first use.
		 */
		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			mStationId = (String)s.readObject();
		}

		private void writeObject(ObjectOutputStream s) throws IOException {
			s.writeObject(mStationId);
		}

		/**
		 * Creates the domain on first use from the inherited context. It returns null when the
		 * station cannot be described.
		 */
		@Override
		public MediaItem2 getCurrentItem() {
			if (mMediaDomain == null) {
				mMediaDomain = new RadioMediaDomain(mContext);
			}
			return mMediaDomain.getItem(mStationId);
		}

	}

	/**
	 * Keeps the local favorites set in line with a Firestore query on the stations collection.
	 */
	public static class FavoritesListener implements EventListener<QuerySnapshot> {

		public Context context;

		public FavoritesListener(Context context) {
			this.context = context;
		}

		@Override
		public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
			if (e != null) {
				Log.e("RadioTimeHelper", "stations onEvent error", e);
				return;
			}

			// Starts from the current local set, so favorites that were added locally and are not
			// yet present remotely survive the merge.
			Set<String> favorites = getFavorites(context);
			if (favorites == null) {
				favorites = new HashSet<String>();
			}

			// Removals are applied first, then every document present in the snapshot is added. An
			// id that was removed and is still listed therefore stays a favorite.
			for (DocumentChange change : snapshot.getDocumentChanges()) {
				if (change.getType() == DocumentChange.Type.REMOVED) {
					favorites.remove(change.getDocument().getId());
				}
			}

			for (DocumentSnapshot doc : snapshot.getDocuments()) {
				favorites.add(doc.getId());
			}

			saveFavorites(context, favorites);
		}

	}

	public static final class RadioMediaDomain extends MediaDomain {

		public RadioMediaDomain(Context context) {
			super(context);
		}

		/**
		 * Describes the station with a network call and attaches its heart rating from the local
		 * set. Returns null when the station is unknown or when any exception occurs, and the
		 * exception is only logged.
		 */
		@Override
		public MediaItem2 getItem(Object id) {
			try {
				DescribeItem item = describe((String)id);
				if (item == null) {
					return null;
				}

				RadioMediaItem mediaItem = new RadioMediaItem(item, isFavorite(id));
				mediaItem.setDomain(id, this);
				return mediaItem;
			} catch (Exception e) {
				Log.e("RadioTimeHelper",  "getItem error", e);
				return null;
			}
		}

		/**
		 * Accepts only heart ratings; any other style returns false and changes nothing.
		 */
		@Override
		public boolean setRating(Object id, RatingCompat rating) {
			if (rating.getRatingStyle() != RatingCompat.RATING_HEART) {
				return false;
			}

			// The local set is updated and the change is broadcast before any remote write, so the
			// UI reflects the change immediately.
			Set<String> favorites = getFavorites(context);
			if (favorites == null) {
				favorites = new HashSet<String>();
			}
			if (rating.hasHeart()) {
				favorites.add((String)id);
			} else {
				favorites.remove((String)id);
			}

			saveFavorites(context, favorites);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(RADIO_FAVORITES_CHANGED));

			// Mirroring happens only when hasTwistpassSku passes and a Firebase user is signed in.
			// It writes or deletes the document users/{uid}/stations/{id}.
			if (PremiumUtils.hasTwistpassSku(context)) {
				FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				if (user != null) {
					CollectionReference stations = FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("stations");

					Map<String, Object> station = new HashMap<String, Object>();
					station.put("favorite", true);
					if (rating.hasHeart()) {
						stations.document((String)id).set(station).addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								if (task.isSuccessful()) {
									Log.d("RadioTimeHelper", "radio favorite saved");
								} else {
									Log.e("RadioTimeHelper", "error saving radio favorite", task.getException());
								}
							}
						});
					} else {
						stations.document((String)id).delete()
								.addOnCompleteListener(new OnCompleteListener<Void>() {
									@Override
									public void onComplete(Task<Void> task) {
										if (task.isSuccessful()) {
											Log.d("RadioTimeHelper", "radio favorite removed");
										} else {
											Log.e("RadioTimeHelper", "error removing radio favorite", task.getException());
										}
									}
								});
					}
				}
			}

			// Returns true once the local change is saved. The remote write runs asynchronously,
			// and its outcome is only logged.
			return true;
		}

		/**
		 * Returns a heart rating that is set only when the id is in the saved set. An unsaved set
		 * gives an unset heart.
		 */
		public final RatingCompat isFavorite(Object stationId) {
			Set<String> favorites = getFavorites(context);
			return RatingCompat.newHeartRating(favorites != null && favorites.contains(stationId));
		}

	}

	/**
	 * Builds playback metadata from a describe record and resolves the actual stream address only
	 * when playback asks for it.
	 */
	public static final class RadioMediaItem extends MediaItem2 {

		public Uri stationUri = null;

		public RadioMediaItem(DescribeItem item, RatingCompat ratingCompat) {
			MediaMetadataCompat.Builder mm = new MediaMetadataCompat.Builder();
			// The media id takes the form "RadioTime:<guide_id>", for example "RadioTime:s123".
			mm.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("RadioTime:%s", item.guide_id));
			mm.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
			String sub = item.getSubTitle();
			if (!TextUtils.isEmpty(sub)) {
				mm.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, sub);
			}
			if (!TextUtils.isEmpty(item.logo)) {
				mm.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, item.logo);
				mm.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, item.logo);
			}
			mm.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, ratingCompat);
			this.metadata = mm.build();
			this.mimeType = "audio/x-many";

			// The tune URL asks for one of the FORMATS and carries the partner id, for example
			// "<base>/Tune.ashx?id=s123&formats=aac,mp3,wma&filter=s&partnerId=<id>".
			String tuneUrl = String.format("%s/Tune.ashx?id=%s&formats=%s&filter=s&partnerId=%s", getBaseUrl(), item.guide_id, FORMATS, getPartnerId());
			this.key = ByteEncoding.encode("W|" + tuneUrl);
			this.uri = Uri.parse(tuneUrl);

			if (!TextUtils.isEmpty(item.url)) {
				stationUri = Uri.parse(item.url);
			}
		}

		/**
		 * Fetches the tune URL and expects an audio/x-mpegurl response. Any other status or
		 * content type returns null, and so does any exception. The returned pair carries no extra
		 * headers.
		 */
		@Override
		public Pair<Uri, Map<String, String>> getRemoteUri() {
			try {
				OkHttpClient client = App.getHttpClient();
				Response response = client.newCall(new Request.Builder().url(uri.toString()).build()).execute();
				if (!response.isSuccessful()) {
					Log.e("RadioTimeHelper", "getRemoteUri http error " + response.code());
					response.close();
					return null;
				}

				ResponseBody body = response.body();
				String contentType = body.contentType().toString();

				if (!contentType.startsWith("audio/x-mpegurl")) {
					Log.e("RadioTimeHelper", "getRemoteUri got unexpected contentType: " + contentType);
					response.close();
					return null;
				}

				String m3u = body.string();
				String[] urls = m3u.split("\n");
				// Only the first line of the tune response is used as the starting address.
				String url = urls[0];

				// follow up to three nested .pls/.m3u playlists to the first http stream entry
				for (int i = 0; i < 3; i++) {
					boolean isPls = url.endsWith(".pls") || url.indexOf(".pls?") != -1;
					boolean isM3U = url.endsWith(".m3u") || url.indexOf(".m3u?") != -1;

					if (!isPls && !isM3U) {
						break;
					}

					response = client.newCall(new Request.Builder().url(url).build()).execute();
					if (!response.isSuccessful()) {
						Log.e("RadioTimeHelper", "getRemoteUri http error " + response.code());
						response.close();
						return null;
					}

					String playlist = response.body().string();
					urls = playlist.split("\n");
					for (String u : urls) {
						int index = u.indexOf("http");
						if (index == -1) {
							continue;
						}
						if (index > 0) {
							u = u.substring(index);
						}
						url = u.trim();
						break;
					}
				}

				return new Pair<Uri, Map<String, String>>(Uri.parse(url), null);
			} catch (Exception e) {
				Log.e("RadioTimeHelper", "request error", e);
				return null;
			}
		}

		/**
		 * Radio streams have no local copy.
		 */
		@Override
		public Pair<Uri, Map<String, String>> getLocalUri() {
			return null;
		}

		public Uri getStationUri() {
			return stationUri;
		}

	}

	/**
	 * Every fixed endpoint requests JSON and limits results to FORMATS. Relative paths are
	 * resolved against the base URL given to createService.
	 */
	public interface RadioTimeService {

		@GET("/Browse.ashx?render=json&filter=s&formats=" + FORMATS)
		Call<BrowseResult> browseRoot(@Query("partnerId") String partnerId, @Query("locale") String locale, @Query("latlon") String latlon);

		/**
		 * Takes a full address from a directory link, which Retrofit uses in place of the base
		 * URL.
		 */
		@GET
		Call<BrowseResult> browseUrl(@Url String url);

		@GET("/Describe.ashx?render=json&formats=" + FORMATS)
		Call<DescribeResult> describeGuide(@Query("partnerId") String partnerId, @Query("id") String id);

		@GET("/Search.ashx?render=json&types=station&formats=" + FORMATS)
		Call<BrowseResult> searchStations(@Query("partnerId") String partnerId, @Query("serial") String uid, @Query("query") String query);

	}

	/**
	 * Builds a new client on each call, so a change to the RadioTimeBaseUrl setting applies to the
	 * next request.
	 */
	public static RadioTimeService createService() {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(getBaseUrl())
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		return retrofit.create(RadioTimeService.class);
	}

	/**
	 * This must be a compile-time constant because the service annotations concatenate it into
	 * their paths.
	 */
	private static final String FORMATS = "aac,mp3,wma";

	private static final String FAVORITES_KEY = "RadioFavorites";
	private static final String FAVORITES_UID_KEY = FAVORITES_KEY + "UID";

	/**
	 * Local broadcast action that setRating sends after it saves the favorites set.
	 */
	public static final String RADIO_FAVORITES_CHANGED = "com.valreVel.action.RADIO_FAVORITES_CHANGED";

}
