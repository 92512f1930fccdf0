/*
 * Shows a radio browse list in a RecyclerView, filled by a background loader. When the sort
 * fragment's filter text is set, the loader loads favorites with that text; otherwise it browses
 * the URL stored in the fragment arguments. onCreateView finds the views, onViewCreated attaches
 * the adapter (optionally wrapped to insert ads), and onResume posts a delayed progress message
 * before starting the loader, whose id is derived from the browse URL. onLoadFinished cancels that
 * message, hides the spinner and shows the error view for a null result. A local favorites
 * broadcast restarts or destroys the loader, and onActivityCreated syncs favorites in one
 * direction between local storage and a Firestore collection for signed-in users.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.widget.FastScroller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AdInsertingAdapter;
import unnamed.AppPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.PremiumUtils;
import unnamed.SortableFragment;

public class RadioListFragment extends SortableFragment implements LoaderManager.LoaderCallbacks<List<RadioTimeHelper.BrowseItem>>,
        RadioBrowseAdapter.OnItemClickListener {

    /**
     * Loader id used when no browse URL is set; otherwise the URL's hashCode is used, so each
     * browse URL gets its own loader in the same LoaderManager.
     */
    private static final int LOADER_ID = 1217626676;
    /**
     * Message code posted 300 ms after a load starts; onLoadFinished removes it, so the progress
     * view appears only for loads slower than that delay.
     */
    private static final int MSG_LOADING_DELAY = 91000;

    /**
     * Non-null only when ads are shown; kept so onDestroyView can detach the wrapped list adapter
     * from it.
     */
    public AdInsertingAdapter adAdapter = null;

    public RecyclerView recyclerView = null;
    public RadioBrowseAdapter listAdapter = null;

    public TextView errorView = null;
    public View progressView = null;

    public LocalBroadcastManager broadcastManager = null;

    /**
     * Implemented by the host activity to receive clicked items; onItemClick drops clicks when the
     * activity does not implement it.
     */
    public interface BrowseItemListener {
        void onItemSelected(RadioTimeHelper.BrowseItem item);
    }

    public RadioListFragment() {
    }

    /**
     * Stored as fragment arguments and read later by the loader, the ad decision and the favorites
     * logic. A null URL selects LOADER_ID, disables ads and lets favorites sync and favorites
     * broadcasts reload the list.
     */
    public void setBrowse(String browseUrl, String browseTitle) {
        putStringArgument("BrowseUrl", browseUrl);
        putStringArgument("BrowseTitle", browseTitle);
    }

    @Override
    public Loader<List<RadioTimeHelper.BrowseItem>> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        // Returns no loader while the fragment is detached from an activity.
        if (activity == null) {
            return null;
        }
        Context c = activity.getApplicationContext();
        return new BrowseLoader(c, getStringArgument("BrowseUrl"), filterText);
    }

    /**
     * Keeps the last delivered list so a restart can hand it back at once instead of reloading.
     */
    public static class BrowseLoader extends AsyncTaskLoader<List<RadioTimeHelper.BrowseItem>> {
        public List<RadioTimeHelper.BrowseItem> cachedItems = null;
        public String url = null, browseId = null;

        public BrowseLoader(Context context, String url_, String browseId_) {
            super(context);
            url = url_;
            browseId = browseId_;
        }

        @Override
        public List<RadioTimeHelper.BrowseItem> loadInBackground() {
            // Stays null when browsing throws, and onLoadFinished treats null as the signal to
            // show the error view.
            List<RadioTimeHelper.BrowseItem> items = null;
            try {
                if (browseId != null) {
                    items = RadioTimeHelper.browseFavorites(getContext(), browseId);
                } else {
                    items = RadioTimeHelper.browse(getContext(), url);
                }
            } catch (Exception e) {
                Log.e("RadioListFragment", "browse error", e);
            }
            return items;
        }

        @Override
        public void deliverResult(List<RadioTimeHelper.BrowseItem> data) {
            if (isReset()) {
                // An async query came in while the loader is reset
                return;
            }

            // Cached even while stopped, so the next onStartLoading can deliver it without a new
            // load.
            cachedItems = data;

            if (isStarted()) {
                // Call the super only if the loader is started. If we are not
                // started, we will cache the result and deliver it when starting.
                super.deliverResult(data);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        public void onStartLoading() {
            // If we have a cached result, deliver it immediately
            if (cachedItems != null) {
                deliverResult(cachedItems);
            }

            // If the data has changed, start a new load
            if (takeContentChanged() || cachedItems == null) {
                // A failed load caches null, so every later start retries the load rather than
                // reusing the failure.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        public void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        public void onReset() {
            super.onReset();

            // Make sure the loader is stopped for good measure
            onStopLoading();

            // Dropping the cache makes the next start run a fresh load.
            cachedItems = null;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        // The fast scroller is optional in the layout.
        if (fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);
        }
        // Relies on onCreateView having already set recyclerView, which the fragment lifecycle
        // guarantees before onViewCreated.
        Context c = recyclerView.getContext().getApplicationContext();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(c));
        listAdapter = new RadioBrowseAdapter(this);

        // Ads appear only in URL-browse lists, and only when PremiumUtils.hasPremiumOrAdFill
        // returns false; favorites lists never get ads.
        boolean showAds = (getStringArgument("BrowseUrl") != null) && !PremiumUtils.hasPremiumOrAdFill(c);
        if (showAds) {
            // Wrap the list adapter in an ad adapter
            adAdapter = new AdInsertingAdapter(c, c.getString(R.string.ad_unit_magic_radio));
            adAdapter.setBaseViewType(Math.max(R.layout.list_item_radio, R.layout.list_section));
            adAdapter.setRepeatInterval(15);
            adAdapter.setFirstPosition(5);
            adAdapter.setMaxAdCount(3);
            adAdapter.setWrappedAdapter(listAdapter);

            // The ad adapter wraps listAdapter, so listAdapter still receives the loaded items in
            // onLoadFinished.
            recyclerView.setAdapter(adAdapter);
        } else {
            recyclerView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<RadioTimeHelper.BrowseItem>> loader, List<RadioTimeHelper.BrowseItem> data) {
        // Cancels the pending progress message so the spinner cannot appear after the data has
        // arrived.
        handler.removeMessages(MSG_LOADING_DELAY);
        progressView.setVisibility(View.GONE);
        // An empty list hides the error view; only a null result, from a failed load, shows it.
        errorView.setVisibility((data == null) ? View.VISIBLE : View.GONE);
        listAdapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RadioTimeHelper.BrowseItem>> loader) {
        // Drops the rows because the loader's data is no longer valid.
        listAdapter.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Context c = activity.getApplicationContext();

        // Guard keeps the receiver from being registered twice if onActivityCreated runs again;
        // onDestroy unregisters it.
        if (broadcastManager == null) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.valreVel.action.RADIO_FAVORITES_CHANGED");
            broadcastManager = LocalBroadcastManager.getInstance(c);
            broadcastManager.registerReceiver(favoritesReceiver, iFilter);
        }

        // Sync runs only for users with this SKU who are signed in.
        if (PremiumUtils.hasTwistpassSku(c)) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                // With no local favorites, remote station ids are pulled into local storage.
                // Otherwise, local ids are pushed once, guarded by the RadioFavoritesSynced flag.
                if (!RadioTimeHelper.hasFavorites(c)) {
                    // firebase -> local -- only need synced local
                    FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("stations").get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                HashSet<String> ids = new HashSet<>();
                                QuerySnapshot snapshot = task.getResult();
                                if (snapshot != null) {
                                    List<DocumentSnapshot> stations = snapshot.getDocuments();
                                    if (stations != null) {
                                        for (DocumentSnapshot station : stations) {
                                            ids.add(station.getId());
                                        }
                                    }
                                }
                                // Saved and flagged even when the remote set is empty;
                                // hasFavorites then stays false, so the pull runs again next time.
                                RadioTimeHelper.saveFavorites(c, ids);
                                AppPreferences.putBoolean(c, "RadioFavoritesSynced", true);
                                if (ids.size() > 0) {
                                    // trigger browse reload
                                    String browseUrl = getStringArgument("BrowseUrl");
                                    if (browseUrl == null) {
                                        // Only the list with no browse URL is reloaded, and
                                        // onSortChanged does so only while resumed.
                                        onSortChanged();
                                    }
                                }
                            } else {
                                // On failure nothing is saved and the flag is untouched, so the
                                // next onActivityCreated tries again.
                                Log.e("RadioListFragment", "error getting favorites", task.getException());
                            }
                        }
                    });
                } else if (!AppPreferences.getBoolean(c, "RadioFavoritesSynced", false)) {
                    // local -> firebase -- only need to sync local items
                    Set<String> ids = RadioTimeHelper.getFavorites(c);
                    if (ids != null && ids.size() > 0) {
                        // Each favorite becomes a document keyed by its station id, with the field
                        // favorite set to true.
                        CollectionReference firestoreRef = FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                                .collection("stations");
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("favorite", true);
                        for (String id : ids) {
                            firestoreRef.document(id).set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        Log.e("RadioListFragment", "error pushing favorite", task.getException());
                                    }
                                }
                            });
                        }
                        // The flag is set as soon as the writes are issued, without waiting for
                        // their results, which are only logged.
                        AppPreferences.putBoolean(c, "RadioFavoritesSynced", true);
                    }
                }
            }

        }

        // The title argument, when present, replaces the activity title.
        String title = getStringArgument("BrowseTitle");
        if (title != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public void onDestroy() {
        if (broadcastManager != null) {
            // Counterpart of the registration in onActivityCreated; nulling the field lets a later
            // onActivityCreated register again.
            broadcastManager.unregisterReceiver(favoritesReceiver);
            broadcastManager = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Either layout must contain recycler_view, load_error and the progress id, because these
        // views are used below and in later callbacks without null checks.
        final View rootView = inflater.inflate(shouldShowUpsell(inflater.getContext()) ?
                R.layout.recycler_view_upsell : R.layout.recycler_view, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        errorView = (TextView) rootView.findViewById(R.id.load_error);
        progressView = rootView.findViewById(android.R.id.progress);

        errorView.setText(R.string.network_error);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops scrolling and detaches the adapters before the views are released, so no adapter
        // keeps references to the destroyed RecyclerView.
        recyclerView.stopScroll();
        recyclerView.setAdapter(null);
        if (adAdapter != null) {
            adAdapter.setWrappedAdapter(null);
        }
        recyclerView = null;
        progressView = null;
        errorView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted before initLoader; if cached data is delivered at once, onLoadFinished removes
        // the message before it fires.
        postMessageAfter(MSG_LOADING_DELAY, 300);
        String browseUrl = getStringArgument("BrowseUrl");
        // initLoader reuses an existing loader with this id and its cached result, and creates one
        // through onCreateLoader only if none exists.
        getLoaderManager().initLoader(
                (browseUrl == null) ? LOADER_ID : browseUrl.hashCode(), null, this);
    }

    @Override
    public boolean handleMessage2(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MSG_LOADING_DELAY:
                // Runs only if the load outlasts the delay, since onLoadFinished removes this
                // message.
                progressView.setVisibility(View.VISIBLE);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onSortChanged() {
        // restartLoader discards the old loader and calls onCreateLoader again, which picks up the
        // current filter text; nothing happens while not resumed.
        if (isResumed()) {
            LoaderManager loaderManager = getLoaderManager();
            String browseUrl = getStringArgument("BrowseUrl");
            loaderManager.restartLoader(
                    (browseUrl == null) ? LOADER_ID : browseUrl.hashCode(), null, this);
        }
    }

    public BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.valreVel.action.RADIO_FAVORITES_CHANGED".equals(action)) {
                return; // Not handled
            }

            // reload the favorites loader only
            String browseUrl = getStringArgument("BrowseUrl");
            // Only the favorites-related lists react: those with no URL or with the
            // "RadioFavorites" URL.
            if ((browseUrl == null) || browseUrl.equals("RadioFavorites")) {
                LoaderManager loaderManager = getLoaderManager();
                int loaderId = (browseUrl == null) ? LOADER_ID : browseUrl.hashCode();
                if (RadioListFragment.this.isResumed()) {
                    postMessageAfter(MSG_LOADING_DELAY, 300);
                    loaderManager.restartLoader(loaderId, null, RadioListFragment.this);
                } else {
                    // When not resumed, the loader is destroyed so that onResume's initLoader
                    // creates a new one and reloads the favorites.
                    loaderManager.destroyLoader(loaderId);
                }
            }
        }
    };

    @Override
    public void onItemClick(RadioTimeHelper.BrowseItem item) {
        Activity activity = getActivity();
        if (!(activity instanceof BrowseItemListener)) {
            return;
        }

        BrowseItemListener listener = ((BrowseItemListener) activity);
        listener.onItemSelected(item);
    }
}
