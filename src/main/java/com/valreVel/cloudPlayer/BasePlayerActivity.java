package com.valreVel.cloudPlayer;

import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AlertDialogFragment;
import unnamed.AnimatedIcon;
import unnamed.CloudSyncManager;
import unnamed.DrawableUtils;
import unnamed.EventDispatcher;
import unnamed.InterstitialAd;
import unnamed.MediaItem;
import unnamed.MenuItemHelper;
import unnamed.NavigationDrawerView;
import unnamed.PlaybackController;
import unnamed.PremiumUtils;
import unnamed.QueueDecorator;
import unnamed.RouteLog;
import unnamed.RouteManager;
import unnamed.RouteSelector;
import unnamed.SlideAnimator;
import unnamed.ValueObserver;

public abstract class BasePlayerActivity extends BaseActivity
        implements FragmentManager.o, EventDispatcher.Listener {
    public MediaItem currentItem = null;

    // Color drawable whose bottom edge is clipped to a maximum height.
    public static class ClipDrawable extends ColorDrawable {
        public int maxHeight = 0;

        public ClipDrawable(int color) {
            super(color);
        }

        /**
         * The new height is not applied to the current bounds; it takes effect at the next
         * setBounds call.
         */
        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Only the bottom edge is clamped. For example, bounds 0..300 with maxHeight 200
            // become 0..200. Since maxHeight starts at 0, the drawable gets zero height until
            // setMaxHeight is called.
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }

    public static class GoogleSignInDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity hostActivity = (BasePlayerActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.startActivityForResult(new Intent(hostActivity.getApplicationContext(), GoogleSignInActivity.class),
                    1025);
        }
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            Activity hostActivity = (BaseActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1115788051);
        }
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onItemSelected2(int which) {
            BasePlayerActivity hostActivity = (BasePlayerActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            Bundle args = getArguments();
            String[] items = getItems();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            // playlistIds and the item labels are parallel arrays indexed by the chosen row.
            // itemIds are passed through unchanged.
            hostActivity.addToPlaylistAsync(((Long[]) args.getSerializable("playlistIds"))[which], items[which], itemIds);
        }

        @Override
        public void onNegativeClick() {
            BasePlayerActivity hostActivity = (BasePlayerActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.showNewPlaylistDialog((Long[]) getArguments().getSerializable("itemIds"));
        }
    }

    public static class SleepTimerDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity hostActivity = (BasePlayerActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            Context appContext = hostActivity.getApplicationContext();
            // Without premium or ad fill the store opens instead and no timer is set. A null
            // picker value sends nothing.
            if (!PremiumUtils.hasPremiumOrAdFill(appContext)) {
                hostActivity.startActivity(new Intent(appContext, StoreActivity.class));
            } else {
                Integer minutes = getNumberPickerValue();
                if (minutes != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("Minutes", minutes);
                    hostActivity.mediaController.sendCommand("SetSleepTimer", bundle, new ResultReceiver(hostActivity.mainHandler) {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle resultData) {
                            // The toast text comes from the "TimeStr" entry that the session puts
                            // in its reply.
                            String timerStr = resultData.getString("TimeStr");
                            Context context = appContext;
                            Toast toast = Toast.makeText(context,
                                    context.getString(com.valreVel.androidPlayerPro.R.string.sleep_timer_set, timerStr),
                                    0);
                            toast.setGravity(17, 0, 0);
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    public static class SettingsPromptDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity hostActivity = (BasePlayerActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            BasePlayerActivity.selectNavigationItem(hostActivity, com.valreVel.androidPlayerPro.R.id.nav_settings);
        }
    }

    public static class LicenseErrorDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            Activity hostActivity = (BasePlayerActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            String packageName = hostActivity.getPackageName();
            try {
                // The market scheme is tried first. If no app handles it, the same details page
                // opens over https, and that second start is not caught.
                hostActivity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                hostActivity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    public static class UnlockDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BaseActivity hostActivity = (BaseActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.startPurchase(PremiumUtils.unlockSku);
        }
    }

    public static boolean drawerEnabled;
    public static boolean listenerRegistered;
    public static final TypeEvaluator ARGB_EVALUATOR = new ArgbEvaluator();
    public static int statusBarHeight = 0;
    public static String cloudPlaylistsPromptedKey = "CloudPlaylistsPrompted";
    public MediaRouteActionProvider mediaRouteProvider;
    public RouteSelector routeSelector;
    public RouteManager routeManager;
    public Integer lastPermissionResult = null;
    public FloatingActionButton fab = null;
    public boolean pendingRefresh = false;
    public boolean isAdFree = false;
    public View bottomSheetView = null;
    public boolean drawerOpened = false;
    public CloudSyncManager cloudSyncManager = null;
    public ClipDrawable actionBarBackground = null;
    public DrawerLayout drawerLayout = null;
    public ActionBarDrawerToggle drawerToggle = null;
    public NavigationDrawerView navigationView = null;
    public TextView bannerText = null;
    public View headerView = null;
    public int pendingMenuState = 0;
    public MenuItem searchMenuItem = null;
    public SearchView searchView = null;
    public boolean controlsVisible = false;
    public boolean isSearchOpen = false;
    public MenuItem mediaRouteMenuItem = null;
    public ActionMode actionMode = null;
    public View bottomSheetContainer = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;
    public View playerBar = null;
    public ImageView playerArtView = null;
    public Drawable playerArtDrawable = null;
    public ImageView sheetArtView = null;
    public SlideAnimator slideAnimator = null;
    public LayerDrawable artLayers = null;
    public TextView playerTitleView = null;
    public TextView playerSubtitleView = null;
    public View sheetHeaderView = null;
    public DTSlidingQueueView slidingQueueView = null;
    public RatingBar ratingBar = null;
    public TextView titleView = null;
    public TextView artistView = null;
    public TextView albumView = null;
    public TextView elapsedView = null;
    public TextView durationView = null;
    public DTSeekBar seekBar = null;
    public ImageView playPauseButton = null;
    public RepeatingImageButton previousButton = null;
    public ImageView repeatButton = null;
    public ImageView shuffleButton = null;
    public ImageView favoriteButton = null;
    public RepeatingImageButton nextButton = null;
    public ImageView queueButton = null;
    public ImageView equalizerButton = null;
    public ImageView sleepTimerButton = null;
    public ImageView menuButton = null;
    public AnimatedIcon animatedIcon = null;
    public ImageView castButton = null;
    public QueueDecorator queueDecorator = null;
    public View queueContainer = null;
    public View emptyQueueView = null;
    public View loadingView = null;
    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter playQueueAdapter = null;
    public androidx.recyclerview.widget.i_2 itemTouchHelper = null;
    public Integer queueSelection = null;
    public AudioPlayerService playerService = null;
    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.TransportControls transportControls = null;
    public PlaybackController playbackController = null;
    public InterstitialAd mInterstitialAd = null;
    public SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return BasePlayerActivity.this.onQueryTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return BasePlayerActivity.this.onQueryTextSubmit(query);
        }
    };
    public View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Losing focus collapses search when the trimmed query is empty or has been committed.
            // A query that is typed but not committed stays open.
            if (!hasFocus && (TextUtils.isEmpty(BasePlayerActivity.getSearchView(BasePlayerActivity.this).getQuery().toString().trim())
                    || BasePlayerActivity.this.isSearchCommitted())) {
                MenuItemHelper.collapse(BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this));
            }
            if (!BasePlayerActivity.this.hidesPlayerOnSearch()) {
                return;
            }
            BasePlayerActivity.setSearchFocused(BasePlayerActivity.this, hasFocus);
            if (hasFocus) {
                // The bar is hidden only if it was showing, and the flag records that. On blur,
                // only a bar hidden by search is shown again.
                if (BasePlayerActivity.this.isPlayerBarShown()) {
                    BasePlayerActivity.setPlayerHiddenForSearch(BasePlayerActivity.this, true);
                    BasePlayerActivity.showPlayerBar(BasePlayerActivity.this, false, false);
                }
            } else if (BasePlayerActivity.isPlayerHiddenForSearch(BasePlayerActivity.this)) {
                BasePlayerActivity.setPlayerHiddenForSearch(BasePlayerActivity.this, false);
                BasePlayerActivity.showPlayerBar(BasePlayerActivity.this, true, true);
            }
        }
    };
    public ArrayList<MenuItem> hiddenMenuItems = null;
    public DTBottomSheetBehavior.c bottomSheetCallback = new DTBottomSheetBehavior.c() {
        public Boolean statusBarLight = null;
        public boolean progressScheduled = false;

        @Override
        public void a(View view, float offset) {
            if (BasePlayerActivity.getActionMode(BasePlayerActivity.this) != null) {
                BasePlayerActivity.getActionMode(BasePlayerActivity.this).c();
            }
            applySlideOffset(offset);
        }

        @Override
        public void b(View view, int state) {
            // Only states 3 and 4 trigger a handler; every other state change is ignored here.
            if (state == 3) {
                onExpanded();
            } else if (state == 4) {
                onCollapsed();
            }
        }

        public final void refreshNowPlaying() {
            // Now playing is redrawn only when at least one of metadata and playback state is
            // cached. Whichever one is missing goes through as null.
            if (BasePlayerActivity.getMetadata(BasePlayerActivity.this) != null
                    || BasePlayerActivity.getPlaybackState(BasePlayerActivity.this) != null) {
                BasePlayerActivity activity = BasePlayerActivity.this;
                BasePlayerActivity.updateNowPlaying(activity, BasePlayerActivity.getMetadata(activity),
                        BasePlayerActivity.getPlaybackState(BasePlayerActivity.this));
            }
        }

        // Fades and moves the player views as the bottom sheet slides between collapsed (0) and expanded (1).
        public final void applySlideOffset(float offset) {
            int sdkInt = Build.VERSION.SDK_INT;
            int visible = 0;
            if (sdkInt >= 21) {
                // The threshold is 1 minus the status bar's share of the sheet height, in float
                // division. For example, 72 / 1440 gives 0.95, so the bar is dimmed from offset
                // 0.95 up. If the sheet height is still 0, the division yields infinity and the
                // threshold becomes negative infinity, so the dimmed branch is always taken.
                if (offset < 1.0F - (float) BasePlayerActivity.statusBarHeight
                        / BasePlayerActivity.getSheetView(BasePlayerActivity.this).getHeight()) {
                    // A null statusBarLight means the bar is not dimmed. Restoring sets it back to
                    // null, so each crossing of the threshold applies its change once, not on
                    // every frame.
                    Boolean wasLight = statusBarLight;
                    if (wasLight != null) {
                        if (wasLight) {
                            BasePlayerActivity.this.setLightStatusBar();
                        }
                        statusBarLight = null;
                        BasePlayerActivity.this.applyBarColor(22, 0, false);
                    }
                } else if (statusBarLight == null) {
                    // The assignment records whether light status bar icons were on before they
                    // are cleared, so the restore branch can turn them back on.
                    if (statusBarLight = BasePlayerActivity.this.isLightStatusBar()) {
                        BasePlayerActivity.this.clearLightStatusBar();
                    }
                    BasePlayerActivity.this.applyBarColor(22, Color.argb(128, 0, 0, 0), false);
                }
            }
            // The progress update is scheduled once per expansion. onCollapsed resets the flag
            // before the next one.
            if (offset > 0.4F && !progressScheduled) {
                progressScheduled = true;
                BasePlayerActivity.scheduleProgressUpdate(BasePlayerActivity.this);
            }
            // The bar alpha falls linearly from 1 to 0.4. For example, offset 0.5 gives 0.7, and
            // the action bar background then gets (int)(0.7 * 255) = 178.
            float alpha = 1.0F - 0.6F * offset;
            BasePlayerActivity activity = BasePlayerActivity.this;
            if (activity.statusBarView != null && BasePlayerActivity.getActionBarBackground(activity) != null) {
                BasePlayerActivity.getActionBarBackground(BasePlayerActivity.this).setAlpha((int) (alpha * 255.0F));
            }
            BasePlayerActivity.this.appBarView.setAlpha(alpha);
            BasePlayerActivity.this.bottomSheetView.setAlpha(alpha);
            // The queue view never goes fully transparent; its alpha has a floor of 0.03 even at
            // offset 0.
            BasePlayerActivity.getSlidingQueueView(BasePlayerActivity.this).setAlpha(Math.max(offset, 0.03F));
            if (BasePlayerActivity.hasSheetHeader(BasePlayerActivity.this)) {
                BasePlayerActivity.getSheetHeaderView(BasePlayerActivity.this).setAlpha(offset);
                if (!BasePlayerActivity.isDarkTheme(BasePlayerActivity.this)) {
                    // The tint runs from white (-1) at offset 0 to opaque black (-16777216) at
                    // offset 1, interpolated per channel by the shared ArgbEvaluator.
                    int tint = (Integer) BasePlayerActivity.getArgbEvaluator().evaluate(offset, -1, -16777216);
                    DrawableUtils.setTint(BasePlayerActivity.getArtLayers(BasePlayerActivity.this).getDrawable(0), tint);
                    // The fade layer is opaque when collapsed and clear when expanded. For
                    // example, offset 0.5 gives round(127.5) = 128.
                    int fadeAlpha = Math.round((1.0F - offset) * 255.0F);
                    BasePlayerActivity.getArtFadeDrawable(BasePlayerActivity.this).setAlpha(fadeAlpha);
                }
            }
            BasePlayerActivity.getSlideAnimator(BasePlayerActivity.this).setProgress(offset);
            TextView titleView = BasePlayerActivity.getPlayerTitleView(BasePlayerActivity.this);
            float remaining = 1.0F - offset;
            titleView.setAlpha(remaining);
            BasePlayerActivity.getPlayerSubtitleView(BasePlayerActivity.this).setAlpha(remaining);
            if (!BasePlayerActivity.getArtLayers(BasePlayerActivity.this).isVisible()) {
                // This runs only while the art layers are not visible. The bar art is made
                // invisible (4), keeping its space, at exactly offset 1, and is shown (0) at every
                // other offset.
                BasePlayerActivity.getPlayerArtView(BasePlayerActivity.this).setVisibility(offset == 1.0F ? 4 : visible);
            }
            if (sdkInt >= 21) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) BasePlayerActivity
                        .getQueueHandleView(BasePlayerActivity.this).getLayoutParams();
                // The offset is truncated to whole pixels. For example, 0.5 * 63 gives 31. The
                // comparison below skips setTranslationY when the value has not changed.
                float translation = (int) (offset * BasePlayerActivity.statusBarHeight);
                if (BasePlayerActivity.getQueueHandleView(BasePlayerActivity.this).getTranslationY() != translation) {
                    BasePlayerActivity.getQueueHandleView(BasePlayerActivity.this).setTranslationY(translation);
                }
            }
        }

        public final void onCollapsed() {
            if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null) {
                // Collapsing passes 0 and expanding passes 1 with the same second argument, so
                // these two calls mirror each other.
                BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).T(0, 8388611);
            }
            BasePlayerActivity.this.mainHandler.removeMessages(3);
            BasePlayerActivity.getSheetHeaderView(BasePlayerActivity.this).setVisibility(8);
            BasePlayerActivity.getSheetHeaderView(BasePlayerActivity.this).setAlpha(1.0F);
            // This flag is reset before applySlideOffset(0) runs, so that call cannot schedule
            // progress. The next expansion past 0.4 will schedule it again.
            progressScheduled = false;
            applySlideOffset(0.0F);
            if (!BasePlayerActivity.isDarkTheme(BasePlayerActivity.this)) {
                // In light themes this undoes the tint that was applied frame by frame during the
                // slide and shows layer 1 again.
                DrawableUtils.setTintList(BasePlayerActivity.getArtLayers(BasePlayerActivity.this).getDrawable(0), null);
                BasePlayerActivity.getArtLayers(BasePlayerActivity.this).getDrawable(1).setVisible(true, false);
            }
            refreshNowPlaying();
        }

        public final void onExpanded() {
            if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null) {
                BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).T(1, 8388611);
            }
            applySlideOffset(1.0F);
            refreshNowPlaying();
        }
    };
    public DTSlidingQueueView.QueueListener queueListener = new DTSlidingQueueView.QueueListener() {
        @Override
        public void onNextAnimationEnd(int position) {
            RouteLog.debug("BasePlayerActivity", "onNextAnimationEnd: " + position);
            // A negative position from the sliding view is ignored.
            if (position >= 0) {
                selectQueueItem(position);
            }
        }

        @Override
        public void onAlbumLongPress(int position) {
            RouteLog.debug("BasePlayerActivity", "onAlbumLongPress: " + position);
        }

        @Override
        public void onPreviousAnimationEnd(int position) {
            RouteLog.debug("BasePlayerActivity", "onPreviousAnimationEnd: " + position);
            if (position >= 0) {
                selectQueueItem(position);
            }
        }

        @Override
        public void onAlbumClick(int position) {
            RouteLog.debug("BasePlayerActivity", "onAlbumClick: " + position);
            BasePlayerActivity.onAlbumClicked(BasePlayerActivity.this);
        }

        public final void selectQueueItem(int position) {
            PlayQueue queue;
            if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) != null) {
                queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
            } else {
                queue = null;
            }
            // Only an ArrayPlayQueue can be skipped within; for any other queue a swipe selects
            // nothing.
            if (queue instanceof ArrayPlayQueue) {
                ((ArrayPlayQueue) queue).skipTo(position);
            }
        }
    };
    public DTSlidingQueueView.QueueAdapter queueAdapter = new DTSlidingQueueView.QueueAdapter() {
        @Override
        public int getPosition() {
            // With no service the adapter reports position -1 and count 0. A queue that is not an
            // ArrayPlayQueue shows as one item at position 0, and that item is the service's
            // current item.
            if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
                return -1;
            }
            PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
            if (queue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) queue).getCurrentIndex();
            }
            return 0;
        }

        @Override
        public DTSlidingQueueView.QueueItem getItem(int position) {
            MediaItem item = getQueueItem(position);
            ArtworkCache.Artwork artwork;
            if (item != null) {
                artwork = ArtworkCache.getInstance().getArtwork(item, 1);
            } else {
                artwork = null;
            }
            if (artwork == null) {
                // Artwork not cached yet: ask the background handler to load it.
                BaseActivity.backgroundHandler.removeMessages(4);
                Message message = BaseActivity.backgroundHandler.obtainMessage(4);
                // The activity is held weakly so a queued message does not keep it alive. The item
                // may be null when there is no service.
                message.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), item);
                message.arg1 = position;
                BaseActivity.backgroundHandler.sendMessage(message);
            }
            return artwork;
        }

        @Override
        public int getCount() {
            if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
                return 0;
            }
            PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
            if (queue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) queue).getCount();
            }
            return 1;
        }

        public final MediaItem getQueueItem(int position) {
            if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
                return null;
            }
            PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
            if (queue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) queue).getItem(position);
            }
            return BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getCurrentItem();
        }
    };
    public DownloadService.Listener downloadListener = new DownloadService.Listener() {
        @Override
        public void onDownloadsChanged() {
            if (BasePlayerActivity.getNavigationView(BasePlayerActivity.this) == null) {
                return;
            }
            // The downloads entry is visible only while the download count is above zero.
            BasePlayerActivity.getNavigationView(BasePlayerActivity.this).getMenu()
                    .findItem(com.valreVel.androidPlayerPro.R.id.nav_downloads)
                    .setVisible(DownloadService.getDownloadCount() > 0);
        }
    };
    public View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BasePlayerActivity.getDrawerToggle(BasePlayerActivity.this) != null
                    && BasePlayerActivity.getDrawerToggle(BasePlayerActivity.this).f()) {
                if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).F(8388611)) {
                    BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).d(8388611);
                } else {
                    BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).K(8388611);
                }
            } else if (BasePlayerActivity.this.getSupportFragmentManager().p0() > 0) {
                try {
                    BasePlayerActivity.this.getSupportFragmentManager().Z0();
                } catch (IllegalStateException e) {
                    RouteLog.error("BasePlayerActivity", "error popping stack", e);
                }
            } else {
                androidx.core.app.a.r(BasePlayerActivity.this);
            }
        }
    };
    public RouteManager.Route pendingRoute = null;
    public RouteManager.Callback routeCallback = new RouteCallback(this);
    public String pendingAction = null;
    public Runnable pendingRunnable = null;
    public ValueObserver<Boolean> connectionObserver = new ValueObserver<Boolean>() {
        @Override
        public void onChanged(Boolean connected) {
            RouteLog.debug("BasePlayerActivity", "isConnected=" + connected);
            // A null value means no connection state is known yet, so nothing is attached or torn
            // down.
            if (connected == null) {
                return;
            }
            if (connected) {
                PlayerConnection connection = PlayerConnection.Companion.getInstance(BasePlayerActivity.this);
                // The service, controller and transport controls are set before updatePlayQueue
                // and updateNowPlaying, which read them.
                BasePlayerActivity.setPlayerService(BasePlayerActivity.this, connection.getService());
                BasePlayerActivity.this.mediaController = connection.getMediaController();
                BasePlayerActivity.this.transportControls = connection.getTransportControls();
                PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
                BasePlayerActivity.this.updatePlayQueue(queue);
                MediaMetadataCompat metadata = BasePlayerActivity.this.mediaController.getMetadata();
                if (metadata != null) {
                    BasePlayerActivity activity = BasePlayerActivity.this;
                    boolean showQueue = true;
                    BasePlayerActivity.setHasMetadata(activity, true);
                    BasePlayerActivity host = BasePlayerActivity.this;
                    BasePlayerActivity.updateNowPlaying(host, metadata, host.mediaController.getPlaybackState());
                    // A pending action is acted on only if metadata is present at connect time. It
                    // is cleared further down either way.
                    if (BasePlayerActivity.getPendingAction(BasePlayerActivity.this) != null) {
                        BasePlayerActivity.this.expandBottomSheet(true, false);
                        BasePlayerActivity target = BasePlayerActivity.this;
                        // The queue is opened only for the UP_NEXT action and only when the queue
                        // is an ArrayPlayQueue; in every other case showPlayQueue gets false.
                        BasePlayerActivity.showPlayQueue(target,
                                !"com.valreVel.cloudPlayer.UP_NEXT".equals(BasePlayerActivity.getPendingAction(target))
                                        || !(queue instanceof ArrayPlayQueue) ? false : showQueue, false);
                    }
                }
                LiveData metadataData = connection.getMetadata();
                BasePlayerActivity owner = BasePlayerActivity.this;
                metadataData.i(owner, BasePlayerActivity.getMetadataObserver(owner));
                LiveData stateData = connection.getPlaybackState();
                BasePlayerActivity stateOwner = BasePlayerActivity.this;
                stateData.i(stateOwner, BasePlayerActivity.getPlaybackStateObserver(stateOwner));
                BasePlayerActivity callbackHost = BasePlayerActivity.this;
                callbackHost.mediaController.h(BasePlayerActivity.getControllerCallback(callbackHost));
                BasePlayerActivity controllerHost = BasePlayerActivity.this;
                MediaControllerCompat.setMediaController(controllerHost, controllerHost.mediaController);
                BasePlayerActivity.setPendingAction(BasePlayerActivity.this, null);
                if (BasePlayerActivity.getPendingRoute(BasePlayerActivity.this) != null) {
                    BasePlayerActivity routeHost = BasePlayerActivity.this;
                    // The route is selected first, then cleared, so a route requested before the
                    // connection is applied exactly once.
                    BasePlayerActivity.selectRoute(routeHost, BasePlayerActivity.getPendingRoute(routeHost));
                    BasePlayerActivity.setPendingRoute(BasePlayerActivity.this, null);
                }
                if (BasePlayerActivity.getPendingRunnable(BasePlayerActivity.this) != null) {
                    // The runnable is cleared only after run returns. If it throws, it is still
                    // set.
                    BasePlayerActivity.getPendingRunnable(BasePlayerActivity.this).run();
                    BasePlayerActivity.setPendingRunnable(BasePlayerActivity.this, null);
                }
                BasePlayerActivity.this.postUpdate(15);
            } else {
                BasePlayerActivity.setHasMetadata(BasePlayerActivity.this, false);
                BasePlayerActivity activity = BasePlayerActivity.this;
                // The controller is detached from the activity and its callback removed while the
                // reference is still held, before the fields are nulled below.
                if (activity.mediaController != null) {
                    MediaControllerCompat.setMediaController(activity, null);
                    BasePlayerActivity host = BasePlayerActivity.this;
                    host.mediaController.l(BasePlayerActivity.getControllerCallback(host));
                }
                BasePlayerActivity target = BasePlayerActivity.this;
                target.transportControls = null;
                target.mediaController = null;
                BasePlayerActivity.setPlayerService(target, null);
            }
        }
    };
    public ValueObserver<MediaMetadataCompat> metadataObserver = new ValueObserver<MediaMetadataCompat>() {
        @Override
        public void onChanged(MediaMetadataCompat metadata) {
            // Each observer passes only its own value and null for the other one.
            BasePlayerActivity.updateNowPlaying(BasePlayerActivity.this, metadata, null);
        }
    };
    public ValueObserver<PlaybackStateCompat> playbackStateObserver = new ValueObserver<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat state) {
            BasePlayerActivity.updateNowPlaying(BasePlayerActivity.this, null, state);
        }
    };
    public MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void h(int mode) {
            BasePlayerActivity.updateRepeatMode(BasePlayerActivity.this, mode);
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            RouteLog.debug("BasePlayerActivity", "onSessionEvent: " + event);
            PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this) != null
                    ? BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue() : null;
            if ("PlayQueueChanged".equals(event)) {
                BasePlayerActivity.this.updatePlayQueue(queue);
            } else if ("PermissionRequest".equals(event)) {
                BasePlayerActivity.this.requestPermission(1115788050);
            }
        }

        @Override
        public void l(int mode) {
            // Only mode 1 counts as shuffle on; every other mode value shows shuffle off.
            BasePlayerActivity.updateShuffleMode(BasePlayerActivity.this, mode == 1);
        }
    };
    public MediaMetadataCompat currentMetadata = null;
    public PlaybackStateCompat currentPlaybackState = null;
    public long pendingSeekPosition = -1L;
    public boolean scrubbing = false;
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public long lastSeekTime = 0L;
        public boolean pendingSeek = false;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                BasePlayerActivity activity = BasePlayerActivity.this;
                if (activity.mediaController != null && activity.transportControls != null) {
                    RouteLog.debug("BasePlayerActivity", "onProgressChanged: " + progress);
                    // The seek bar's progress is read as thousandths of the track duration, and
                    // the multiplication comes before the division so long arithmetic keeps the
                    // precision. For example, a 200000 ms track at progress 250 gives 200000 * 250
                    // / 1000 = 50000 ms. This line requires the controller to have metadata.
                    long position = BasePlayerActivity.this.mediaController.getMetadata()
                            .getLong("android.media.metadata.DURATION") * progress / 1000L;
                    BasePlayerActivity.setPendingSeekPosition(BasePlayerActivity.this, position);
                    BasePlayerActivity.updateSeekPosition(BasePlayerActivity.this);
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Seek at most every 250 ms while dragging; the last position is sent on release.
                    if (elapsedRealtime - lastSeekTime > 250L) {
                        lastSeekTime = elapsedRealtime;
                        BasePlayerActivity.this.transportControls.c(position);
                        // A position that has already been sent is reset to -1. Because of this,
                        // onStopTrackingTouch does not send it again, even if an earlier move had
                        // set pendingSeek.
                        BasePlayerActivity.setPendingSeekPosition(BasePlayerActivity.this, -1L);
                    } else {
                        // A throttled move keeps its position in pendingSeekPosition, so the final
                        // spot is sent when the finger lifts.
                        pendingSeek = true;
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            RouteLog.debug("BasePlayerActivity", "onStartTrackingTouch");
            // Resetting to 0 lets the first move of a new drag pass the 250 ms check and seek at
            // once.
            lastSeekTime = 0L;
            BasePlayerActivity.setScrubbing(BasePlayerActivity.this, true);
            pendingSeek = false;
            BasePlayerActivity.setPendingSeekPosition(BasePlayerActivity.this, -1L);
            // Message 3 is dropped for the length of the drag; scheduleProgressUpdate is called
            // again when tracking stops.
            BasePlayerActivity.this.mainHandler.removeMessages(3);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            RouteLog.debug("BasePlayerActivity", "onStopTrackingTouch");
            // A seek is sent on release only when a move was held back by the throttle and its
            // position is still pending.
            if (pendingSeek && BasePlayerActivity.getPendingSeekPosition(BasePlayerActivity.this) != -1L) {
                BasePlayerActivity activity = BasePlayerActivity.this;
                activity.transportControls.c(BasePlayerActivity.getPendingSeekPosition(activity));
            }
            BasePlayerActivity.setScrubbing(BasePlayerActivity.this, false);
            BasePlayerActivity.scheduleProgressUpdate(BasePlayerActivity.this);
            BasePlayerActivity.setPendingSeekPosition(BasePlayerActivity.this, -1L);
        }
    };
}
