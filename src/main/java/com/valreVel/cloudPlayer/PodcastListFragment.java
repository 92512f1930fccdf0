/*
 * Shows a list of podcasts in one of two modes, chosen by the "Subscriptions" argument. In
 * subscriptions mode it reads the locally subscribed podcasts sorted by title. A swipe or the
 * refresh menu starts PodcastUpdateService, and a local broadcast stops the spinner. In directory
 * mode it queries the local podcast directory by search text or category. When that query returns
 * nothing, it fetches pages from PodcastDirectory on a private HandlerThread, and an
 * endless-scroll listener requests further pages. onCreate, onViewCreated and onLoadFinished each
 * branch on the mode, so the thread, handler, progress view and scroll listener exist only in
 * directory mode.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AlbumCursorLoader;
import androidx.core.content.ContextCompat;
import unnamed.EndlessScrollListener;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.AdInsertingAdapter;
import unnamed.PodcastBaseActivity;
import unnamed.PodcastDirectory;
import unnamed.PremiumUtils;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

public class PodcastListFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener {

	/**
	 * Set only when setupAdapter wraps the list with ads; onDestroyView detaches the wrapped
	 * adapter through it.
	 */
	public AdInsertingAdapter adAdapter = null;
	public SwipeRefreshLayout swipeRefreshLayout = null;
	public boolean receiverRegistered = false;
	public HandlerThread handlerThread = null;
	/**
	 * Background handler on handlerThread's looper; it stays null in subscriptions mode, so
	 * requestPage must only run in directory mode.
	 */
	public Handler handler2 = null;
	public EndlessScrollListener contentObserver = null;
	/**
	 * Gates the scroll listener's onLoadMore; cleared when a load returns no rows or a network
	 * query finishes without results.
	 */
	public boolean hasMoreItems = true;
	public View progressView = null;

	public PodcastListFragment() {
		setLayoutType(0);
	}

	/**
	 * Produces the subscriptions variant; the plain constructor leaves "Subscriptions" false,
	 * which gives the directory variant.
	 */
	public static PodcastListFragment newInstance() {
		PodcastListFragment ret = new PodcastListFragment();
		ret.enableSubscriptions();
		return ret;
	}

	/**
	 * Used when there is no filter, no category and no subscriptions mode. It yields a zero-row
	 * cursor with the expected columns, and onLoadFinished recognises it by type so it neither
	 * shows progress nor queries the network.
	 */
	public static final class EmptyCursorLoader extends AlbumCursorLoader {
		public String[] columns = null;

		public EmptyCursorLoader(Context context, String[] columns) {
			super(context);
			this.columns = columns;
		}

		@Override
		public Cursor createEmptyCursor() {
			return new MatrixCursor(columns, 0);
		}
	}

	@Override
	public BaseItemAdapter createAdapter(Context context) {
		return new PodcastListAdapter(context, this, isSubscriptions());
	}

	@Override
	public void onItemClick(int pos, long id, String title, String num, int type) {

	}

	/**
	 * Ignores broadcasts arriving after onDestroyView has cleared receiverRegistered; the
	 * update-finished action ends the refresh spinner started by a swipe or the menu.
	 */
	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!receiverRegistered)
				return;

			final String action = intent.getAction();
			if("com.valreVel.podcast.subscribed_podcasts_updated".equals(action)) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	};

	@Override
	public int getFabLayout() {
		return 0;
	}

	@Override
	public int getLoaderId() {
		return 947979362;
	}

	@Override
	public int getListLayout(Context context) {
		// The refreshable layouts carry the R.id.swipe_refresh view that onViewCreated looks up.
		if(isSubscriptions())
			return shouldShowUpsell(context) ? R.layout.recycler_view_refreshable_upsell : R.layout.recycler_view_refreshable;
		else
			return super.getListLayout(context);
	}

	@Override
	public String getPrefNameFor(String prefName) {
		return null;
	}

	public void setCategoryId(long categoryId) {
		putLongArgument("CategoryId", categoryId);
	}

	public final long getCategoryId() {
		// -1 means no category; onCreateLoader and handleMessage2 both test against it.
		return getLongArgument("CategoryId", -1L);
	}

	public final boolean isSubscriptions() {
		return getBooleanArgument("Subscriptions", false);
	}

	public final void enableSubscriptions() {
		putBooleanArgument("Subscriptions", true);
	}

	public Loader<Cursor> lastLoader = null;

	/**
	 * The query source is chosen in a fixed order: filter text, then category, then subscriptions,
	 * else the empty loader. For example, filterText "jazz" with category 7 queries SearchTerms=?
	 * with "jazz" and ignores the category.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Activity activity = getActivity();
		if(null == activity)
			return null;
		Context context = activity.getApplicationContext();

		ArrayList<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("FullTitle");
		columns.add("Author");
		columns.add("ArtworkPath");
		columns.add("SubscriptionCount");
		columns.add("Description");

		StringBuilder where = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<String>();

		Uri uri = NGPodcastStore.Directory.getDirectoryUri();

		long categoryId = getCategoryId();
		String sortOrder = null;

		if(!TextUtils.isEmpty(filterText)) {
			where.append("SearchTerms");
			where.append("=?");
			whereArgs.add(filterText);
		}
		else if(categoryId != -1) {
			where.append("CategoryId");
			where.append("=?");
			whereArgs.add(String.valueOf(categoryId));
		}
		else if(isSubscriptions()) {
			// Only the subscribed-podcasts URI gets these count columns and a case-insensitive
			// title sort.
			columns.add("NewCount");
			columns.add("EpisodeCount");
			columns.add("UnlistenedCount");

			uri = NGPodcastStore.Podcasts.getSubscribedPodcastsUri();
			sortOrder = "FullTitle COLLATE NOCASE";
		}
		else {
			return new EmptyCursorLoader(context, columns.toArray(new String[columns.size()]));
		}

		String sel = where.toString();
		String[] selA = null;
		// Only the subscriptions path reaches here with an empty clause; it then passes null
		// selection and args so the query has no WHERE.
		if (sel.length() > 0)
			selA = whereArgs.toArray(new String[whereArgs.size()]);
		else
			sel = null;

		return new AlbumCursorLoader(context, uri,
				columns.toArray(new String[columns.size()]), sel, selA, sortOrder);
	}

	@Override
	public Uri getContentUri() {
		return NGPodcastStore.SearchHistory.getSearchHistoryUri();
	}

	@Override
	public int getSelectionPlural() {
		return 0;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Captured before the super call so it can be compared with the count this load produced.
		int count = itemCount;
		super.onLoadFinished(loader, c);

		if(isSubscriptions())
			return;

		// A reload from the same loader that brings no new rows changes nothing, so progress, page
		// requests and the scroll listener are left as they are.
		if(loader == lastLoader && count == itemCount)
			return;

		final boolean empty = loader instanceof EmptyCursorLoader;

		// Progress shows only while a real query has no rows yet; the network result or error
		// replaces it later.
		progressView.setVisibility(itemCount == 0 && !empty ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(View.GONE);

		// With no local rows, the footer is hidden and, for a real query, the first page of LIMIT
		// items is fetched starting at offset 0.
		if(itemCount == 0) {
			hasMoreItems = false;
			setLoadingState(false, false);

			if(!empty)
				requestPage(0, LIMIT);
		}
		else if(itemCount >= LIMIT) {
			setLoadingState(true, false);
			hasMoreItems = true;

			contentObserver.reset();
		}

		lastLoader = loader;
	}

	@Override
	public boolean shouldShowLoadError() {
		return false;
	}

	@Override
	public void setupAdapter(Context context) {
		// Ads are inserted only for directory lists without premium, ad fill or podcast access.
		// The plain adapter is still stored in adapter, because loadNextPage and setLoadingState
		// cast it.
		if(isSubscriptions() || PremiumUtils.hasPremiumOrAdFill(context) || PremiumUtils.hasPodcastAccess(context))
			super.setupAdapter(context);
		else {
			adAdapter = new AdInsertingAdapter(context, context.getString(R.string.ad_unit_podcasts));
			adAdapter.setLayoutMode(1);
			adAdapter.setRepeatInterval(15);
			adAdapter.setFirstPosition(5);
			adAdapter.setMaxAdCount(3);

			adapter = createAdapter(context);

			adAdapter.setWrappedAdapter(adapter);
			recyclerView.setAdapter(adAdapter);
		}
	}

	@Override
	public boolean onItemLongClick(int pos, long id, String num) {
		return false;
	}

	/**
	 * Page size for both the first request and each endless-scroll request.
	 */
	private static final int LIMIT = 20;

	// directory query on the background thread and its completion on the UI thread
	private static final int QUERY_NGWALL = 43423;
	private static final int REQUEST_DONE = 43424;

	@Override
	public boolean handleMessage2(Message msg) {
		Activity activity = getActivity();
		if(null == activity)
			return super.handleMessage2(msg);
		Context context = activity.getApplicationContext();

		switch(msg.what) {
			// arg1 is the start offset and arg2 the count. A search returning 0 sets a no-matches
			// text, and a negative result replaces any text with a network error. A category
			// returning 0 leaves errorText null, so loading just stops. A positive result posts
			// nothing here.
			case QUERY_NGWALL: {
				long categoryId = getCategoryId();

				String errorText = null;
				int res = 0;
				if(!TextUtils.isEmpty(filterText)) {
					res = PodcastDirectory.searchPodcasts(context, filterText, msg.arg1, msg.arg2);
					if(res == 0)
						errorText = context.getString(R.string.voice_search_no_matches, filterText);
				}
				else if(categoryId != -1)
					res = PodcastDirectory.loadCategoryPodcasts(context, (int)categoryId, msg.arg1, msg.arg2);

				handler.removeMessages(REQUEST_DONE);

				if(res <= 0) {
					if(res < 0)
						errorText = context.getString(R.string.network_error);

					// The target is handler2; if a newer query is already queued, its own run will
					// report the outcome instead.
					if(!msg.getTarget().hasMessages(QUERY_NGWALL))
						postMessageDelayed(REQUEST_DONE, errorText, 500);
				}

				break;
			}


			// Ends paging and hides the footer with animation; the message text is shown only when
			// the list is still empty.
			case REQUEST_DONE: {
				hasMoreItems = false;
				setLoadingState(false, true);

				if(itemCount == 0 && msg.obj != null) {
					emptyView.setText((String)msg.obj);
					emptyView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
				}

				break;
			}

			default:
				return super.handleMessage2(msg);
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(isSubscriptions())
			inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id != R.id.menu_refresh)
			return super.onOptionsItemSelected(item);

		// Set by hand because the menu path, unlike a swipe, does not start the spinner.
		swipeRefreshLayout.setRefreshing(true);
		startUpdateService();

		return true;
	}

	public final void loadNextPage() {
		// The next page starts at the offset the adapter reports from getCountFor(true).
		requestPage(((PodcastListAdapter)adapter).getCountFor(true), LIMIT);
	}

	/**
	 * Any queued query and pending completion are dropped, so only the latest request runs. The
	 * message carries a weak reference to this fragment paired with null.
	 */
	public final void requestPage(int start, int count) {
		handler2.removeMessages(QUERY_NGWALL);
		handler.removeMessages(REQUEST_DONE);

		android.os.Message m = handler2.obtainMessage(QUERY_NGWALL);
		Pair<WeakReference<PodcastListFragment>, Object> weakRef = new Pair<WeakReference<PodcastListFragment>, Object>(new WeakReference<PodcastListFragment>(this), null);
		m.obj = weakRef;
		m.arg1 = start;
		m.arg2 = count;
		handler2.sendMessage(m);
	}

	public final void startUpdateService() {
		Activity activity = getActivity();
		if(activity == null)
			return;

		Context context = activity.getApplicationContext();
		Intent updateIntent = new Intent(context, PodcastUpdateService.class);
		// The update-finished broadcast for this request is handled by updateReceiver.
		updateIntent.setAction("com.valreVel.podcast.update_subscribed_podcasts");
		context.startService(updateIntent);
	}

	public final void setLoadingState(boolean hasMore, boolean animate) {
		((PodcastListAdapter)adapter).setLoadingVisible(hasMore, animate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isSubscriptions())
			return;

		// The background thread exists only in directory mode and is created at most once per
		// instance.
		if(handlerThread == null) {
			handlerThread = new HandlerThread("PodcastListFragment");
			handlerThread.start();

			handler2 = new Handler(handlerThread.getLooper(), handlerCallback);
		}
	}

	@Override
	public void onDestroy() {
		if(handlerThread != null) {
			// Quitting ends the looper; handler2 is nulled with it, and lastLoader is cleared so a
			// later load is not compared with a stale loader.
			handlerThread.quit();

			handlerThread = null;
			handler2 = null;
		}

		lastLoader = null;

		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(isSubscriptions()) {
			Context context = view.getContext().getApplicationContext();
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.valreVel.podcast.subscribed_podcasts_updated");
			// Registered with the application context; onDestroyView unregisters it through the
			// same context.
			LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, filter);

			receiverRegistered = true;

			swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					startUpdateService();
				}
			});
		}
		else {
			progressView = view.findViewById(android.R.id.progress);

			contentObserver = new EndlessScrollListener(5) {
				@Override
				public void onLoadMore() {
					// Pages are fetched only while hasMoreItems holds, so a finished or failed
					// search stops scrolling requests.
					if(hasMoreItems) {
						loadNextPage();
					}
				}
			};

			recyclerView.addOnScrollListener(contentObserver);
		}
	}

	@Override
	public void onDestroyView() {
		if(receiverRegistered) {
			receiverRegistered = false;

			// Uses swipeRefreshLayout's context, so this must run before the field is nulled
			// below.
			LocalBroadcastManager.getInstance(swipeRefreshLayout.getContext().getApplicationContext()).unregisterReceiver(updateReceiver);
		}

		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(null);
			swipeRefreshLayout = null;
		}

		super.onDestroyView();

		// Detached after the super call, so the ad wrapper no longer holds the item adapter.
		if(adAdapter != null)
			adAdapter.setWrappedAdapter(null);
	}

	@Override
	public void onOverflowClick(long id, String num, View view, int type) {
		// The cast requires the hosting activity to be a PodcastBaseActivity.
		PodcastBaseActivity activity = (PodcastBaseActivity)getActivity();
		if(null == activity)
			return;

		activity.showPodcastMenu(id, num, type);
	}

	/**
	 * Builds shared-element pairs for the scene transition. The artwork maps to "appbar_image",
	 * the player sheet is added under its own transition name when it is visible, and the
	 * navigation bar background is added when present.
	 */
	public void openPodcast(long id, String title, String artworkPath, String description, int flags, View artworkView) {
		BasePlayerActivity activity = (BasePlayerActivity)getActivity();
		if(activity == null)
			return;

		ArrayList<androidx.core.util.Pair<View, String>> pairs = new ArrayList<androidx.core.util.Pair<View, String>>();
		pairs.add(androidx.core.util.Pair.create(artworkView, "appbar_image"));

		boolean isVisible = activity.isPlayerSheetVisible();
		if(isVisible) {
			View playerSheet = activity.findViewById(R.id.player_sheet);
			String transitionName = ViewCompat.getTransitionName(playerSheet);
			pairs.add(androidx.core.util.Pair.create(playerSheet, transitionName));
		}

		View statusBar = activity.findViewById(android.R.id.navigationBarBackground);
		if(statusBar != null) {
			pairs.add(androidx.core.util.Pair.create(statusBar, "android:navigation:background"));
		}

		ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new androidx.core.util.Pair[pairs.size()]));
		Bundle transitionBundle = transitionActivityOptions.toBundle();

		Intent intent = new Intent(activity.getApplicationContext(), PodcastEpisodesActivity.class);
		intent.putExtra("PodcastArtworkUri", artworkPath);
		intent.putExtra("PodcastId", id);
		intent.putExtra("PodcastTitle", title);
		intent.putExtra("PlayerVisible", isVisible);

		// flag 0x1000 marks a subscribed podcast
		if((flags & 0x1000) != 0) {
			// Subscribed podcasts get the flag instead of the description, so no description extra
			// is sent for them.
			intent.putExtra("PodcastSubscribed", true);
		}
		else
			intent.putExtra("PodcastDescription", description);

		ContextCompat.startActivity(activity, intent, transitionBundle);
	}
}
