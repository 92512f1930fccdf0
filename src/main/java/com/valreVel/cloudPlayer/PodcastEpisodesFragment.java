/*
 * Shows the episodes of one podcast in a list and lets the user play them, view their details,
 * refresh the feed and hide listened episodes. The podcast id and description are kept as fragment
 * arguments. The loader reads the per-podcast episodes URI, filtered by a per-podcast
 * "HideListened" preference and ordered by the inherited sort fields. Feed refreshes are started
 * through PodcastUpdateService, and a local broadcast receiver, active only between onViewCreated
 * and onDestroyView, stops the refresh spinner when this podcast's update arrives. Users without
 * premium, ad fill or podcast access get an ad-inserting adapter that wraps the episode adapter.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AdInsertingAdapter;
import unnamed.AlbumCursorLoader;
import unnamed.AppPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.EpisodeQuery;
import androidx.loader.content.Loader;
import unnamed.PremiumUtils;
import unnamed.SortableFragment;

public class PodcastEpisodesFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener {

    /**
     * Bottom sheet that shows an episode's title and HTML synopsis; both values travel as string
     * arguments in the fragment's Bundle and are read back in setupDialog.
     */
    public static class EpisodeDetailsDialog extends BottomSheetDialogFragment {

        /**
         * Returns null when no arguments Bundle exists or the key was never put.
         */
        public final String getArgument(String key) {
            final Bundle args = getArguments();
            return null == args ? null : args.getString(key);
        }

        /**
         * Creates the arguments Bundle on first use and returns this, so the setters can be
         * chained before show() is called.
         */
        public EpisodeDetailsDialog putArgument(String key, String value) {
            Bundle args = getArguments();
            if (null == args) {
                setArguments(args = new Bundle());
            }
            args.putString(key, value);
            return this;
        }

        public EpisodeDetailsDialog setSynopsis(String synopsis) {
            return putArgument("Synopsis", synopsis);
        }

        public EpisodeDetailsDialog setTitle(String title) {
            return putArgument("Title", title);
        }

        @Override
        public void setupDialog(Dialog dialog, int style) {
            super.setupDialog(dialog, style);

            final View view = View.inflate(getContext(), R.layout.sheet_podcast_episode, null);

            final TextView titleView = view.findViewById(android.R.id.title);
            titleView.setText(getArgument("Title"));

            final TextView messageView = view.findViewById(android.R.id.message);
            // Makes links inside the HTML synopsis respond to taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());

            final String synopsis = getArgument("Synopsis");
            // A null or empty synopsis falls back to the "no synopsis" string instead of rendering
            // empty HTML.
            messageView.setText(!TextUtils.isEmpty(synopsis) ? Html.fromHtml(synopsis) : getString(R.string.no_synopsis_available));

            dialog.setContentView(view);
        }
    }

    /**
     * Only assigned on the non-premium path of setupAdapter; stays null otherwise.
     */
    public AdInsertingAdapter adAdapter = null;
    public SwipeRefreshLayout refreshLayout = null;

    /**
     * Set once the feed receiver is registered; it both guards onReceive and makes sure
     * onDestroyView unregisters only once.
     */
    public boolean receiverRegistered = false;

    public PodcastEpisodesFragment() {
        setLayoutType(0);
    }

    /**
     * Builds per-podcast preference keys, e.g. ("Sorting", 42) gives "PodcastSorting-42";
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String getPodcastKeyFor(String key, long podcastId) {
        return String.format(Locale.US, "Podcast%s-%d", key, podcastId);
    }

    /**
     * Maps a sort code to an SQL ORDER BY term; codes 0, 3 and 12 have their own terms, and every
     * other code falls through to newest publication date first.
     */
    public static String sortOrderClause(int sortBy, boolean reverse){
        String sortTerm;
        switch (sortBy) {
            case 0: {
                sortTerm = "FullTitle COLLATE NOCASE";
                break;
            }
            case 3: {
                sortTerm = "Duration DESC";
                break;
            }
            case 12: {
                sortTerm = "Size DESC";
                break;
            }
            // Also reached by 11, the default sort value, so the default order is by publication
            // date, newest first.
            default: {
                sortTerm = "PublicationDate DESC";
            }
        }
        if (reverse) {
            sortTerm = EpisodeQuery.reverseSortOrder(sortTerm);
        }
        return sortTerm;
    }

    /**
     * Static so callers without a fragment instance can get the same order the list uses: the sort
     * code comes from "PodcastSorting-<id>" (default 11), and the reverse flag from the key
     * SortableFragment.reverseOrderKey derives from it.
     */
    public static String loadSortOrder(Context context, long podcastId){
        String key = getPodcastKeyFor("Sorting", podcastId);
        int sortType = AppPreferences.getInt(context, key, 11);
        key = SortableFragment.reverseOrderKey(key, sortType);
        boolean reverse = AppPreferences.getBoolean(context, key, false);
        return sortOrderClause(sortType, reverse);
    }

    public static PodcastEpisodesFragment newInstance(long podcastId){
        PodcastEpisodesFragment fragment = new PodcastEpisodesFragment();
        fragment.setPodcastId(podcastId);
        return fragment;
    }

    public String getPodcastDescription(){
        return getStringArgument("PodcastDescription");
    }

    /**
     * Returns -1 when no id was set, which matches no real podcast in the receiver check.
     */
    public final long getPodcastIdValue(){
        return getLongArgument("PodcastId", -1);
    }

    @Override
    public int getFabLayout() {
        return 0;
    }

    @Override
    public int getListLayout(final Context context) {
        return R.layout.recycler_view_refreshable;
    }

    @Override
    public int getLoaderId() {
        return 310444898;
    }

    @Override
    public int getSelectionPlural() {
        return 0;
    }

    @Override
    public String getPrefNameFor(String key) {
        // Scopes every inherited preference to this podcast, e.g. "HideListened" for podcast 7
        // becomes "PodcastHideListened-7".
        return getPodcastKeyFor(key, getPodcastIdValue());
    }

    @Override
    public int defaultSortValue() {
        return 11;
    }

    @Override
    public void setupAdapter(final Context context)
    {
        // Premium, ad fill or podcast access uses the base adapter setup; all other users get the
        // ad wrapper.
        if (PremiumUtils.hasPremiumOrAdFill(context) || PremiumUtils.hasPodcastAccess(context)) {
            super.setupAdapter(context);
        } else {
            adAdapter = new AdInsertingAdapter(context, context.getString(R.string.ad_unit_podcasts));
            // Ad placement settings for the wrapper: first at position 1, repeating every 15
            // items, needing at least 5 items, and capped at 3 ads.
            adAdapter.setFirstPosition(1);
            adAdapter.setRepeatInterval(15);
            adAdapter.setMinItemCount(5);
            adAdapter.setMaxAdCount(3);
            adapter = createAdapter(context);
            adAdapter.setWrappedAdapter(adapter);
            // The RecyclerView holds the wrapper, while the adapter field still points at the
            // episode adapter, so notify calls and setDescription reach the real list.
            recyclerView.setAdapter(adAdapter);
        }
        // Registered on both paths, after the adapter exists, because the listener calls
        // adapter.notifyDataSetChanged; onDestroyView removes it.
        DownloadService.addListener(downloadListener);
    }

    @Override
    public int getSortMenuResId() {
        return R.menu.podcast_episodes_sort;
    }

    public final String getHideListenedKey()
    {
        return getPrefNameFor("HideListened");
    }

    @Override
    public void onItemClick(int position, long id, String filename, String thumbnailKey, int itemFlags) {
        // The cast requires the host to be a PodcastEpisodesActivity.
        final PodcastEpisodesActivity activity = (PodcastEpisodesActivity) getActivity();
        if (null == activity) { return; }

        // The activity can veto playback based on the item flags.
        if (!activity.checkPlaybackDataUse(itemFlags)) { return; }

        // Flag bit 8 opens the episode URI in the video player; otherwise a one-item list starting
        // at index 0 is played.
        if ((itemFlags & 8) != 0) {
            activity.openVideoPlayer(NGPodcastStore.Episodes.getEpisodeUri(id));
        } else {
            playIds(NGPodcastStore.Domain.class, new Long[]{id}, 0, false);
        }
        App.logEvent(activity.getApplicationContext(), "dt_podcast_episode_play");
    }

    public void queueDownload(final long id) {
        // Removes the task of type 1 for this episode id, the same task type the download listener
        // reacts to.
        DownloadService.removeTaskById(1, id);
    }

    public void deleteEpisode(final long id) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();

        // Deletion runs in PodcastUpdateService, selected by the intent action, with the episode
        // id as an extra.
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.putExtra("episode_id", id);
        intent.setAction("com.valreVel.podcast.delete_episode");
        context.startService(intent);
    }

    public void downloadEpisode(final long id) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();

        DownloadService.downloadPodcastEpisode(context, id, true);

        App.logEvent(context, "dt_podcast_episode_download");
    }

    public void showEpisodeDialog(final long id, final String title, final String synopsis) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        EpisodeDetailsDialog dialog = new EpisodeDetailsDialog();
        dialog.setTitle(title);
        dialog.setSynopsis(synopsis);
        dialog.show(activity.getSupportFragmentManager(), "EpisodeDialog");
    }

    /**
     * Stored in the arguments first, so createAdapter can apply it when the adapter does not exist
     * yet; an existing adapter gets it directly.
     */
    public void setPodcastDescription(String description) {
        putStringArgument("PodcastDescription", description);
        if (null == adapter) return;
        ((EpisodeAdapter)adapter).setDescription(description);
    }

    public final void setPodcastId(long podcastId) {
        putLongArgument("PodcastId", podcastId);
    }

    /**
     * Any add or remove of a type-1 download task redraws the whole list so episode rows reflect
     * the new download state.
     */
    public DownloadService.TaskListenerAdapter downloadListener = new DownloadService.TaskListenerAdapter() {
        @Override
        public void onTaskAdded(DownloadService.DownloadTask task) {
            if (task.getTaskType() == 1) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onTaskRemoved(DownloadService.DownloadTask task) {
            if (task.getTaskType() == 1) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Uses the application context so the service start does not depend on the activity; the
     * result comes back as the feed_updated broadcast.
     */
    public final void startFeedUpdate() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.putExtra("podcast_id", getPodcastIdValue());
        intent.setAction("com.valreVel.podcast.update_feed");
        context.startService(intent);
    }

    /**
     * Ignores broadcasts after unregistering and those for other podcasts, so only this podcast's
     * update stops the spinner.
     */
    public BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!receiverRegistered) {
                return;
            }

            if ("com.valreVel.podcast.feed_updated".equals(intent.getAction())) {
                long podcastId = intent.getLongExtra("podcast_id", -1);
                if (podcastId == getPodcastIdValue()) {
                    // Safe from a null refreshLayout because onDestroyView clears
                    // receiverRegistered before nulling the layout.
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    };

    /**
     * Returns no loader when the fragment is detached from its activity.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Context context = activity.getApplicationContext();

        Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(getPodcastIdValue());

        List<String> projectionList = new ArrayList<>();

        projectionList.add("_id");
        projectionList.add("Type");
        projectionList.add("Location");
        projectionList.add("PartialLocation");
        projectionList.add("SourceUri");
        projectionList.add("FullTitle");
        projectionList.add("Duration");
        projectionList.add("PublicationDate");
        projectionList.add("LastPlayPosition");
        projectionList.add("Size");
        projectionList.add("Synopsis");
        projectionList.add("Type");

        StringBuilder whereClause = new StringBuilder();
        List<String> argsList = new ArrayList<>();

        // With the filter on, the clause is "Unlistened=1"; argsList stays empty, so selection
        // args become an empty array, or null when there is no clause.
        boolean bHideListened = AppPreferences.getBoolean(context, getHideListenedKey(), false);
        if (bHideListened) {
            whereClause.append("Unlistened=1");
        }

        String where = whereClause.toString();
        String[] whereVal = null;
        if (where.length() == 0) {
            where = null;
        } else {
            whereVal = argsList.toArray(new String[argsList.size()]);
        }

        // sortType and sortReverse are the inherited sort state, so the loader order matches
        // loadSortOrder for the same preferences.
        String orderBy = sortOrderClause(sortType, sortReverse);

        return new AlbumCursorLoader(context, uri, projectionList.toArray(new String[projectionList.size()]), where, whereVal, orderBy);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.podcast_episodes_fragment, menu);
    }

    @Override
    public void onDestroyView() {
        // Must run before refreshLayout is nulled below, since its context supplies the
        // LocalBroadcastManager; registration used the application context, which this also
        // resolves to.
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(refreshLayout.getContext().getApplicationContext()).unregisterReceiver(feedUpdateReceiver);
        }
        DownloadService.removeListener(downloadListener);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }
        // The wrapper is detached from the episode adapter only after the base view teardown.
        super.onDestroyView();
        if (adAdapter != null) {
            adAdapter.setWrappedAdapter(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        if (null == activity) {
            return super.onOptionsItemSelected(item);
        }
        final Context context = activity.getApplicationContext();

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_refresh: {
                // The menu path does not go through the swipe gesture, so the spinner is turned on
                // by hand; the feed receiver turns it off.
                refreshLayout.setRefreshing(true);
                startFeedUpdate();
                return true;
            }
            case R.id.menu_hide_listened: {
                // Flips the checkbox, saves it under the per-podcast key, then goes through
                // onSortChanged, the same path a sort change takes, so the new filter is applied.
                boolean selected = !item.isChecked();
                item.setChecked(selected);
                AppPreferences.putBoolean(context, getHideListenedKey(), selected);
                onSortChanged();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final Activity activity = getActivity();
        if (null == activity) { return; }

        final Context context = activity.getApplicationContext();

        MenuItem item = menu.findItem(R.id.menu_hide_listened);
        if (item != null) {
            // Syncs the checkbox with the stored preference each time the menu is prepared.
            item.setChecked(AppPreferences.getBoolean(context, getHideListenedKey(), false));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext().getApplicationContext();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valreVel.podcast.feed_updated");
        // Registered on the application context, matching the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(context).registerReceiver(feedUpdateReceiver, intentFilter);
        receiverRegistered = true;

        refreshLayout = view.findViewById(R.id.swipe_refresh);
        // A swipe already shows the spinner itself, so only the feed update has to be started.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startFeedUpdate();
            }
        });
    }

    @Override
    public BaseItemAdapter createAdapter(final Context context) {
        // Applies the description held in the arguments, covering the case where
        // setPodcastDescription ran before the adapter existed.
        EpisodeAdapter base = new EpisodeAdapter(context, this);
        base.setDescription(getPodcastDescription());
        return base;
    }

    @Override
    public Uri getContentUri() {
        // The general episodes URI, whereas the loader queries the per-podcast URI.
        return NGPodcastStore.Episodes.getEpisodesUri();
    }
}
