/*
 * Shows one podcast's page: a collapsing app bar with artwork, title and a floating button, above
 * an episodes fragment. The launch intent supplies the id, title, artwork URI, subscription flag
 * and description so the screen can draw at once. A CursorLoader over the podcast's provider row
 * then refreshes those values, toggles menu items and, once per instance, may start
 * PodcastUpdateService. Artwork from ArtworkCache goes through setArtwork, which also tints the
 * header from a sampled pixel. Menu and destroy actions post codes 18400 and 18401, which
 * handleBillingMessage turns into episode downloads or clearing the episodes' new flags.
 */
package com.valreVel.cloudPlayer;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.ArtworkCache.CachedBitmapDrawable;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import unnamed.ColorUtils;
import unnamed.DimensionUtils;
import unnamed.EpisodeQuery;
import unnamed.PodcastBaseActivity;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PodcastEpisodesActivity extends PodcastBaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent-extra keys; the id and title keys are also reused as saved-state keys.
     */
    static final String KEY_PODCAST_ID = "PodcastId";
    static final String KEY_PODCAST_TITLE = "PodcastTitle";
    static final String KEY_PODCAST_IMAGE_URI = "PodcastArtworkUri";
    static final String KEY_PODCAST_SUBSCRIBED = "PodcastSubscribed";
    static final String KEY_PODCAST_DESCRIPTION = "PodcastDescription";

    /**
     * Found by tag after recreation, or created and added in onCreate otherwise.
     */
    public PodcastEpisodesFragment podcastEpisodesFragment = null;

    public FloatingActionButton fab2 = null;
    public ImageView artworkImage = null;
    /**
     * Currently shown drawable; kept so loadArtwork can skip a repeat URI and so the old one can
     * be marked not displayed when replaced.
     */
    public CachedBitmapDrawable artwork = null;

    public boolean hasNewEpisodes = false;
    /**
     * Starts true so the download-all item is visible until the first cursor says otherwise.
     */
    public boolean canDownloadAll = true;
    public boolean subscribed = false;

    /**
     * -1 is the default when the launch intent has no id.
     */
    public long podcastId = -1;
    public String podcastTitle = null;

    /**
     * Kept current by the app bar offset listener and read by finishAfterTransition.
     */
    public boolean toolbarCollapsed = false;

    @Override
    public int getToolbarIconColor() { return Color.WHITE; }

    @Override
    public float getAppBarElevation() { return 0; }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_PODCAST_ID, podcastId);
        outState.putString(KEY_PODCAST_TITLE, podcastTitle);
    }

    /**
     * Not saved in the bundle, so each new activity instance may request one feed update.
     */
    public boolean updateRequested = false;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves every field and view as it was.
        if (cursor == null || !cursor.moveToFirst())
            return;

        podcastTitle = cursor.getString(cursor.getColumnIndexOrThrow("FullTitle"));
        final String description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
        final String artworkPath = cursor.getString(cursor.getColumnIndexOrThrow("ArtworkPath"));
        final boolean subscribed_now = cursor.getInt(cursor.getColumnIndexOrThrow("SubscriptionCount")) > 0;
        // Download-all is offered while any episode is not downloaded, e.g. 10 episodes with 10
        // downloaded gives false and hides the item.
        final boolean canDownloadAll_now = (cursor.getInt(cursor.getColumnIndexOrThrow("DownloadedCount")) !=
                cursor.getInt(cursor.getColumnIndexOrThrow("EpisodeCount")));

        hasNewEpisodes = (cursor.getInt(cursor.getColumnIndexOrThrow("NewCount")) > 0);

        // The menu is rebuilt only when a flag that onCreateOptionsMenu reads actually changed.
        if (canDownloadAll != canDownloadAll_now || subscribed != subscribed_now) {
            canDownloadAll = canDownloadAll_now;
            subscribed = subscribed_now;
            invalidateOptionsMenu();
        }

        if (artworkPath != null) {
            // The provider stores a file path, so it is turned into a file URI for the artwork
            // cache.
            loadArtwork("file://" + artworkPath);
        }

        setTitle(podcastTitle);

        updateFabIcon();

        if (!subscribed) {
            // Subscribed podcasts get no description pushed into the fragment.
            podcastEpisodesFragment.setPodcastDescription(description);
        }

        if (!updateRequested) {
            updateRequested = true;
            Context context = getApplicationContext();
            // The value from SettingsUtils.shouldUseArtworkCache is what decides both whether
            // stale data triggers a refresh and which service action is used.
            boolean updateAutomatically = SettingsUtils.shouldUseArtworkCache(context);
            long lastUpdate = cursor.getLong(cursor.getColumnIndexOrThrow("LastUpdate"));
            // 3600*1000 ms is one hour; a lastUpdate of 0 forces a request regardless of the
            // setting, e.g. a value from 30 minutes ago with the setting on does not.
            if ((updateAutomatically && System.currentTimeMillis() - lastUpdate > 3600*1000) || lastUpdate == 0) {
                Intent updateIntent = new Intent(context, PodcastUpdateService.class);
                // Only a subscribed podcast with the setting on uses the all-subscriptions update
                // action; every other case refreshes just this feed.
                updateIntent.setAction(subscribed && updateAutomatically ?
                        "com.valreVel.podcast.update_subscribed_podcasts" :
                        "com.valreVel.podcast.update_feed");
                updateIntent.putExtra("podcast_id", podcastId);
                // The update is asked not to mark fetched episodes as new.
                updateIntent.putExtra("mark_new", false);
                startService(updateIntent);
            }
        }
    }

    /**
     * Colours the artwork background, and sets the toolbar scrims only when the colour is dark
     * enough: calculateLuminance returns 0 for black and 1 for white, so anything at 0.6 or above
     * keeps the existing scrims.
     */
    public final void applyPalette(int argb) {
        artworkImage.setBackgroundColor(argb);
        double luminance = androidx.core.graphics.ColorUtils.calculateLuminance(argb);
        if (luminance < 0.6) {
            collapsingToolbar.setContentScrimColor(argb);
            collapsingToolbar.setStatusBarScrimColor(ColorUtils.darken(argb));
        }
    }

    /**
     * Shows the new drawable before marking the old one as no longer displayed; passing null
     * clears the view and only releases the old one.
     */
    public final void setArtwork(CachedBitmapDrawable bd) {
        CachedBitmapDrawable oldDrawable = artwork;
        artwork = bd;
        artworkImage.setImageDrawable(bd);
        if (oldDrawable != null) {
            oldDrawable.setDisplayed(false);
        }
        if (artwork != null) {
            Bitmap bitmap = artwork.getBitmap();
            // Samples the pixel 5 in from the left and 5 up from the bottom, so the bitmap must be
            // wider than 5 and at least 5 pixels high or getPixel throws.
            applyPalette(bitmap.getPixel(5, bitmap.getHeight() - 5));
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    public View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The button subscribes when not subscribed and queues playback once subscribed,
            // matching the icon chosen in updateFabIcon.
            if (subscribed) {
                queuePlay(podcastId);
            } else {
                subscribeById(podcastId);
            }
        }
    };

    @Override
    public void finishAfterTransition() {
        // With the toolbar collapsed the shared-element return is skipped and the activity just
        // finishes.
        if (toolbarCollapsed) {
            finish();
            return;
        }
        super.finishAfterTransition();
    }

    /**
     * No-op listener so anonymous subclasses override only the callbacks they need.
     */
    public static class EmptyTransitionListener implements Transition.TransitionListener {
        public void onTransitionStart(Transition transition) {
        }

        public void onTransitionEnd(Transition transition) {
        }

        public void onTransitionCancel(Transition transition) {
        }

        public void onTransitionPause(Transition transition) {
        }

        public void onTransitionResume(Transition transition) {
        }
    }

    /**
     * A repeat of the URI already shown does nothing.
     */
    public void loadArtwork(String artworkUri) {
        if (artworkUri == null)
            return;

        if (artwork != null && artworkUri.equals(artwork.getUri())) {
            return;
        }

        // Tries the cache with argument 1 first and stops on a hit; otherwise a cached entry for 0
        // is shown in the meantime and 1 is still requested asynchronously, replacing it when a
        // non-null result arrives.
        CachedBitmapDrawable cbd = ArtworkCache.peekInstance().getCached(artworkUri, 1);
        if (cbd != null) {
            setArtwork(cbd);
            return;
        }

        cbd = ArtworkCache.peekInstance().getCached(artworkUri, 0);
        if (cbd != null) {
            setArtwork(cbd);
        }

        ArtworkCache.peekInstance().requestArtwork(artworkUri, 1,
                new ArtworkCache.ArtworkCallback() {
                    @Override
                    public void onArtworkLoaded(CachedBitmapDrawable bd) {
                        if (bd == null)
                            return;
                        setArtwork(bd);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (lollipop) {
            // Window features have to be requested before content is set, so this comes before
            // super.onCreate.
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        if (lollipop) {
            getWindow().setSharedElementsUseOverlay(false);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            long duration = getWindow().getTransitionBackgroundFadeDuration();
            // Lengthens the background fade by 50 ms over the system default; the other
            // transitions use the unmodified duration.
            getWindow().setTransitionBackgroundFadeDuration(duration + 50);

            Transition sharedEnter = getWindow().getSharedElementEnterTransition();
            if (sharedEnter instanceof TransitionSet) {
                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                TransitionSet transitionSet = (TransitionSet) sharedEnter;
                for (int i = 0; i < transitionSet.getTransitionCount(); i++) {
                    transitionSet.getTransitionAt(i).setInterpolator(interpolator);
                }
            }
            sharedEnter.setDuration(duration);
            // The floating button is hidden while the shared element moves and shown once it
            // lands, together with the dark status bar.
            sharedEnter.addListener(new EmptyTransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    setDarkStatusBar();
                    fab2.show();
                }

                @Override
                public void onTransitionStart(Transition transition) {
                    fab2.setVisibility(View.GONE);
                }
            });

            Transition transition = getWindow().getEnterTransition();
            if (transition != null) {
                transition.setDuration(duration);
            }

            transition = getWindow().getReturnTransition();
            if (transition != null) {
                transition.setDuration(duration);
            }

            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(final AppBarLayout appBarLayout, final int offset) {
                    // Counts as collapsed once the remaining scroll is within one toolbar height,
                    // e.g. range 400 and toolbar 56 gives collapsed at an offset magnitude of 344
                    // or more.
                    boolean collapsed = Math.abs(offset) - appBarLayout.getTotalScrollRange() >= -toolbar.getHeight();
                    toolbarCollapsed = collapsed;
                }
            });
        }

        Intent launchIntent = getIntent();
        // Without the PlayerVisible extra the player sheet is hidden and the bottom sheet loses
        // its bottom margin.
        if (!launchIntent.getBooleanExtra("PlayerVisible", false)) {
            findViewById(R.id.player_sheet).setVisibility(View.GONE);
            DimensionUtils.setBottomMargin(bottomSheetView, 0);
        }

        podcastId = launchIntent.getLongExtra(KEY_PODCAST_ID, -1);
        podcastTitle = launchIntent.getStringExtra(KEY_PODCAST_TITLE);
        setTitle(podcastTitle);

        artworkImage = (ImageView)findViewById(R.id.appbar_image);
        loadArtwork(launchIntent.getStringExtra(KEY_PODCAST_IMAGE_URI));

        subscribed = launchIntent.getBooleanExtra(KEY_PODCAST_SUBSCRIBED, false);

        fab2 = (FloatingActionButton) findViewById(R.id.appbar_fab);
        fab2.setOnClickListener(fabClickListener);

        // Needs fab2 assigned and subscribed read from the intent first.
        updateFabIcon();

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag rather than added again.
        if (savedInstanceState != null) {
            podcastEpisodesFragment = (PodcastEpisodesFragment)getSupportFragmentManager().findFragmentByTag("PodcastEpisodesFragment");
        } else {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            podcastEpisodesFragment = PodcastEpisodesFragment.newInstance(podcastId);
            String podcastDescription = launchIntent.getStringExtra(KEY_PODCAST_DESCRIPTION);
            podcastEpisodesFragment.setPodcastDescription(podcastDescription);

            ft.add(R.id.main_container, podcastEpisodesFragment, "PodcastEpisodesFragment");
            ft.commit();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_podcast_episodes;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Column names must match those read in onLoadFinished, where getColumnIndexOrThrow throws
        // on any missing one.
        ArrayList<String> episodesProjection = new ArrayList<String>();
        episodesProjection.add("FullTitle");
        episodesProjection.add("Author");
        episodesProjection.add("ArtworkPath");
        episodesProjection.add("SubscriptionCount");
        episodesProjection.add("Description");
        episodesProjection.add("EpisodeCount");
        episodesProjection.add("DownloadedCount");
        episodesProjection.add("NewCount");
        episodesProjection.add("LastUpdate");
        final Uri podcastUri = NGPodcastStore.Podcasts.getPodcastUri(podcastId);
        return new CursorLoader(getApplicationContext(), podcastUri,
                (String[])episodesProjection.toArray(new String[episodesProjection.size()]),
                null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.podcast_episodes_activity, menu);
        final MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        // Both items depend on flags that onLoadFinished updates before calling
        // invalidateOptionsMenu.
        if (unsubscribeItem != null)
            unsubscribeItem.setVisible(subscribed);
        final MenuItem downloadAllItem = menu.findItem(R.id.menu_download_all);
        if (downloadAllItem != null)
            downloadAllItem.setVisible(canDownloadAll);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_unsubscribe:
                confirmUnsubscribe(podcastId, podcastTitle);
                return true;
            case R.id.menu_download_all:
                // Handled as code 18400 in handleBillingMessage.
                postToBackground(18400);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getLong returns 0 if the key is absent.
        podcastId = savedInstanceState.getLong(KEY_PODCAST_ID);
        podcastTitle = savedInstanceState.getString(KEY_PODCAST_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        LoaderManager lm = getLoaderManager();
        // A fixed loader id means each resume reconnects to the existing loader instead of
        // creating a new one.
        lm.initLoader(597510399, null, this);
    }

    @Override
    public void onDestroy() {
        if (hasNewEpisodes) {
            // Handled as code 18401, which clears the new flag on this podcast's episodes.
            postToBackground(18401);
        }
        // Releases the shown artwork before the activity goes away.
        setArtwork(null);
        super.onDestroy();
    }

    public void updateFabIcon() {
        fab2.setImageResource(subscribed ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_add_white_24dp);
    }

    @Override
    public boolean handleBillingMessage(Message msg) {
        Context context = getApplicationContext();
        switch (msg.what) {
            case 18400: {
                // Only episodes with no Location are queued, newest publication first.
                String missingDataSelection = "Location IS NULL";
                final ArrayList<Long> episodeIds = EpisodeQuery.queryIds(context,
                        NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId),
                        BaseColumns._ID, missingDataSelection,
                        null, "PublicationDate DESC");

                // A null or empty result starts no download and shows nothing, but the message
                // still counts as handled.
                if (episodeIds != null && episodeIds.size() > 0) {
                    int episodes = episodeIds.size();

                    // The list is copied into a primitive array because the intent extra takes a
                    // long[].
                    long[] ids = new long[episodes];
                    for (int j = 0; j < episodes; j++) {
                        ids[j] = episodeIds.get(j);
                    }

                    Intent intent = new Intent(context, PodcastUpdateService.class);
                    intent.setAction("com.valreVel.podcast.download_episode");
                    intent.putExtra("episode_ids", ids);
                    context.startService(intent);

                    showQuantityError(R.string.downloading_x, R.plurals.Nepisodes, episodes);
                }
            }
            return true;
            case 18401: {
                // Sets IsNew to false on every episode row under this podcast's episodes URI,
                // since no selection is given.
                final ContentValues values = new ContentValues(1);
                values.put("IsNew", false);
                final Uri episodesUri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
                context.getContentResolver().update(episodesUri, values, null, null);
            }
            return true;
            default:
                // Any other code goes to the base class.
                return super.handleBillingMessage(msg);
        }
    }
}
