/*
 * Serves podcast, episode, subscription, directory, search-history and property rows from a local
 * SQLite database through content URIs, turning each URI into a match code that picks a table and
 * an id filter. Every database access runs under one shared lock, and each write queues change
 * notifications that a background handler thread collects and sends after a short delay. The same
 * handler thread runs orphan cleanup, artwork requeueing, batch applies and cloud pushes. Artwork
 * downloads go through a job queue. Subscribed podcasts and episode play state are written to a
 * per-user Firestore collection when a premium SKU and a signed-in user are present, and snapshot
 * listeners feed remote changes back through update.
 */
package com.valreVel.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.util.SQLiteUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndImage;
import com.rometools.rome.io.SyndFeedInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import unnamed.AppPreferences;
import unnamed.BackgroundJob;
import unnamed.ByteEncoding;
import unnamed.EpisodeQuery;
import unnamed.IoUtils;
import unnamed.JobConfig;
import unnamed.JobParams;
import unnamed.JobQueue;
import unnamed.PremiumUtils;
import unnamed.RetryPolicy;
import unnamed.StorageLocator;
import unnamed.TitleUtils;
import unnamed.WebServiceClient;

public class NGPodcastProvider extends ContentProvider {
	public static final Logger LOG = LoggerFactory.getLogger("NGPodcastProvider");

	/**
	 * Match codes returned by URI_MATCHER; getTableNameFor, buildWhereForUri and the notify
	 * methods each switch on them, so a new code needs a case in every one of them that should
	 * handle it.
	 */
	private static final int PODCASTS = 1;
	private static final int PODCAST = 2;
	private static final int MY_PODCASTS = 3;
	private static final int DOWNLOADED_PODCASTS = 4;
	private static final int SUBSCRIPTIONS_FOR_PODCAST = 5;
	private static final int EPISODES = 6;
	private static final int EPISODE = 7;
	private static final int SUBSCRIPTIONS = 8;
	private static final int SUBSCRIPTION = 9;
	private static final int EPISODE_SEARCH = 11;
	private static final int EPISODES_FOR_PODCAST = 12;
	private static final int RELATED_FOR_PODCAST = 13;
	private static final int RELATED = 14;
	private static final int DIRECTORY_CATEGORIES = 15;
	private static final int DIRECTORY_SEARCH = 16;
	private static final int SEARCH_HISTORY = 17;
	private static final int SEARCH_HISTORY_FOR_ID = 18;
	private static final int PROPERTIES_FOR_KEY = 19;

	/**
	 * A "#" segment matches only digits and "*" matches any one segment, so "podcasts/subscribed"
	 * and "episodes/search/x" never reach the id patterns. The relatedpodcasts URI without an id
	 * maps to RELATED_FOR_PODCAST, and the one with an id maps to RELATED.
	 */
	public static final UriMatcher URI_MATCHER;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		final String auth = NGPodcastStore.authority;
		URI_MATCHER.addURI(auth, "podcasts/subscribed", MY_PODCASTS);
		URI_MATCHER.addURI(auth, "podcasts/downloaded", DOWNLOADED_PODCASTS);
		URI_MATCHER.addURI(auth, "podcasts/#/episodes", EPISODES_FOR_PODCAST);
		URI_MATCHER.addURI(auth, "podcasts/#/subscriptions", SUBSCRIPTIONS_FOR_PODCAST);
		URI_MATCHER.addURI(auth, "podcasts/#", PODCAST);
		URI_MATCHER.addURI(auth, "podcasts", PODCASTS);
		URI_MATCHER.addURI(auth, "episodes/search/*", EPISODE_SEARCH);
		URI_MATCHER.addURI(auth, "episodes/#", EPISODE);
		URI_MATCHER.addURI(auth, "episodes", EPISODES);
		URI_MATCHER.addURI(auth, "subscriptions/#", SUBSCRIPTION);
		URI_MATCHER.addURI(auth, "subscriptions", SUBSCRIPTIONS);
		URI_MATCHER.addURI(auth, "directory/categories", DIRECTORY_CATEGORIES);
		URI_MATCHER.addURI(auth, "directory", DIRECTORY_SEARCH);
		URI_MATCHER.addURI(auth, "searchhistory/#", SEARCH_HISTORY_FOR_ID);
		URI_MATCHER.addURI(auth, "searchhistory", SEARCH_HISTORY);
		URI_MATCHER.addURI(auth, "propertyforkey", PROPERTIES_FOR_KEY);
		URI_MATCHER.addURI(auth, "propertyforkey/*", PROPERTIES_FOR_KEY);
		URI_MATCHER.addURI(auth, "relatedpodcasts", RELATED_FOR_PODCAST);
		URI_MATCHER.addURI(auth, "relatedpodcasts/#", RELATED);
	}

	/**
	 * Both are created in onCreate; the handler takes what codes 1 (flush notifications), 2
	 * (orphan cleanup), 3 (requeue artwork), 4 (push subscriptions), 6 (apply batch) and 7 (push
	 * episode progress).
	 */
	public HandlerThread handlerThread = null;
	public Handler handler = null;
	/**
	 * URI strings waiting for notifyChange, guarded by the set's own monitor: scheduleNotifyChange
	 * fills it from any thread and handler message 1 drains it.
	 */
	public HashSet<String> pendingUris = new HashSet<>();
	/**
	 * Created in onCreate; insertRow, update and handler message 3 add ArtworkDownloadTask jobs to
	 * it.
	 */
	public JobQueue artworkQueue = null;

	/**
	 * Fetches one podcast's artwork URL and stores scaled copies. Because getRetryPolicy cancels
	 * on any failure, the queue never retries a job; a stale URL is handled inside onRun by
	 * refreshing ImageUri, which queues a new job.
	 */
	public static class ArtworkDownloadTask extends BackgroundJob {
		private long mPodcastId;
		private String mArtworkUri;

		public ArtworkDownloadTask(long podcastId, String artworkUri) {
			super(new JobParams(0).requireNetwork());
			mPodcastId = podcastId;
			mArtworkUri = artworkUri;
		}

		@Override
		public void onAdded() {}

		@Override
		public void onCancel(int attempt, Throwable e) {}

		@Override
		public void onRun() throws Throwable {
			Context context = getAppContext();
			try {
				// openStream throws FileNotFoundException when the server answers not found; the
				// catch below treats that as a stale image URL.
				downloadArtwork(context);
			} catch (FileNotFoundException e) {
				// the image url is stale, look up the current one in the feed
				Uri uri = NGPodcastStore.Podcasts.getPodcastUri(mPodcastId);
				// Reads the feed URL through this provider's own query, so it takes the provider
				// lock like any other caller.
				String feedUrl = EpisodeQuery.queryString(context, uri, "FeedUrl", null, null, null, null);
				// A null or unsuccessful response ends the job quietly, and with the CANCEL retry
				// policy nothing tries again.
				WebServiceClient.Response response = new WebServiceClient(context, feedUrl).setRetryCount(3).fetchRoot();
				if (response == null || !response.isSuccess()) {
					return;
				}
				String feedText = response.getText();
				String artworkUri = null;
				try {
					SyndFeedInput input = new SyndFeedInput();
					InputSource source = new InputSource(feedUrl);
					SyndFeed feed = input.build(new StringReader(feedText));
					// A top-level foreign element named image that carries an href is preferred;
					// the standard channel image URL is used only when none is found.
					List<Element> foreignMarkup = feed.getForeignMarkup();
					if (foreignMarkup != null) {
						for (Element element : foreignMarkup) {
							if ("image".equals(element.getName())) {
								artworkUri = element.getAttributeValue("href");
								break;
							}
						}
					}
					if (TextUtils.isEmpty(artworkUri)) {
						SyndImage image = feed.getImage();
						if (image != null) {
							artworkUri = image.getUrl();
						}
					}
				} catch (Exception e1) {
					// A parse failure leaves artworkUri null, so the check below skips the update.
					Log.e("NGPodcastProvider", "error parsing " + feedUrl, e1);
				}
				// Only a non-empty URL that differs from the one that failed is written. The write
				// goes through update with a PODCAST URI and ImageUri, which sees the changed
				// value and queues a fresh ArtworkDownloadTask; resending the same URL would queue
				// nothing, so a failing URL does not loop.
				if (!TextUtils.isEmpty(artworkUri) && !artworkUri.equals(mArtworkUri)) {
					ContentValues values = new ContentValues(1);
					values.put("ImageUri", artworkUri);
					context.getContentResolver().update(uri, values, null, null);
				}
			}
		}

		/**
		 * Decodes the image, saves scaled copies under a new name, points the podcast row's
		 * ArtworkPath at them, and deletes the previous file only when exactly one row was
		 * updated. If the podcast row is gone, the old path is kept and the new file stays on
		 * disk. A FileNotFoundException from opening the URL propagates to onRun.
		 */
		public final void downloadArtwork(Context context) throws Throwable {
			InputStream is = null;
			Bitmap bitmap = null;
			try {
				is = new URL(mArtworkUri).openStream();
				bitmap = BitmapFactory.decodeStream(is);
				ArtworkUtils.ArtworkService2 service = ArtworkUtils.ArtworkService2;
				// A random UUID name means the new file never overwrites the one the row still
				// references until the update below succeeds.
				File newArtwork = service.artworkFile(context, UUID.randomUUID().toString());
				ArtworkUtils.ArtworkService2.ArtworkSaveResult result = service.saveScaledBitmaps(bitmap, newArtwork, service.getArtworkSizes(context));
				if (result != null && result.getSuccess()) {
					Uri uri = NGPodcastStore.Podcasts.getPodcastUri(mPodcastId);
					// The old path is read before the update so it can still be deleted once the
					// row points at the new file.
					String oldArtwork = EpisodeQuery.queryString(context, uri, "ArtworkPath", null, null, null, null);
					ContentValues values = new ContentValues(1);
					values.put("ArtworkPath", newArtwork.getPath());
					int numUpdated = context.getContentResolver().update(uri, values, null, null);
					if (numUpdated == 1) {
						Log.d("NGPodcastProvider", "saved artwork for " + mPodcastId + " : " + mArtworkUri);
						if (!TextUtils.isEmpty(oldArtwork)) {
							StorageLocator.deleteFile(oldArtwork);
						}
					}
				} else {
					Log.e("NGPodcastProvider", "error saving artwork for " + mPodcastId);
				}
			} catch (OutOfMemoryError e) {
				Log.e("NGPodcastProvider", "oom downloading artwork", e);
			} finally {
				// The stream and the decoded bitmap are released on every path, including the
				// failure paths.
				IoUtils.closeStream(is);
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}

		@Override
		public RetryPolicy getRetryPolicy(Throwable e, int attempt, int maxAttempts) {
			// Every failure cancels the job instead of retrying it.
			return RetryPolicy.CANCEL;
		}
	}

	/**
	 * Runs on handlerThread, so messages are handled one at a time in arrival order, away from the
	 * callers of the provider methods.
	 */
	public Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Context context = getContext();
			switch (msg.what) {
				// Sent by scheduleCleanup.
				case 2:
					cleanupOrphanedPodcasts();
					break;
				case 1:
					// Notifications are sent while the set is held, so a scheduleNotifyChange on
					// another thread waits until the flush finishes and its URI is not lost by the
					// clear.
					ContentResolver cr = context.getContentResolver();
					synchronized (pendingUris) {
						for (String uri : pendingUris) {
							Log.d("NGPodcastProvider", "notifyChange: " + uri);
							cr.notifyChange(Uri.parse(uri), null);
						}
						pendingUris.clear();
					}
					break;
				case 6:
					// The operations go back through the resolver into this provider's applyBatch,
					// so they run in its single transaction; a failure is logged and not reported
					// to the sender.
					ArrayList<ContentProviderOperation> operations = (ArrayList<ContentProviderOperation>)msg.obj;
					try {
						context.getContentResolver().applyBatch(NGPodcastStore.authority, operations);
					} catch (Exception e) {
						LOG.error("apply error", e);
					}
					break;
				case 3: {
					// Sent from onUpgrade: every podcast that is subscribed, downloaded or
					// downloading gets a fresh artwork download for its stored ImageUri, and rows
					// with a null ImageUri are skipped.
					HashMap<Long, String> map = EpisodeQuery.queryMap(context, NGPodcastStore.Podcasts.getPodcastsUri(), "ImageUri", "(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)", null, null);
					if (map != null) {
						for (long podcastId : map.keySet()) {
							String imageUri = map.get(podcastId);
							if (imageUri == null) {
								continue;
							}
							ArtworkDownloadTask task = new ArtworkDownloadTask(podcastId, imageUri);
							artworkQueue.addJob(task);
						}
					}
					break;
				}
				case 4:
					pushSubscribedPodcasts(context);
					break;
				case 7: {
					// obj is the {where, whereArgs, values} array that update packs after an
					// episode write.
					Object[] dataArray = (Object[])msg.obj;
					pushEpisodeProgress((String)dataArray[0], (String[])dataArray[1], (ContentValues)dataArray[2]);
					break;
				}
				default:
					// Returning false for unknown codes lets the Handler fall back to its own
					// handleMessage.
					return false;
			}
			return true;
		}
	};

	/**
	 * listing true gives the name used for writes and cleanup, and false gives the name used for
	 * reads. For example, EPISODE gives "Episode" for a listing and "EpisodeDetail" otherwise,
	 * while Subscription, Category and the others return one name either way. Any other code,
	 * including UriMatcher.NO_MATCH, throws IllegalStateException, so writes to an unmatched URI
	 * fail here.
	 */
	public static String getTableNameFor(int match, boolean listing) {
		String tableName;
		switch (match) {
			case PODCASTS:
			case PODCAST:
			case MY_PODCASTS:
			case DOWNLOADED_PODCASTS:
				tableName = listing ? "Podcast" : "PodcastDetail";
				break;
			case SUBSCRIPTIONS_FOR_PODCAST:
			case SUBSCRIPTION:
			case SUBSCRIPTIONS:
			case 10:
				tableName = "Subscription";
				break;
			case EPISODES:
			case EPISODE:
			case EPISODE_SEARCH:
			case EPISODES_FOR_PODCAST:
				tableName = listing ? "Episode" : "EpisodeDetail";
				break;
			case RELATED:
			case RELATED_FOR_PODCAST:
				tableName = "RelatedPodcasts";
				break;
			case DIRECTORY_CATEGORIES:
				tableName = "Category";
				break;
			case DIRECTORY_SEARCH:
				tableName = listing ? "SearchResult" : "SearchResultDetail";
				break;
			case SEARCH_HISTORY:
			case SEARCH_HISTORY_FOR_ID:
				tableName = "SearchHistory";
				break;
			case PROPERTIES_FOR_KEY:
				tableName = "PropertyRecord";
				break;
			default:
				throw new IllegalStateException("no table for match=" + match);
		}
		return tableName;
	}

	/**
	 * Used by query and by the reads inside update, delete and cleanup.
	 */
	public static String getTableName(int match) {
		return getTableNameFor(match, false);
	}

	/**
	 * Used by insertRow, update and delete as the table that is written.
	 */
	public static String getSummaryTableName(int match) {
		return getTableNameFor(match, true);
	}

	public final void scheduleCleanup() {
		// startup any cleanup tasks
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, 500);
	}

	/**
	 * Debounces notifications: each call restarts the 250 ms timer, and the set keeps one entry
	 * per URI, so a burst of writes produces one notifyChange per distinct URI after the burst.
	 * For example, a bulkInsert of 100 episodes ends with the episodes, podcasts and directory
	 * URIs notified once each.
	 */
	public final void scheduleNotifyChange(Uri uri) {
		synchronized (pendingUris) {
			String url = uri.toString();
			if (!pendingUris.contains(url)) {
				pendingUris.add(url);
			}
		}
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 250);
	}

	/**
	 * Scratch buffer shared by the updateTitlePrefix calls made while holding lock.
	 */
	public final String[] titleParts = new String[2];

	/**
	 * Only PODCASTS, PODCAST, EPISODES and EPISODE have a title to split. When values holds Title
	 * and TitleUtils.splitTitlePrefix returns true, Title is replaced with titleParts[1] and
	 * TitlePrefix is set to titleParts[0]; otherwise values is left as it was. values is changed
	 * in place, and titleParts must hold at least two slots.
	 */
	public static void updateTitlePrefix(int match, ContentValues values, String[] titleParts) {
		String title = null, titlePrefix = null;
		switch (match) {
			case PODCASTS:
			case PODCAST:
			case EPISODES:
			case EPISODE:
				title = "Title";
				titlePrefix = "TitlePrefix";
				break;
		}
		if (title != null && titlePrefix != null && values.containsKey(title)) {
			final String value = values.getAsString(title);
			if (TitleUtils.splitTitlePrefix(value, titleParts)) {
				values.put(title, titleParts[1]);
				values.put(titlePrefix, titleParts[0]);
			}
		}
	}

	/**
	 * Records whether any WHERE text has been appended, so appendWhereClause knows whether to join
	 * with AND.
	 */
	public static final class FilterQueryBuilder extends SQLiteQueryBuilder {
		public boolean hasWhereClause = false;

		public boolean hasWhereClause() {
			return hasWhereClause;
		}

		@Override
		public void appendWhere(CharSequence inWhere) {
			super.appendWhere(inWhere);
			hasWhereClause = true;
		}

		@Override
		public void appendWhereEscapeString(String inWhere) {
			super.appendWhereEscapeString(inWhere);
			hasWhereClause = true;
		}
	}

	public static void appendWhereClause(FilterQueryBuilder qb, String where) {
		if (where == null) {
			return;
		}
		// A null where adds nothing. After query has appended "DownloadedCount> 0", a where of
		// "_id==5" becomes "DownloadedCount> 0 AND (_id==5)"; with nothing appended before, it is
		// just "(_id==5)".
		qb.appendWhere(qb.hasWhereClause() ? (" AND (" + where + ")") : ("(" + where + ")"));
	}

	/**
	 * Serializes all database work in the provider: query, insert, bulkInsert, update, delete,
	 * applyBatch, cleanup and the subscription read. The monitor is reentrant, so operations that
	 * applyBatch dispatches can take it again on the same thread.
	 */
	public Object lock = new Object();
	public SQLiteOpenHelper dbHelper = null;

	/**
	 * Creates the helper on first use; the shown callers reach it only while holding lock, so one
	 * helper is created.
	 */
	public final SQLiteOpenHelper getDbHelper() {
		if (dbHelper == null) {
			Context context = getContext();
			dbHelper = new DatabaseHelper(context, new DatabaseErrorHandler() {
				@Override
				public void onCorruption(SQLiteDatabase dbObj) {
					// reset db
					new DefaultDatabaseErrorHandler().onCorruption(dbObj);
					Log.d("NGPodcastProvider", "onCorruption");
				}
			});
		}
		return dbHelper;
	}

	/**
	 * Returns null when the open fails, for example when the schema script fails in onCreate or
	 * onOpen. Each caller checks for null and returns null, 0 or an early exit instead of
	 * throwing.
	 */
	public final SQLiteDatabase openDatabase(boolean flushQueries) {
		SQLiteDatabase db = null;
		try {
			db = (flushQueries ? getDbHelper().getWritableDatabase() : getDbHelper().getReadableDatabase());
		} catch (Exception e) {
			Log.e("NGPodcastProvider", "error getting database", e);
		}
		return db;
	}

	public final SQLiteDatabase getReadableDb() {
		return openDatabase(false);
	}

	public final SQLiteDatabase getWritableDb() {
		return openDatabase(true);
	}

	/**
	 * Reads the Podcast table directly rather than through the resolver, so it can run while the
	 * caller holds lock. It returns null when the row is missing or the query fails.
	 */
	public static String queryFeedUrl(SQLiteDatabase db, long podcastId) {
		String feedUrl = null;
		Cursor c = null;
		try {
			c = db.query("Podcast", new String[]{ "FeedUrl" }, "_id=?",
					new String[]{ String.valueOf(podcastId) }, null, null, null);
			if (c != null && c.moveToNext()) {
				feedUrl = c.getString(0);
			}
		}
		catch (Exception e) {
			Log.e("NGPodcastProvider", "error querying feed url", e);
		}
		finally {
			IoUtils.closeCursor(c);
		}
		return feedUrl;
	}

	/**
	 * Does nothing without a premium SKU, a signed-in user or a stored feed URL. Otherwise it
	 * looks up the user's cloud podcast documents with the same feed_url and deletes each one. The
	 * work is asynchronous: the local delete goes on without waiting, and cloud failures are only
	 * logged.
	 */
	public final void deleteCloudPodcast(SQLiteDatabase db, long podcastId) {
		Context context = getContext();
		if (!PremiumUtils.hasPremiumSku(context)) {
			return;
		}
		FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) {
			return;
		}
		String feedUrl = queryFeedUrl(db, podcastId);
		if (feedUrl == null) {
			return;
		}
		FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("podcasts").whereEqualTo("feed_url", feedUrl)
				.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (task.isSuccessful()) {
							QuerySnapshot qs = task.getResult();
							if (qs != null && !qs.isEmpty()) {
								List<DocumentSnapshot> docs = qs.getDocuments();
								for (DocumentSnapshot doc : docs) {
									doc.getReference().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
										@Override
										public void onComplete(Task<Void> task) {
											if (task.isSuccessful()) {
												Log.d("NGPodcastProvider", "podcast deleted");
											} else {
												Log.e("NGPodcastProvider", "error deleting podcast", task.getException());
											}
										}
									});
								}
							}
						} else {
							Log.e("NGPodcastProvider", "error getting podcast", task.getException());
						}
					}
				});
	}

	/**
	 * Writes a document only when no document with this feed_url exists yet, so subscribing again
	 * adds no duplicate. The document id is ByteEncoding of the feed URL, the same id that
	 * pushEpisodeProgress and PodcastSnapshotListener use to reach the feed's episodes
	 * subcollection. Two writes for the same feed therefore target the same document.
	 */
	public final void uploadPodcast(final long podcastId, final String feedUrl) {
		final CollectionReference collection = getCloudPodcastsCollection(getContext());
		if (collection == null) {
			return;
		}
		collection.whereEqualTo("feed_url", feedUrl).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
			@Override
			public void onComplete(Task<QuerySnapshot> task) {
				if (task.isSuccessful()) {
					QuerySnapshot qs = task.getResult();
					if (qs != null && qs.isEmpty()) {
						final HashMap<String, Object> docData = new HashMap<>();
						docData.put("feed_url", feedUrl);
						String uid = ByteEncoding.encode(feedUrl);
						collection.document(uid).set(docData).addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								if (!task.isSuccessful()) {
									Log.e("NGPodcastProvider", "error saving podcast", task.getException());
								}
							}
						});
					}
				} else {
					Log.e("NGPodcastProvider", "error getting podcast", task.getException());
				}
			}
		});
	}

	/**
	 * Runs on the handler thread for message 7. Rating, LastPlayPosition and FurthestPlayPosition
	 * map to the short fields r, l and f, and an update with none of them returns at once. Only
	 * the first matching episode is pushed, and only when its podcast has at least one
	 * subscription. For example, LastPlayPosition 120000 on one episode merges {l: 120000, u: its
	 * SourceUri} into users/{uid}/podcasts/{encoded feed}/episodes/{encoded source}.
	 */
	public final void pushEpisodeProgress(String where, String[] whereArgs, ContentValues values) {
		Cursor c = null;
		Context context = getContext();
		CollectionReference collection = getCloudPodcastsCollection(context);
		if (collection == null) {
			return;
		}
		HashMap<String, Object> updateData = new HashMap<>();
		if (values.containsKey("Rating")) {
			updateData.put("r", values.getAsInteger("Rating"));
		}
		if (values.containsKey("LastPlayPosition")) {
			updateData.put("l", values.getAsLong("LastPlayPosition"));
		}
		if (values.containsKey("FurthestPlayPosition")) {
			updateData.put("f", values.getAsLong("FurthestPlayPosition"));
		}
		if (updateData.size() == 0) {
			return;
		}
		ContentResolver cr = context.getContentResolver();
		try {
			// where and whereArgs are the combined filter from update, so this selects the same
			// episode rows that were just written.
			c = cr.query(NGPodcastStore.Episodes.contentUri, new String[]{ "SourceUri", "PodcastId" }, where, whereArgs, null);
			if (c == null || !c.moveToFirst()) {
				return;
			}
			long podcastId = c.getLong(1);
			int subCount = EpisodeQuery.count(context, NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId));
			if (subCount == 0) {
				return;
			}
			String episodeUri = c.getString(0);
			Cursor c2 = null;
			try {
				c2 = cr.query(NGPodcastStore.Podcasts.getPodcastUri(podcastId), new String[]{ "FeedUrl" }, null, null, null);
				if (c2 != null && c2.moveToFirst()) {
					updateData.put("u", episodeUri);
					String uid = ByteEncoding.encode(c2.getString(0));
					collection.document(uid).collection("episodes").document(ByteEncoding.encode(episodeUri))
							.set(updateData, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							if (!task.isSuccessful()) {
								LOG.error("error saving episode", task.getException());
							}
						}
					});
				}
			} catch (Exception e) {
				LOG.error("error querying podcast", e);
			} finally {
				IoUtils.closeCursor(c2);
			}
		}
		catch (Exception e) {
			LOG.error("error querying episode", e);
		}
		finally {
			IoUtils.closeCursor(c);
		}
	}

	/**
	 * Checks the same premium and sign-in gates as getCloudPodcastsCollection before reading the
	 * feed URL, so nothing is read when cloud sync is off. It is called from insertRow while lock
	 * is held, and the upload itself runs asynchronously.
	 */
	public final void uploadPodcastById(SQLiteDatabase db, long podcastId) {
		if (!PremiumUtils.hasPremiumSku(getContext())) {
			return;
		}
		FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) {
			return;
		}
		String feedUrl = queryFeedUrl(db, podcastId);
		if (feedUrl == null) {
			return;
		}
		uploadPodcast(podcastId, feedUrl);
	}

	/**
	 * Built in memory for each request and never read from the database. The Icon and Name columns
	 * hold drawable and string resource ids for the reader to resolve, and _id holds the fixed
	 * code listed with each row.
	 */
	public final Cursor buildCategoryCursor() {
		MatrixCursor cursor = new MatrixCursor(new String[]{ "_id", "Icon", "Name" });
		cursor.addRow(new Integer[]{ 1301, R.drawable.podcast_category_arts, R.string.podcast_category_arts });
		cursor.addRow(new Integer[]{ 1321, R.drawable.podcast_category_business, R.string.podcast_category_business });
		cursor.addRow(new Integer[]{ 1303, R.drawable.podcast_category_comedy, R.string.podcast_category_comedy });
		cursor.addRow(new Integer[]{ 1304, R.drawable.podcast_category_education, R.string.podcast_category_education });
		cursor.addRow(new Integer[]{ 1323, R.drawable.podcast_category_games, R.string.podcast_category_games });
		cursor.addRow(new Integer[]{ 1325, R.drawable.podcast_category_govt, R.string.podcast_category_govt });
		cursor.addRow(new Integer[]{ 1307, R.drawable.podcast_category_health, R.string.podcast_category_health });
		cursor.addRow(new Integer[]{ 1305, R.drawable.podcast_category_kids, R.string.podcast_category_kids });
		cursor.addRow(new Integer[]{ 1310, R.drawable.podcast_category_music, R.string.podcast_category_music });
		cursor.addRow(new Integer[]{ 1311, R.drawable.podcast_category_news, R.string.podcast_category_news });
		cursor.addRow(new Integer[]{ 1314, R.drawable.podcast_category_religion, R.string.podcast_category_religion });
		cursor.addRow(new Integer[]{ 1315, R.drawable.podcast_category_science, R.string.podcast_category_science });
		cursor.addRow(new Integer[]{ 1324, R.drawable.podcast_category_culture, R.string.podcast_category_culture });
		cursor.addRow(new Integer[]{ 1316, R.drawable.podcast_category_sports, R.string.podcast_category_sports });
		cursor.addRow(new Integer[]{ 1318, R.drawable.podcast_category_tech, R.string.podcast_category_tech });
		cursor.addRow(new Integer[]{ 1309, R.drawable.podcast_category_media, R.string.podcast_category_media });
		return cursor;
	}

	/**
	 * Returns users/{uid}/podcasts, or null when there is no premium SKU or no signed-in user;
	 * callers treat null as cloud sync being off.
	 */
	public final CollectionReference getCloudPodcastsCollection(Context context) {
		if (!PremiumUtils.hasPremiumSku(getContext())) {
			return null;
		}
		FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) {
			return null;
		}
		return FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("podcasts");
	}

	// NOTE: called from background thread
	public final void cleanupOrphanedPodcasts() {
		Cursor podcasts = null;
		synchronized (lock) {
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return;
			}
			try {
				final String podcastsName = getTableName(PODCASTS);
				podcasts = db.query(podcastsName, new String[]{"_id"},
						"(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)) AND SearchResultCount=0 AND Featured=0",
						null, null, null, null);
				if (podcasts == null || podcasts.getCount() == 0) {
					return;
				}
				ArrayList<Long> podcastIds = new ArrayList<>();
				while (podcasts.moveToNext()) {
					long podcastId = podcasts.getLong(0);
					podcastIds.add(podcastId);
					String[] podcastSelection = new String[]{String.valueOf(podcastId)};
					Cursor dependent = null;
					try {
						final String episodesName = getSummaryTableName(EPISODES);
						dependent = db.query(episodesName, new String[]{"_id"},
								"PodcastId=?", podcastSelection, null, null, null);
						if (dependent != null && dependent.getCount() > 0) {
							// Episode ids are collected before the delete because the rows are
							// gone afterwards and each one needs its own notification.
							ArrayList<Long> episodeIds = new ArrayList<>();
							while (dependent.moveToNext()) {
								long episodeId = dependent.getLong(0);
								episodeIds.add(episodeId);
							}
							try {
								db.delete(episodesName, "PodcastId=?", podcastSelection);
								for (long episodeId : episodeIds) {
									Uri episodeUri = NGPodcastStore.Episodes.getEpisodeUri(episodeId);
									scheduleNotifyChange(episodeUri);
								}
							}
							catch (Exception e) {
								Log.e("NGPodcastProvider", "episodes cleanup error", e);
							}
						}
					}
					catch (Exception e) {
						Log.e("NGPodcastProvider", "episodes cleanup error", e);
					}
					finally {
						IoUtils.closeCursor(dependent);
					}
					final String subName = getSummaryTableName(SUBSCRIPTIONS);
					// SubscriptionCount said zero for this podcast, so a positive count means
					// subscription rows still existed; they are deleted anyway and a warning is
					// logged.
					final int subs = db.delete(subName, "PodcastId=?", podcastSelection);
					if (subs > 0) {
						Log.w("NGPodcastProvider", "podcast(s) deleted while still having active subscriptions");
					}
				}
				// The same condition is checked again at delete time, while podcastIds comes from
				// the earlier query; both run under lock, so no other provider write comes in
				// between.
				db.delete(podcastsName,
						"(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)) AND SearchResultCount=0 AND Featured=0",
						null);
				for (long podcastId : podcastIds) {
					Uri podcastUri = NGPodcastStore.Podcasts.getPodcastUri(podcastId);
					scheduleNotifyChange(podcastUri);
				}
			}
			catch (Exception e) {
				Log.e("NGPodcastProvider", "podcasts cleanup error", e);
			}
			finally {
				IoUtils.closeCursor(podcasts);
			}
		}
	}

	// NOTE: called from background thread
	public final void pushSubscribedPodcasts(Context context) {
		ArrayList<Pair<Long, String>> remote = new ArrayList<>();
		synchronized (lock) {
			SQLiteDatabase readDb = getReadableDb();
			if (readDb == null) {
				return;
			}
			Cursor cursor = null;
			try {
				final String podcastsName = getTableName(MY_PODCASTS);
				cursor = readDb.query(podcastsName, new String[]{"_id", "FeedUrl"}, "SubscriptionCount> 0", null, null, null, null);
				if (cursor == null) {
					return;
				}
				while (cursor.moveToNext()) {
					remote.add(new Pair<Long, String>(cursor.getLong(0), cursor.getString(1)));
				}
			}
			catch (Exception e) {
				Log.e("NGPodcastProvider", "firebase sync error", e);
				return;
			}
			finally {
				IoUtils.closeCursor(cursor);
			}
		}
		for (Pair<Long, String> podcast : remote) {
			uploadPodcast(podcast.first, podcast.second);
		}
		AppPreferences.putBoolean(context, "FirebasePodcastsSync", true);
	}

	/**
	 * After an insert into episodes or subscriptions, the parent podcast URI is refreshed too,
	 * since its counts can change; rows without PodcastId trigger nothing.
	 */
	public final void notifyCloudChild(int match, ContentValues values) {
		switch (match) {
			case EPISODES:
				if (values.containsKey("PodcastId")) {
					Uri updateUri = NGPodcastStore.Podcasts.getPodcastUri(values.getAsLong("PodcastId"));
					scheduleNotifyChange(updateUri);
				}
				break;
			case SUBSCRIPTIONS:
				if (values.containsKey("PodcastId")) {
					Uri updateUri = NGPodcastStore.Podcasts.getPodcastUri(values.getAsLong("PodcastId"));
					scheduleNotifyChange(updateUri);
				}
				break;
		}
	}

	/**
	 * A podcast-level delete also refreshes the episode list; where and whereArgs are not used.
	 */
	public final void notifyPodcastsChanged(int match, String where, String[] whereArgs) {
		switch (match) {
			case PODCAST:
			case PODCASTS:
			case MY_PODCASTS:
				scheduleNotifyChange(NGPodcastStore.Episodes.getEpisodesUri());
				break;
		}
	}

	/**
	 * The missing breaks are deliberate: a single-row URI notifies itself and then falls through
	 * to the broader list notifications. For example, an update of episodes/9 notifies episodes/9,
	 * the episode list, the podcast list and the directory. newRecord matters only for
	 * subscriptions: inserts and deletes also refresh podcasts and the directory, while updates do
	 * not.
	 */
	public final void notifyChangeForUri(Uri uri, int match, boolean newRecord) {
		switch (match) {
			case PODCAST:
				scheduleNotifyChange(uri);
			case PODCASTS:
				scheduleNotifyChange(NGPodcastStore.Podcasts.getPodcastsUri());
				scheduleNotifyChange(NGPodcastStore.Directory.getDirectoryUri());
				break;
			case EPISODE:
			case EPISODES_FOR_PODCAST:
				scheduleNotifyChange(uri);
			case EPISODES:
				scheduleNotifyChange(NGPodcastStore.Episodes.getEpisodesUri());
				scheduleNotifyChange(NGPodcastStore.Podcasts.getPodcastsUri());
				scheduleNotifyChange(NGPodcastStore.Directory.getDirectoryUri());
				break;
			case SEARCH_HISTORY:
			case SEARCH_HISTORY_FOR_ID:
				scheduleNotifyChange(NGPodcastStore.Directory.getDirectoryUri());
				break;
			case SUBSCRIPTION:
			case SUBSCRIPTIONS_FOR_PODCAST:
				scheduleNotifyChange(uri);
			case SUBSCRIPTIONS:
				scheduleNotifyChange(NGPodcastStore.Subscriptions.getSubscriptionsUri());
				if (newRecord) {
					scheduleNotifyChange(NGPodcastStore.Podcasts.getPodcastsUri());
					scheduleNotifyChange(NGPodcastStore.Directory.getDirectoryUri());
				}
				break;
		}
	}

	/**
	 * An inner class, so its callbacks can reach the provider's handler and scheduleCleanup; the
	 * provider's onCreate must already have run when the database is first opened.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		public Context appContext = null;

		public DatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
			super(context, "DtPodcastDatabase.sqlite3", null, 5, errorHandler);
			appContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("NGPodcastProvider", "onCreate called");
			// A failed schema script throws, so the open fails and openDatabase returns null to
			// its caller.
			if (!SQLiteUtils.executeAssetScriptInTransaction(appContext, db, "sql/podcast_v1.sql")) {
				throw new SQLiteException("could not create db from schema file");
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The empty body lets a database with a higher stored version open without error,
			// where the base class's onDowngrade would throw.
			;
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			Log.d("NGPodcastProvider", "onOpen called");
			SQLiteUtils.addColumnIfMissing(db, "Podcast", "NextUpdate", "DATETIME");
			SQLiteUtils.addColumnIfMissing(db, "Podcast", "ArtworkPath", "TEXT");
			if (!SQLiteUtils.executeAssetScriptInTransaction(appContext, db, "sql/podcast_v1.sql")) {
				throw new SQLiteException("could not refresh db schema");
			}
			if (SQLiteUtils.columnHasOption(db, "Episode", "SourceUri", "UNIQUE")) {
				// rebuild the Episode table without the UNIQUE constraint on SourceUri
				String createSql = SQLiteUtils.getTableSql(db, "Episode");
				// Keeps the text between the first '(' and the last ')' of the stored CREATE
				// statement, which is the column list. The exact text "SourceUri TEXT NOT NULL
				// UNIQUE" is replaced; any other spelling leaves the column list unchanged when
				// the table is rebuilt.
				int start = createSql.indexOf('(');
				int end = createSql.lastIndexOf(')');
				if (start != -1 && end != -1) {
					String createSql2 = createSql.substring(start + 1, end).trim();
					createSql2 = createSql2.replace("SourceUri TEXT NOT NULL UNIQUE", "SourceUri TEXT NOT NULL");
					SQLiteUtils.rebuildTable(db, "Episode", createSql2);
				}
				else {
					LOG.warn("failed to remove UNIQUE constraint on SourceUri: " + createSql);
				}
			}
			// fire off queries to clean up our db
			scheduleCleanup();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("NGPodcastProvider", "onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
			// No schema change happens here, because onOpen adds the columns; message 3 queues
			// fresh artwork downloads for the active podcasts.
			handler.sendEmptyMessage(3);
		}
	}

	@Override
	public boolean onCreate() {
		handlerThread = new HandlerThread("NGPodcastProvider");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), callback);
		JobConfig.Builder configBuilder = new JobConfig.Builder(getContext())
				.minWorkers(1).maxWorkers(3).loadFactor(3).keepAlive(2 * 60);
		artworkQueue = new JobQueue(configBuilder.build());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = URI_MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalStateException("failed to match uri=" + uri.toString());
		}
		if (match == DIRECTORY_CATEGORIES) {
			return buildCategoryCursor();
		}
		String limit = uri.getQueryParameter("limit");
		FilterQueryBuilder qb = new FilterQueryBuilder();
		switch (match) {
			case MY_PODCASTS:
				qb.appendWhere("(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)");
				break;
			case DOWNLOADED_PODCASTS:
				qb.appendWhere("DownloadedCount> 0");
				break;
			case PROPERTIES_FOR_KEY:
				// The key goes through appendWhereEscapeString, so quotes in it cannot change the
				// SQL. For the bare propertyforkey URI, getLastPathSegment returns propertyforkey
				// itself.
				String key = uri.getLastPathSegment();
				qb.appendWhere("Key=");
				qb.appendWhereEscapeString(key);
				break;
		}
		qb.setTables(getTableName(match));
		appendWhereClause(qb, buildWhereForUri(uri, match));
		Cursor cursor = null;
		synchronized (lock) {
			SQLiteDatabase db = getReadableDb();
			if (db != null) {
				cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
				if (cursor != null) {
					// Registering the request URI lets the delayed notifyChange calls from writes
					// reach cursors opened with this URI.
					cursor.setNotificationUri(getContext().getContentResolver(), uri);
				}
			}
		}
		// A read of subscribed podcasts by a premium, signed-in user starts the one-time cloud
		// push, debounced to one second; once pushSubscribedPodcasts sets the flag, this check
		// does nothing.
		if (match == MY_PODCASTS && PremiumUtils.hasPremiumSku(getContext()) && FirebaseAuth.getInstance().getCurrentUser() != null) {
			Context context = getContext();
			if (!AppPreferences.getBoolean(context, "FirebasePodcastsSync", false)) {
				handler.removeMessages(4);
				handler.sendEmptyMessageDelayed(4, 1000);
			}
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		// Returns null for every URI.
		return null;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
		synchronized (lock) {
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return null;
			}
			ContentProviderResult[] results = null;
			db.beginTransaction();
			try {
				results = super.applyBatch(operations);
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.e("NGPodcastProvider", "applyBatch error", e);
			} finally {
				db.endTransaction();
			}
			return results;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		synchronized (lock) {
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return null;
			}
			try {
				return insertRow(db, uri, values);
			}
			catch (Exception e) {
				Log.e("NGPodcastProvider", "insert error", e);
			}
			return null;
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		synchronized (lock) {
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return 0;
			}
			db.beginTransaction();
			int returnCount = 0;
			try {
				for (int i = 0, l = values.length; i < l; i++) {
					Uri newUri = insertRow(db, uri, values[i]);
					if (newUri != null) {
						++returnCount;
					}
				}
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.e("NGPodcastProvider", "bulkInsert error", e);
			} finally {
				db.endTransaction();
			}
			return returnCount;
		}
	}

	/**
	 * The id goes through Long.parseLong, so only a number enters the SQL text.
	 * "podcasts/42/episodes" gives "PodcastId = 42", "relatedpodcasts/7" gives "(Podcast1Id = 7 OR
	 * Podcast2Id = 7)", and "episodes/9" gives "_id==9". Other matches give null.
	 */
	public final String buildWhereForUri(Uri uri, int match) {
		String where = null;
		long id;
		switch (match) {
			case PODCAST:
			case RELATED:
			case SUBSCRIPTIONS_FOR_PODCAST:
			case SUBSCRIPTION:
			case EPISODE:
			case EPISODES_FOR_PODCAST:
				// In every pattern of this group the number sits at path index 1, as in
				// podcasts/42/episodes with segments podcasts, 42, episodes.
				id = Long.parseLong(uri.getPathSegments().get(1));
				switch (match) {
					case SUBSCRIPTIONS_FOR_PODCAST:
						where = "PodcastId = " + id;
						break;
					case EPISODES_FOR_PODCAST:
						where = "PodcastId = " + id;
						break;
					case RELATED:
						where = "(Podcast1Id = " + id + " OR Podcast2Id = " + id + ")";
						break;
					default:
						where = "_id==" + id;
						break;
				}
				break;
		}
		return where;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		boolean needArtworkUpdate = false;
		int match = URI_MATCHER.match(uri);
		// A fresh array is used because this runs before lock is taken, while the shared
		// titleParts is only used under lock.
		updateTitlePrefix(match, values, new String[2]);
		final String tableName = getSummaryTableName(match);
		final String uriWhere = buildWhereForUri(uri, match);
		if (uriWhere != null) {
			where = (where == null ? uriWhere : uriWhere + " AND (" + where + ")");
		}
		switch (match) {
			case PROPERTIES_FOR_KEY:
				String key = uri.getLastPathSegment();
				where = "Key=" + DatabaseUtils.sqlEscapeString(key) + (where == null ? "" : (" AND (" + where + ")"));
				break;
		}
		// FromCloud is not a column, so it is removed before the write. A true value marks a
		// change that came from the snapshot listeners and keeps it from being pushed back to the
		// cloud.
		Boolean fromCloud = values.getAsBoolean("FromCloud");
		values.remove("FromCloud");
		int numRows = 0;
		synchronized (lock) {
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return 0;
			}
			// Reads the stored ImageUri with the same filter; a stored null or a different value
			// marks the artwork for download after the write.
			if (match == PODCAST && values.containsKey("ImageUri")) {
				Cursor cursor = null;
				try {
					final String podcastsName = getTableName(match);
					cursor = db.query(podcastsName, new String[]{"ImageUri"}, where, whereArgs, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						String imageUri = cursor.getString(0);
						needArtworkUpdate = imageUri == null || !imageUri.equals(values.getAsString("ImageUri"));
					}
				}
				catch (Exception e) {
					Log.e("NGPodcastProvider", "error getting imageUri", e);
				}
				finally {
					IoUtils.closeCursor(cursor);
				}
			}
			numRows = db.update(tableName, values, where, whereArgs);
		}
		if (numRows > 0) {
			// needArtworkUpdate is set only for PODCAST, whose path holds the id at index 1, and
			// one updated row confirms that podcast was written.
			if (needArtworkUpdate && numRows == 1) {
				String newImageUri = values.getAsString("ImageUri");
				long podcastId = Long.parseLong(uri.getPathSegments().get(1));
				JobQueue queue = artworkQueue;
				ArtworkDownloadTask task = new ArtworkDownloadTask(podcastId, newImageUri);
				queue.addJob(task);
			}
			// Local play-state changes are sent to the handler with the combined filter, so the
			// cloud lookup runs off the caller's thread and finds the same episode rows.
			if ((match == EPISODES || match == EPISODE) && (fromCloud == null || !fromCloud)
					&& (values.containsKey("Rating") || values.containsKey("LastPlayPosition") || values.containsKey("FurthestPlayPosition"))) {
				Object[] dataArray = new Object[]{ where, whereArgs, values };
				Message msg = handler.obtainMessage(7, dataArray);
				handler.sendMessage(msg);
			}
			notifyChangeForUri(uri, match, false);
		}
		return numRows;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int match = URI_MATCHER.match(uri);
		if (match == PODCAST || match == PODCASTS) {
			throw new UnsupportedOperationException("delete not supported for: " + uri);
		}
		final String tableName = getSummaryTableName(match);
		final String uriWhere = buildWhereForUri(uri, match);
		if (uriWhere != null) {
			where = (where == null ? uriWhere : uriWhere + " AND (" + where + ")");
		}
		int rowCount = 0;
		ArrayList<String> artworkFiles = null;
		synchronized (lock) {
			SQLiteDatabase db = getWritableDb();
			if (db == null) {
				return 0;
			}
			if (match == PODCAST || match == PODCASTS) {
				Cursor rows = null;
				try {
					// get list of imagePaths
					final String podcastsName = getTableName(match);
					rows = db.query(podcastsName, new String[]{"ArtworkPath"}, where, whereArgs, null, null, null);
					if (rows != null && rows.getCount() > 0) {
						artworkFiles = new ArrayList<>();
						while (rows.moveToNext()) {
							if (!rows.isNull(0)) {
								artworkFiles.add(rows.getString(0));
							}
						}
					}
				} catch (Exception e) {
					Log.e("NGPodcastProvider", "error deleting images", e);
				}
				finally {
					IoUtils.closeCursor(rows);
				}
			}
			else if (match == SUBSCRIPTIONS_FOR_PODCAST) {
				long podcastId = Long.parseLong(uri.getPathSegments().get(1));
				// The cloud document is looked up by feed URL while the podcast row still exists;
				// only the subscription rows are deleted here.
				deleteCloudPodcast(db, podcastId);
			}
			rowCount = db.delete(tableName, where, whereArgs);
			Log.d("NGPodcastProvider", "deleted " + rowCount + " rows from " + tableName + ": " + where);
		}
		if (rowCount > 0) {
			if (match == SEARCH_HISTORY) {
				// Clearing search history schedules an orphan cleanup; a delete through a single
				// history id does not.
				scheduleCleanup();
			}
			if (artworkFiles != null) {
				for (String artworkPath : artworkFiles) {
					StorageLocator.deleteFile(artworkPath);
				}
			}
			notifyChangeForUri(uri, match, true);
			notifyPodcastsChanged(match, where, whereArgs);
		}
		return rowCount;
	}

	/**
	 * Called with lock held, from insert, from bulkInsert and from applyBatch through them. For a
	 * podcast insert, SearchId must be stored as a Long; it is taken out of the podcast values and
	 * written as a link row. For example, inserting a podcast with SearchId 4 that gets row id 17
	 * adds a search-result row {SearchId 4, PodcastId 17}.
	 */
	public final Uri insertRow(SQLiteDatabase db, Uri uri, ContentValues values) {
		long rowId;
		final int match = URI_MATCHER.match(uri);
		Long searchId = null;
		if (match == PODCASTS && values.containsKey("SearchId")) {
			searchId = (Long) values.get("SearchId");
			values.remove("SearchId");
		}
		updateTitlePrefix(match, values, titleParts);
		final String tableName = getSummaryTableName(match);
		rowId = db.insert(tableName, null, values);
		// db.insert returns -1 on failure; the method then returns null without linking, queuing
		// artwork or notifying.
		if (rowId == -1) {
			return null;
		}
		if (searchId != null) {
			ContentValues updateValues = new ContentValues(2);
			updateValues.put("SearchId", searchId);
			updateValues.put("PodcastId", rowId);
			final String table = getSummaryTableName(DIRECTORY_SEARCH);
			db.insert(table, null, updateValues);
		}
		switch (match) {
			case PODCASTS:
				// A new podcast with a non-empty ImageUri gets its artwork fetched right away.
				String imageUri = values.getAsString("ImageUri");
				if (!TextUtils.isEmpty(imageUri)) {
					ArtworkDownloadTask task = new ArtworkDownloadTask(rowId, imageUri);
					artworkQueue.addJob(task);
				}
				break;
			case SUBSCRIPTIONS:
				// A new subscription writes its podcast to the cloud when cloud sync is available.
				Long podcastId = values.getAsLong("PodcastId");
				if (podcastId != null) {
					uploadPodcastById(db, podcastId);
				}
				break;
		}
		notifyChangeForUri(uri, match, true);
		notifyCloudChild(match, values);
		// The new row id is appended to the request URI, so an insert into podcasts that creates
		// row 17 returns podcasts/17.
		return ContentUris.withAppendedId(uri, rowId);
	}

	/**
	 * Applies remote ratings and play positions to every local episode whose SourceUri equals the
	 * document's u field. FromCloud is set so that update does not push the change back. Removed
	 * documents and snapshots with pending local writes change nothing.
	 */
	public static class EpisodeSnapshotListener implements EventListener<QuerySnapshot> {
		public Context context;

		public EpisodeSnapshotListener(Context context) {
			this.context = context;
		}

		@Override
		public void onEvent(QuerySnapshot qs, FirebaseFirestoreException e) {
			if (e != null) {
				Log.e("NGPodcastProvider", "episodes onEvent error", e);
				return;
			}
			// skip local changes that are not yet written to the server
			if (qs.getMetadata().hasPendingWrites()) {
				return;
			}
			for (DocumentChange dc : qs.getDocumentChanges()) {
				switch (dc.getType()) {
					case ADDED:
					case MODIFIED: {
						DocumentSnapshot doc = dc.getDocument();
						String sourceUri = doc.getString("u");
						ContentValues values = new ContentValues();
						if (doc.contains("r")) {
							values.put("Rating", doc.getLong("r"));
						}
						if (doc.contains("f")) {
							values.put("FurthestPlayPosition", doc.getLong("f"));
						}
						if (doc.contains("l")) {
							values.put("LastPlayPosition", doc.getLong("l"));
						}
						if (values.size() > 0) {
							values.put("FromCloud", true);
							try {
								context.getContentResolver().update(NGPodcastStore.Episodes.contentUri, values,
										"SourceUri=?", new String[]{ sourceUri });
							}
							catch (Exception e2) {
								LOG.error("error updating episode", e2);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps local subscriptions in line with the user's cloud podcast documents. An added document
	 * gets one episodes listener, keyed by the encoded feed URL, unless the listener was built
	 * with initialSnapshot true. A removed document drops its listener and starts an unsubscribe
	 * for its URL. After the changes are handled, every feed URL in the current snapshot is sent
	 * to the subscribe action.
	 */
	public static class PodcastSnapshotListener implements EventListener<QuerySnapshot> {
		public Context context;
		public boolean initialSnapshot;
		public HashMap<String, ListenerRegistration> listeners;
		public EpisodeSnapshotListener episodeListener;

		public PodcastSnapshotListener(Context context, boolean initialSnapshot) {
			this.context = context;
			this.initialSnapshot = initialSnapshot;
			listeners = new HashMap<>();
			episodeListener = new EpisodeSnapshotListener(context);
		}

		@Override
		public void onEvent(QuerySnapshot qs, FirebaseFirestoreException e) {
			if (e != null) {
				Log.e("NGPodcastProvider", "podcasts onEvent error", e);
				return;
			}
			// skip local changes that are not yet written to the server
			if (qs.getMetadata().hasPendingWrites()) {
				return;
			}
			String feedUrl;
			for (DocumentChange dc : qs.getDocumentChanges()) {
				DocumentSnapshot doc = dc.getDocument();
				feedUrl = doc.getString("feed_url");
				if (feedUrl == null) {
					continue;
				}
				switch (dc.getType()) {
					case ADDED: {
						if (!initialSnapshot) {
							synchronized (listeners) {
								String uid = ByteEncoding.encode(feedUrl);
								if (!listeners.containsKey(uid)) {
									// The path is built from the changed document's parent and the
									// encoded URL, so it reaches the document id that
									// uploadPodcast assigns to this feed.
									ListenerRegistration registration = doc.getReference().getParent().document(uid).collection("episodes").addSnapshotListener(episodeListener);
									listeners.put(uid, registration);
								}
							}
						}
						break;
					}
					case REMOVED: {
						synchronized (listeners) {
							ListenerRegistration registration = listeners.remove(ByteEncoding.encode(feedUrl));
							if (registration != null) {
								registration.remove();
							}
						}
						Intent intent = new Intent(context, PodcastUpdateService.class);
						intent.setAction("com.valreVel.podcast.unsubscribe");
						intent.putExtra("podcast_url", feedUrl);
						try {
							// startService can throw IllegalStateException when the app may not
							// start services from the background; the unsubscribe is then only
							// logged.
							context.startService(intent);
						}
						catch (IllegalStateException e1) {
							Log.e("NGPodcastProvider", "service error", e1);
						}
						break;
					}
				}
			}
			// The full snapshot is used, not just the changes, so each event sends all current
			// feed URLs for restore again.
			ArrayList<String> feedUrls = new ArrayList<>();
			for (DocumentSnapshot doc : qs.getDocuments()) {
				feedUrl = doc.getString("feed_url");
				if (feedUrl != null) {
					feedUrls.add(feedUrl);
				}
			}
			if (feedUrls.size() > 0) {
				Intent intent = new Intent(context, PodcastUpdateService.class);
				intent.setAction("com.valreVel.podcast.subscribe");
				intent.putExtra("podcast_urls", feedUrls);
				intent.putExtra("restoreFromCloud", true);
				try {
					context.startService(intent);
				}
				catch (IllegalStateException e1) {
					Log.e("NGPodcastProvider", "service error", e1);
				}
			}
		}

		/**
		 * Removes every episode listener this object registered; the podcast listener itself stays
		 * registered.
		 */
		public void stopListening() {
			synchronized (listeners) {
				for (ListenerRegistration registration : listeners.values()) {
					registration.remove();
				}
				listeners.clear();
			}
		}
	}
}
