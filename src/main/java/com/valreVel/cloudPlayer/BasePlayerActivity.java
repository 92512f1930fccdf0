/*
 * Hosts the shared player UI for the library screens: a collapsible bottom sheet with the mini
 * player, the swipeable artwork queue and the play-queue list, plus the navigation drawer, the
 * search field, delete and playlist flows, and ad and upgrade prompts. On start and resume it
 * observes MediaSessionConnection's connected flag, and connectionObserver then fills
 * playerService, mediaController and mediaCallback and wires the metadata and playback-state
 * observers. Those observers feed updatePlaybackUi, which must not run before bindPlayerViews has
 * bound the sheet's views in onPostCreate. Taps on the sheet go through mControlClickListener to
 * the transport controls or to custom session commands. Slow work is posted as numbered messages
 * to backgroundHandler or mainHandler and comes back through handleBillingMessage. Several flows
 * run there in two phases: a lookup first, then a repost of the same code with a result that
 * finishes the job.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.AppLog;
import com.valreVel.db.MediaDatabase;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.RTSPClient;
import com.valreVel.providers.MediaProviders;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.sync.SyncService;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.DrawShadowFrameLayout;
import com.valreVel.widget.FastScroller;
import com.valreVel.widget.RepeatingImageButton;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import unnamed.AirTunesProvider;
import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseUser;
import com.google.android.gms.cast.CastMediaControlIntent;
import unnamed.DTLogger;
import unnamed.DebugFlags;
import unnamed.DimensionUtils;
import unnamed.ItemTouchViewHolder;
import com.dropbox.core.v2.DbxClientV2;
import unnamed.EpisodeQuery;
import unnamed.FileTypes;
import unnamed.GoogleDriveClient;
import unnamed.GridMenuDialog;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import unnamed.IoUtils;
import unnamed.LicenseCallback;
import unnamed.LicenseVerifier;
import unnamed.ManagedPolicy;
import unnamed.MediaDao2;
import unnamed.MediaItem2;
import com.valreVel.providers.MediaQueries;
import unnamed.MediaListFragment;
import unnamed.PlayPauseDrawable;
import unnamed.PlaybackController;
import androidx.mediarouter.media.MediaRouter;
import unnamed.PlaybackStateUtils;
import unnamed.PlaybackUtils;
import unnamed.PremiumUtils;
import unnamed.QueueItemDecoration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import androidx.core.content.ContextCompat;
import unnamed.RouteLog;
import unnamed.SortableFragment;
import unnamed.SpeedTextDrawable;
import unnamed.StartDragListener;
import androidx.documentfile.provider.DocumentFile;
import unnamed.StorageLocator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import unnamed.TimeFormatUtils;
import unnamed.ValueObfuscator;
import androidx.lifecycle.Observer;
import unnamed.SearchQuery;
import com.google.common.util.concurrent.FutureCallback;
import androidx.core.content.pm.ShortcutInfoCompat;
import com.google.common.util.concurrent.Futures;
import androidx.core.content.pm.ShortcutManagerCompat;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Registers itself as the fragment back-stack listener in onCreate, so onBackStackChanged keeps
 * the toolbar indicator and colours in step. As the GridMenuDialog listener it receives clicks
 * from the player menu and the item-options menu in onMenuItemClick.
 */
public abstract class BasePlayerActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener, GridMenuDialog.Listener {
    public MediaItem2 currentItem = null;


    // Color drawable whose bottom edge is clipped to a maximum height.
    public static class ClipDrawable extends ColorDrawable {
        /**
         * Starts at 0, so until the insets listener calls setMaxHeight, any bounds starting at the
         * top are clipped to an empty area.
         */
        public int maxHeight = 0;

        public ClipDrawable(int color) {
            super(color);
        }

        /**
         * Only stores the limit and does not re-apply the current bounds; the limit takes effect
         * on the next setBounds call, such as the next layout of the view that owns the drawable.
         */
        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Example: a 63 px top inset with bounds 0..200 draws only rows 0..63, so the colour
            // fills the status-bar strip and no more.
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }


    /**
     * Starts the sign-in screen with request code 1025; onActivityResult shows the "cloud
     * playlists enabled" toast for any result code other than 2.
     */
    public static class GoogleSignInDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            // getActivity is null once the fragment is detached from its host, so the click is
            // dropped instead of failing on a null activity.
            if (basePlayerActivity == null) {
                return;
            }
            basePlayerActivity.startActivityForResult(new Intent(basePlayerActivity.getApplicationContext(), GoogleSignInActivity.class), 1025);
        }
    }


    /**
     * Shown after a first storage denial that was not permanent; its positive button asks again
     * with the broad-import request code, so the answer comes back to the same branch of
     * onRequestPermissionsResult.
     */
    public static class StoragePermissionDialog extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            Activity activity =
                    (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            // The request code matches REQUEST_CODE_REQUEST_EXTERNAL_STORAGE, the import branch of
            // onRequestPermissionsResult that scans on a grant.
            activity.requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1115788051);
        }
    }


    /**
     * The list rows are playlist names, and the arguments hold two arrays in the same order: the
     * ids of the songs to add and the ids of the playlists. Both are filled by
     * showAddToPlaylistDialog.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {

        @Override
        public void onItemSelected2(int which) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            final Bundle args = getArguments();
            final String[] items = getItems();
            final Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            final Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");

            // The same index selects both the playlist id and its name, because
            // showAddToPlaylistDialog fills both arrays in one pass over the map.
            final long playlistId = playlistIds[which];
            final String playlistName = items[which];

            // Queues code 11 on the background handler, and the song count or the error is
            // reported in a toast later.
            activity.addToPlaylistAsync(playlistId, playlistName, itemIds);
        }

        @Override
        public void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            final Bundle args = getArguments();
            final Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            // The "new playlist" button hands the same song ids on, so the new playlist gets them
            // once its name is entered.
            activity.showNewPlaylistDialog(itemIds);
        }
    }


    /**
     * Positive button of the player menu's sleep-timer picker. Its label is "set timer" or
     * "upgrade" depending on the same premium check repeated here.
     */
    public static class SleepTimerDialog extends AlertDialogFragment {

        @Override
        public void onPositiveClick()
        {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) {
                return;
            }

            final Context appContext = activity.getApplicationContext();
            // Without premium or ad fill the picker layout is the upgrade variant, so the positive
            // button opens the store instead of setting a timer.
            if (!PremiumUtils.hasPremiumOrAdFill(appContext)) {
                activity.startActivity(new Intent(appContext, StoreActivity.class));
                return;
            }

            // A null value means the picker gave no number, so no command is sent.
            Integer minutes = getNumberPickerValue();
            if (minutes == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putInt("Minutes", minutes);

            // The reply receiver runs on mainHandler, so the toast is built on the main thread.
            // The service answers with a formatted TimeStr that fills the sleep_timer_set
            // template.
            activity.mediaController.sendCommand("SetSleepTimer", args, new ResultReceiver(activity.mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {

                    String timeStr = resultData.getString("TimeStr");
                    String str = appContext.getString(R.string.sleep_timer_set, timeStr);
                    Toast t = Toast.makeText(appContext, str, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        }
    }


    /**
     * Used where a setting has to change first; the click goes through selectNavigationItem, which
     * posts code 1, so SettingsActivity starts after a 250 ms delay.
     */
    public static class SettingsPromptDialog extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            BasePlayerActivity.navigateTo(activity, R.id.nav_settings);
        }
    }


    // Opens the app's page in the store, falling back to the web page.
    public static class LicenseErrorDialog extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            Activity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            final String appPackageName = activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                  Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                // Reached when no installed app handles the market: scheme; the store's https page
                // opens in a browser instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }


    /**
     * Starts the host's in-app purchase query for PremiumUtils.unlockSku through
     * BaseActivity.queryInAppSku.
     */
    public static class UnlockDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BaseActivity hostActivity = (BaseActivity) getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.queryInAppSku(PremiumUtils.unlockSku);
        }
    }


    /**
     * Process-wide guard, shared by every BasePlayerActivity because it is static. onResume sets
     * it before asking for storage permission, so the system prompt is requested at most once per
     * process from there.
     */
    public static boolean drawerEnabled;

    /**
     * Static, so mLicenseCallback is registered with a licenseVerifier only once per process,
     * however many player activities pass through onStorageReady.
     */
    public static boolean listenerRegistered;


    /**
     * Blends two ARGB ints by a fraction. applySlideOffset uses it for the light-theme icon tint
     * and evaluateAndApplyColor for bar colours.
     */
    public static final TypeEvaluator colorEvaluator = new ArgbEvaluator();


    /**
     * Static and assigned the top system-window inset by the insets listener. It sets the
     * status-bar threshold and player-bar shift in applySlideOffset and pads the top spacer in
     * updateTopSpacer.
     */
    public static int bottomInset = 0;

    /**
     * Preference key that shouldShowCloudPrompt sets the first time it answers true, so the
     * cloud-playlists prompt appears only once.
     */
    public static String cloudPlaylistsPromptedKey = "CloudPlaylistsPrompted";

    public MediaRouteActionProvider mediaRouteProvider;

    /**
     * Built in onCreate only when allowsMiniPlayer holds: it matches cast receivers and routes
     * that support live audio, live video or remote playback. The route menu item and the sheet's
     * cast button both use it.
     */
    public MediaRouteSelector castRouteSelector;

    /**
     * The MediaRouter instance for this activity, also created only when the mini player is
     * allowed; onStart and onStop add and remove airPlayListener on it.
     */
    public MediaRouter airPlayController;

    /**
     * Last storage permission state seen. onResume triggers a rescan when it was PERMISSION_DENIED
     * and the permission is now granted, as happens after the user grants it in system settings.
     */
    public Integer lastPermissionResult = null;

    public FloatingActionButton fab = null;

    public boolean pendingRefresh = false;

    /**
     * Refreshed in onResume from SettingsUtils.isDarkTheme; when true, openNowPlaying leaves the
     * alpha of the icon layers alone and changes only the queue panel.
     */
    public boolean isAdFree = false;

    /**
     * The main content container. It gets a bottom margin the height of the player bar while the
     * bar shows, so content is not hidden under it, and it dims as the sheet expands.
     */
    public View bottomSheetView = null;

    public boolean drawerOpened = false;

    /**
     * Created on API 21+ when a root view for insets exists. It paints behind the status bar, is
     * clipped to the top inset and fades as the sheet opens; applyColor prefers it over the
     * window's status-bar colour.
     */
    public ClipDrawable actionBarBackground = null;

    public DrawerLayout drawerLayout = null;

    public ActionBarDrawerToggle drawerToggle = null;

    public NavigationView navigationView = null;

    /**
     * The upgrade banner at the foot of the drawer; set to null once removed, so later purchase
     * checks skip it.
     */
    public TextView bannerText = null;

    public View headerView = null;

    public int pendingMenuState = 0;

    public MenuItem searchMenuItem = null;

    public SearchView searchView = null;

    /**
     * When true, showing the player bar is refused and only isSearchOpen is set.
     */
    public boolean controlsVisible = false;

    /**
     * Tracks search-field focus while hidesPlayerOnSearch holds.
     */
    public boolean isSearchOpen = false;

    public MenuItem mediaRouteMenuItem = null;

    /**
     * The current multi-select mode, set and cleared by the wrapper in startSupportActionMode.
     * Many commands finish it before running so the selection bar closes.
     */
    public ActionMode actionMode = null;

    /**
     * The player_sheet view. It is null when the layout lacks one or the mini player is not
     * allowed, and several methods treat null as "no player here".
     */
    public View bottomSheetContainer = null;

    /**
     * Only created when the sheet sits in a CoordinatorLayout; without it the sheet cannot slide
     * and isBottomSheetExpanded falls back to whether the container exists.
     */
    public BottomSheetBehavior bottomSheetBehavior = null;

    /**
     * The always-visible strip at the top of the sheet. A tap toggles the sheet, and it is shifted
     * down by up to bottomInset while the sheet expands.
     */
    public View playerBar = null;

    public ImageView playerArtView = null;

    public Drawable playerArtDrawable = null;

    public ImageView sheetArtView = null;

    public LayerDrawable artLayers = null;

    public TextView playerTitleView = null;

    public TextView playerSubtitleView = null;

    /**
     * Optional header inside the sheet; null in layouts that have none, which every use checks.
     */
    public View sheetHeaderView = null;


    /**
     * The swipeable artwork strip. queueAdapter supplies its pages and covers, and queueListener
     * turns finished swipes into queue position changes.
     */
    public DTSlidingQueueView queueView = null;

    public RatingBar ratingBar = null;

    public TextView titleView = null;

    public TextView artistView = null;

    public TextView albumView = null;

    public TextView elapsedView = null;

    public TextView durationView = null;

    /**
     * Progress runs 0..1000: updatePosition maps position to that range and the seek listener maps
     * it back to milliseconds.
     */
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

    public MediaRouteButton castButton = null;

    /**
     * Bound to the button_share view in bindPlayerViews; hidden for podcasts while the speed
     * button shows.
     */
    public View queueContainer = null;

    /**
     * The play_queue_container panel. Its visibility is what isPlayQueueVisible reports, and
     * openNowPlaying fades it in and out.
     */
    public View emptyQueueView = null;

    public View loadingView = null;

    public RecyclerView queueRecyclerView = null;

    /**
     * Backs the reorderable queue list. Its queue is set from updatePlayQueue, and onDestroy
     * detaches and releases it.
     */
    public ArrayPlayQueue.QueueAdapter playQueueAdapter = null;

    /**
     * Drives drag-to-reorder and swipe-to-remove in the queue list; the adapter's drag handles
     * call startDrag through getItemTouchHelper.
     */
    public ItemTouchHelper itemTouchHelper = null;

    /**
     * Non-null while a queue row is being dragged or swiped (it holds the touch helper's action
     * state); clearView resets it. The player-bar tap does not collapse the sheet while it is set.
     */
    public Integer mLastPosition = null;

    /**
     * Set together with mediaController and mediaCallback when the session connects and cleared
     * together on disconnect, so code that reads any of them must allow null before the
     * connection.
     */
    public AudioPlayerService playerService = null;

    public MediaControllerCompat mediaController = null;

    public MediaControllerCompat.TransportControls mediaCallback = null;

    public PlaybackController playbackController = null;

    /**
     * Set when an interstitial loads and cleared when it is shown or dismissed, so each loaded ad
     * shows at most once, after the next queue starts in playQueueWhenReady.
     */
    public InterstitialAd mInterstitialAd = null;


    /**
     * Kept as a field so onPrepareOptionsMenu can detach it while it writes a saved filter into
     * the field, then attach it again.
     */
    public SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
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
            // On focus loss the action view collapses only when the query is blank or the screen
            // commits submitted queries; otherwise the filter text stays shown.
            if (!hasFocus && (TextUtils.isEmpty(BasePlayerActivity.getSearchView(BasePlayerActivity.this).getQuery().toString().trim())
                    || BasePlayerActivity.this.isSearchCommitted())) {
                MenuItemCompat.collapseActionView(BasePlayerActivity.this.searchMenuItem);
            }
            // The player-hiding part below applies only where hidesPlayerOnSearch holds; other
            // screens stop here.
            if (!BasePlayerActivity.this.hidesPlayerOnSearch()) {
                return;
            }
            BasePlayerActivity.this.isSearchOpen = hasFocus;
            // On focus the bar is hidden at once and playerHiddenForSearch records that, so on
            // blur only a bar hidden here is brought back, with animation.
            if (hasFocus) {
                if (BasePlayerActivity.this.isPlayerSheetVisible()) {
                    BasePlayerActivity.this.playerHiddenForSearch = true;
                    BasePlayerActivity.this.setPlayerBarVisible(false, false);
                }
            } else if (BasePlayerActivity.this.playerHiddenForSearch) {
                BasePlayerActivity.this.playerHiddenForSearch = false;
                BasePlayerActivity.this.setPlayerBarVisible(true, true);
            }
        }
    };


    /**
     * Options-menu items other than the route and search items, collected in onPrepareOptionsMenu;
     * code 23 hides them while search is expanded and shows them on collapse.
     */
    public ArrayList<MenuItem> menuItems = null;

    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        // Null while the sheet is below the status-bar threshold. On crossing it, the field stores
        // whether the status bar was light, so the way back can restore it.
        public Boolean statusBarLight = null;
        // Keeps the position refresh to one call per expansion once the offset passes 0.4;
        // onCollapsed resets it.
        public boolean progressScheduled = false;

        // Any selection mode is finished as soon as the sheet moves, then the views follow the
        // offset.
        @Override
        public void onSlide(View view, float offset) {
            if (BasePlayerActivity.getActionMode(BasePlayerActivity.this) != null) {
                BasePlayerActivity.getActionMode(BasePlayerActivity.this).finish();
            }
            applySlideOffset(offset);
        }

        @Override
        public void onStateChanged(View view, int state) {
            // Only the resting states matter here: 3 is expanded and 4 collapsed. The dragging and
            // settling states are left to onSlide.
            if (state == 3) {
                onExpanded();
            } else if (state == 4) {
                onCollapsed();
            }
        }

        // Replays metadata and state that updatePlaybackUi stored while the sheet was moving. Now
        // that the sheet is at rest, updatePlaybackUi clears and draws them.
        public final void refreshNowPlaying() {
            if (BasePlayerActivity.getCurrentMetadata(BasePlayerActivity.this) != null
                    || BasePlayerActivity.getCurrentPlaybackState(BasePlayerActivity.this) != null) {
                BasePlayerActivity activity = BasePlayerActivity.this;
                BasePlayerActivity.onPlaybackChanged(activity, BasePlayerActivity.getCurrentMetadata(activity),
                        BasePlayerActivity.getCurrentPlaybackState(BasePlayerActivity.this));
            }
        }

        // Fades and moves the player views as the bottom sheet slides between collapsed (0) and expanded (1).
        public final void applySlideOffset(float offset) {
            // Threshold example: with a 72 px inset and an 1800 px sheet, offsets above 1 −
            // 72/1800 = 0.96 mean the sheet top is under the status bar.
            int sdkInt = Build.VERSION.SDK_INT;
            int visible = 0;
            if (sdkInt >= 21) {
                if (offset < 1.0F - (float) BasePlayerActivity.bottomInset
                        / BasePlayerActivity.getBottomSheetContainer(BasePlayerActivity.this).getHeight()) {
                    Boolean wasLight = statusBarLight;
                    if (wasLight != null) {
                        if (wasLight) {
                            BasePlayerActivity.this.setLightStatusBar();
                        }
                        statusBarLight = null;
                        BasePlayerActivity.this.setStatusBarColor2(0);
                    }
                } else if (statusBarLight == null) {
                    // The assignment stores the old lightness and, when it was light, switches the
                    // style; the stored value later lets the other branch call setLightStatusBar.
                    if (statusBarLight = BasePlayerActivity.this.isStatusBarLight()) {
                        BasePlayerActivity.this.setDarkStatusBar();
                    }
                    // A half-transparent black scrim (alpha 128) sits under the status bar while
                    // the sheet covers it; setStatusBarColor2(0) removes it on the way down.
                    BasePlayerActivity.this.setStatusBarColor2(Color.argb(128, 0, 0, 0));
                }
            }
            // Starts one position refresh partway up, so the time and progress are current by the
            // time the controls are visible.
            if (offset > 0.4F && !progressScheduled) {
                progressScheduled = true;
                BasePlayerActivity.invokeUpdatePosition(BasePlayerActivity.this);
            }
            // Background content dims linearly: offset 0 gives alpha 1, offset 0.5 gives 0.7 and
            // offset 1 gives 0.4.
            float alpha = 1.0F - 0.6F * offset;
            BasePlayerActivity activity = BasePlayerActivity.this;
            if (activity.statusBarDummy != null && activity.actionBarBackground != null) {
                // The clipped status-bar colour fades with the same alpha as the app bar, here
                // expressed as 0..255.
                BasePlayerActivity.this.actionBarBackground.setAlpha((int) (alpha * 255.0F));
            }
            BasePlayerActivity.this.appBarLayout.setAlpha(alpha);
            BasePlayerActivity.this.bottomSheetView.setAlpha(alpha);
            // The artwork strip tracks the offset but never drops below 0.03, so at collapse it
            // stays at 3% opacity instead of fully transparent.
            BasePlayerActivity.getQueueView(BasePlayerActivity.this).setAlpha(Math.max(offset, 0.03F));
            if (BasePlayerActivity.this.sheetHeaderView != null) {
                BasePlayerActivity.this.sheetHeaderView.setAlpha(offset);
                if (BasePlayerActivity.isLightTheme(BasePlayerActivity.this)) {
                    // Light theme only: layer 0 of backgroundLayers is tinted from white (-1) to
                    // opaque black as the sheet opens, and the art drawable fades out.
                    int tint = (Integer) BasePlayerActivity.getColorEvaluator().evaluate(offset, -1, -16777216);
                    DrawableCompat.setTint(BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).getDrawable(0), tint);
                    // Example: offset 0.25 gives round(0.75 × 255) = 191.
                    int fadeAlpha = Math.round((1.0F - offset) * 255.0F);
                    BasePlayerActivity.this.playerArtDrawable.setAlpha(fadeAlpha);
                }
            }
            // Morphs the bar's play/pause drawable towards its expanded look in step with the
            // slide.
            BasePlayerActivity.this.playPauseDrawable.setProgress(offset);
            TextView titleView = BasePlayerActivity.this.titleText;
            // Title and artist in the bar fade out as the sheet opens; at offset 0.3 they are at
            // 0.7.
            float remaining = 1.0F - offset;
            titleView.setAlpha(remaining);
            BasePlayerActivity.this.artistText.setAlpha(remaining);
            // When the queue icons are hidden (a non-array queue), the bar button is made
            // INVISIBLE (4) only at full expansion and is visible at every other offset.
            if (!BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).isVisible()) {
                BasePlayerActivity.this.albumArtImage.setVisibility(offset == 1.0F ? 4 : visible);
            }
            if (sdkInt >= 21) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) BasePlayerActivity
                        .this.playerBar.getLayoutParams();
                // Example: inset 72, offset 0.5 gives a 36 px downward shift; the cast to int
                // drops the fraction.
                float translation = (int) (offset * BasePlayerActivity.bottomInset);
                // Skips setting an unchanged value, which onSlide would otherwise repeat on every
                // frame.
                if (BasePlayerActivity.this.playerBar.getTranslationY() != translation) {
                    BasePlayerActivity.this.playerBar.setTranslationY(translation);
                }
            }
        }

        // Runs when the sheet rests collapsed, whether by drag, tap or code.
        public final void onCollapsed() {
            // Unlocks the start drawer (lock mode 0, gravity START), which onExpanded locked while
            // the sheet covered the screen.
            if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null) {
                BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).setDrawerLockMode(0, 8388611);
            }
            // Stops the self-rescheduling position refresh (code 3), which is only needed while
            // the expanded controls show.
            BasePlayerActivity.this.mainHandler.removeMessages(3);
            // Only some layouts have a header (as in applySlideOffset and the insets listener).
            if (BasePlayerActivity.this.sheetHeaderView != null) {
                BasePlayerActivity.this.sheetHeaderView.setVisibility(8);
                BasePlayerActivity.this.sheetHeaderView.setAlpha(1.0F);
            }
            // Lets the next expansion trigger one position refresh again.
            progressScheduled = false;
            // Snaps every view to the collapsed look, as the last onSlide offset may not have been
            // exactly 0.
            applySlideOffset(0.0F);
            // Undoes the light-theme tint on layer 0 and makes layer 1 visible again, which
            // openNowPlaying may have hidden.
            if (BasePlayerActivity.isLightTheme(BasePlayerActivity.this)) {
                DrawableCompat.setTintList(BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).getDrawable(0), null);
                BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).getDrawable(1).setVisible(true, false);
            }
            refreshNowPlaying();
        }

        // Runs when the sheet rests expanded.
        public final void onExpanded() {
            if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null) {
                // Lock mode 1 keeps the start drawer closed while the sheet is open.
                BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).setDrawerLockMode(1, 8388611);
            }
            // Snaps to the fully expanded look in case the last slide frame stopped short of 1.
            applySlideOffset(1.0F);
            refreshNowPlaying();
        }
    };

    /**
     * Receives the artwork strip's gestures: finished swipes set the queue position and a tap
     * opens or closes the queue list.
     */
    public DTSlidingQueueView.SlideListener queueListener = new DTSlidingQueueView.SlideListener() {
        @Override
        public void onPageAdvanced(int position) {
            RouteLog.debug("BasePlayerActivity", "onNextAnimationEnd: " + position);
            // A negative position means the swipe had no target item, so nothing changes.
            if (position >= 0) {
                selectQueueItem(position);
            }
        }

        @Override
        public void onLongPress2(int position) {
            RouteLog.debug("BasePlayerActivity", "onAlbumLongPress: " + position);
        }

        @Override
        public void onPageReversed(int position) {
            RouteLog.debug("BasePlayerActivity", "onPreviousAnimationEnd: " + position);
            if (position >= 0) {
                selectQueueItem(position);
            }
        }

        // A tap on the artwork toggles the queue list panel.
        @Override
        public void onTap(int position) {
            RouteLog.debug("BasePlayerActivity", "onAlbumClick: " + position);
            BasePlayerActivity.this.togglePlayQueue();
        }

        // Only an ArrayPlayQueue has settable positions; with any other queue, or no service, the
        // swipe has no effect on playback.
        public final void selectQueueItem(int position) {
            PlayQueue queue;
            if (BasePlayerActivity.this.playerService != null) {
                queue = BasePlayerActivity.this.playerService.getPlayQueue();
            } else {
                queue = null;
            }
            if (queue instanceof ArrayPlayQueue) {
                ((ArrayPlayQueue) queue).setCurrentPosition(position);
            }
        }
    };

    /**
     * Presents the queue to the artwork strip. An ArrayPlayQueue is shown item by item; any other
     * queue counts as a single page at index 0 showing the service's current item.
     */
    public DTSlidingQueueView.DataSource queueAdapter = new DTSlidingQueueView.DataSource() {
        // Returns -1 before the service connects, 0 for a non-array queue, and the real position
        // otherwise.
        @Override
        public int getCurrentIndex() {
            if (BasePlayerActivity.this.playerService == null) {
                return -1;
            }
            PlayQueue queue = BasePlayerActivity.this.playerService.getPlayQueue();
            if (queue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) queue).getCurrentPosition();
            }
            return 0;
        }

        // Returns the cached cover or null; on a miss it also queues a background load and the
        // strip shows its default cover meanwhile.
        @Override
        public DTSlidingQueueView.CoverImage getCover(int position) {
            // May be null when the service is missing; loadArtwork then tries to fetch the item by
            // position.
            MediaItem2 item = getQueueItem(position);
            ArtworkCache.CachedBitmapDrawable artwork;
            if (item != null) {
                artwork = ArtworkCache.getInstance(BasePlayerActivity.this).getCachedArtwork(item, 1);
            } else {
                artwork = null;
            }
            if (artwork == null) {
                // Artwork not cached yet: ask the background handler to load it.
                BaseActivity.backgroundHandler.removeMessages(4);
                // The removeMessages call just before means only the newest cover request is
                // pending, so fast swipes do not pile up loads.
                Message message = BaseActivity.backgroundHandler.obtainMessage(4);
                // The activity is held weakly, so a queued load does not keep a finished activity
                // alive; arg1 carries the position for when the item is null.
                message.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), item);
                message.arg1 = position;
                BaseActivity.backgroundHandler.sendMessage(message);
            }
            return artwork;
        }

        // Zero pages before connection, one page for a non-array queue.
        @Override
        public int getCount() {
            if (BasePlayerActivity.this.playerService == null) {
                return 0;
            }
            PlayQueue queue = BasePlayerActivity.this.playerService.getPlayQueue();
            if (queue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) queue).getSize();
            }
            return 1;
        }

        // Falls back to the service's current item for non-array queues, matching the single page
        // that getCount reports.
        public final MediaItem2 getQueueItem(int position) {
            if (BasePlayerActivity.this.playerService == null) {
                return null;
            }
            PlayQueue queue = BasePlayerActivity.this.playerService.getPlayQueue();
            if (queue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) queue).getItemAt(position);
            }
            return BasePlayerActivity.this.playerService.getCurrentMediaItem();
        }
    };

    /**
     * Registered in onResume and removed in onPause; it shows the Downloads drawer entry only
     * while DownloadService has tasks.
     */
    public DownloadService.TaskListenerAdapter downloadListener = new DownloadService.TaskListenerAdapter() {
        @Override
        public void onChanged() {
            if (BasePlayerActivity.this.navigationView == null) {
                return;
            }
            BasePlayerActivity.this.navigationView.getMenu()
                    .findItem(com.valreVel.androidPlayerPro.R.id.nav_downloads)
                    .setVisible(DownloadService.getTaskCount() > 0);
        }
    };

    /**
     * Handles the toolbar's navigation icon in three cases: it toggles the drawer when the
     * hamburger shows, pops one back-stack entry when there is one, and otherwise finishes with
     * the exit transition.
     */
    public View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BasePlayerActivity.this.drawerToggle != null
                    && BasePlayerActivity.this.drawerToggle.isDrawerIndicatorEnabled()) {
                if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).isDrawerOpen(8388611)) {
                    BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).closeDrawer(8388611);
                } else {
                    BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).openDrawer(8388611);
                }
            } else if (BasePlayerActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // popBackStack can throw IllegalStateException once state is saved; the error is
                // logged and the tap is ignored.
                try {
                    BasePlayerActivity.this.getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    RouteLog.error("BasePlayerActivity", "error popping stack", e);
                }
            } else {
                androidx.core.app.ActivityCompat.finishAfterTransition(BasePlayerActivity.this);
            }
        }
    };

    /**
     * A route chosen before the service connected; connectionObserver applies it once
     * playerService exists.
     */
    public MediaRouter.RouteInfo pendingRoute = null;


    /**
     * Added to airPlayController in onStart and removed in onStop, so route events only arrive
     * while the activity is visible.
     */
    public MediaRouter.Callback airPlayListener = new CastRouteCallback(this);

    /**
     * The PUI or UP_NEXT launch action seen in onResume before the controller existed;
     * connectionObserver opens the sheet for it and then clears it.
     */
    public String pendingAction = null;

    /**
     * A queue-start action from playQueueWhenReady that waits for the service; connectionObserver
     * runs it once and clears it.
     */
    public Runnable pendingRunnable = null;

    /**
     * Reacts to the session connection: on true it wires the service, controller, observers and
     * pending work; on false it unhooks and clears them.
     */
    public Observer<Boolean> connectionObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean connected) {
            RouteLog.debug("BasePlayerActivity", "isConnected=" + connected);
            // A null value carries no connection state yet, so it is ignored.
            if (connected == null) {
                return;
            }
            if (connected) {
                // The service, controller and transport controls are taken from the same
                // connection, so the three stay consistent.
                MediaSessionConnection connection = MediaSessionConnection.Companion.getInstance(BasePlayerActivity.this);
                BasePlayerActivity.this.playerService = connection.getService();
                BasePlayerActivity.this.mediaController = connection.getController();
                BasePlayerActivity.this.mediaCallback = connection.getTransportControls();
                // Draws the queue before the metadata below, so the buttons and list match the
                // queue type.
                PlayQueue queue = BasePlayerActivity.this.playerService.getPlayQueue();
                BasePlayerActivity.this.updatePlayQueue(queue);
                MediaMetadataCompat metadata = BasePlayerActivity.this.mediaController.getMetadata();
                // Without metadata nothing is playing, so the sheet is not opened even for a
                // pending shortcut action.
                if (metadata != null) {
                    BasePlayerActivity activity = BasePlayerActivity.this;
                    boolean showQueue = true;
                    activity.hasMetadata = true;
                    BasePlayerActivity host = BasePlayerActivity.this;
                    BasePlayerActivity.onPlaybackChanged(host, metadata, host.mediaController.getPlaybackState());
                    if (BasePlayerActivity.this.pendingAction != null) {
                        BasePlayerActivity.this.applyBottomSheetExpansion(true, false);
                        BasePlayerActivity target = BasePlayerActivity.this;
                        // The ternary gives true only for the UP_NEXT action with an
                        // ArrayPlayQueue; a PUI launch, or another queue type, opens the sheet
                        // without the list.
                        target.openNowPlaying(!"com.valreVel.cloudPlayer.UP_NEXT".equals(target.pendingAction)
                                        || !(queue instanceof ArrayPlayQueue) ? false : showQueue, false);
                    }
                }
                // The activity is the lifecycle owner, so LiveData drops these observers when the
                // activity is destroyed.
                LiveData metadataData = connection.getMetadata();
                BasePlayerActivity owner = BasePlayerActivity.this;
                metadataData.observe(owner, owner.metadataObserver);
                LiveData stateData = connection.getPlaybackState();
                BasePlayerActivity stateOwner = BasePlayerActivity.this;
                stateData.observe(stateOwner, stateOwner.playbackStateObserver);
                BasePlayerActivity callbackHost = BasePlayerActivity.this;
                // Repeat, shuffle and custom session events arrive through this callback;
                // onDestroy unregisters it.
                callbackHost.mediaController.registerCallback(callbackHost.controllerCallback);
                BasePlayerActivity controllerHost = BasePlayerActivity.this;
                // Associating the controller with the activity routes media buttons and volume
                // keys through the session while it is in front.
                MediaControllerCompat.setMediaController(controllerHost, controllerHost.mediaController);
                // Cleared even when there was no metadata, so an old shortcut action is not
                // replayed on a later connection.
                BasePlayerActivity.this.pendingAction = null;
                // A route picked before the connection is applied now, through applyMediaRoute,
                // because playerService exists.
                if (BasePlayerActivity.this.pendingRoute != null) {
                    BasePlayerActivity routeHost = BasePlayerActivity.this;
                    BasePlayerActivity.selectRoute(routeHost, routeHost.pendingRoute);
                    BasePlayerActivity.this.pendingRoute = null;
                }
                // A queue that was started before the service existed is played now, once.
                if (BasePlayerActivity.this.pendingRunnable != null) {
                    BasePlayerActivity.this.pendingRunnable.run();
                    BasePlayerActivity.this.pendingRunnable = null;
                }
                // Code 15 builds a queue from the launch intent (file view or voice search), so
                // intents that arrive before the connection still play.
                BasePlayerActivity.this.postToMain(15);
            } else {
                // Unregisters the callback before the controller reference is dropped, since
                // unregistering needs the controller.
                BasePlayerActivity.this.hasMetadata = false;
                BasePlayerActivity activity = BasePlayerActivity.this;
                if (activity.mediaController != null) {
                    MediaControllerCompat.setMediaController(activity, null);
                    BasePlayerActivity host = BasePlayerActivity.this;
                    host.mediaController.unregisterCallback(host.controllerCallback);
                }
                BasePlayerActivity target = BasePlayerActivity.this;
                target.mediaCallback = null;
                target.mediaController = null;
                target.playerService = null;
            }
        }
    };

    /**
     * Passes only the metadata and null for the state, so updatePlaybackUi redraws the track half
     * and leaves the state half alone.
     */
    public Observer<MediaMetadataCompat> metadataObserver = new Observer<MediaMetadataCompat>() {
        @Override
        public void onChanged(MediaMetadataCompat metadata) {
            BasePlayerActivity.onPlaybackChanged(BasePlayerActivity.this, metadata, null);
        }
    };

    /**
     * Passes only the state and null for the metadata, so updatePlaybackUi redraws the play/pause
     * and buffering half only.
     */
    public Observer<PlaybackStateCompat> playbackStateObserver = new Observer<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat state) {
            BasePlayerActivity.onPlaybackChanged(BasePlayerActivity.this, null, state);
        }
    };

    public MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onRepeatModeChanged(int mode) {
            BasePlayerActivity.this.setRepeatMode(mode);
        }

        // Custom events from the service: PlayQueueChanged redraws the queue UI; PermissionRequest
        // runs the storage-permission check for playback.
        @Override
        public void onSessionEvent(String event, Bundle extras) {
            RouteLog.debug("BasePlayerActivity", "onSessionEvent: " + event);
            PlayQueue queue = BasePlayerActivity.this.playerService != null
                    ? BasePlayerActivity.this.playerService.getPlayQueue() : null;
            if ("PlayQueueChanged".equals(event)) {
                BasePlayerActivity.this.updatePlayQueue(queue);
            } else if ("PermissionRequest".equals(event)) {
                // Uses the request code for media, so a grant resumes playback in
                // onRequestPermissionsResult and a denial leaves the navigation locked.
                BasePlayerActivity.this.handleRequestCode(1115788050);
            }
        }

        @Override
        public void onShuffleModeChanged(int mode) {
            // Only mode 1 counts as shuffled; every other value shows shuffle as off.
            BasePlayerActivity.this.setShuffleState(mode == 1);
        }
    };

    /**
     * Holds metadata or state delivered while the sheet was dragged or settling; null at other
     * times.
     */
    public MediaMetadataCompat currentMetadata = null;

    public PlaybackStateCompat currentPlaybackState = null;

    /**
     * -1 means no seek is waiting; otherwise it holds the latest dragged position that was not yet
     * sent.
     */
    public long pendingSeekPosition = -1L;

    /**
     * True between the start and end of a seek-bar touch.
     */
    public boolean scrubbing = false;

    /**
     * Turns seek-bar drags into seeks, throttled while the finger moves, with the last position
     * sent on release.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Time of the last seek sent during this drag; reset to 0 at touch start so the first move
        // seeks at once.
        public long lastSeekTime = 0L;
        // True when a drag move was throttled, meaning the release still owes a seek.
        public boolean pendingSeek = false;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Programmatic progress changes from updatePosition are ignored; only touches seek.
            if (fromUser) {
                BasePlayerActivity activity = BasePlayerActivity.this;
                if (activity.mediaController != null && activity.mediaCallback != null) {
                    RouteLog.debug("BasePlayerActivity", "onProgressChanged: " + progress);
                    // Example: a 240 000 ms track at progress 250 maps to 240 000 × 250 / 1000 =
                    // 60 000 ms. Multiplying first in long arithmetic keeps the precision.
                    long position = BasePlayerActivity.this.mediaController.getMetadata()
                            .getLong("android.media.metadata.DURATION") * progress / 1000L;
                    BasePlayerActivity.this.pendingSeekPosition = position;
                    // Refreshes the time label and progress through updatePosition; the returned
                    // delay is ignored here.
                    BasePlayerActivity.invokeUpdatePosition(BasePlayerActivity.this);
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Seek at most every 250 ms while dragging; the last position is sent on release.
                    if (elapsedRealtime - lastSeekTime > 250L) {
                        lastSeekTime = elapsedRealtime;
                        // The position was sent, so nothing is left pending for the release.
                        BasePlayerActivity.this.mediaCallback.seekTo(position);
                        BasePlayerActivity.this.pendingSeekPosition = -1L;
                    } else {
                        // Too soon after the last seek; the release will send pendingSeekPosition.
                        pendingSeek = true;
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            RouteLog.debug("BasePlayerActivity", "onStartTrackingTouch");
            // With lastSeekTime at 0, the first move always passes the 250 ms test.
            lastSeekTime = 0L;
            BasePlayerActivity.this.scrubbing = true;
            pendingSeek = false;
            BasePlayerActivity.this.pendingSeekPosition = -1L;
            // Stops the periodic refresh so the thumb is not moved under the finger.
            BasePlayerActivity.this.mainHandler.removeMessages(3);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            RouteLog.debug("BasePlayerActivity", "onStopTrackingTouch");
            // Sends the final position only when the last move was throttled and still held a
            // value.
            if (pendingSeek && BasePlayerActivity.this.pendingSeekPosition != -1L) {
                BasePlayerActivity activity = BasePlayerActivity.this;
                activity.mediaCallback.seekTo(activity.pendingSeekPosition);
            }
            BasePlayerActivity.this.scrubbing = false;
            // Draws the time for the current position once the drag ends.
            BasePlayerActivity.invokeUpdatePosition(BasePlayerActivity.this);
            BasePlayerActivity.this.pendingSeekPosition = -1L;
        }
    };


    public boolean initialized = false;

    /**
     * Read through isLightTheme to pick the light-theme tint paths in the slide and collapse code.
     */
    public boolean mLightTheme = false;

    /**
     * The bar's npbar_play_pause image, which shows playPauseDrawable.
     */
    public ImageView albumArtImage = null;

    /**
     * Two queue icons, black then white, layered under the play/pause drawable. Layer 0 is tinted
     * in the light theme and layer 1 is hidden while the queue list is open.
     */
    public LayerDrawable backgroundLayers = null;

    /**
     * Bound to the button_replay10 view; shown instead of the skip buttons for podcasts.
     */
    public ImageView albumArtView = null;

    public ImageView forward30Button = null;

    /**
     * Bound to button_skipsilence; its image level shows whether silence skipping is on.
     */
    public ImageView favoriteButton2 = null;

    /**
     * Bound to button_speed; it shows the bottomSheet speed-text drawable.
     */
    public ImageView equalizerButton2 = null;


    /**
     * When 0 or more, updatePosition uses this value as the position instead of reading the
     * playback state.
     */
    public long lastItemId = -1L;


    /**
     * When true, updatePosition leaves the seek bar alone and updatePlaybackUi does not restart
     * the position loop.
     */
    public boolean hasSystemInsets = false;


    /**
     * Serializable so it can travel in dialog Bundle arguments and handler messages through every
     * step of a delete.
     */
    public static class DeleteInfo implements Serializable {

        public String uriStr;
        public Long[] itemIds;
        public Long[] mediaIds;
        public boolean remove;
        public boolean deleteFromCloud;
        public boolean hasLocal;
        public boolean hasCloud;

        /**
         * Transient because Uri is not Serializable; after a round trip through a Bundle it is
         * null and getUri parses it again from uriStr.
         */
        public transient Uri cachedUri;

        public static Uri getCachedUri(DeleteInfo info) {
            return info.cachedUri;
        }

        public static Uri setCachedUri(DeleteInfo info, Uri uri) {
            info.cachedUri = uri;
            return uri;
        }

        /**
         * Parses lazily and caches, so repeated comparisons in showDeleteDialog and deleteMedia
         * parse once.
         */
        public Uri getUri() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        /**
         * True when every resolved item lives only in cloud storage, which switches the button to
         * "delete from cloud" and forces the remote delete.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }

        /**
         * mediaIds stay null until the background step in handleBillingMessage case 6 fills them.
         */
        public DeleteInfo() {
            cachedUri = null;
            itemIds = null;
            mediaIds = null;
            uriStr = null;
            deleteFromCloud = hasCloud = hasLocal = remove = false;
        }

        /**
         * The flag selects removal from a playlist instead of deletion, for playlist-member URIs.
         */
        public DeleteInfo(Uri uri, Long[] ids, boolean flag) {
            this();
            uriStr = uri.toString();
            itemIds = ids;
            remove = flag;
        }
    }


    /**
     * A delete waiting on a system screen, either the folder-tree picker (1024) or the media-store
     * consent (4913). onActivityResult reposts it as code 7 on success and drops it otherwise.
     */
    public DeleteInfo mPendingRequest = null;


    /**
     * The song waiting for the system write-settings permission; onActivityResult for request 1027
     * sets it as ringtone once the permission is granted.
     */
    public Long pendingRingtoneId = null;


    /**
     * The item the player grid menu acts on. It is captured when the menu opens and cleared after
     * any click.
     */
    public MediaItem2 currentMenuItem = null;


    /**
     * Opens the player's grid menu for the track now playing, hiding the actions that do not apply
     * to it.
     */
    public View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Takes the item now, so a later click acts on this track even if playback has moved
            // on.
            setCurrentItem(BasePlayerActivity.this, BasePlayerActivity.this.playerService.getCurrentMediaItem());
            // The column count comes from an integer resource, so it can differ by screen
            // configuration.
            int numColumns = v.getContext().getApplicationContext().getResources().getInteger(R.integer.grid_columns);
            GridMenuDialog menu = GridMenuDialog.newInstance(R.menu.player, numColumns);
            // Items outside the NGMediaStore library, such as plain files or radio, lose every
            // library action.
            if (!(getCurrentItem(BasePlayerActivity.this).getDomain() instanceof NGMediaStore.Domain)) {
                menu.hideItem(R.id.menu_set_as_ringtone);
                menu.hideItem(R.id.menu_browse_artist);
                menu.hideItem(R.id.menu_browse_album);
                menu.hideItem(R.id.menu_add_to_playlist);
                menu.hideItem(R.id.menu_delete);
            } else if (getCurrentItem(BasePlayerActivity.this).getFilePath() == null) {
                menu.hideItem(R.id.menu_set_as_ringtone);
            }

            // Saving the queue reads its library ids by domain, which only an ArrayPlayQueue
            // offers.
            if (!((BasePlayerActivity.this.playerService != null ? BasePlayerActivity.this.playerService.getPlayQueue() : null) instanceof ArrayPlayQueue))
                menu.hideItem(R.id.menu_save_play_queue);

            if (!SuperSoundProcessor.g())
                menu.hideItem(R.id.menu_supersound);

            // Showing after the state is saved throws IllegalStateException; it is logged and no
            // menu appears.
            try {
                menu.show(getSupportFragmentManager(), "PlayerMenu");
            } catch (IllegalStateException e) {
                DTLogger.exception("BasePlayerActivity", "show error", e);
            }

        }
    };


    /**
     * The queue panel's running open or close animation; openNowPlaying cancels it before starting
     * another, and it clears itself at the end.
     */
    public AnimatorSet mAnimatorSet = null;


    /**
     * Sends the user's star rating to the session; the rating bar is redrawn from the metadata
     * that comes back.
     */
    public RatingBar.OnRatingBarChangeListener mRatingChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // Changes made by setRating in updatePlaybackUi are not echoed back to the session.
            if (!fromUser)
                return;

            RatingCompat ratingCompat;
            // Truncates: 3.5 stars become 3.
            int iRating = (int) rating;
            // 0 (a cleared bar) or any value outside 1..5 becomes -1, which below means "unrated".
            if (iRating < 1 || iRating > 5) {
                iRating = -1;
            }

            final int maxRating = 5;

            if (iRating == -1)
                ratingCompat = RatingCompat.newUnratedRating(maxRating);
            else
                ratingCompat = RatingCompat.newStarRating(maxRating, iRating);
            // Example: 4 stars send newStarRating(5, 4); 0 stars send newUnratedRating(5).
            mediaCallback.setRating(ratingCompat);
        }
    };


    /**
     * Registered by onStorageReady. Only a refusal leads to a user-visible dialog.
     */
    public LicenseCallback mLicenseCallback = new LicenseCallback() {
        // An allowed check leads to nothing beyond the log line.
        @Override
        public void allow(int i) {
            DTLogger.debug("BasePlayerActivity", "allow: " + i);

            // Take no action on allow.
            if (isFinishing()) {
                return;
            }
        }

        // Application errors are only logged; playback is not affected.
        @Override
        public void applicationError(int i) {
            DTLogger.error("BasePlayerActivity", "applicationError: " + i);
        }

        @Override
        public void dontAllow(int i) {
            DTLogger.debug("BasePlayerActivity", "dontAllow: " + i);

            if (isFinishing()) {
                return;
            }

            // Reason code 291 never leads to the license dialog from here.
            if (i != 291) {
                // Reads the recorded first-launch time, used as the start of the grace period in
                // the check below.
                final long launchTime = DebugFlags.getFirstLaunchTime(getApplicationContext());
                // Only alert once a day has passed since the recorded launch time
                if (System.currentTimeMillis() - launchTime > 86400000L) {
                    // Code 24 shows showLicenseErrorDialog.
                    postMessageFlagged(24, null, false);
                }
            }
        }
    };


    /**
     * Prepares a loaded interstitial so it is shown at most once, and its showing restarts the
     * one-day wait in shouldShowInterstitial.
     */
    public InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            DTLogger.debug("BasePlayerActivity", "onAdLoaded");
            // The ad is cleared on both dismiss and show, so playQueueWhenReady never shows the
            // same ad twice.
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    setInterstitialAd(BasePlayerActivity.this, null);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    DTLogger.error("BasePlayerActivity", "onAdFailedToShowFullScreenContent error=" + error);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DTLogger.debug("BasePlayerActivity", "onAdShowedFullScreenContent");
                    // Writes the show time under this class's key, so shouldShowInterstitial
                    // counts a fresh day from now.
                    AppPreferences.putLong(getApplicationContext(), interstitialPrefKey(BasePlayerActivity.this),
                            System.currentTimeMillis());
                    setInterstitialAd(BasePlayerActivity.this, null);
                }
            });
            // Stored only now; playQueueWhenReady shows it after the next queue starts.
            setInterstitialAd(BasePlayerActivity.this, ad);
        }
    };


    /**
     * Shown once by onPostResume to users who are not signed in; the positive button starts
     * sign-in with request code 1025.
     */
    public static class SignInDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            Intent loginIntent = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
            activity.startActivityForResult(loginIntent, 1025);
        }
    }


    /**
     * Entry point for the new-playlist dialogs: the typed name plus optional song ids go to
     * createPlaylist.
     */
    public static void reloadItems(BasePlayerActivity activity, String playlistName, Long[] idList) {
        activity.createPlaylist(playlistName, idList);
    }


    /**
     * Used by the data-use prompts: the positive button opens the settings screen through the
     * delayed navigation path.
     */
    public static class NavSettingsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            navigateTo(activity, R.id.nav_settings);
        }
    }


    /**
     * The rewarded-ad offer. Any outcome records the prompt through markRewardedAdPrompt.
     */
    public static class ConfirmDialog extends AlertDialogFragment {
        @Override
        public void onButtonClick(int button) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            PremiumUtils.markRewardedAdPrompt(activity);
            // Button index 1 shows the loaded rewarded ad through refreshAfterPurchase.
            if (button == 1) {
                refreshAfterPurchase(activity);
            }
        }

        /**
         * Dismissing also counts as handled, so the offer is recorded just as after a button.
         */
        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            PremiumUtils.markRewardedAdPrompt(activity);
        }
    }


    /**
     * The upgrade prompt for silence skipping; the positive button starts the default purchase.
     */
    public static class ConfirmPrompt extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.queryInAppSku(PremiumUtils.defaultSku);
        }
    }


    // Used for adjusting the playback speed of the current item.
    public static class PlaybackSpeedFragment extends AlertDialogFragment {

        @Override
        public String formatSeekBarValue(int progress) {
            // Example: progress 7 gives 7 / 10 + 0.5 = 1.2, shown as "1.2x"; progress 0 gives
            // "0.5x".
            return String.format("%.1fx", toSpeed(progress));
        }

        // maps the seek bar position to a speed, starting at 0.5x in steps of 0.1x
        public final float toSpeed(int progress) {
            return progress / 10.0f + 0.5f;
        }

        /**
         * The positive button is labelled "upgrade" only for users without premium, and here it
         * always starts the upgrade purchase.
         */
        @Override
        public void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return;
            activity.queryInAppSku(PremiumUtils.UPGRADE_SKU);
        }

        /**
         * Only user moves send a speed; the initial position set by setSeekBar does not.
         */
        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null || activity.mediaController == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putFloat("Speed", toSpeed(progress));
            // Sent on every move with no reply; the speed text is refreshed from the next playback
            // state.
            activity.mediaController.sendCommand("SetSpeed", data, null);
        }
    }


    /**
     * Single click handler for every bar and sheet control, dispatched by view id.
     */
    public View.OnClickListener mControlClickListener = new View.OnClickListener() {

        // Both jumps are done by the service through custom commands; the client only asks.
        public void replay10() {
            mediaController.sendCommand("Replay10", null, null);
        }

        public void forward30() {
            mediaController.sendCommand("Forward30", null, null);
        }

        // Only STATE_PLAYING pauses; buffering, paused or stopped states all resume.
        public void playPause() {
            if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING)
                mediaCallback.pause();
            else {
                mediaCallback.play();
            }
        }

        // With the artwork strip present, "next" animates it forward and queueListener then sets
        // the queue position; without it the transport control skips.
        public void next() {
            if (queueView != null)
                queueView.showNext();
            else
                mediaCallback.skipToNext();
        }

        // Within the first 5000 ms of a track, or with no state, "previous" animates the strip
        // back a page; later it goes to skipToPrevious.
        public void previous() {

            if (queueView != null) {
                PlaybackStateCompat state = mediaController.getPlaybackState();
                // Example: at 3 s the strip moves back one page; at 12 s skipToPrevious is sent
                // instead.
                if (state == null || PlaybackStateUtils.getPosition(state) < 5000L) {
                    queueView.showPrevious();
                    return;
                }
            }
            mediaCallback.skipToPrevious();
        }

        public void toggleShuffle() {
            // The service answers with the new state under "flag", and the button follows that
            // answer rather than a guess.
            mediaController.sendCommand("ToggleShuffle", null, new ResultReceiver(mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle data) {
                    final boolean shuffle = data.getBoolean("flag", false);
                    BasePlayerActivity.this.setShuffleState(shuffle);
                }
            });
        }

        public void toggleRepeat() {
            mediaController.sendCommand("ToggleRepeat", null, new ResultReceiver(mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle data) {
                    // A reply without repeat_mode changes nothing; setRepeatMode clamps the value
                    // to 0..2.
                    if (!data.containsKey("repeat_mode"))
                        return;
                    final int repeatMode = data.getInt("repeat_mode", 0);
                    BasePlayerActivity.this.setRepeatMode(repeatMode);
                }
            });
        }

        // Users without premium see the upgrade prompt; others toggle through the service.
        public void toggleSkipSilence() {
            final Context context = getApplicationContext();
            if (!PremiumUtils.hasPremiumOrAdFill(context)) {
                AlertDialogFragment fragment = new ConfirmPrompt();
                fragment.setMessageId(R.string.silence_removal_pro)
                        .setPositiveButtonTextId(R.string.upgrade)
                        .setNegativeButtonTextId(R.string.cancel);
                fragment.show(getSupportFragmentManager(), "SkipSilenceUpgradeDialog");
                return;
            }
            mediaController.sendCommand("ToggleSkipSilence", null, new ResultReceiver(mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle data) {
                    // The reply's SkipSilence value sets the skip-silence button level; a toast
                    // appears only when it turns on.
                    final boolean skipSilence = data.getBoolean("SkipSilence", false);
                    getSkipSilenceIcon(BasePlayerActivity.this).setImageLevel(skipSilence ? 1 : 0);
                    if (skipSilence)
                        showShortResourceToast(R.string.silence_removal_enabled);
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Every control needs the controller and transport controls, which exist only while
            // connected.
            if (mediaController == null || mediaCallback == null) {
                DTLogger.error("BasePlayerActivity", "missing media controller or transport controls");
                return;
            }

            final Context context = getApplicationContext();
            switch (v.getId()) {
                case R.id.button_unlock:
                    finish();
                    break;

                // When the sheet is expanded, the bar button morphs into the queue icon, so a tap
                // toggles the queue list instead of playback.
                case R.id.npbar_play_pause:
                    if (isBottomSheetExpanded())
                        togglePlayback(BasePlayerActivity.this);
                    else {
                        playPause();
                    }
                    break;

                case R.id.button_playpause:
                    playPause();
                    break;

                case R.id.button_replay10:
                    replay10();
                    break;

                case R.id.button_forward30:
                    forward30();
                    break;

                case R.id.button_prev:
                    previous();
                    break;

                case R.id.button_next:
                    next();
                    break;

                case R.id.button_shuffle:
                    toggleShuffle();
                    break;

                case R.id.button_repeat:
                    toggleRepeat();
                    break;

                case R.id.button_skipsilence:
                    toggleSkipSilence();
                    break;

                case R.id.button_favorite:
                    mediaController.sendCommand("ToggleFavorite", null, null);
                    break;

                case R.id.button_speed: {
                    final PlaybackStateCompat state = mediaController.getPlaybackState();
                    // Inverse of toSpeed: speed 1.0 gives position 5, speed 2.0 gives 15, the seek
                    // bar's maximum.
                    final int position = (int) (PlaybackStateUtils.getSpeed(state) * 10.0f) - 5;

                    final boolean hasPremium = PremiumUtils.hasPremiumOrAdFill(context);
                    // Without premium the dialog uses the upgrade layout, and the positive button
                    // below becomes "upgrade".
                    final AlertDialogFragment fragment = new PlaybackSpeedFragment()
                            .setSeekBar(hasPremium ? R.layout.dialog_discrete_seekbar : R.layout.dialog_speed_upgrade, 15, position)
                            .setTitleId(R.string.playback_speed);
                    if (!hasPremium)
                        fragment.setPositiveButtonTextId(R.string.upgrade);
                    fragment.show(getSupportFragmentManager(), "PlaybackSpeedDialog");
                    break;
                }

                case R.id.button_equalizer:
                    startActivity(new Intent(context, EqualizerActivity.class));
                    break;

                case R.id.button_share: {
                    MediaItem2 item = BasePlayerActivity.this.playerService.getCurrentMediaItem();
                    // Radio items share their station address as text; every other item shares its
                    // audio file.
                    if (!(item instanceof RadioTimeHelper.RadioMediaItem)) {
                        final String filename = item.getFilePath();
                        // Items with no local path, such as cloud tracks, cannot be shared as a
                        // file, so a toast appears above the button.
                        if (filename == null) {
                            Toast toast = Toast.makeText(context, R.string.cloud_share_unsupported, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                            break;
                        }
                        File audioFile = new File(filename);
                        audioFile.setReadable(true, false);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("audio/*");

                        Uri audioUri;
                        if (Build.VERSION.SDK_INT >= 24) {

                            // The provider authority is this package name plus ".provider".
                            final String authority = context.getPackageName() + ".provider";
                            audioUri = FileProvider.getUriForFile(context, authority, audioFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            audioUri = Uri.fromFile(audioFile);
                        }

                        intent.putExtra(Intent.EXTRA_STREAM, audioUri);
                        startActivity(Intent.createChooser(intent, null));
                    } else {
                        // A station without a URI has nothing to share, so an error toast appears
                        // instead.
                        RadioTimeHelper.RadioMediaItem radioItem = (RadioTimeHelper.RadioMediaItem) item;
                        Uri targetUri = radioItem.getStationUri();
                        if (targetUri != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, targetUri.toString());
                            startActivity(Intent.createChooser(intent, null));
                        } else {
                            Toast toast = Toast.makeText(context, R.string.radio_share_error, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                        }
                    }
                    break;
                }

                // Ids with no case are only logged.
                default:
                    DTLogger.debug("BasePlayerActivity", "unhandled click event: " + v);
                    break;
            }
        }
    };


    /**
     * While the skip buttons are held, scrubs through the track; the step grows with hold time.
     */
    public RepeatingImageButton.RepeatListener mRepeatListener = new RepeatingImageButton.RepeatListener() {

        // Playback position when the hold began; every step is measured from it, not from the last
        // seek.
        public long basePosition;
        // The last step sent, in ms; -1 stops further seeks for this hold after reaching either
        // end.
        public long lastStepMs;

        public final void seekForward(int repeatCount, long delta) {
            // The first repeat records the start position and resets the step.
            if (repeatCount == 0) {
                final PlaybackStateCompat state = mediaController.getPlaybackState();
                basePosition = PlaybackStateUtils.getPosition(state);
                lastStepMs = 0;
            } else if (lastStepMs != -1) {
                // Example: held 2 s gives 10 × 2000 = 20 000 ms; held 7 s gives 50 000 + 40 × 2000
                // = 130 000 ms.
                final long step = delta < 5000L ?
                        10L * delta : 10L * 5000L + 40L * (delta - 5000L);
                final long position = basePosition + step;
                final long duration = mediaController.getMetadata().getLong(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION);
                // Past the end, further seeks for this hold are stopped instead of seeking beyond
                // the duration.
                if (position >= duration) {
                    lastStepMs = -1;
                } else if (step - lastStepMs > 250 || repeatCount < 0) {
                    // Sends a seek only when the step grew by over 250 ms since the last one sent,
                    // or when repeatCount is negative.
                    mediaCallback.seekTo(position);
                    lastStepMs = step;
                }
            }
        }

        public final void seekBack(int repeatCount, long delta) {
            PlaybackStateCompat state;
            if (repeatCount == 0) {
                state = mediaController.getPlaybackState();
                basePosition = PlaybackStateUtils.getPosition(state);
                lastStepMs = 0;
            } else if (lastStepMs != -1) {
                // The seek step grows faster once the button has been held for 5 seconds
                final long step = delta < 5000L ?
                        10L * delta : 10L * 5000L + 40L * (delta - 5000L);
                // Clamped at 0: starting at 10 s and stepping 20 s back lands on 0.
                final long result = Math.max(0, basePosition - step);
                if (step - lastStepMs > 250 || repeatCount < 0) {
                    // Reaching 0 sets -1, so this seek is the last of the hold.
                    lastStepMs = result == 0 ? -1 : step;
                    mediaCallback.seekTo(result);
                }
            }
        }

        // nextButton is bound to button_prev and nextButton2 to button_next. updatePlaybackUi
        // attaches this listener to both only for tracks with a positive duration.
        @Override
        public void onRepeat(View v, long delta, int repeatCount) {
            switch (v.getId()) {
                case R.id.button_prev:
                    seekBack(repeatCount, delta);
                    break;

                case R.id.button_next:
                    seekForward(repeatCount, delta);
                    break;
            }
        }
    };


    /**
     * Called with the touch helper's action state while a queue row is dragged or swiped, and with
     * null from clearView.
     */
    public static Integer setLastPosition(BasePlayerActivity activity, Integer position) {
        activity.mLastPosition = position;
        return position;
    }


    public static boolean setHasSystemInsets(BasePlayerActivity activity, boolean hasInsets) {
        activity.hasSystemInsets = hasInsets;
        return hasInsets;
    }


    public static ArrayPlayQueue.QueueAdapter getPlayQueueAdapter(BasePlayerActivity activity) {
        return activity.playQueueAdapter;
    }


    public static long getLastItemId(BasePlayerActivity activity) {
        return activity.lastItemId;
    }


    public static ItemTouchHelper getItemTouchHelper(BasePlayerActivity activity) {
        return activity.itemTouchHelper;
    }


    public static long setLastItemId(BasePlayerActivity activity, long itemId) {
        activity.lastItemId = itemId;
        return itemId;
    }


    public static View getBottomSheetContainer(BasePlayerActivity activity) {
        return activity.bottomSheetContainer;
    }


    /**
     * Returns updatePosition's delay until the next refresh, or -1.
     */
    public static long invokeUpdatePosition(BasePlayerActivity activity) {
        return activity.updatePosition();
    }


    public static ActionMode getActionMode(BasePlayerActivity activity) {
        return activity.actionMode;
    }


    /**
     * Toggles the queue list, not playback.
     */
    public static void togglePlayback(BasePlayerActivity activity) {
        activity.togglePlayQueue();
    }


    public static ActionMode setActionMode(BasePlayerActivity activity, ActionMode mode) {
        activity.actionMode = mode;
        return mode;
    }


    /**
     * Returns favoriteButton2, the button bound to button_skipsilence.
     */
    public static ImageView getSkipSilenceIcon(BasePlayerActivity activity) {
        return activity.favoriteButton2;
    }


    public static DrawerLayout getDrawerLayout(BasePlayerActivity activity) {
        return activity.drawerLayout;
    }


    public static SearchView getSearchView(BasePlayerActivity activity) {
        return activity.searchView;
    }


    public static View getEmptyQueueView(BasePlayerActivity activity) {
        return activity.emptyQueueView;
    }


    public static DeleteInfo setPendingRequest(BasePlayerActivity activity, DeleteInfo request) {
        activity.mPendingRequest = request;
        return request;
    }


    public static boolean isLightTheme(BasePlayerActivity activity) {
        return activity.mLightTheme;
    }


    public static InterstitialAd getInterstitialAd(BasePlayerActivity activity) {
        return activity.mInterstitialAd;
    }


    public static void invokeRefreshNowPlaying(BasePlayerActivity activity) {
        activity.refreshNowPlaying();
    }


    public static InterstitialAd setInterstitialAd(BasePlayerActivity activity, InterstitialAd ad) {
        activity.mInterstitialAd = ad;
        return ad;
    }


    public static LayerDrawable getBackgroundLayers(BasePlayerActivity activity) {
        return activity.backgroundLayers;
    }


    public static MediaMetadataCompat getCurrentMetadata(BasePlayerActivity activity) {
        return activity.currentMetadata;
    }


    public static MediaItem2 getCurrentItem(BasePlayerActivity activity) {
        return activity.currentMenuItem;
    }


    public static PlaybackStateCompat getCurrentPlaybackState(BasePlayerActivity activity) {
        return activity.currentPlaybackState;
    }


    public static MediaItem2 setCurrentItem(BasePlayerActivity activity, MediaItem2 item) {
        activity.currentMenuItem = item;
        return item;
    }


    /**
     * All playback redraws funnel into updatePlaybackUi through this method.
     */
    public static void onPlaybackChanged(BasePlayerActivity activity, MediaMetadataCompat metadata, PlaybackStateCompat state) {
        activity.updatePlaybackUi(metadata, state);
    }


    public static AnimatorSet setAnimatorSet(BasePlayerActivity activity, AnimatorSet set) {
        activity.mAnimatorSet = set;
        return set;
    }


    /**
     * Reads the queue from playerService, so it must only be called while connected.
     */
    public static void invokeUpdateQueueState(BasePlayerActivity activity) {
        activity.updatePlayQueue(activity.playerService.getPlayQueue());
    }


    /**
     * Accepts a drawer menu id and routes it through selectNavigationItem.
     */
    public static void navigateTo(BasePlayerActivity activity, int navId) {
        activity.selectNavigationItem(navId);
    }


    /**
     * Screens without a SortableFragment count as player-enabled; sortable ones decide for
     * themselves.
     */
    private boolean isPlayerEnabledForFragment() {
        Fragment fragment = getMainFragment();
        if (!(fragment instanceof SortableFragment)) {
            return true;
        }
        return ((SortableFragment) fragment).isPlayerEnabled();
    }


    public static DTSlidingQueueView getQueueView(BasePlayerActivity activity) {
        return activity.queueView;
    }


    /**
     * Shows the loaded rewarded ad, if any, through grantRewardUnlock.
     */
    public static void refreshAfterPurchase(BasePlayerActivity activity) {
        activity.grantRewardUnlock();
    }


    public static boolean invokeIsPlayerVisible(BasePlayerActivity activity) {
        return activity.isPlayerSheetVisible();
    }


    public static PlaybackController setPlaybackController(BasePlayerActivity activity, PlaybackController controller) {
        activity.playbackController = controller;
        return controller;
    }


    public static TypeEvaluator getColorEvaluator() {
        return colorEvaluator;
    }


    /**
     * The per-class preference key shared by shouldShowInterstitial and the ad-shown callback.
     */
    public static String interstitialPrefKey(BasePlayerActivity activity) {
        return activity.getInterstitialAdKey();
    }


    /**
     * Its height is set by updateTopSpacer only while insetsEnabled is true.
     */
    public View topSpacer = null;


    public boolean insetsEnabled = false;


    /**
     * The white "more" icon layer in the bar; openNowPlaying fades it as the queue list opens and
     * closes.
     */
    public Drawable albumArtDrawable = null;

    /**
     * Drawn in the bar's play button over backgroundLayers; its progress follows the sheet offset.
     */
    public PlayPauseDrawable playPauseDrawable = null;

    public TextView titleText = null;

    public TextView artistText = null;

    public MediaRouter.RouteInfo castCallback = null;

    public boolean updatePending = false;


    /**
     * Carries a shuffled multi-item play through two passes of code 17. The first pass resolves
     * the media ids of every item after the first into extras; the second appends them to queue.
     */
    public static class PlayRequest {
        public PlayRequest(long[] audioIds, android.net.Uri streaming, int[] streamIds, ArrayPlayQueue playQueue)
        {
            this.audioIds = audioIds;
            this.streaming = streaming;
            this.streamIds = streamIds;
            this.queue = playQueue;
        }

        public long[] audioIds = null;
        public android.net.Uri streaming = null;
        public int[] streamIds = null;
        public ArrayPlayQueue queue = null;
        /**
         * Null on the first pass; sendPlayRequest flags the request by whether it is still null.
         */
        public ArrayList<Object> extras = null;
    }


    /**
     * Payload for code 26: which row to rename and the new name typed in the dialog.
     */
    public static class MediaRequest {
        public Uri uri;
        public long id;
        public String name;
        public MediaRequest(Uri uri, long id, String name) {
            this.uri = uri;
            this.id = id;
            this.name = name;
        }
    }


    /**
     * The confirmation dialog for every delete or removal; the DeleteInfo travels in its arguments
     * under "deleteInfo".
     */
    public static class DeleteFromCloudDialog extends AlertDialogFragment {
        // The delete button (the positive label) reaches onPositiveClick, as AlertDialogFragment
        // maps its buttons.
        @Override
        public void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Context appContext = activity.getApplicationContext();
            // The checkbox is added only when items exist both locally and in cloud storage; its
            // state also becomes the default for the next delete dialog.
            boolean deleteFromCloud = isCheckboxChecked();
            AppPreferences.putBoolean(appContext, "DeleteFromCloud", deleteFromCloud);

            Serializable s = getArguments().getSerializable("deleteInfo");
            DeleteInfo deleteInfo = (DeleteInfo) s;
            deleteInfo.deleteFromCloud = deleteFromCloud;
            // Finishes any selection mode and queues the delete as code 7.
            activity.confirmDeleteSelection(deleteInfo);
        }
    }


    // Records whether the selected media has local copies, cloud copies or both.
    // Returns false when the source type of an item cannot be read.
    public static boolean resolveSourceTypes(Context context, DeleteInfo deleteInfo) {
        // The loop stops once both kinds are found, so large selections do not query every row.
        boolean hasLocal = false;
        boolean hasCloud = false;
        for (int i = 0; i < deleteInfo.mediaIds.length; i++) {
            // Reads one SourceType per media id; a missing row yields the default -1.
            int sourceType = EpisodeQuery.queryInt(context, NGMediaStore.Media.CONTENT_URI, "SourceType", "_id=?",
                    new String[]{String.valueOf(deleteInfo.mediaIds[i])}, null, -1);
            // An unreadable type fails the whole check, and case 6 then shows no dialog.
            if (sourceType == -1) {
                return false;
            }
            // Every source type other than Local counts as cloud. Example: one local and one
            // remote item set both flags.
            if (sourceType == NGMediaStore.SourceType.Local.getValue()) {
                hasLocal = true;
            } else {
                hasCloud = true;
            }
            if (hasLocal && hasCloud) {
                break;
            }
        }
        // Written only after every item has been read or both flags are set.
        deleteInfo.hasLocal = hasLocal;
        deleteInfo.hasCloud = hasCloud;
        return true;
    }


    /**
     * The active fragment's filter text, used by onPrepareOptionsMenu to restore the search field;
     * null for screens without one.
     */
    private String getFragmentTitle() {
        Fragment fragment = getMainFragment();
        if (fragment instanceof SortableFragment) {
            return ((SortableFragment) fragment).getFilter();
        }
        return null;
    }


    private void applyMediaRoute(MediaRouter.RouteInfo currentItem) {
        // With no service yet, the target is kept in pendingRoute instead of being dropped.
        if (playerService != null) {
            playerService.setMediaRoute(currentItem);
        } else {
            pendingRoute = currentItem;
        }

        if (equalizerButton != null) {
            // The equalizer is disabled for routes that play remotely and stays enabled for local
            // playback or no route.
            equalizerButton.setEnabled(currentItem == null || !AudioPlayerService.supportsRemotePlayback(currentItem));
        }
    }


    public void queueDeleteSelection(Uri uri, Long[] itemIds, boolean remove) {
        // Drops a keep-offline request that is still waiting, so only the latest one is handled.
        backgroundHandler.removeMessages(18);
        Message msg = backgroundHandler.obtainMessage(18);
        // Keep-offline request with the URI and ids; case 18 passes them to updateItems on the
        // background handler.
        msg.obj = new Pair<>(new WeakReference<>(this), new Pair<>(uri, itemIds));
        // arg1 is 1 to keep the items offline and 0 to stop.
        msg.arg1 = remove ? 1 : 0;
        backgroundHandler.sendMessage(msg);
    }


    /**
     * Redraws the queue-dependent controls after the queue changes or on connection. The sheet
     * views must be bound first.
     */
    public void updatePlayQueue(PlayQueue playQueue) {
        // Forces the artwork strip to re-read its pages from queueAdapter.
        queueView.invalidate();
        refreshNowPlaying();

        // Read once so the list, icons and bar visibility below agree on the sheet state.
        final boolean controlsExpanded = isBottomSheetExpanded();

        // Only an ArrayPlayQueue has a list to show, so the queue icons and bar button are visible
        // for it.
        if (playQueue instanceof ArrayPlayQueue) {
            playQueueAdapter.setPlayQueue((ArrayPlayQueue) playQueue);
            backgroundLayers.setVisible(true, false);
            albumArtImage.setVisibility(View.VISIBLE);
        } else {
            // Other queues hide the queue icons and, when expanded, the bar button, and the list
            // gets no queue.
            backgroundLayers.setVisible(false, false);
            albumArtImage.setVisibility(controlsExpanded ? View.INVISIBLE : View.VISIBLE);
            playQueueAdapter.setPlayQueue(null);
        }
        // Sets the morph to the sheet's resting state instead of the last slide frame.
        playPauseDrawable.setProgress(controlsExpanded ? 1.0F : 0.0F);

        // With no queue the bar hides, with animation only while the sheet is collapsed.
        if (playQueue == null) {
            setPlayerBarVisible(false, !controlsExpanded);
            return;
        }

        // nextButton is the button_prev view, so its visibility follows canSkipPrevious;
        // nextButton2 follows canSkipNext.
        nextButton.setVisibility(playQueue.canSkipPrevious() ? View.VISIBLE : View.GONE);
        nextButton2.setVisibility(playQueue.canSkipNext() ? View.VISIBLE : View.GONE);

        // Queues that cannot repeat lose the button entirely; the others show their current mode.
        if (repeatButton != null) {
            if (playQueue.supportsRepeat()) {
                repeatButton.setVisibility(View.VISIBLE);
                setRepeatMode(playQueue.getRepeatMode());
            } else {
                repeatButton.setVisibility(View.GONE);
            }
        }

        if (shuffleButton != null) {
            // Shuffle follows the same rule, with a spoken description and tint that match the
            // state.
            if (playQueue.supportsShuffle()) {
                shuffleButton.setVisibility(View.VISIBLE);
                final boolean shuffleEnabled = playQueue.isShuffleEnabled();
                shuffleButton.setContentDescription(getString(shuffleEnabled ? R.string.turn_shuffle_off : R.string.turn_shuffle_on));
                shuffleButton.setImageLevel(shuffleEnabled ? 1 : 0);
                tintImageView(shuffleButton, !shuffleEnabled);
            } else {
                shuffleButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Starts a delete or removal. Cases that need source types are resolved in the background
     * before the dialog; the others show it at once.
     */
    public void onDeleteSelection(Uri uri, Long[] itemIds, boolean remove) {
        RouteLog.log("BasePlayerActivity", "onDeleteSelection: " + uri + ", itemCount=" + itemIds.length);

        int itemCount = itemIds.length;

        // An empty selection does nothing.
        if (itemCount == 0) {
            return;
        }

        DeleteInfo deleteInfo = new DeleteInfo(uri, itemIds, remove);
        // Playlist rows and removals from a playlist are decided by URI alone, so they skip the
        // source-type lookup.
        boolean isPlaylistUri = NGMediaStore.Collection.CONTENT_URI.equals(deleteInfo.getUri());
        boolean isMembersUri = NGMediaStore.Collection.Members.isMembersUri(deleteInfo.getUri());

        // Deleting songs, even from a playlist view, needs the media ids and their local or cloud
        // source before the dialog can word its choices.
        if (!isPlaylistUri && (!isMembersUri || !remove)) {
            // The dialog is shown once the source types are known
            backgroundHandler.removeMessages(6);
            Message msg = backgroundHandler.obtainMessage(6);
            msg.obj = new Pair<>(new WeakReference<>(this), deleteInfo);
            backgroundHandler.sendMessage(msg);
        } else {
            // Playlist deletion and playlist-member removal show the confirmation right away.
            showDeleteDialog(deleteInfo);
        }
    }


    /**
     * Shows or hides the rating row with a 200 ms fade and saves the choice as RatingVisible,
     * which later redraws respect.
     */
    public final void toggleRatingBar() {
        // A rating bar hidden because the track has no rating is left alone.
        if (ratingBar != null && ratingBar.getVisibility() != View.GONE) {
            final Context appContext = getApplicationContext();
            final View ratingBarContainer = (View) ratingBar.getParent();
            // GONE is set only when the fade ends, so the row collapses after it has faded out.
            if (ratingBarContainer.getVisibility() == View.VISIBLE) {
                AppPreferences.putBoolean(appContext, "RatingVisible", false);
                ratingBarContainer.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ratingBarContainer.setVisibility(View.GONE);
                    }
                });
            } else {
                // Alpha starts at 0 before the row becomes visible, so it fades in rather than
                // flashing.
                ratingBarContainer.setAlpha(0);
                ratingBarContainer.setVisibility(View.VISIBLE);
                ratingBarContainer.animate().alpha(1).setDuration(200);
                AppPreferences.putBoolean(appContext, "RatingVisible", true);
            }
        }
    }


    /**
     * Chooses the dialog wording from the URI and the item count, then shows DeleteFromCloudDialog
     * with the DeleteInfo as argument.
     */
    public final void showDeleteDialog(DeleteInfo deleteInfo) {
        final Context appContext = getApplicationContext();
        int buttonId;
        int titleId;
        int messageId;
        String message = null;

        // A cloud-only selection gets the "delete from cloud" button; everything else gets
        // "delete".
        if (deleteInfo.isCloudOnly()) {
            buttonId = R.string.delete_from_cloud;
        } else {
            buttonId = R.string.delete;
        }

        // These three flags choose between song wording, removal wording and per-type wording
        // below.
        boolean isMembersUri = NGMediaStore.Collection.Members.isMembersUri(deleteInfo.getUri());
        boolean isSingular = (deleteInfo.itemIds.length == 1);
        boolean isMediaUri = NGMediaStore.Media.CONTENT_URI.equals(deleteInfo.getUri());

        // Per-type branch: URIs other than songs, and playlist members being removed; songs and
        // member deletes take the song branch below.
        if (!isMediaUri && (!isMembersUri || deleteInfo.remove)) {
            if (NGMediaStore.Video.CONTENT_URI.equals(deleteInfo.getUri())) {
                titleId = isSingular ? R.string.delete_video_title : R.string.delete_videos_title;
                messageId = isSingular ? R.string.delete_video_prompt : R.string.delete_videos_prompt;
                message = appContext.getString(messageId,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (isMembersUri) {
                // Removal from a playlist uses "remove" wording with no device or cloud
                // placeholder.
                titleId = R.string.remove_songs_title;
                messageId = R.string.remove_songs_prompt;
                buttonId = R.string.remove;
            } else if (NGMediaStore.Genre.CONTENT_URI.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_genres_title;
                messageId = R.string.delete_genres_prompt;
                message = appContext.getString(R.string.delete_genres_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Composer.CONTENT_URI.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_composers_title;
                messageId = R.string.delete_composers_prompt;
                message = appContext.getString(R.string.delete_composers_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Album.CONTENT_URI.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_albums_title;
                messageId = R.string.delete_albums_prompt;
                message = appContext.getString(R.string.delete_albums_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Artist.ALBUM_ARTISTS_URI.equals(deleteInfo.getUri()) || NGMediaStore.Artist.CONTENT_URI.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_artists_title;
                messageId = R.string.delete_artists_prompt;
                message = appContext.getString(R.string.delete_artists_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Collection.CONTENT_URI.equals(deleteInfo.getUri())) {
                // Playlist deletion also has no placeholder; its message comes from messageId
                // below.
                titleId = R.string.delete_playlists_title;
                messageId = R.string.delete_playlists_prompt;
            } else if (NGMediaStore.Folder.CONTENT_URI.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_folder_title;
                messageId = R.string.delete_folder_prompt;
                message = appContext.getString(R.string.delete_folder_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else {
                // An unknown URI shows no dialog and is only logged.
                RouteLog.log("BasePlayerActivity", "onDeleteSelection: unhandled uri=" + deleteInfo.getUri());
                return;
            }
        } else {
            // Example: a single song uses delete_song_prompt with "device" inserted, or "cloud
            // storage" for a cloud-only item.
            titleId = isSingular ? R.string.delete_song_title : R.string.delete_songs_title;
            messageId = isSingular ? R.string.delete_song_prompt : R.string.delete_songs_prompt;
            message = appContext.getString(messageId,
                    appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
        }

        // Messages without a placeholder are built here from the chosen id.
        if (message == null) {
            message = appContext.getString(messageId);
        }

        // The DeleteInfo travels in the arguments, so it survives recreation of the dialog.
        Bundle args = new Bundle();
        args.putSerializable("deleteInfo", deleteInfo);
        DeleteFromCloudDialog dialog = new DeleteFromCloudDialog();
        dialog.setArguments(args);
        dialog.setStyleId(getAlertDialogTheme())
                .setTitleId(titleId)
                .setMessage(message)
                .setPositiveButtonTextId(buttonId)
                .setNegativeButtonTextId(R.string.cancel);
        // The extra checkbox appears only when both local and cloud copies exist and the action is
        // a delete, not a member removal.
        if (deleteInfo.isCloudAndLocal() && !(isMembersUri && deleteInfo.remove)) {
            dialog.setCheckbox(R.string.delete_from_cloud_storage, AppPreferences.getBoolean(appContext, "DeleteFromCloud", false));
        }
        dialog.show(getSupportFragmentManager(), "DeleteDialog");
    }


    /**
     * Lays the top spacer out under the toolbar on nested screens and collapses it at the root.
     */
    public final void updateTopSpacer() {
        if (!insetsEnabled) {
            return;
        }
        // Example: a 147 px action bar plus a 63 px inset gives 210 px on a nested screen, and 0
        // when the back stack is empty.
        DimensionUtils.setHeight(topSpacer, !isBackStackEmpty() ? getActionBarSize() + bottomInset : 0);
    }


    public void confirmDeleteSelection(DeleteInfo deleteInfo) {
        RouteLog.log("BasePlayerActivity", "onDeleteSelectionConfirmed: " + deleteInfo.getUri() + ", itemCount=" + deleteInfo.itemIds.length);

        boolean actionModeOn = false;

        // The selection mode is closed first; the flag lets the code below delay the work a
        // little.
        if (actionMode != null) {
            actionMode.finish();
            actionModeOn = true;
        }
        // Only the newest confirmed delete stays queued; case 7 runs deleteMedia with it.
        backgroundHandler.removeMessages(7);
        Message msg = backgroundHandler.obtainMessage(7);
        msg.obj = new Pair<>(new WeakReference<>(this), deleteInfo);
        // Sent a little later when an action mode was just finished
        if (actionModeOn) {
            backgroundHandler.sendMessageDelayed(msg, 150);
        } else {
            backgroundHandler.sendMessage(msg);
        }
    }

	public View bufferingView = null;

	public TextView titleView2 = null;

	public TextView currentTimeText = null;

	public TextView durationText = null;

	/**
	 * Bound to button_next; gets the hold-to-scrub listener for tracks with a known duration.
	 */
	public RepeatingImageButton nextButton2 = null;

    /**
     * The speed-text drawable on the speed button; updatePlaybackUi writes the current rate into
     * it.
     */
    public SpeedTextDrawable bottomSheet = null;


	/**
	 * Brings the drawer menu and header up to date with settings, purchases, downloads and the
	 * sign-in state; called on setup, resume and after purchases.
	 */
	public final void updateNavigationDrawer() {
		if (navigationView == null)
			return;

		final Menu menu = navigationView.getMenu();
		final Context context = getApplicationContext();
		// Each screen entry is visible only when its name is in the enabled set; the arrays pair
		// names with menu ids by index.
		final Set<String> enabledScreens = SettingsUtils.getEnabledScreens(context);

		for (int i = 0; i < SettingsUtils.screenNames.length; i++) {
			menu.findItem(SettingsUtils.screenIconIds[i]).setVisible(enabledScreens.contains(SettingsUtils.screenNames[i]));
		}
		// The podcasts entry is hidden whenever podcasts are disabled, whatever the enabled set
		// says.
		if (!SettingsUtils.podcastsEnabled) {
			menu.findItem(R.id.nav_podcasts).setVisible(false);
		}

		// The downloaded-only switch only means something with a cloud account, so it is hidden
		// otherwise.
		final boolean hasAnyCloudAccount = SettingsUtils.hasAnyCloudAccount(context);
		menu.findItem(R.id.nav_downloaded_only).setVisible(hasAnyCloudAccount);

		// The upgrade entry shows in debug builds that are not release builds, or when
		// PremiumUtils says the user may be offered ads.
		menu.findItem(R.id.nav_upgrade).setVisible((App.IS_DEBUG && !App.IS_RELEASE)
				|| PremiumUtils.isEligibleForAdPrompt(context));

		// Same rule as downloadListener: visible only while download tasks exist.
		menu.findItem(R.id.nav_downloads).setVisible((DownloadService.getTaskCount() > 0));

		final MenuItem settingsItem = menu.findItem(R.id.nav_upgrade);
		final View sfView = settingsItem.getActionView();
		// The action view on the upgrade entry shows a badge while StoreActivity reports its news
		// as shown.
		if (sfView != null) {
			sfView.setVisibility(StoreActivity.COMPANION.isStoreNewsShown(context) ? View.VISIBLE : View.GONE);
		}

		// Debug builds add the header only when hasTwistpassSku holds and remove it otherwise.
		if (App.IS_DEBUG) {
			final int headers = navigationView.getHeaderCount();
			final boolean showHeader = PremiumUtils.hasTwistpassSku(context);
			if (showHeader && headers == 0) {
				navigationView.addHeaderView(headerView);
			} else if (!showHeader && headers == 1) {
				navigationView.removeHeaderView(headerView);
				// Returns right after removing the header, as the sign-in views below belong to
				// it.
				return;
			}
		}

		final View signinView = headerView.findViewById(R.id.signin_container);
		final View signoutView = headerView.findViewById(R.id.signout_container);

		FirebaseUser fbUser = null;
		// Any exception from FirebaseAuth is logged and treated as signed out.
		try {
			fbUser = FirebaseAuth.getInstance().getCurrentUser();
		} catch (Exception e) {
			RouteLog.error("BasePlayerActivity", "error getting fbUser", e);
		}

		// Exactly one of the sign-in and signed-in blocks shows, depending on the current user.
		signinView.setVisibility(fbUser == null ? View.VISIBLE : View.GONE);
		signoutView.setVisibility(fbUser != null ? View.VISIBLE : View.GONE);
        
		if (fbUser != null) {
			final TextView tv = signoutView.findViewById(R.id.signout_text);
			// The icons take the label's default text colour, so they match the text in either
			// theme.
			final int dark = tv.getTextColors().getDefaultColor();
			final Drawable dr[] = tv.getCompoundDrawables();
			// Index 2 is the end drawable of the label, tinted only when present.
			if (dr != null && dr.length >= 3 && dr[2] != null) {
				final Drawable drIcon = dr[2].mutate();
				drIcon.setColorFilter(dark, PorterDuff.Mode.SRC_IN);
			}
			final String name = fbUser.getDisplayName();
			// Users with any purchase see a fixed symbol before their name.
			final String finalName = PremiumUtils.hasAnyPurchase(context) ?
					("\uD83C\uDFB8 " + name) : name;
			tv.setText(finalName);

			final Uri photoUri = fbUser.getPhotoUrl();

			final ImageView signoutIcon = signoutView.findViewById(R.id.signout_icon);
			final ImageView imageView = signoutView.findViewById(R.id.signout_image);

			// The profile photo replaces the generic icon when the account has one.
			signoutIcon.setVisibility(photoUri == null ? View.VISIBLE : View.GONE);
			imageView.setVisibility(photoUri == null ? View.GONE : View.VISIBLE);

			if (photoUri != null) {
				App.getPicasso(context).load(photoUri).into(imageView);
			} else {
				// The generic icon is mutated before tinting, so the shared drawable is not
				// recoloured elsewhere.
				final Drawable drIcon = signoutIcon.getDrawable().mutate();
				drIcon.setColorFilter(dark, PorterDuff.Mode.SRC_IN);
			}
		}
	}


	/**
	 * Empty hook for screens that add their own views.
	 */
	public void updateExtraViews() {}


	/**
	 * While the bottom sheet is dragged or settling, the newest non-null metadata and state are stored and
	 * nothing is drawn. Otherwise, a non-null argument replaces whatever was stored, so the stored
	 * copy is dropped.
	 */
	public final void updatePlaybackUi(final MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
		// don't update metadata while the bottom sheet moves
		if (isBottomSheetSettling()) {
			// Stored values are only overwritten by new non-null ones, so a state update does not
			// erase waiting metadata.
			if (metadata != null)
				currentMetadata = metadata;
			if (playbackState != null)
				currentPlaybackState = playbackState;
			return;
		}
		// The argument now supersedes any stored copy, which is dropped so refreshNowPlaying does
		// not replay stale data.
		if (metadata != null) currentMetadata = null;
		if (playbackState != null) currentPlaybackState = null;


		// With no service or queue there is nothing to draw.
		final PlayQueue playQueue = (playerService != null) ? playerService.getPlayQueue() : null;
		if (playQueue == null)
			return;

		// Track half: bar visibility, rating, titles, times and the podcast control set.
		if (metadata != null) {
			// Shows the bar with animation; setPlayerBarVisible does nothing when it is already
			// visible.
			setPlayerBarVisible(true, true);
			queueView.invalidate();

			// update rating
			final RatingCompat rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
			// Tracks without a user-rating key hide both rating controls; the favourite button
			// keeps its space as INVISIBLE.
			if (rating == null) {
				if (ratingBar != null) {
					((View) ratingBar.getParent()).setVisibility(View.GONE);
					ratingBar.setVisibility(View.GONE);
				}
				if (favoriteButton != null) {
					favoriteButton.setVisibility(View.INVISIBLE);
				}
			} else {
				switch (rating.getRatingStyle()) {
					// Five-star style: the rating bar shows unless the user hid it, and the
					// favourite button is lit only at exactly 5 stars.
					case RatingCompat.RATING_5_STARS: {
						final float starRating = rating.getStarRating();
						if (ratingBar != null) {
							// Defaults to true, so the rating row shows until the user toggles it
							// off.
							final boolean ratingVisible = AppPreferences.getBoolean(getApplicationContext(), "RatingVisible", true);
							((View)ratingBar.getParent()).setVisibility(ratingVisible ? View.VISIBLE : View.GONE);
							ratingBar.setRating(starRating);
							ratingBar.setVisibility(View.VISIBLE);
						}
						if (favoriteButton != null) {
							favoriteButton.setVisibility(View.VISIBLE);
							favoriteButton.setImageLevel((starRating == 5.0f) ? 1 : 0);
						}
						break;
					}

					// Heart style: the star row is hidden and the favourite button shows the heart
					// state.
					case RatingCompat.RATING_HEART: {
						if (ratingBar != null) {
							((View) ratingBar.getParent()).setVisibility(View.GONE);
							ratingBar.setVisibility(View.GONE);
						}
						if (favoriteButton != null) {
							favoriteButton.setVisibility(View.VISIBLE);
							favoriteButton.setImageLevel(rating.hasHeart() ? 1 : 0);
						}
						break;
					}

					default:
						break;
				}
			}
			
			final String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
			String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
			// An empty or missing artist shows the unknown_artist string.
			if (TextUtils.isEmpty(artist)) {
				artist = getString(R.string.unknown_artist);
			}

			if (titleText != null)
				titleText.setText(title);
			if (artistText != null)
				artistText.setText(artist);

			if (titleView != null) {
				// artist part of the title in a thin font
				String finalTitle = title;
				// Example: "Song" by "Band" gives "Song - Band", with the thin span covering " -
				// Band" from title.length() to the end.
				if (artist != null) {
					finalTitle += " - " + artist;
				}
				final SpannableString ss = new SpannableString(finalTitle);
				if (artist != null) {
					ss.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The text is only reset when its content changed.
				if (!titleView.getText().toString().equals(ss.toString()))
					titleView.setText(ss);
			} else {
				// Layouts with separate title and artist views are updated each only when the
				// value differs.
				if (titleView2 != null) {
					if (!titleView2.getText().equals(title))
						titleView2.setText(title);
				}
				if (albumView != null) {
					if (!albumView.getText().equals(artist))
						albumView.setText(artist);
				}
			}


			// A duration of 0 or less marks a live stream: the seek bar is invisible, the time
			// shows "--:--" and the total shows the live label.
			final long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
			if (seekBar != null)
				seekBar.setVisibility(duration > 0 ? View.VISIBLE : View.INVISIBLE);
			if (currentTimeText != null)
				currentTimeText.setText(duration <= 0 ? "--:--" : "00:00");
			if (durationText != null) {
				if (duration <= 0) {
					durationText.setText(R.string.live);
				} else {
					// The formatter takes seconds, so milliseconds are divided by 1000.
					durationText.setText(TimeFormatUtils.formatDuration(getApplicationContext(), duration / 1000));
				}
				DimensionUtils.updateTextWidth(durationText);
			}

			// Hold-to-scrub is only possible on tracks with a known length; live streams get no
			// repeat listener.
			nextButton.setRepeatListener((duration > 0) ? mRepeatListener : null, 260L);
			nextButton2.setRepeatListener((duration > 0) ? mRepeatListener : null, 260L);

			// Podcast metadata swaps in the replay-10 and forward-30 buttons for the skip buttons,
			// the speed button for share, and skip-silence for cast.
			final boolean showAltControls = PlaybackUtils.isPodcast(metadata);
			nextButton.setVisibility((!showAltControls && playQueue.canSkipPrevious()) ? View.VISIBLE : View.GONE);
			nextButton2.setVisibility((!showAltControls && playQueue.canSkipNext()) ? View.VISIBLE : View.GONE);
			albumArtView.setVisibility(showAltControls ? View.VISIBLE : View.GONE);
			forward30Button.setVisibility(showAltControls ? View.VISIBLE : View.GONE);

			if (equalizerButton2 != null && queueContainer != null) {
				equalizerButton2.setVisibility(showAltControls ? View.VISIBLE : View.GONE);
				queueContainer.setVisibility(showAltControls ? View.GONE : View.VISIBLE);
			}
			if (favoriteButton2 != null && castButton != null) {
				favoriteButton2.setVisibility(showAltControls ? View.VISIBLE : View.GONE);
				castButton.setVisibility(showAltControls ? View.GONE : View.VISIBLE);
			}
		}

		// State half: buffering indicator, play/pause icons, now-playing highlight, speed text and
		// skip-silence level.
		if (playbackState != null) {
			final int state = playbackState.getState();
			// Each new state cancels a pending buffering indicator, so buffering that ends within
			// 200 ms never shows it.
			mainHandler.removeMessages(2);
			// The indicator appears 200 ms into buffering through code 2, which also checks that
			// the sheet is collapsed.
			if (state == PlaybackStateCompat.STATE_BUFFERING) {
				Message m = mainHandler.obtainMessage(2);
				m.obj = new WeakReference<>(this);
				mainHandler.sendMessageDelayed(m, 200);
			} else {
				// Any other state puts the artist line back if the buffering indicator had
				// replaced it.
				if (artistText.getVisibility() == View.GONE) {
					artistText.setVisibility(View.VISIBLE);
					bufferingView.setVisibility(View.GONE);
				}
			}

			// Buffering counts as playing, so the button shows pause while waiting for data.
			final boolean playing = (state == PlaybackStateCompat.STATE_PLAYING ||
					state == PlaybackStateCompat.STATE_BUFFERING);

			playPauseButton.setContentDescription(playing ? getString(R.string.pause) :
					getString(R.string.play));
			playPauseButton.setImageLevel(playing ? 1 : 0);
			albumArtImage.setImageLevel(playing ? 1 : 0);

			// Highlights the playing item in the current songs or list fragment.
			updateFragmentNowPlaying(playing, playerService.getCurrentMediaItem());
			// Example: a 1.5 rate shows "1.5x" on the speed button.
			if (bottomSheet != null)
				bottomSheet.setSpeedText(String.format("%.1fx", PlaybackStateUtils.getSpeed(playbackState)));
			// The skip-silence button follows the state's SkipSilence extra, and is off when there
			// are no extras.
			if (favoriteButton2 != null) {
				Bundle extras = playbackState.getExtras();
				boolean skipSilence = (extras != null) && extras.getBoolean("SkipSilence", false);
				favoriteButton2.setImageLevel(skipSilence ? 1 : 0);
			}
		}

		// Restarts the periodic position refresh while the expanded controls are on screen.
		if (isBottomSheetExpanded() && !hasSystemInsets) {
			registerMediaCallbacks();
		}
	}


	/**
	 * Runs a menu command on items of any library type. Non-song URIs are first resolved to song
	 * ids on the background handler and come back here with the song URI.
	 */
	public void onMediaCommand(final Uri uri, final Long[] itemIds, int command) {
		// A null or empty selection is ignored with a warning.
		if (itemIds == null || itemIds.length == 0) {
			RouteLog.warn("BasePlayerActivity", "onMediaCmd: null or empty list of itemIds");
			return;
		}
		final Context context = getApplicationContext();

		// Artwork editing needs the data-use setting; without it a prompt to open settings is
		// shown instead.
		if (command == R.id.menu_edit_artwork) {
			if (checkDataUsePermission(context)) {
				final Intent intent = ArtworkPickerActivity.createIntent(context, uri, itemIds);
				startActivity(intent);
			}
			return;
		}

		Uri queryUri = uri;
		if (NGMediaStore.Video.CONTENT_URI.equals(queryUri)) {
			// "Play" on a video opens the video player with the first id; every other video
			// command treats the ids as songs.
			if (command == R.id.menu_add_to_new_queue) {
				final Uri mediaUri = NGMediaStore.Media.getMediaUriById(itemIds[0]);
				openVideoPlayer(mediaUri);
				return;
			}
			queryUri = NGMediaStore.Media.CONTENT_URI;
		}

		// For albums, artists and other collections, code 8 resolves the media ids in the
		// background and posts code 8 to mainHandler with the song URI.
		if (!NGMediaStore.Media.CONTENT_URI.equals(queryUri)) {

			backgroundHandler.removeMessages(8);
			Message m = backgroundHandler.obtainMessage(8);
			final Pair<Uri, Long[]> arg = new Pair<>(uri, itemIds);
			m.obj = new Pair<>(new WeakReference<>(this), arg);
			m.arg1 = command;
			backgroundHandler.sendMessage(m);
			return;
		}
		// Code 10 loads the normal playlists in the background, then shows the picker.
		if (command == R.id.menu_add_to_playlist) {
			backgroundHandler.removeMessages(10);
			Message m = backgroundHandler.obtainMessage(10);
			m.obj = new Pair<>(new WeakReference<>(this), itemIds);
			backgroundHandler.sendMessage(m);
			return;
		} else if (command == R.id.menu_set_as_ringtone) {
			// get existing permissions
			if (Build.VERSION.SDK_INT >= 23) {
				// On API 23+ setting a ringtone needs the write-settings permission; without it
				// the id is kept and the system settings screen opens.
				if (!Settings.System.canWrite(context)) {
					// Only the first id is used; onActivityResult for request 1027 continues with
					// it.
					pendingRingtoneId = itemIds[0];
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI opens the settings page for this app only.
					intent.setData(Uri.parse("package:" + this.getPackageName()));
					try {
						// A device without that settings screen gets an error toast instead.
						startActivityForResult(intent, 1027);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(context, R.string.ringtone_permission_error, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					return;
				}
			}

			// Code 12 sets the ringtone in the background and reports success or failure.
			notifyQueueChanged(itemIds[0]);
			return;
		}
		// Metadata editing starts at once; when a selection mode is open, code 20 closes it a
		// second later.
		if (command == R.id.menu_edit_metadata) {
			if (actionMode != null) {
				final Message msg = mainHandler.obtainMessage(20);
				msg.obj = new WeakReference<>(this);
				mainHandler.sendMessageDelayed(msg, 1000);
			}
			startActivity(MetadataEditorActivity.createIntent(context, itemIds));
			return;
		}

		// clear action mode
		if (actionMode != null) {
			actionMode.finish();
		}

		// The list is a fixed-size view over itemIds, shared by the queue calls below.
		final List<Long> list = Arrays.asList(itemIds);
		int msgId;
		// Queue-next and queue-append change the current ArrayPlayQueue in place; with any other
		// queue type they fall through and start a new queue.
		if (command == R.id.menu_add_to_queue_next || command == R.id.menu_add_to_queue) {
			final PlayQueue playQueue = playerService.getPlayQueue();
			if (playQueue instanceof ArrayPlayQueue) {
				final ArrayPlayQueue arrayPlayQueue = (ArrayPlayQueue) playQueue;

				if (command == R.id.menu_add_to_queue_next) {
					arrayPlayQueue.addAfterCurrent(list, NGMediaStore.Domain.class);
					msgId = R.string.inserted_into_playqueue;
				} else {
					arrayPlayQueue.appendItems(list, NGMediaStore.Domain.class);
					msgId = R.string.added_to_playqueue;
				}
				if (queueView != null) {
					queueView.invalidate();
				}
				// Example: three songs toast with the Nsongs plural for 3.
				showSongCountToast(msgId, list.size());
				return;
			}
		}

		// open play queue
		final PlayQueue queue = new ArrayPlayQueue(list, 0, NGMediaStore.Domain.class);
		// Starts a fresh queue at position 0 as soon as the service is ready.
		playQueueWhenReady(queue, true);
		showSongCountToast(R.string.started_new_playqueue, list.size());
	}


	public final void refreshNowPlaying() {
		boolean playing = false;
		// Playing means PLAYING or BUFFERING; a missing controller or state counts as not playing.
		if (mediaController != null) {
			final PlaybackStateCompat ps = mediaController.getPlaybackState();
			if (ps != null) {
				final int playbackState = ps.getState();
				playing = (playbackState == PlaybackStateCompat.STATE_PLAYING ||
						playbackState == PlaybackStateCompat.STATE_BUFFERING);
			}
		}
		// The current item is passed even when nothing plays; the fragment is then told -1.
		updateFragmentNowPlaying(playing, playerService != null ? playerService.getCurrentMediaItem() : null);
	}


	/**
	 * Called when an item in the navigation menu is selected.
	 *
	 * @param itemPosition The position of the selected item in the drawer.
	 */
	public final void selectNavigationItem(int itemPosition) {
		// Callers pass drawer menu ids. The default one pops the whole back stack to the root
		// screen instead of starting an activity.
		if (itemPosition == getDefaultNavIndex()) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				final FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
				if (entry != null) {
					// Popping to the first entry's id inclusively removes every entry.
					fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		} else {
			// show screen
			final Message msg = mainHandler.obtainMessage(1);
			// Code 1 runs navigateToNavItem 250 ms later, after the drawer has started closing.
			msg.obj = new WeakReference<>(this);
			msg.arg1 = itemPosition;
			mainHandler.sendMessageDelayed(msg, 250);
		}
		// The drawer closes in both cases.
		drawerLayout.closeDrawer(GravityCompat.START);
	}


	/**
	 * Tells the current list which library item is playing, so it can highlight the row.
	 */
	public final void updateFragmentNowPlaying(final boolean playing, final MediaItem2 item) {
		final Fragment currentFragment = getMainFragment();
		final boolean isSongsFragment = (currentFragment instanceof SongsFragment);
		// Only song and media-list fragments show a highlight; other screens are skipped.
		if (!isSongsFragment && !(currentFragment instanceof MediaListFragment))
			return;

		long mediaId = -1;
		// The id stays -1, which clears the highlight, unless a library item is actually playing.
		if (playing && item != null &&
				(item.getDomain() instanceof NGMediaStore.Domain)) {
			mediaId = (Long) item.id;
		}
		if (isSongsFragment) {
			((SongsFragment) currentFragment).setNowPlayingId(mediaId);
		} else if (currentFragment instanceof MediaListFragment) {
			((MediaListFragment) currentFragment).selectItem(mediaId);
		}
	}


	/**
	 * Creates a playlist, optionally with songs, on the background handler.
	 */
	public final void createPlaylist(final String playlistName, final Long[] itemIds) {
		// clear action mode
		if (actionMode != null) {
			actionMode.finish();
		}
		// The selection mode is closed even when the name is empty and nothing is created.
		if (TextUtils.isEmpty(playlistName)) {
			RouteLog.warn("BasePlayerActivity", "empty playlist name");
			return;
		}

		// Case 9 reports in a toast: the number of songs added, a created-empty playlist, or the
		// error.
		backgroundHandler.removeMessages(9);
		Message m = backgroundHandler.obtainMessage(9);
		final Pair<String, Long[]> arg = new Pair<>(playlistName, itemIds);
		m.obj = new Pair<>(new WeakReference<>(this), arg);
		backgroundHandler.sendMessage(m);
	}


	// returns the delay until the next position update, or -1 when none is needed
	public final long updatePosition() {
		// Without a controller there is nothing to refresh, and -1 stops the loop.
		if (mediaController == null) return -1;

		final MediaMetadataCompat metadata = mediaController.getMetadata();
		final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
		if (metadata == null || playbackState == null) {
			RouteLog.warn("BasePlayerActivity", "updatePosition: null metadata or playbackState");
			return -1;
		}

		// Live streams, with no positive duration, have no position to show.
		final long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
		if (duration <= 0)
			return -1;

		// lastItemId, when 0 or more, overrides the position read from the playback state.
		long pos = (lastItemId >= 0) ? lastItemId : PlaybackStateUtils.getPosition(playbackState);
		// An unknown position (-1) is shown as 0 with a warning.
		if (pos == -1) {
			RouteLog.warn("BasePlayerActivity", "updatePosition: pos=-1");
			pos = 0;
		}
		// Clamped so a position reported past the end shows as the full duration.
		pos = Math.min(duration, pos);

		// The delay lands on the next whole second: at 12 340 ms the remainder is 340, so the next
		// update is in 660 ms.
		final long posRemainder = pos % 1000;
		long posDelayed = 1000 - posRemainder;
		// Near the end a shorter delay wins: with 60 000 ms total at 59 700 ms, 60 000 − 59 700 −
		// 10 = 290 beats 300.
		final long durationMinus = (duration - pos - 10);
		if (durationMinus > 0 && durationMinus < posDelayed) {
			posDelayed = durationMinus;
		}
		if (pos >= 0 && duration > 0) {
			if (currentTimeText != null) {
				final Context context = getApplicationContext();
				currentTimeText.setText(TimeFormatUtils.formatDuration(context, pos / 1000));
				DimensionUtils.updateTextWidth(currentTimeText);
			}
			// Progress is skipped while hasSystemInsets is set.
			if (seekBar != null && !hasSystemInsets) {
				// Example: 30 000 of 240 000 ms gives 125; values above 999 snap to 1000 so the
				// thumb reaches the end.
				final float progress = (pos * 1000.0f) / duration;
				seekBar.setProgress((int) ((progress > 999) ? 1000.0f : progress));
			}
		}
		// Buffering polls every second; playing uses the aligned delay; every other state stops
		// the loop.
		if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
			return 1000;
		} else if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			return posDelayed;
		}
		return -1;
	}


    /**
     * Warns about battery optimisation on API 23 and offers the settings screen.
     */
    public static class BatteryOptDialog extends AlertDialogFragment
    {
        /**
         * Saves "don't show again" only when its checkbox was ticked, on either button.
         */
        public final void saveBatteryOptDismissed() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (!isCheckboxChecked()) {
                return;
            }

            Context context = activity.getApplicationContext();
            AppPreferences.putBoolean(context, "BatteryOptDoNotShow", true);
        }

        @Override
        public void onNegativeClick()
        {
            saveBatteryOptDismissed();
        }

        @Override
        public void onPositiveClick()
        {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            saveBatteryOptDismissed();

            // Any failure to open the battery-optimisation settings is logged and nothing else
            // happens.
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e) {
                RouteLog.error("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }
    }


    /**
     * Confirms hiding a folder from the library.
     */
    public static class BanFolderDialog extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Bundle extras = getArguments();
            // The folder id comes from arguments set by showBanFolderDialog; -1 when missing.
            long folderId = extras.getLong("FolderId", -1);
            // Code 21 bans the folder and deletes its folder row and media rows.
            activity.postMessageFlagged(21, folderId, true);
        }
    }


    /**
     * Serves both the password prompt and the PIN prompt for AirTunesProvider routes.
     */
    public static class AirPlayCodeDialog extends AlertDialogFragment
    {
        /**
         * Cancelling or declining drops the selected route with reason 0, so playback does not
         * stay on an unpaired device.
         */
        @Override
        public void onCancelled()
        {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) {
                return;
            }

            activity.airPlayController.unselect(0);
        }

        @Override
        public void onNegativeClick()
        {
            onCancelled();
        }

        @Override
        public void onPositiveClick()
        {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) {
                return;
            }

            // The entered text goes to startAirPlayPlayback, which pairs the selected route with
            // it.
            String code = getEditTextInput();
            activity.startAirPlayPlayback(code);
        }
    }



    /**
     * Asks for folder access when a file could not be deleted directly.
     */
    public static class DeleteFolderDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            // The DeleteInfo is kept on the activity so onActivityResult for 1024 can retry it.
            BasePlayerActivity.setPendingRequest(activity, (DeleteInfo)getArguments().getSerializable("deleteInfo"));
            // The tree picker's result grants write access, which the retry then uses.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, 1024);
        }
    };


    /**
     * The rename dialog opened by showRenameDialog; its positive button posts code 26 with the row
     * and the new name.
     */
    public static class CloudUploadDialogFragment extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                // The uri and itemId arguments come from showRenameDialog, and the name comes from
                // the edit field.
                activity.postToBackground(26,
                                          new MediaRequest((Uri)getParcelableArg("uri"),
                                                           getLongArg("itemId", -1L),
                                                           getEditTextInput()));
            }
        }
    }


    public static class ItemsActionFragment extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            Long[] itemIds = (Long[])getArguments().getSerializable("itemIds");
            // Creates a playlist named by the edit field from the negative button.
            BasePlayerActivity.reloadItems(activity, getEditTextInput(), itemIds);
        }
    }


    /**
     * Asks for a playlist name; itemIds may be null to create an empty playlist.
     */
    public void showNewPlaylistDialog(Long[] itemIds) {
        NewPlaylistDialog dialog = new NewPlaylistDialog();

        Bundle bundle = new Bundle();
        // Without ids the key is absent, the dialog passes null, and case 9 reports an empty
        // playlist created.
        if (itemIds != null)
            bundle.putSerializable("itemIds", itemIds);
        dialog.setArguments(bundle);

        // The validator requires at least one character before the positive button can act.
        dialog.setTitleId(R.string.new_playlist_name)
                .setCustomView(R.layout.dialog_edittext)
                .setPositiveButtonTextId(R.string.create_playlist)
                .setNegativeButtonTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1));
        dialog.show(getSupportFragmentManager(), "NewPlaylistDialog");
    }


    /**
     * One step of the position refresh loop: draw now, then schedule code 3, which calls this
     * again after the returned delay.
     */
    public final void registerMediaCallbacks() {
        long pos = updatePosition();
        // -1 ends the loop until something restarts it.
        if (pos == -1)
            return;
        sendDelayedUpdate(pos);
    }


    /**
     * Makes a sortable fragment reload, used after the downloaded-only switch changes.
     */
    public void refreshCurrentFragment() {
        Fragment f = getMainFragment();
        if (f instanceof SortableFragment)
            ((SortableFragment) f).onSortChanged();
    }


    public final void setRepeatMode(int mode) {
        if (repeatButton == null)
            return;

        // Values outside 0..2 are clamped, so an unexpected mode still picks a valid image level.
        if (mode < 0)
            mode = 0;
        if (mode > 2)
            mode = 2;

        repeatButton.setImageLevel(mode);
        // Mode 0 gets the tint, so the off state looks distinct in landscape.
        tintImageView(repeatButton, mode == 0);
    }


    /**
     * Builds the options grid for one library row. Flags bit 1 allows the ringtone action, bit 2
     * marks the row as offlineable and bit 4 means it is already kept offline.
     */
    public void showItemOptionsMenu(Uri contentUri, long itemId, String inputValue, int flags) {
        boolean isSong =
                NGMediaStore.Media.CONTENT_URI.equals(contentUri);
        boolean isVideo =
                NGMediaStore.Video.CONTENT_URI.equals(contentUri);
        boolean isAlbum =
                NGMediaStore.Album.CONTENT_URI.equals(contentUri);
        boolean isGenre =
                NGMediaStore.Genre.CONTENT_URI.equals(contentUri);
        boolean isAlbumArtist =
                NGMediaStore.Artist.ALBUM_ARTISTS_URI.equals(contentUri);
        boolean isFolder =
                NGMediaStore.Folder.CONTENT_URI.equals(contentUri);
        boolean isComposer =
                NGMediaStore.Composer.CONTENT_URI.equals(contentUri);
        boolean isPlayList =
                NGMediaStore.Collection.CONTENT_URI.equals(contentUri);
        boolean isPlayListMembers =
                NGMediaStore.Collection.Members.isMembersUri(contentUri);
        boolean isArtist =
                NGMediaStore.Artist.CONTENT_URI.equals(contentUri);
        Context context = getApplicationContext();

        int icon = 0;
        boolean isOfflineable = false;

        // The menu icon follows the row's type; member rows of a playlist use the songs icon.
        if (isSong || isPlayListMembers) {
            icon = R.drawable.ic_nav_songs;
        } else if (isVideo) {
            icon = R.drawable.ic_nav_videos;
        } else if (isAlbum) {
            icon = R.drawable.ic_nav_albums;
        } else if (isGenre) {
            icon = R.drawable.ic_nav_genres;
        } else if (isAlbumArtist || isArtist) {
            icon = R.drawable.ic_nav_artists;
        } else if (isFolder) {
            icon = R.drawable.ic_nav_folders;
        } else if (isComposer) {
            icon = R.drawable.ic_nav_composers;
        } else if (isPlayList) {
            icon = R.drawable.ic_nav_playlists;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("flags", flags);
        // The key is spelled "tilte", and onMenuItemClick reads the title back with the same
        // spelling.
        bundle.putString("tilte", inputValue);
        bundle.putLong("itemId", itemId);
        bundle.putParcelable("contentUri", contentUri);

        GridMenuDialog menu = GridMenuDialog.newInstance(R.menu.item_option)
                .setIcon(icon)
                .setTitle(inputValue)
                .setExtras(bundle);

        // Videos get "play audio only" instead of "queue next"; every other type gets the reverse.
        if (isVideo)
            menu.hideItem(R.id.menu_add_to_queue_next);
        else
            menu.hideItem(R.id.menu_play_audio_only);
        // "View songs" applies only to genres and composers.
        if (!isGenre && !isComposer) {
            menu.hideItem(R.id.menu_view_songs);
        }

        if (!isPlayListMembers)
            menu.hideItem(R.id.menu_remove);

        if (isPlayList) {
            menu.hideItem(R.id.menu_add_to_playlist);
            menu.hideItem(R.id.menu_edit_metadata);
            // can't edit artwork for a playlist
        }

        // Only playlists can be pinned, and only where the launcher supports pinning.
        if (!isPlayList || !ShortcutManagerCompat.isRequestPinShortcutSupported(context))
            menu.hideItem(R.id.menu_create_shortcut);

        // A negative id marks a built-in playlist, which cannot be renamed.
        if (!isPlayList || itemId < 0)
            menu.hideItem(R.id.menu_rename);

        // Artwork editing is offered for songs, albums, album artists and artists.
        if (!isSong && !isAlbum && !isAlbumArtist && !isArtist)
            menu.hideItem(R.id.menu_edit_artwork);

        if (!isFolder)
            menu.hideItem(R.id.menu_ban_folder);

        boolean isPlayListOrFolder = (isPlayList || isFolder);

        // Playlists and folders ignore bit 2 and are offlineable whenever a cloud account exists.
        if ((flags & 2) != 0)
            isOfflineable = true;
        // playlists and folders follow the cloud account setting instead of the flag
        if (isPlayListOrFolder)
            isOfflineable = SettingsUtils.hasAnyCloudAccount(context);

        if ((flags & 1) == 0)
            menu.hideItem(R.id.menu_set_as_ringtone);

        // Example: flags 6 on a song shows a checked keep-offline item and hides the ringtone
        // action, as bit 1 is clear.
        if (isOfflineable) {
            if ((flags & 4) != 0)
                menu.checkItem(R.id.menu_keep_offline);
        } else {
            menu.hideItem(R.id.menu_keep_offline);
        }

        // A menu shown after state saving throws IllegalStateException, which is logged.
        try {
            menu.show(getSupportFragmentManager(), "OptionMenu");
        } catch (IllegalStateException exception) {
            AppLog.exception("BasePlayerActivity", "show error", exception);
        }
    }


    /**
     * Publishes the launcher's dynamic shortcuts; run through code 28 a second after each resume.
     */
    public final void publishShortcuts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        // The lock-screen player never publishes shortcuts.
        if (this instanceof LockPlayerActivity)
            return;

        final Context c = getApplicationContext();
        final ShortcutManager mgr = getSystemService(ShortcutManager.class);

        // check if existing dynamic shortcuts have been published
        final List<ShortcutInfo> current = mgr.getDynamicShortcuts();
        // When the system already lists shortcuts, the list is added with addDynamicShortcuts;
        // otherwise setDynamicShortcuts replaces the whole set.
        final boolean needAdd = (current != null && current.size() > 0);
        List<ShortcutInfo> dynamicShortcuts = new ArrayList<ShortcutInfo>();

        String title;

        // The up-next shortcut reopens this activity class with the UP_NEXT action, which onResume
        // turns into an open sheet showing the queue list.
        Intent intent = new Intent(c, this.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.valreVel.cloudPlayer.UP_NEXT");

        title = c.getString(R.string.up_next);
        dynamicShortcuts.add(new ShortcutInfo.Builder(c, "up_next")
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(Icon.createWithResource(c, R.drawable.ic_shortcut_queue_music))
                .setIntent(intent)
                .setRank(4)
                .build());

        intent = new Intent(Intent.ACTION_MAIN, null, c, PlaylistsActivity.class);
        // Playlist id -2 is paired with the recently_added label and id -4 below with top_rated.
        intent.putExtra(PlaylistsActivity.Companion.getPlaylistIdKey(), -2L);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        title = c.getString(R.string.recently_added);
        dynamicShortcuts.add(new ShortcutInfo.Builder(c, "recently_added")
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(Icon.createWithResource(c, R.drawable.ic_shortcut_date_range))
                .setIntent(intent)
                .setRank(3)
                .build());

        intent = new Intent(Intent.ACTION_MAIN, null, c, PlaylistsActivity.class);
        intent.putExtra(PlaylistsActivity.Companion.getPlaylistIdKey(), -4L);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        title = c.getString(R.string.top_rated);
        dynamicShortcuts.add(new ShortcutInfo.Builder(c, "top_rated")
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(Icon.createWithResource(c, R.drawable.ic_shortcut_star))
                .setIntent(intent)
                .setRank(2)
                .build());

        // Debug builds offer a podcasts shortcut at rank 1; other builds offer radio at the same
        // rank.
        if (App.IS_DEBUG) {
            intent = new Intent(Intent.ACTION_MAIN, null, c, PodcastsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            title = c.getString(R.string.my_podcasts);
            dynamicShortcuts.add(new ShortcutInfo.Builder(c, "my_podcasts")
                    .setShortLabel(title)
                    .setLongLabel(title)
                    .setIcon(Icon.createWithResource(c, R.drawable.ic_shortcut_rss_feed))
                    .setIntent(intent)
                    .setRank(1)
                    .build());
        } else {
            intent = new Intent(Intent.ACTION_MAIN, null, c, RadioActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            title = c.getString(R.string.radio);
            dynamicShortcuts.add(new ShortcutInfo.Builder(c, "radio")
                    .setShortLabel(title)
                    .setLongLabel(title)
                    .setIcon(Icon.createWithResource(c, R.drawable.ic_shortcut_radio))
                    .setIntent(intent)
                    .setRank(1)
                    .build());
        }

        if (needAdd)
            mgr.addDynamicShortcuts(dynamicShortcuts);
        else
            mgr.setDynamicShortcuts(dynamicShortcuts);
    }


    @Override
    public void onPurchasesHandled() {
        super.onPurchasesHandled();

        Context context = getApplicationContext();

        // Once any purchase is present, remove the banner
        if (bannerText != null && PremiumUtils.hasAnyPurchase(context)) {
            // Once any purchase exists the banner is removed and the menu no longer keeps room for
            // it.
            View v = navigationView.findViewById(com.google.android.material.R.id.design_navigation_view);

            ViewGroup parent = (ViewGroup) bannerText.getParent();
            parent.removeView(bannerText);

            DimensionUtils.setBottomMargin(v, 0);

            bannerText = null;
        }

        // Runs in both cases, so drawer entries reflect the new purchases.
        updateNavigationDrawer();
    }


    public void openVideoPlayer(Uri mediaUri) {
        Intent p = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        p.setData(mediaUri);
        startActivity(p);
    }


    /**
     * Redraws the artwork strip, since shuffling changes the order of its pages.
     */
    public final void setShuffleState(boolean shuffle) {
        queueView.invalidate();

        // The button itself is optional in some layouts.
        if (shuffleButton == null)
            return;

        shuffleButton.setImageLevel(shuffle ? 1 : 0);
        tintImageView(shuffleButton, !shuffle);
    }


    /**
     * Opens the rename dialog with the current name filled in.
     */
    public void showRenameDialog(Uri uri, long itemId, String name) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putLong("itemId", itemId);

        // The uri and itemId travel in the arguments so the positive button can build its
        // MediaRequest.
        CloudUploadDialogFragment dialog = new CloudUploadDialogFragment();
        dialog.setArguments(bundle);
        dialog.setTitleId(R.string.playlist_name)
                .setCustomView(R.layout.dialog_edittext)
                .setPositiveButtonTextId(R.string.rename)
                .setNegativeButtonTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1))
                .setEditText(name);
        dialog.show(getSupportFragmentManager(), "RenameDialog");
    }


    /**
     * Returns true when SettingsUtils.shouldUseArtworkCache allows it; otherwise shows the
     * data-use prompt and returns false.
     */
    public boolean checkDataUsePermission(Context c) {
        if (SettingsUtils.shouldUseArtworkCache(c))
            return true;

        NavSettingsDialog dialog = new NavSettingsDialog();
        dialog.setTitleId(R.string.data_use_required)
                .setMessageId(R.string.data_use_request)
                .setPositiveButtonTextId(R.string.open_settings)
                .setNegativeButtonTextId(R.string.cancel);
        dialog.show(getSupportFragmentManager(), "DataUseDialog");

        return false;
    }


    /**
     * Always true here; onMenuItemActionCollapse keeps search open when an override returns false.
     */
    public boolean isPlaybackAllowed() {
        return true;
    }


    /**
     * Bit 1 of type skips the check; otherwise the same setting as checkDataUsePermission gates
     * playback.
     */
    public boolean checkPlaybackDataUse(int type) {
        if ((type & 1) == 0 && !SettingsUtils.shouldUseArtworkCache(getApplicationContext())) {
            NavSettingsDialog dialog = new NavSettingsDialog();
            dialog.setTitleId(R.string.data_use_required)
                    .setMessageId(R.string.playback_data_use_request)
                    .setPositiveButtonTextId(R.string.open_settings)
                    .setNegativeButtonTextId(R.string.cancel);
            dialog.show(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }


    /**
     * Plays several collections in random order: the first is played at once, and the rest are
     * resolved in the background and appended.
     */
    public void playShuffled(long[] ids, Uri uri) {
        if (ids.length == 0)
            return;

        // Example: ids [a, b, c] with permutation [2, 0, 1] play c's songs first, then append a
        // and then b.
        int[] positions = IoUtils.randomPermutation(ids.length);
        ArrayList<Long> mediaIds = new ArrayList<>();

        Context c = getApplicationContext();

        // Only the first shuffled collection is resolved here, so playback starts without waiting
        // for the rest.
        final long firstId = ids[positions[0]];
        ArrayList<Long> current = com.valreVel.providers.MediaStoreHelper.getMediaIds(c, firstId, uri);
        if (current == null) {
            AppLog.error("BasePlayerActivity", "error getting mediaIds for itemId=" + firstId);
            return;
        }

        mediaIds.addAll(current);
        // A collection with no songs plays nothing and skips the rest.
        if (mediaIds.size() == 0)
            return;

        ArrayPlayQueue queue = new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class);
        // Shuffle is off, so songs inside each collection keep their order; only the collection
        // order is random.
        queue.setShuffleEnabled(false);
        playQueueWhenReady(queue, true);

        // With one collection there is nothing to append and no toast.
        if (ids.length > 1) {
            int result = 0;

            if (NGMediaStore.Album.CONTENT_URI.equals(uri))
                result = R.plurals.Nalbums;
            else if (NGMediaStore.Artist.ALBUM_ARTISTS_URI.equals(uri) ||
                    NGMediaStore.Artist.CONTENT_URI.equals(uri))
                result = R.plurals.Nartists;
            else if (NGMediaStore.Composer.CONTENT_URI.equals(uri))
                result = R.plurals.Ncomposers;
            else if (NGMediaStore.Genre.CONTENT_URI.equals(uri))
                result = R.plurals.Ngenres;

            // Unknown URI types still queue the rest, only without the toast.
            if (result != 0) {
                Toast t = Toast.makeText(c,
                        c.getString(R.string.shuffled_x,
                                String.format(c.getResources().getQuantityString(result, ids.length), ids.length)),
                        Toast.LENGTH_SHORT);

                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }

            // Code 17 resolves the remaining collections' songs and appends them to this queue.
            PlayRequest r = new PlayRequest(ids, uri, positions, queue);
            sendPlayRequest(r);
        }
    }


    /**
     * Shows or clears the storage-permission error for playback.
     */
    public final void setNavigationLocked(boolean locked) {
        showPermissionError(locked, R.string.storage_permission_play_error);
    }


    /**
     * Shows the sound-effects popup anchored to the bar when expanded, or to the content root
     * otherwise.
     */
    public final void showSuperSoundMenu() {
        final View anchor = ((isBottomSheetExpanded()) ? playerBar : findViewById(android.R.id.content));
        final Context a = getApplicationContext();

        // The listener is set before the menu is shown, so every click goes through the
        // entitlement checks.
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_supersound_bass_boost:
                        // Without the music-lover entitlement every effect item opens the store
                        // instead.
                        if (!PremiumUtils.hasMusicLoverEntitlement(a)) {
                            startActivity(new Intent(a, StoreActivity.class));
                            return true;
                        }

                        // Bass boost is an independent toggle, saved together with the rest of the
                        // config.
                        boolean checked = !item.isChecked();
                        item.setChecked(checked);
                        SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(a);
                        // With no saved config nothing is written.
                        if (config == null)
                            break;

                        SuperSoundProcessor.Config.a b = new SuperSoundProcessor.Config.a(config);
                        b.b(checked).e(false);
                        SettingsUtils.setSuperSoundConfig(a, b.a());
                        break;

                    // These items behave like radio buttons: clicking the checked one does
                    // nothing.
                    case R.id.menu_supersound_off:
                    case R.id.menu_supersound_widening:
                    case R.id.menu_supersound_crossfeed_default:
                    case R.id.menu_supersound_crossfeed_chumoy:
                    case R.id.menu_supersound_crossfeed_janmeier:
                        if (!PremiumUtils.hasMusicLoverEntitlement(a)) {
                            startActivity(new Intent(a, StoreActivity.class));
                            return true;
                        }

                        if (!item.isChecked()) {
                            item.setChecked(true);

                            // Maps each menu id to mode 0..4; the block below the listener uses
                            // the same pairs in reverse.
                            LongSparseArray<Integer>  modes = new LongSparseArray<>();
                            modes.put(R.id.menu_supersound_off, 0);
                            modes.put(R.id.menu_supersound_widening, 1);
                            modes.put(R.id.menu_supersound_crossfeed_default, 2);
                            modes.put(R.id.menu_supersound_crossfeed_chumoy, 3);
                            modes.put(R.id.menu_supersound_crossfeed_janmeier, 4);
                            Integer mode = modes.get(item.getItemId());
                            if (mode != null) {
                                SuperSoundProcessor.Config config2 = SettingsUtils.getSuperSoundConfig(a);
                                if (config2 == null)
                                    break;

                                SuperSoundProcessor.Config.a b2 = new SuperSoundProcessor.Config.a(config2);
                                b2.h(mode).e(false);
                                SettingsUtils.setSuperSoundConfig(a, b2.a());
                            }
                        }
                        break;

                    // Unknown items are logged and report unhandled.
                    default:
                        AppLog.warn("BasePlayerActivity", "onMenuItemClick unhandled: " + item.getTitle());
                        return false;
                }

                return true;
            }
        });
        menu.inflate(R.menu.supersound);

        Menu m = menu.getMenu();

        // Checks the saved mode and bass boost before the menu shows.
        SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(a);
        if (config != null) {
            LongSparseArray<Integer>  modes = new LongSparseArray<>();
            modes.put(0L, R.id.menu_supersound_off);
            modes.put(1L, R.id.menu_supersound_widening);
            modes.put(2L, R.id.menu_supersound_crossfeed_default);
            modes.put(3L, R.id.menu_supersound_crossfeed_chumoy);
            modes.put(4L, R.id.menu_supersound_crossfeed_janmeier);
            // An unknown saved mode is logged and no mode item is checked.
            Integer menuItem = modes.get(config.getMode());
            if (menuItem == null)
                AppLog.error("BasePlayerActivity", "unknown SuperSound mode: " + config.getMode());
            else {
                MenuItem mi = m.findItem(menuItem);
                if (mi != null)
                    mi.setChecked(true);
            }

            MenuItem mi = m.findItem(R.id.menu_supersound_bass_boost);
            if (mi != null)
                mi.setChecked(config.getBassBoost());
        }

        menu.show();
    }


    /**
     * Opens the queue list when hidden and closes it when shown, with animation.
     */
    public final void togglePlayQueue() {
        openNowPlaying(!isPlayQueueVisible(), true);
    }


    /**
     * Subclasses that show collections override this; the default only logs.
     */
    public void onMediaSelected(Uri itemUri, long itemId, String itemName) {
        AppLog.warn("BasePlayerActivity", "NOP - subclass must override");
    }


    public boolean started = false;

    public boolean pendingFlag = false;


    /**
     * Example: for RadioActivity the key is "RadioActivityLastInterstitialAd", so each screen
     * keeps its own ad timing.
     */
    public final String getInterstitialAdKey() {
        return String.format("%sLastInterstitialAd", getClass().getSimpleName());
    }


    /**
     * Builds a queue from a launch intent to view a file or to play from a voice search; returns
     * null otherwise.
     */
    public final PlayQueue getQueueFromIntent() {
        final Context ctx = getApplicationContext();
        Intent intent = this.getIntent();
        // A null intent gives no queue.
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        // Voice "play from search" and VIEW are the only actions handled.
        boolean voiceAction = MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action);
        boolean viewAction = Intent.ACTION_VIEW.equals(action);

        if (viewAction) {
            Uri data = intent.getData();
            if (data == null) {
                return null;
            }
            // Replaces the intent so the same request is not played again on a later resume or
            // connection.
            this.setIntent(new Intent());

            String uriStr = data.toString();
            String authority = data.getAuthority();

            if ("content".equals(data.getScheme())) {
                // Download-provider URIs end in a numeric id, which is looked up in
                // public_downloads for the file path.
                if (uriStr.startsWith("content://downloads/") ||
                        uriStr.startsWith("content://com.android.providers.downloads.documents/document/")) {
                    try {
                        List<String> pathSegments = data.getPathSegments();
                        final long id = Long.parseLong(pathSegments.get(pathSegments.size() - 1));

                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
                        String filePath = EpisodeQuery.queryString(ctx, downloadUri, MediaStore.MediaColumns.DATA, null, null, null, null);
                        if (filePath != null) {
                            uriStr = "file://" + filePath;
                            data = Uri.parse(uriStr);
                        }
                    } catch (Exception ex) {
                        // A non-numeric last segment or a failed lookup gives no queue.
                        RouteLog.error("BasePlayerActivity", "could not get file path for download=" + uriStr);
                        return null;
                    }
                } else if ("media".equals(authority) || authority.endsWith("@media")) {
                    // Media-store URIs are mapped to their DATA path when the provider returns
                    // one.
                    String filePath = EpisodeQuery.queryString(ctx, data, MediaStore.MediaColumns.DATA, null, null, null, null);
                    if (filePath != null) {
                        uriStr = "file://" + filePath;
                        data = Uri.parse(uriStr);
                    }
                } else {
                    // Other providers exposing a /file/... path are mapped when that path is a
                    // media file.
                    String path = data.getPath();
                    if (path != null && path.startsWith("/file/")) {
                        // substring(5) keeps the leading slash: "/file/sdcard/a.mp3" becomes
                        // "/sdcard/a.mp3".
                        String filePath = path.substring(5);
                        if (FileTypes.isMediaFile(filePath)) {
                            uriStr = "file://" + filePath;
                            data = Uri.parse(uriStr);
                        }
                    }
                }
            }

            if ("file".equals(data.getScheme())) {
                // A file already in the library plays as its library row, so ratings and play
                // counts apply.
                long id = EpisodeQuery.queryLong(ctx, NGMediaStore.Media.CONTENT_URI, "_id", "LocalPath=?", new String[]{data.getPath()}, null, -1);
                if (id != -1) {
                    // check if file exists in our db already. use it if possible
                    List<Long> trackIds = Arrays.asList(id);
                    return new ArrayPlayQueue(trackIds, 0, NGMediaStore.Domain.class);
                }
            }

            // Files not in the library play through FileMediaDomain instead.
            FileMediaDomain domain = new FileMediaDomain(ctx);

            MediaItem2 item = domain.getItem(uriStr);
            if (item == null) {
                RouteLog.error("BasePlayerActivity", "could not create media item from uri=" + uriStr);
                return null;
            }

            List<String> trackUri = Arrays.asList(uriStr);
            List<MediaItem2> mediaItems = Arrays.asList(item);
            // A single-item queue keyed by the URI string.
            return new ArrayPlayQueue(trackUri, mediaItems, 0, FileMediaDomain.class);

        } else if (voiceAction) {
            this.setIntent(new Intent());
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query text and the intent extras are combined into the search parameters.
            SearchQuery vsp = new SearchQuery(query, intent.getExtras());
            RouteLog.debug("BasePlayerActivity", "VoiceSearchParams: " + vsp);
            // Matching library songs form a new queue; no match shows a toast with the spoken
            // query.
            ArrayList<Long> trackIds = MediaQueries.search(ctx, vsp);
            if (trackIds != null && trackIds.size() > 0) {
                return new ArrayPlayQueue(trackIds, 0, NGMediaStore.Domain.class);
            } else {
                RouteLog.debug("BasePlayerActivity", "VoiceSearch: no matches found");
                String msg = ctx.getString(R.string.voice_search_no_matches, query);
                Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        return null;
    }


    /**
     * Decides how to reach an AirTunesProvider route: by password prompt, by PIN prompt, or by a
     * direct connection.
     */
    public final void checkRouteAccess(final MediaRouter.RouteInfo route, final boolean incorrectPassword) {
        final AirTunesProvider provider = (AirTunesProvider) route.getProvider().getProviderInstance();
        // Requirement 3 asks for a password before connecting.
        int control = provider.getPairingRequirement(route);

        if (control == 3) {
            // access needs a password
            AlertDialogFragment dialog = new AirPlayCodeDialog()
                    .setTitleId(R.string.airplay_password)
                    .setCustomView(R.layout.dialog_edittext)
                    .setNegativeButtonTextId(R.string.cancel)
                    .setPositiveButtonTextId(R.string.ok)
                    .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1));

            // A retry after a wrong password shows the message in red; the first attempt names the
            // route.
            if (incorrectPassword) {
                dialog
                        .setMessageId(R.string.incorrect_password)
                        .setMessageColor(Color.RED);
            } else {
                dialog.setMessage(getApplicationContext().getString(R.string.airplay_password_message, route.getName()));
            }

            dialog.show(getSupportFragmentManager(), "AirPlayPassDialog");
        } else if (incorrectPassword) {
            // A wrong PIN leads back to the PIN prompt with the error shown.
            showAirPlayCodeDialog(route, incorrectPassword);
        } else {
            // Otherwise the route is connected first and the PIN prompt follows on success;
            // failures show the error dialog. Both callbacks run on the main thread.
            Futures.addCallback(provider.connectRoute(route), new FutureCallback<Void>() {
                @Override
                public void onFailure(Throwable t3) {
                    RouteLog.exception("BasePlayerActivity", "t3 error", t3);
                    BasePlayerActivity.this.showAirPlayErrorDialog(route, t3);
                }

                @Override
                public void onSuccess(Void result) {
                    BasePlayerActivity.this.showAirPlayCodeDialog(route, incorrectPassword);
                }
            }, ContextCompat.getMainExecutor(this));
        }
    }


    public void playQueueOnService(PlayQueue queue, boolean requiresLicense) {
        // Code 25 calls playQueueWhenReady, with the license flag becoming its createObserver
        // argument.
        postToMain(25, queue, requiresLicense ? 1 : 0);
    }


    public final void sendDelayedUpdate(long delay) {
        Message msg = mainHandler.obtainMessage(3);
        msg.obj = new WeakReference<BasePlayerActivity>(this);
        // Any earlier pending refresh is removed first, so only one code-3 message exists at a
        // time.
        mainHandler.removeMessages(3);
        mainHandler.sendMessageDelayed(msg, delay);
    }


    public final void tintImageView(ImageView iv, boolean selected) {
        // Tinting applies only in landscape; in portrait the icons keep their own colours.
        if (this.isLandscape()) {
            if (selected) {
                // Opaque black marks the "off" look for the shuffle and repeat buttons.
                iv.setColorFilter(0xFF000000);
            } else {
                iv.clearColorFilter();
            }
        }
    }


    /**
     * Rebuilt on every menu preparation, so it matches the current menu.
     */
    public final void collectMenuItems(Menu menu) {
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        } else {
            menuItems.clear();
        }

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            int id = item.getItemId();
            // The route and search items are left out so they keep their own visibility rules.
            if (id != R.id.media_route_menu_item &&
                    id != R.id.search_menu_item) {
                menuItems.add(item);
            }
        }
    }


    /**
     * On API 23+ returns true only when storage write permission is granted; otherwise it asks or
     * locks navigation and returns false.
     */
    public boolean handleRequestCode(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Asks again when the system allows a rationale; otherwise the user refused for
                // good and the error view shows.
                if (this.shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                } else {
                    setNavigationLocked(true);
                }
                return false;
            }
        }

        // Below API 23 the permission was granted at install.
        return true;
    }


    public final void notifyItemChanged(Object obj) {
        // Code 14 opens an album in two steps: the metadata form looks up the album id, then the
        // id pair opens the album screen.
        postMessageFlagged(14, obj, obj instanceof MediaMetadataCompat);
    }


    public boolean hasCastSupport() {
        return false;
    }


    /**
     * Code 13 does the same for the artist: look up by name, then open.
     */
    public final void notifyMetadataChanged(Object obj) {
        postMessageFlagged(13, obj, obj instanceof MediaMetadataCompat);
    }


    public void collapseSearchView() {
        if (searchMenuItem != null) {
            if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                MenuItemCompat.collapseActionView(searchMenuItem);
            }
        }
    }


    public final void notifyQueueChanged(Object obj) {
        // Code 12 sets the ringtone from a song id or a media item.
        postMessageFlagged(12, obj, true);
    }


    /**
     * Deletes playlists, playlist members or media, both files and database rows, with optional
     * cloud deletion. Files that cannot be deleted directly are retried through a system consent
     * step.
     */
    public void deleteMedia(DeleteInfo info) {
        Context ctx = getApplicationContext();
        ContentResolver cr = ctx.getContentResolver();

        // Playlists are deleted row by row; a result other than 1 row is logged.
        if (NGMediaStore.Collection.CONTENT_URI.equals(info.getUri())) {
            for (int i = 0; i < info.itemIds.length; ++i) {

                long id = info.itemIds[i];
                if (cr.delete(info.getUri(), BaseColumns._ID + "=?", new String[]{String.valueOf(id)}) != 1) {
                    RouteLog.error("BasePlayerActivity", "error deleting playlist " + id);
                }
                RouteLog.debug("BasePlayerActivity", "playlist deleted");
            }
            return;
        }

        // Member removal deletes every entry in one batch and updates the playlist's modification
        // time.
        if (NGMediaStore.Collection.Members.isMembersUri(info.getUri())) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < info.itemIds.length; ++i) {
                ops.add(ContentProviderOperation.newDelete(info.getUri()).
                        withSelection(BaseColumns._ID + "=?",
                                new String[]{String.valueOf(info.itemIds[i])}).build());
            }
            // The playlist id is the second path segment of the members URI.
            long playlistId = Long.parseLong(info.getUri().getPathSegments().get(1));
            // set the DateModified field to now
            ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection.getCollectionUriById(playlistId)).
                    withValue("DateModified", System.currentTimeMillis()).build());

            try {
                cr.applyBatch(NGMediaStore.authority, ops);
            } catch (Exception e) {
                RouteLog.exception("BasePlayerActivity", "error deleting playlist members", e);
            }

            // A removal stops here; a delete from a playlist view goes on to delete the songs.
            if (info.remove) {
                return;
            }
        }

        // No resolved media ids means nothing further to delete.
        if (info.mediaIds == null || info.mediaIds.length == 0) {
            RouteLog.debug("BasePlayerActivity", "deleteMedia: null or empty list of mediaIds");
            return;
        }

        MediaDao2 ratingDao = null;

        // Video rows go through the database's DAO; other rows go through the content resolver.
        if (NGMediaStore.Video.getVideoUri().equals(info.getUri())) {
            ratingDao = MediaDatabase.companion.getDatabase(ctx).getMediaDao2();
        }

        // Failed items and skipped items are counted separately for the toasts below.
        int deleteSkipped = 0;
        int deleteErrors = 0;

        // Media-store URIs of files that need system consent, paired by index with retryIds.
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<Long> retryIds = new ArrayList<>();
        NGMediaStore.Domain domain = new NGMediaStore.Domain(ctx);
        // Each item is handled alone; a failure moves on to the next.
        for (int i = 0; i < info.mediaIds.length; ++i) {
            Long id = info.mediaIds[i];
            MediaItem2 item = domain.getItem(id);
            if (item == null) {
                RouteLog.error("BasePlayerActivity", "domain returned null item for delete");
                continue;
            }

            String path = item.getFilePath();
            // Only paths recognised as media files are deleted from storage.
            if (path != null && FileTypes.isMediaFile(path)) {
                final File file = new File(path);
                if (!StorageLocator.deleteFile(path)) {
                    // On API 29+ an undeletable file is kept for a consent request when the media
                    // store knows it, and counted as an error otherwise.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri mediaUri = MediaProviders.getMediaStoreUri(ctx, file);
                        RouteLog.error("BasePlayerActivity", "error deleting media file: " + path);
                        if (mediaUri != null) {
                            retryIds.add(id);
                            uris.add(mediaUri);
                        } else {
                            deleteErrors++;
                        }
                        continue;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21..28 deletion is retried through a document-tree grant;
                        // failures go to retry with no URI, which leads to the folder-access
                        // dialog.
                        DocumentFile docFile = StorageLocator.getDocumentFile(ctx, file);
                        if (docFile == null || !docFile.delete()) {
                            RouteLog.error("BasePlayerActivity", "error deleting media file: " + path);
                            retryIds.add(id);
                            continue;
                        }
                    } else {
                        // Older versions have no fallback, so it counts as an error.
                        RouteLog.error("BasePlayerActivity", "error deleting media file: " + path);
                        deleteErrors++;
                        continue;
                    }
                }
            }

            // Remote copies are deleted when the item is cloud-only or the user ticked the cloud
            // checkbox.
            if (info.isCloudOnly() || info.deleteFromCloud) {
                String itemPath = item.getRemoteId();

                try {
                    switch (item.getSourceType()) {
                        case Dropbox:
                            // A missing client skips the remote delete but still deletes the
                            // database row.
                            DbxClientV2 client = SettingsUtils.getDropboxClient(ctx);
                            if (client != null) {
                                try {
                                    client.files().delete(itemPath);
                                } catch (DeleteErrorException error) {
                                    // a file that is already gone counts as deleted
                                    if (!error.errorValue.isPathLookup() ||
                                            !error.errorValue.getPathLookupValue().isNotFound()) {
                                        throw error;
                                    }
                                }
                            }
                            break;
                        case OneDrive:
                            OneDriveClient oneClient = SettingsUtils.getOneDriveClient(ctx);
                            // A refused delete counts as an error and keeps the row.
                            if (oneClient != null && !oneClient.deleteItem(itemPath)) {
                                deleteErrors++;
                                continue;
                            }
                            break;
                        case GoogleDrive:
                            GoogleDriveClient googleClient = SettingsUtils.getGoogleDriveClient(ctx);
                            // The file is moved to the trash; a refusal counts as an error.
                            if (googleClient != null && !googleClient.trashFile(itemPath)) {
                                deleteErrors++;
                                continue;
                            }
                            break;
                        case Local:
                            break;
                        // Unknown source types keep their row.
                        default:
                            RouteLog.debug("BasePlayerActivity", "delete for unhandled sourceType: " + item.getSourceType());
                            continue;
                    }
                } catch (Exception e) {
                    // Any exception from the remote delete counts as an error and keeps the row.
                    RouteLog.exception("BasePlayerActivity", "error deleting media from cloud: " + itemPath, e);
                    deleteErrors++;
                    continue;
                }
            } else if (item.getSourceType() != NGMediaStore.SourceType.Local) {
                // Cloud items without the cloud choice keep their row and are counted as skipped.
                RouteLog.debug("BasePlayerActivity", "deleteFromCloud false, so not deleting db entry");
                deleteSkipped += 1;
                continue;
            }

            int deletedRows = 0;
            if (ratingDao != null) {
                deletedRows = ratingDao.getPlayCount((long) id);
            } else {
                deletedRows = cr.delete(NGMediaStore.Media.getMediaUriById((long) id), null, null);
            }

            // Anything other than exactly one affected row is logged.
            if (deletedRows != 1) {
                RouteLog.error("BasePlayerActivity", "error deleting media entry " + id);
            }
        }

        // Errors take precedence: skipped items are only reported when nothing failed.
        if (deleteErrors > 0) {
            showSongCountToast(R.string.delete_error, deleteErrors);
        } else if (deleteSkipped > 0) {
            showSongCountToast(R.string.delete_skipped, deleteSkipped);
        }

        if (retryIds.size() > 0) {
            // The retry is rewritten as a plain song delete of the ids that failed.
            info.itemIds = info.mediaIds = retryIds.toArray(new Long[retryIds.size()]);
            DeleteInfo.setCachedUri(info, NGMediaStore.Media.CONTENT_URI);
            info.uriStr = DeleteInfo.getCachedUri(info).toString();
            // Code 27 calls deleteItems, which asks for consent or folder access and then posts
            // code 7 again.
            postMessageFlagged(27, new Object[]{info, uris}, false);
        }
    }


    /**
     * Code 5 calls setPlayerBarVisible after 150 ms; a newer request replaces a pending one.
     */
    public final void scheduleUiUpdate(boolean rebind, boolean animated) {
        // cancel any pending ui update
        mainHandler.removeMessages(5);

        Message msg = mainHandler.obtainMessage(5);
        msg.obj = new WeakReference<BasePlayerActivity>(this);
        msg.arg1 = rebind ? 1 : 0;
        msg.arg2 = animated ? 1 : 0;

        mainHandler.sendMessageDelayed(msg, 150L);
    }


    public final void onStorageReady() {
        // With no licence check, nothing is registered and the flag stays false, so a later call
        // can still register.
        if (licenseVerifier != null && !listenerRegistered) {
            licenseVerifier.addListener(mLicenseCallback);
            listenerRegistered = true;
        }
    }


    public final void sendPlayRequest(PlayRequest request) {
        // The flag is true only on the first pass, while extras is still null.
        postMessageFlagged(17, request, request.extras == null);
    }


    /**
     * Loads the large cover for an item, or for a queue position when item is null, then redraws
     * the strip.
     */
    public final void loadArtwork(MediaItem2 item, int which) {
        // Null items come from covers requested before the service connected or for non-array
        // pages.
        if (item == null) {
            PlayQueue mediaList = playerService != null ? playerService.getPlayQueue() : null;
            if (mediaList instanceof ArrayPlayQueue) {
                item = ((ArrayPlayQueue) mediaList).loadItemAt(which);
            }
        }

        if (item == null) {
            RouteLog.error("BasePlayerActivity", "getArtwork: null item");
            return;
        }

        // Already cached covers need no work.
        if (ArtworkCache.peekInstance().isCached(item, 1)) {
            return;
        }

        ArtworkCache.CachedBitmapDrawable larger =
                ArtworkCache.peekInstance().loadArtwork(item, 1);
        if (larger != null) {
            // The loaded drawable is marked through setLoaded(false), then the strip redraws.
            larger.setLoaded(false);
            if (queueView != null) {
                // postInvalidate may be called off the main thread.
                queueView.postInvalidate();
            }
        }
    }


    /**
     * The argument means "show the up arrow": true turns the drawer indicator off. Without a
     * toggle the action bar's home-as-up follows it directly.
     */
    public final void setDrawerIndicatorEnabled(boolean enable) {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(!enable);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        }
    }


    public Long[] resolveMediaIds(Uri uri, Long[] itemIds) {
        ArrayList<Long> mediaIds = new ArrayList<>();
        Context ctx = getApplicationContext();
        // Each id is expanded to its songs; ids that fail are logged and skipped.
        for (int i = 0; i < itemIds.length; ++i) {
            ArrayList<Long> ids = com.valreVel.providers.MediaStoreHelper.getMediaIds(ctx, itemIds[i], uri);
            if (ids == null) {
                RouteLog.error("BasePlayerActivity", "error getting mediaIds for uri=" + uri + ", itemId=" + itemIds[i]);
                continue;
            }

            mediaIds.addAll(ids);
        }

        // The result can be empty but is never null.
        Long[] retval = mediaIds.toArray(new Long[mediaIds.size()]);
        return retval;
    }


    public void applyBottomSheetExpansion(boolean expand, boolean animated) {
        // Does nothing when the sheet is already in the asked state or is not visible.
        if ((isBottomSheetExpanded() == expand) || !isPlayerSheetVisible()) {
            return;
        }

        if (bottomSheetBehavior == null) {
            return;
        }

        // 3 expands the sheet, 4 collapses it
        if (expand) {
            bottomSheetBehavior.setState(3);
        } else {
            bottomSheetBehavior.setState(4);
        }
    }


    /**
     * Shows or hides the bar without animation.
     */
    public final void setBottomSheetVisible(boolean visible) {
        setPlayerBarVisible(visible, false);
    }

    public ImageView albumArtView2 = null;


    public boolean checkMiniPlayerSupport()
    {
        return allowsMiniPlayer();
    }


    /**
     * Shows or hides the player sheet: create shows it and isValid animates. The bar slides by its
     * own height, and the floating button moves with it.
     */
    public void setPlayerBarVisible(final boolean create, final boolean isValid)
    {
        // Already in the requested state: nothing changes.
        if (isPlayerSheetVisible() == create) {
            return;
        }

        if (create) {
            // While controlsVisible is set, showing is refused and only isSearchOpen is set.
            if (controlsVisible) {
                isSearchOpen = true;
                return;
            }

            AudioPlayerService service = playerService;
            // Nothing to show without a service or a current item.
            if (service == null || service.getCurrentMediaItem() == null) {
                return;
            }
        } else {
            // Hiding collapses the sheet first, so it does not slide away expanded.
            applyBottomSheetExpansion(false, false);
        }
        final int barHeight = playerBar.getLayoutParams().height;
        if (isValid) {
            // Showing animates from barHeight down to 0 and hiding from 0 up to barHeight.
            // Example: a 168 px bar moves from +168 to 0.
            ValueAnimator animator = ValueAnimator.ofFloat(create ? (float) barHeight : 0, !create ? barHeight : 0);
            animator.setDuration(333);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    float s = (Float) valueAnimator.getAnimatedValue();
                    getBottomSheetContainer(BasePlayerActivity.this).setTranslationY(s);
                    FloatingActionButton button = BasePlayerActivity.this.fab;
                    if (button != null) {
                        // The button sits barHeight above the sheet's offset, so it rises to −168
                        // as the bar appears.
                        button.setTranslationY(s - barHeight);
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // The content's bottom margin is added only after showing, and removed at the
                    // start of hiding, so content is never under the bar.
                    if (create) {
                        DimensionUtils.setBottomMargin(bottomSheetView, barHeight);
                    } else {
                        getBottomSheetContainer(BasePlayerActivity.this).setVisibility(View.GONE);
                    }
                    ((DrawShadowFrameLayout) bottomSheetView).setShadowVisible(create);
                }

                @Override
                public void onAnimationStart(Animator animator)
                {
                    // The sheet becomes visible before the slide so the animation is seen.
                    if (create) {
                        getBottomSheetContainer(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    } else {
                        DimensionUtils.setBottomMargin(bottomSheetView, 0);
                    }
                }
            });
            animator.start();
        } else {
            // Without animation the final state is set directly.
            bottomSheetContainer.setVisibility(create ? View.VISIBLE : View.GONE);
            ((DrawShadowFrameLayout) bottomSheetView).setShadowVisible(create);
            DimensionUtils.setBottomMargin(bottomSheetView, create ? barHeight : 0);
            if (fab != null) {
                fab.setTranslationY(create ? -barHeight : 0);
            }
        }
    }


    public final void checkBatteryOptimization(MediaRouter.RouteInfo state)
    {
        // Only on API 23 exactly, and only for routes that play locally.
        if (Build.VERSION.SDK_INT == 23 && state.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) {
            Context context = getApplicationContext();
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                // Skipped when the app is already exempt or the user chose not to be asked again.
                if (!AppPreferences.getBoolean(context, "BatteryOptDoNotShow", false)) {
                    new BatteryOptDialog().setTitleId(R.string.battery_opt_title).setMessage(context.getString(R.string.battery_opt_message, context.getString(R.string.app_name))).setCheckbox(R.string.dont_show_this_again, false).setPositiveButtonTextId(R.string.open_settings).setNegativeButtonTextId(R.string.dismiss).show(getSupportFragmentManager(), "BatteryOptDialog");
                }
            }
        }

        // The route is applied whether or not the warning appeared.
        applyMediaRoute(state);
    }


    /**
     * Example: fraction 0 gives startValue and 1 gives endValue, applied through applyColor and
     * returned.
     */
    public int evaluateAndApplyColor(float fraction, int startValue, int endValue)
    {
        int newColor = (Integer) colorEvaluator.evaluate(fraction, startValue, endValue);
        applyColor(newColor);
        return newColor;
    }


    public boolean allowsMiniPlayer()
    {
        return true;
    }


    public void applyColor(int currentColor)
    {
        // The clipped status-bar drawable takes the colour when present; otherwise the window's
        // status-bar colour does.
        if (actionBarBackground != null) {
            actionBarBackground.setColor(currentColor);
        } else {
            setStatusBarColor2(currentColor);
        }
    }


    /**
     * Reads the status-bar colour and falls back to the drawable's colour when it is transparent
     * (0).
     */
    public final int getCurrentColor()
    {
        int currentColor = getStatusBarColor2();
        if (currentColor == 0 && actionBarBackground != null) {
            currentColor = actionBarBackground.getColor();
        }
        return currentColor;
    }


    /**
     * 0 means this screen has no drawer: setupNavigation removes it and shows an up arrow.
     * Subclasses return their drawer menu id.
     */
    public int getDefaultNavIndex()
    {
        return 0;
    }


    @Override
    public int getLayoutResId()
    {
        return R.layout.activity_player_base;
    }


    /**
     * With a behavior, only state 3 counts; without one, any existing sheet container counts as
     * expanded.
     */
    public boolean isBottomSheetExpanded()
    {
        if (bottomSheetBehavior != null) {
            return bottomSheetBehavior.getState() == 3;
        }

        return bottomSheetContainer != null;
    }


    /**
     * Shows or hides the queue list panel, fading the icon layers unless isAdFree is set.
     */
    public final void openNowPlaying(final boolean expand, boolean animate)
    {
        // No change when the panel is already in the requested state.
        if (isPlayQueueVisible() == expand) {
            return;
        }

        // A running animation is cancelled so two animations never fight over the same views.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        bottomSheetContainer.requestLayout();

        // Opening scrolls the list so the current item is at the top.
        if (expand) {
            ((LinearLayoutManager) queueRecyclerView.getLayoutManager()).scrollToPositionWithOffset(playQueueAdapter.getQueue().getCurrentPosition(), 0);
        }

        if (animate) {
            ArrayList<Animator> animList = new ArrayList<>();

            // The panel fades from 0 to 1 when opening and from 1 to 0 when closing.
            animList.add(ObjectAnimator.ofFloat(emptyQueueView, "alpha", expand ? 0 : 1, expand ? 1 : 0));
            if (!isAdFree) {
                ValueAnimator albumArtAlpha = ValueAnimator.ofFloat(expand ? 1 : 0, !expand ? 1 : 0);
                albumArtAlpha.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(android.animation.ValueAnimator animator) {
                        float value = ((Float) animator.getAnimatedValue()).floatValue();
                        // Example: animated value 0.5 gives alpha round(127.5) = 128.
                        int alpha = Math.round(value * 255);
                        BasePlayerActivity.this.backgroundLayers.getDrawable(1).setAlpha(alpha);
                        BasePlayerActivity.this.albumArtDrawable.setAlpha(alpha);
                    }
                });
                animList.add(albumArtAlpha);
            }

            mAnimatorSet = new android.animation.AnimatorSet();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The panel becomes visible before fading in; in dark themes the white icon
                    // layer is made visible before it fades back.
                    if (expand) {
                        getEmptyQueueView(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    } else if (!isLightTheme(BasePlayerActivity.this)) {
                        BasePlayerActivity.this.backgroundLayers.getDrawable(1).setVisible(true, false);
                    }
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The panel is GONE only after fading out; in dark themes the white layer is
                    // hidden once it has faded away.
                    if (!expand) {
                        getEmptyQueueView(BasePlayerActivity.this).setVisibility(View.GONE);
                    } else if (!isLightTheme(BasePlayerActivity.this)) {
                        BasePlayerActivity.this.backgroundLayers.getDrawable(1).setVisible(false, false);
                    }
                    setAnimatorSet(BasePlayerActivity.this, null);
                }
            });
            mAnimatorSet.playTogether(animList);
            mAnimatorSet.start();
        } else {
            // Without animation the alpha and visibility jump straight to the final state.
            if (!isAdFree) {
                backgroundLayers.getDrawable(1).setAlpha(expand ? 0 : 255);
                backgroundLayers.getDrawable(1).setVisible(!expand, false);
                albumArtDrawable.setAlpha(expand ? 0 : 255);
            }
            emptyQueueView.setVisibility(!expand ? View.GONE : View.VISIBLE);
            emptyQueueView.setAlpha(expand ? 1 : 0);
        }
    }


    /**
     * Sets the queue on the service now, or once the service connects; null clears the queue.
     */
    public void playQueueWhenReady(final PlayQueue queue, final boolean createObserver)
    {
        Runnable action = new Runnable() {
            @Override
            public void run()
            {
                BasePlayerActivity.this.playerService.setPlayQueue(queue, createObserver);
                // Redraws the queue controls at once, without waiting for the session event.
                BasePlayerActivity.this.updatePlayQueue(queue);

                // A loaded interstitial is shown right after a queue starts.
                if (getInterstitialAd(BasePlayerActivity.this) != null) {
                    getInterstitialAd(BasePlayerActivity.this).show(BasePlayerActivity.this);
                }
            }
        };

        if (playerService != null) {
            action.run();
        } else {
            // run once the player service has connected
            pendingRunnable = action;
            // Starts observing the connection so connectionObserver runs the stored action once
            // the service is ready.
            MediaSessionConnection.Companion.getInstance(this).getConnected().observe(this, connectionObserver);
        }

    }


    /**
     * Starts the activity for a drawer id; unknown ids do nothing.
     */
    public final void navigateToNavItem(int item)
    {
        Intent startIntent;
        switch (item) {
            case R.id.nav_artists:
                startIntent = new Intent(this, ArtistsActivity.class);
                break;
            case R.id.nav_albums:
                startIntent = new Intent(this, AlbumsActivity.class);
                break;
            case R.id.nav_songs:
                startIntent = new Intent(this, SongsActivity.class);
                break;
            case R.id.nav_folders:
                startIntent = new Intent(this, FoldersActivity.class);
                break;
            case R.id.nav_genres:
                startIntent = new Intent(this, GenresActivity.class);
                break;
            case R.id.nav_playlists:
                startIntent = new Intent(this, PlaylistsActivity.class);
                break;
            case R.id.nav_podcasts:
                startIntent = new Intent(this, PodcastsActivity.class);
                break;
            case R.id.nav_videos:
                startIntent = new Intent(this, VideosActivity.class);
                break;
            case R.id.nav_composers:
                startIntent = new Intent(this, ComposersActivity.class);
                break;
            case R.id.nav_downloads:
                startIntent = new Intent(this, DownloadsActivity.class);
                break;
            case R.id.nav_radio:
                startIntent = new Intent(this, RadioActivity.class);
                break;
            case R.id.nav_upgrade:
                startIntent = new Intent(this, StoreActivity.class);
                break;
            case R.id.nav_settings:
                startIntent = new Intent(this, SettingsActivity.class);
                break;
            default:
                startIntent = null;
                break;
        }

        if (startIntent != null) {
            startActivity(startIntent);

            // Settings, upgrade and downloads open on top, so back returns here; any other screen
            // replaces this one.
            if (!isSettingsOrUpgradeItem(item)) {
                finish();
            }
        }
    }


    public void openAlbum(long albumId, String albumName, String albumArtist)
    {
        Context context = getApplicationContext();

        Intent albumIntent = new Intent(context, AlbumsActivity.class);
        AlbumsActivity.Companion companion = AlbumsActivity.Companion;
        albumIntent.putExtra(companion.getAlbumIdKey(), albumId);
        albumIntent.putExtra(companion.getAlbumNameKey(), albumName);
        // The third argument is stored under the artwork-URI key only when it is present.
        if (albumArtist != null) {
            albumIntent.putExtra(companion.getArtworkUriKey(), albumArtist);
        }

        startActivity(albumIntent);

        // The album screen replaces this one.
        finish();
    }


    public void openArtist(long artistId, String artistName)
    {
        Context context = getApplicationContext();
        Intent artistsIntent = new Intent(context, ArtistsActivity.class);
        ArtistsActivity.Companion companion = ArtistsActivity.Companion;
        artistsIntent.putExtra(companion.getArtistIdKey(), artistId);
        artistsIntent.putExtra(companion.getArtistNameKey(), artistName);
        startActivity(artistsIntent);
        // The artist screen replaces this one.
        finish();
    }


    /**
     * Album screens colour the bars from their artwork's vibrant colour.
     */
    @Override
    public int getThemePrimaryColor()
    {
        Fragment f = getMainFragment();
        if (f instanceof AlbumFragment) {
            return ((AlbumFragment)f).getVibrantColor();
        }

        return super.getThemePrimaryColor();
    }


    @Override
    public int getToolbarIconColor()
    {
        // White icons at the root, where the toolbar sits over artwork; nested screens use the
        // theme colour.
        return !isBackStackEmpty() ? super.getToolbarIconColor() : Color.WHITE;
    }


    public void setMenuItemsVisible(boolean visible)
    {
        if (menuItems == null) {
            return;
        }

        for (MenuItem i : menuItems) {
            i.setVisible(visible);
        }
    }

    public boolean pendingSetup = false;

    /**
     * Set in onCreate when the content container already has a bottom margin.
     */
    public boolean hasBottomMargin = false;

    /**
     * Created in onCreate only for release builds; onDestroy releases it.
     */
    public LicenseVerifier licenseVerifier = null;


    /**
     * Wires the toolbar, drawer, header, downloaded-only switch and upgrade banner. It is called
     * from onPostCreate before bindPlayerViews.
     */
    public final void setupNavigation() {
        // Set even when there is no drawer, so the icon still pops the back stack or finishes.
        toolbar.setNavigationOnClickListener(navigationClickListener);

        drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        if (drawerLayout == null) return;

        navigationView = (NavigationView)drawerLayout.findViewById(R.id.navigation);
        // A drawer without a navigation view is treated as no drawer.
        if (navigationView == null) {
            drawerLayout = null;
            return;
        }

        // Screens with default index 0 get an up arrow instead of the drawer.
        if (getDefaultNavIndex() == 0) {

            // no nav required, so just remove the navigation view
            ((ViewGroup)navigationView.getParent()).removeView(navigationView);
            setDrawerIndicatorEnabled(true);
            drawerLayout = null;
            navigationView = null;
            return;
        }

        headerView = navigationView.getHeaderView(0);

        final Context appContext    = getApplicationContext();

        // The toggle draws the hamburger and syncs it with the drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                                                 toolbar, R.string.drawer_open,
                                                 R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            // Opening the drawer clears search focus, which hides the keyboard, and ends any
            // selection mode.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (BasePlayerActivity.this.searchMenuItem != null
                        && MenuItemCompat.isActionViewExpanded(BasePlayerActivity.this.searchMenuItem)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                            BasePlayerActivity.this.searchMenuItem);
                    searchView.clearFocus();
                }
                if (getActionMode(BasePlayerActivity.this) != null) {
                    getActionMode(BasePlayerActivity.this).finish();
                }
            }
        };
        // The toggle receives the drawer's events, including onDrawerSlide above.
        drawerLayout.addDrawerListener(drawerToggle);

        toolbar.setNavigationOnClickListener(navigationClickListener);

        navigationView.setCheckedItem(getDefaultNavIndex());
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The downloaded-only entry flips its switch in place and reloads the list,
                // without navigating.
                if (item.getItemId() == R.id.nav_downloaded_only) {
                    SwitchCompat switchCompat = (SwitchCompat)item.getActionView();
                    switchCompat.toggle();
                    refreshCurrentFragment();
                    return true;
                }
                // Any other entry goes through selectNavigationItem.
                BasePlayerActivity.navigateTo(BasePlayerActivity.this, item.getItemId());
                return true;
            }
        });

        updateNavigationDrawer();

        if (headerView != null) {

            headerView.findViewById(R.id.signin_click).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Debug builds use the in-app sign-in flow; other builds start the
                            // sign-in activity with request code 1025.
                            if (App.IS_DEBUG) {
                                launchSignIn();
                            } else {
                                startActivityForResult(
                                        new Intent(appContext, GoogleSignInActivity.class),
                                        1025);
                            }
                        }
                    });

            headerView.findViewById(R.id.signout_click).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            PopupMenu popupMenu = new PopupMenu(
                                    v.getContext(),
                                    ((View)v.getParent()).findViewById(R.id.signout_text)
                            );
                            popupMenu.setOnMenuItemClickListener(
                                    new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Debug builds sign out in place and refresh the
                                            // drawer when done; other builds start the sign-out
                                            // activity with 1026.
                                            if (item.getItemId() == R.id.menu_signout) {
                                                if (App.IS_DEBUG) {
                                                    AuthUI.getInstance().signOut(BasePlayerActivity.this)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            updateNavigationDrawer();
                                                        }
                                                    });
                                                } else {
                                                    startActivityForResult(
                                                            new Intent(appContext,
                                                                       GoogleSignOutActivity.class),
                                                            1026);
                                                }
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                            popupMenu.inflate(R.menu.signout);
                            popupMenu.show();
                        }
                    }
            );
        }

        SwitchCompat switchCompat = (SwitchCompat)navigationView.getMenu()
                .findItem(R.id.nav_downloaded_only).getActionView();
        switchCompat.setChecked(SettingsUtils.isDownloadedOnly(appContext));
        // The switch saves the setting and makes the current list reload.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsUtils.setDownloadedOnly(appContext, isChecked);
                refreshCurrentFragment();
            }
        });

        bannerText = (TextView) navigationView.findViewById(R.id.upgrade_banner);
        if (bannerText != null) {
            View navigationLayout = navigationView.findViewById(com.google.android.material.R.id.design_navigation_view);
            // Users with a purchase never see the banner; its space is removed.
            if (PremiumUtils.hasAnyPurchase(appContext)) {
                // remove the upgrade button
                ((ViewGroup)bannerText.getParent()).removeView(bannerText);
                DimensionUtils.setBottomMargin(navigationLayout, 0);
                bannerText = null;
            } else {
                // leave room for the upgrade button
                int width = bannerText.getLayoutParams().height;
                DimensionUtils.setBottomMargin(navigationLayout, width);

                // Release builds offer the free trial when one is available; otherwise the banner
                // says "upgrade".
                bannerText.setText(!App.IS_DEBUG && PremiumUtils.isTrialAvailable(appContext)
                                           ? R.string.start_free_trial : R.string.upgrade);

                bannerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trial path closes the drawer and starts sign-in with the Trial flag
                        // 250 ms later through code 16, with request code 1024.
                        if (!App.IS_DEBUG && PremiumUtils.isTrialAvailable(appContext)) {
                            getDrawerLayout(BasePlayerActivity.this)
                                    .closeDrawer(Gravity.START);
                            Intent intent = new Intent(appContext, GoogleSignInActivity.class);
                            intent.putExtra("Trial", true);
                            BasePlayerActivity.this.startActivityDelayed(intent,
                                                 1024, 250);
                            return;
                        }
                        // A remote-config flag chooses between buying right away and opening the
                        // store screen.
                        if (FirebaseRemoteConfig.getInstance().getBoolean("fast_buy_enabled")) {
                            queryInAppSku(PremiumUtils.UPGRADE_SKU);
                        } else {
                            BasePlayerActivity.navigateTo(BasePlayerActivity.this, R.id.nav_upgrade);
                        }
                    }
                });
            }
        }

        // The drawer opens by itself once, on the first launch.
        if (!AppPreferences.getBoolean(appContext, "DrawerDisplayed", false)) {
            AppPreferences.putBoolean(appContext, "DrawerDisplayed", true);
            // display the drawer automatically for first time users
            drawerLayout.openDrawer(Gravity.START);
        }

        drawerToggle.syncState();
        // The back stack decides the initial indicator: an up arrow on nested screens.
        setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context appContext = getApplicationContext();

        // Folder-tree grant for a pending delete: the permission is kept and the delete is retried
        // as code 7.
        if (requestCode == 1024) {
            if (resultCode == Activity.RESULT_OK){
                // Persisting the grant keeps read and write access to that tree across restarts.
                getContentResolver().takePersistableUriPermission(data.getData(),
                                                                  Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                                          Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (mPendingRequest != null){
                    postToBackground(7, mPendingRequest);
                    mPendingRequest = null;
                }
            }
            else{
                // A cancelled picker drops the pending delete.
                mPendingRequest = null;
            }
        } else if (requestCode == 4913){
            // Media-store delete consent: on OK the pending delete is posted again as code 7.
            if (resultCode == Activity.RESULT_OK) {
                if (mPendingRequest != null){
                    postToBackground(7, mPendingRequest);
                    mPendingRequest = null;
                }
            }
            else{
                mPendingRequest = null;
            }
        } else if (requestCode == 1024) {
            if (resultCode == 3 || resultCode == 4) {
                if (bannerText != null) {
                    bannerText.setText(R.string.upgrade);
                }
                if (resultCode == 4 && data != null && data.getBooleanExtra("Upgrade", false)) {
                    navigateToNavItem(R.id.nav_upgrade);
                }
            }
        } else if (requestCode == 1025) {
            // Sign-in: any result other than 2 shows the cloud-playlists-enabled toast and resets
            // the banner text.
            if (resultCode != 2) {
                if (bannerText != null) {
                    bannerText.setText(R.string.upgrade);
                }
                Toast toast = Toast.makeText(appContext, R.string.cloud_playlists_enabled,
                                             Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1026) {
            // Sign-out: any result other than 2 shows the disabled toast.
            if (resultCode != 2) {
                Toast toast = Toast.makeText(appContext, R.string.cloud_playlists_disabled,
                                             Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1027) {
            // Back from the write-settings screen: with the permission granted the saved song
            // becomes the ringtone; without it an error toast appears.
            boolean hasPermission = Settings.System.canWrite(appContext);
            if (!hasPermission) {
                Toast toast = Toast.makeText(appContext, R.string.ringtone_permission_error,
                                             Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (pendingRingtoneId != null){
                // The id is used once and then cleared.
                notifyQueueChanged(pendingRingtoneId);
                pendingRingtoneId = null;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes layers in order: the expanded sheet, the drawer, the selection mode, the
        // search field, the back stack, and only then leaves.
        if (isBottomSheetExpanded()) {
            applyBottomSheetExpansion(false, true);
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (actionMode != null) {
            actionMode.finish();
        } else if (searchMenuItem != null
                && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // At the root the task moves to the background instead of finishing.
            exitToBackground();
        }
    }


    @Override
    public void onBackStackChanged() {
        // Screens without a drawer always show the up arrow.
        boolean noNavigation = getDefaultNavIndex() == 0;
        boolean isOnRoot = isBackStackEmpty();
        setDrawerIndicatorEnabled(!isOnRoot || noNavigation);
        if (navigationView != null) {
            // The default drawer entry is checked only at the root.
            MenuItem item = navigationView.getMenu().findItem(getDefaultNavIndex());
            if (item != null) {
                item.setChecked(isOnRoot);
            }
        }

        // Nested screens switch to the theme colours for the status bar, toolbar and bars.
        if (!isBackStackEmpty()) {
            setStatusBarColor2(readPrimaryColor());
            setToolbarBackgroundColor(getThemePrimaryColor());
            applyColor(getPrimaryDarkColor());
            updateStatusBarTint();
        }
        // Then the spacer, menu and now-playing highlight follow the new screen.
        updateTopSpacer();
        invalidateOptionsMenu();
        refreshNowPlaying();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            // The toggle redraws its icon for the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }


    /** The floating button's action; screens with a queue to build (podcasts) override it. */
    public void onPlayQueueUpdated() {
    }

    /** A locked route's purchase offer (sku "firetv" or "chromecast"): the store lists the features. */
    public void showUpgrade(String sku) {
        startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context appContext = getApplicationContext();

        // The floating button first notifies a BaseItemFragment, then calls the onPlayQueueUpdated
        // hook.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getMainFragment() instanceof BaseItemFragment) ((BaseItemFragment) getMainFragment()).onFabClicked();
                    onPlayQueueUpdated();
                }
            });
        }

        bottomSheetView = findViewById(R.id.main_container);
        // Records whether the layout gave the content container a bottom margin of its own.
        hasBottomMargin = DimensionUtils.getBottomMargin(bottomSheetView)
                > 0;

        // Lets onBackStackChanged keep the indicator and colours in step with fragment navigation.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (Build.VERSION.SDK_INT >= 21) {
            // The layout extends under the system bars, and the insets listener below pads it
            // back.
            addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            // Insets are handled on the drawer layout, or on the player sheet when there is no
            // drawer.
            View rootView = findViewById(R.id.nav_drawer_layout);
            if (rootView == null) {
                rootView = findViewById(R.id.player_sheet);
            }
            // Without either view the status bar simply gets the dark primary colour.
            if (rootView == null) {
                setStatusBarColor2(getPrimaryDarkColor());
            } else {
                actionBarBackground = new ClipDrawable(getPrimaryDarkColor());
                rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View target, WindowInsets insets) {
                        // Insets without system-window parts are passed on untouched.
                        if (!insets.hasSystemWindowInsets()) {
                            return insets;
                        }
                        int left = insets.getSystemWindowInsetLeft();
                        int right = insets.getSystemWindowInsetRight();
                        int top = insets.getSystemWindowInsetTop();
                        int bottom = insets.getSystemWindowInsetBottom();
                        // The status-bar drawable is clipped to the top inset.
                        BasePlayerActivity.this.actionBarBackground.setMaxHeight(top);
                        // An app bar that fits system windows gets only the top inset; otherwise
                        // it is padded, and the status-bar strip is sized and painted.
                        if (appBarLayout.getFitsSystemWindows()) {
                            appBarLayout.dispatchApplyWindowInsets(
                                    insets.replaceSystemWindowInsets(0, top, 0, 0));
                        } else {
                            appBarLayout.setPadding(0, top, 0, 0);
                            if (statusBarDummy != null) {
                                DimensionUtils.setLayoutHeight(statusBarDummy, top);
                                statusBarDummy.setBackground(
                                        BasePlayerActivity.this.actionBarBackground);
                            } else {
                                appBarLayout.setBackground(
                                        BasePlayerActivity.this.actionBarBackground);
                            }
                        }

                        // The right inset becomes the width of the selection bar's filler item.
                        BasePlayerActivity.this.queuePosition = right;
                        // bottomInset receives the top inset, which the sheet and spacer code use.
                        bottomInset = top;
                        updateTopSpacer();
                        if (BasePlayerActivity.this.navigationView != null) {
                            BasePlayerActivity.this.navigationView.dispatchApplyWindowInsets(
                                    insets.replaceSystemWindowInsets(0, top, 0, 0));
                        }
                        // The header gets the top padding only once, the first time its padding is
                        // still 0, so repeated insets do not add up.
                        if (BasePlayerActivity.this.sheetHeaderView != null && BasePlayerActivity.this.sheetHeaderView
                                .getPaddingTop() == 0) {
                            BasePlayerActivity.this.sheetHeaderView
                                    .setPadding(0, top, 0, 0);
                            DimensionUtils.setLayoutHeight(BasePlayerActivity.this.sheetHeaderView,
                                                          DimensionUtils
                                                                  .getViewHeight(BasePlayerActivity.this.sheetHeaderView)
                                                                  + top);
                        }

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)target
                                .getLayoutParams();
                        // Left, right and bottom insets become margins on the root, reapplied only
                        // when they changed.
                        if (layoutParams.leftMargin != left || layoutParams.rightMargin != right
                                || layoutParams.bottomMargin != bottom) {
                            layoutParams.leftMargin = left;
                            layoutParams.rightMargin = right;
                            layoutParams.bottomMargin = bottom;
                            target.setLayoutParams(layoutParams);
                        }

                        // Consumed here so children do not apply the same insets again.
                        return insets.consumeSystemWindowInsets();
                    }
                });
                // Requests a pass now so the listener runs for the first layout.
                rootView.requestApplyInsets();
            }
        }

        if (allowsMiniPlayer()) {
            airPlayController = MediaRouter.getInstance(this);
            // The selector is built only when a mini player exists to use it.
            castRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                    .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                    .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                    .build();
        }

        // License check
        if (App.IS_RELEASE) {

            String securityKey = Settings.Secure.getString(getContentResolver(), "android_id");
            // The device id falls back to DebugFlags.getDeviceId when the system's android_id is
            // null.
            String deviceId = securityKey == null ? DebugFlags.getDeviceId(appContext) : securityKey;

            licenseVerifier = new LicenseVerifier(this,
                                                  new ManagedPolicy(this,
                                                                    new ValueObfuscator(PremiumUtils.OBFUSCATION_SALT,
                                                                                        getPackageName(),
                                                                                        deviceId)),
                                                  PremiumUtils.LICENSE_KEY);
        }
        // Disables the window's enter animation.
        overridePendingTransition(0, 0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isFinishing()) {
            return false;
        }
        // Without a toolbar no options menu is built.
        if (toolbar == null) {
            return false;
        }
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.base, menu);

        // The route button is only added where the mini player is allowed.
        if (checkMiniPlayerSupport()) {
            mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
            mediaRouteProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
            mediaRouteProvider.setRouteSelector(castRouteSelector);
        } else {
            menu.removeItem(R.id.media_route_menu_item);
        }

        // Search appears only on screens that implement the query listener themselves.
        if (!(this instanceof SearchView.OnQueryTextListener)) {
            menu.removeItem(R.id.search_menu_item);
        } else {
            searchMenuItem = menu.findItem(R.id.search_menu_item);
            MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                                     new MenuItemCompat.OnActionExpandListener() {

                                         // The toolbar's inset is captured once, so collapsing can
                                         // restore it exactly.
                                         private final int insetStart = toolbar
                                                 .getContentInsetStartWithNavigation();

                                         @Override
                                         public boolean onMenuItemActionCollapse(MenuItem item) {
                                             // A false isPlaybackAllowed keeps the search field
                                             // open.
                                             if (!isPlaybackAllowed()) {
                                                 return false;
                                             }
                                             // reset the insets
                                             toolbar.setContentInsetStartWithNavigation(insetStart);
                                             // Code 23 shows the other menu items again after
                                             // collapse, and hides them (FALSE) on expand.
                                             postToMain(23, Boolean.TRUE);
                                             if (BasePlayerActivity.this.mediaRouteMenuItem != null) {
                                                 BasePlayerActivity.this.mediaRouteMenuItem
                                                         .setVisible(true);
                                             }
                                             return true;
                                         }

                                         @Override
                                         public boolean onMenuItemActionExpand(MenuItem item) {
                                             // The field gets the full toolbar width while
                                             // expanded.
                                             toolbar.setContentInsetStartWithNavigation(0);
                                             postToMain(23, Boolean.FALSE);
                                             if (BasePlayerActivity.this.mediaRouteMenuItem != null) {
                                                 BasePlayerActivity.this.mediaRouteMenuItem
                                                         .setVisible(false);
                                             }
                                             return true;
                                         }
                                     });

            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
            searchView.setOnQueryTextListener(searchListener);
            // Without an unlimited width the search field would stop short of the toolbar's width.
            searchView.setMaxWidth(Integer.MAX_VALUE);
        }
        return true;
    }


    private static final String TAG = "BasePlayerActivity";

    private static final int REQUEST_CODE_CHOOSE_DELETE_FOLDER = 1024;

    private static final int REQUEST_CODE_REQUEST_EXTERNAL_STORAGE_FOR_MEDIA = 1115788050;

    private static final int REQUEST_CODE_REQUEST_EXTERNAL_STORAGE = 1115788051;

    /**
     * True between onPause and onResume.
     */
    public boolean paused = false;


    public final boolean isBottomSheetSettling() {
        if (bottomSheetBehavior == null)
            return false;

        int state = bottomSheetBehavior.getState();
        // 1 is dragging and 2 is settling; updatePlaybackUi stores updates instead of drawing
        // while either holds.
        return (state == 1 || state == 2);
    }


    public boolean onQueryTextChange(String newText) {
        Fragment frag = getMainFragment();
        // Screens without a sortable fragment do not consume the text.
        return (frag instanceof SortableFragment) ? ((SortableFragment) frag).setFilter(newText) : false;
    }


    public boolean onQueryTextSubmit(String query) {
        // Clearing focus lets searchFocusListener decide whether to collapse; false lets the
        // default handling continue.
        searchView.clearFocus();
        return false;
    }


    @Override
    public void onDestroy() {
        if (allowsMiniPlayer()) {
            if (queueRecyclerView != null) {
                // Detaching the helper and adapter first releases the list before the activity
                // goes away.
                itemTouchHelper.attachToRecyclerView(null);
                queueRecyclerView.clearOnScrollListeners();
                queueRecyclerView.setAdapter(null);
                // The listener is cleared before release so no late callback reaches this
                // activity.
                playQueueAdapter.listener = null;
                playQueueAdapter.release();
            }
            if (mediaController != null)
                mediaController.unregisterCallback(controllerCallback);
        }
        // Releases the license check's resources.
        if (licenseVerifier != null) {
            licenseVerifier.release();
            licenseVerifier = null;
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only before API 21 are media and volume keys sent to the controller by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mediaController != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MUTE:
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    // A key the session does not take falls through to the default handling.
                    if (mediaController.dispatchMediaButtonEvent(event))
                        return true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_MUTE: {
                    int direction = 0;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            direction = AudioManager.ADJUST_RAISE;
                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            direction = AudioManager.ADJUST_LOWER;
                            break;
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            direction = AudioManager.ADJUST_TOGGLE_MUTE;
                            break;
                    }
                    // The session's volume changes with the system volume UI shown.
                    mediaController.adjustVolume(direction, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Stored so getQueueFromIntent reads the new intent.
        setIntent(intent);
        RouteLog.debug(TAG, "onNewIntent: " + intent);
        // Code 15 builds and plays a queue from it in the background.
        postToBackground(15);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Download updates stop reaching the drawer while paused.
        DownloadService.removeListener(downloadListener);
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Navigation is set up before the player views bind, so the drawer exists when the sheet
        // first lays out.
        setupNavigation();
        bindPlayerViews();

        Context context = getApplicationContext();
        // Each screen type loads its own interstitial unit when shouldShowInterstitial allows one.
        if (shouldShowInterstitial(context)) {
            int id = R.string.ad_unit_playback_interstitial;
            if (this instanceof RadioActivity)
                id = R.string.ad_unit_magic_radio_interstitial;
            else if (this instanceof PodcastEpisodesActivity)
                id = R.string.ad_unit_podcast_interstitial;
            InterstitialAd.load(this, context.getString(id), new AdRequest.Builder().build(), adLoadCallback);
        }
    }


    @Override
    public void onPostResume() {
        super.onPostResume();

        Context context = getApplicationContext();
        if (!App.IS_DEBUG) {
            // Release order: the trial-expired dialog first, then the one-time cloud prompt, then
            // the rate prompt; at most one per resume.
            if (!PremiumUtils.hasAnyPurchase(context) && PremiumUtils.isAdFillActive(context) && !TrialExpiredDialog.isTrialExpiredDisplayed(context)) {
                TrialExpiredDialog dialog = new TrialExpiredDialog();
                dialog.setCancelable(false);
                dialog.setTitleId(R.string.trial_expired_title)
                        .setMessageId(R.string.trial_expired_cloud_message)
                        .setPositiveButtonTextId(R.string.upgrade)
                        .setNegativeButtonTextId(R.string.enable_ads);
                dialog.show(getSupportFragmentManager(), "TrialExpiredDialog");
            } else if (shouldShowCloudPrompt(context)) {
                // shouldShowCloudPrompt has already recorded the prompt, so it will not appear
                // again.
                AlertDialogFragment dialog = new SignInDialog();
                dialog.setTitleId(R.string.cloud_playlists_prompt_title)
                        .setMessageId(R.string.cloud_playlists_prompt_message)
                        .setPositiveButtonTextId(R.string.enable)
                        .setNegativeButtonTextId(R.string.cancel);
                dialog.show(getSupportFragmentManager(), "CloudPlaylistsDialog");
            } else if (shouldShowRateAppPrompt(context)) {
                CloudUpgradeDialog.showRateDialog(getSupportFragmentManager());
            }
        } else if (shouldShowRateAppPrompt(context)) {
            // Debug builds only get the rate prompt.
            CloudUpgradeDialog.showRateDialog(getSupportFragmentManager());
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isFinishing())
            return false;
        super.onPrepareOptionsMenu(menu);

        if (mediaRouteMenuItem != null) {
            View view = mediaRouteMenuItem.getActionView();
            try {
                // The field is read by name through reflection, so a rename in MediaRouteButton throws here.
                // The exception is only logged and the cast icon stays untinted.
                Field field = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
                field.setAccessible(true);
                // The route button's current indicator drawable is read by reflection, then
                // replaced with a tinted copy.
                Drawable d = (Drawable) field.get(view);
                if (d != null) {
                    field.set(view, tintDrawable(d));
                }
            } catch (Exception e) {
                RouteLog.error(TAG, "error tinting MediaRouter RemoteIndicator", e);
            }
        }

        if (searchView != null) {
            // The search plate's underline background is made transparent, and the text and close
            // icon take the toolbar icon colour.
            View v = searchView.findViewById(androidx.appcompat.R.id.search_plate);
            if (v != null)
                v.setBackgroundColor(Color.TRANSPARENT);
            TextView findText = (TextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            if (findText != null) {
                int textColor = getToolbarIconColor();
                findText.setTextColor(textColor);
                findText.setHintTextColor(textColor);
            }
            ImageView iconClose = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
            if (iconClose != null) {
                Drawable d = iconClose.getDrawable();
                if (d != null)
                    iconClose.setImageDrawable(tintDrawable(d));
            }
        }

        if (searchMenuItem != null) {
            collectMenuItems(menu);

            // A saved fragment filter reopens search with that text; no filter collapses it.
            String filter = getFragmentTitle();
            if (filter == null) {
                if (MenuItemCompat.isActionViewExpanded(searchMenuItem))
                    MenuItemCompat.collapseActionView(searchMenuItem);
            } else {
                // The listener is detached while setQuery submits, so restoring the text neither
                // refilters nor runs the submit handler.
                searchView.setOnQueryTextListener(null);
                MenuItemCompat.expandActionView(searchMenuItem);
                searchView.setQuery(filter, true);
                // Focus is cleared so the keyboard does not open on its own.
                searchView.clearFocus();
                searchView.setOnQueryTextListener(searchListener);
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The permission asked before playback: a grant resumes play and a denial clears the error
        // state.
        if (requestCode == REQUEST_CODE_REQUEST_EXTERNAL_STORAGE_FOR_MEDIA) {
            if (permissions.length > 0 && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mediaCallback.play();
                } else {
                    setNavigationLocked(false);
                }
            }
        } else if (requestCode == REQUEST_CODE_REQUEST_EXTERNAL_STORAGE) {
            // broad import permission
            if (permissions.length > 0 && grantResults.length > 0) {
                // The broad permission asked on resume: a grant starts a library scan.
                Context ctx = getApplicationContext();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaLibraryService.controller.requestScan(ctx, true);
                } else {
                    // PERMISSION_DENIED
                    boolean deniedForever = !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // The first non-permanent denial explains and then re-asks through
                    // StoragePermissionDialog; later ones re-ask straight away.
                    String pref = "StoragePermissionAgain";
                    if (deniedForever || !AppPreferences.getBoolean(ctx, pref, false)) {
                        String message = ctx.getString(deniedForever ? R.string.storage_permission_import_error : R.string.storage_permission_import_info, ctx.getString(R.string.app_name));
                        // A permanent denial points to the app's settings instead.
                        AlertDialogFragment dialog = deniedForever ? new AppSettingsDialog() : new StoragePermissionDialog();
                        dialog.setTitleId(R.string.storage_permission)
                                .setMessage(message)
                                .setPositiveButtonTextId(deniedForever ? R.string.open_settings : R.string.ok);
                        if (deniedForever)
                            dialog.setNegativeButtonTextId(R.string.dismiss);
                        dialog.show(getSupportFragmentManager(), "PermissionRequestDialog");
                        // StoragePermissionDenied stops onResume from asking again.
                        AppPreferences.putBoolean(ctx, deniedForever ? "StoragePermissionDenied" : pref, true);
                        // Even without local access, cloud accounts are scanned.
                        if (deniedForever && SettingsUtils.hasAnyCloudAccount(ctx)) {
                            MediaLibraryService.controller.requestScan(ctx, true);
                        }
                    } else {
                        // A repeated non-permanent denial after the explanation asks again at
                        // once.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_EXTERNAL_STORAGE);
                    }
                }
                // Stored so onResume can detect a later grant made in settings.
                lastPermissionResult = grantResults[0];
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Before API 21 no insets listener runs, so the spacer is set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            updateTopSpacer();
    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Downloads update the drawer only while resumed.
        DownloadService.addListener(downloadListener);

        updateNavigationDrawer();

        Context context = getApplicationContext();
        // Refreshed from the theme setting each time the screen resumes.
        isAdFree = SettingsUtils.isDarkTheme(context);
        // A purchase made elsewhere removes the banner on return.
        if (bannerText != null && PremiumUtils.hasAnyPurchase(context)) {
            ((ViewGroup) bannerText.getParent()).removeView(bannerText);
            View nav = navigationView.findViewById(com.google.android.material.R.id.design_navigation_view);
            DimensionUtils.setPaddingTop(nav, 0);
            bannerText = null;
        }
        // The equalizer icon shows whether the effect equalizer is on.
        if (equalizerButton != null) {
            equalizerButton.setImageLevel(SettingsUtils.isSuperSoundEqEnabled(context) ? 1 : 0);
        }
        // Observing on every resume; connectionObserver wires the session when it reports
        // connected.
        if (allowsMiniPlayer())
            MediaSessionConnection.Companion.getInstance(this).getConnected().observe(this, connectionObserver);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Shortcut and notification actions open the sheet once; the action is reset so a later
        // resume does not repeat it.
        if ("com.valreVel.cloudPlayer.PUI".equals(action) || "com.valreVel.cloudPlayer.UP_NEXT".equals(action)) {
            intent.setAction(Intent.ACTION_MAIN);
            // Before the connection the action waits in pendingAction.
            if (mediaController == null) {
                pendingAction = action;
            } else if (mediaController.getMetadata() != null) {
                setBottomSheetVisible(true);
                applyBottomSheetExpansion(true, false);
                // Only UP_NEXT with an ArrayPlayQueue also opens the queue list.
                openNowPlaying("com.valreVel.cloudPlayer.UP_NEXT".equals(action) && (playerService.getPlayQueue() instanceof ArrayPlayQueue), false);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Asks only when not permanently denied, no permission dialog is showing, and no
                // request was made yet in this process.
                if (!AppPreferences.getBoolean(context, "StoragePermissionDenied", false)
                        && getSupportFragmentManager().findFragmentByTag("PermissionRequestDialog") == null
                        && !drawerEnabled) {
                    drawerEnabled = true;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_EXTERNAL_STORAGE);
                }
            } else {
                // With storage available, the license listener is registered.
                onStorageReady();

                // A permission that was denied before and is granted now triggers a rescan.
                if (lastPermissionResult != null && lastPermissionResult == PackageManager.PERMISSION_DENIED) {
                    MediaLibraryService.controller.requestScan(context, true);
                }
            }
            lastPermissionResult = permissionCheck;
        } else {
            onStorageReady();
        }
        // The consent form takes priority; debug builds that are not release builds and have no
        // purchase may get a rewarded-ad offer instead.
        if (shouldShowConsent(context))
            showConsentForm(false);
        else if (App.IS_DEBUG && !App.IS_RELEASE && !PremiumUtils.hasAnyPurchase(context)) {
            if (PremiumUtils.shouldShowRewardedAdPrompt(context)) {
                loadRewardedAd(false);
            } else if (PremiumUtils.shouldShowRewardExpiredPrompt(context)) {
                loadRewardedAd(true);
            }
        }
        // Code 28 publishes the launcher shortcuts a second after resuming.
        postToMainDelayed(28, 1000L);
    }


    @Override
    public void onStart() {
        super.onStart();
        if (allowsMiniPlayer()) {
            // Restarts the position refresh if something is playing.
            registerMediaCallbacks();
            if (airPlayController != null) {
                // Flag 4 (CALLBACK_FLAG_REQUEST_DISCOVERY) keeps route discovery going while
                // started, and the currently selected route is applied at once.
                airPlayController.addCallback(castRouteSelector, airPlayListener, 4);
                applyMediaRoute(airPlayController.updateSelectedRoute(castRouteSelector));
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (allowsMiniPlayer()) {
            // Stops the position refresh and route events while not visible.
            mainHandler.removeMessages(3);
            if (airPlayController != null)
                airPlayController.removeCallback(airPlayListener);
        }
    }


    /**
     * Any button marks the dialog as shown so onPostResume does not repeat it; button 1 starts the
     * default purchase.
     */
    public static class TrialExpiredDialog extends AlertDialogFragment {
        @Override
        public void onButtonClick(int button) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            AppPreferences.putBoolean(activity, "TrialExpiredDisplayed", true);
            if (button == 1)
                activity.queryInAppSku(PremiumUtils.defaultSku);
        }

        /**
         * Checked by onPostResume before showing the dialog again.
         */
        public static boolean isTrialExpiredDisplayed(Context ctx) {
            return AppPreferences.getBoolean(ctx, "TrialExpiredDisplayed", false);
        }
    }

    public boolean stateFlag = false;


    /**
     * Finds and wires every player-sheet view: the bar, artwork strip, controls, seek bar and
     * reorderable queue list.
     */
    public final void bindPlayerViews() {
        final Context context = getApplicationContext();
        final Resources resources = getResources();
        bottomSheetContainer = findViewById(R.id.player_sheet);
        // Layouts without a sheet, or screens that disallow the mini player, end up with no sheet
        // at all.
        if (bottomSheetContainer == null) {
            return; // no player sheet in this layout
        } else if (!allowsMiniPlayer()) {
            ((ViewGroup) bottomSheetContainer.getParent()).removeView(bottomSheetContainer);
            bottomSheetContainer = null;
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An empty outline means the sheet casts no elevation shadow.
            bottomSheetContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setEmpty();
                }
            });
        }

        // consumes touches so they don't reach the views below
        final View.OnTouchListener touchBlocker = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        };

        // Touches on the sheet's background are consumed so they never reach the content below.
        bottomSheetContainer.setOnTouchListener(touchBlocker);

        ViewGroup.LayoutParams params = bottomSheetContainer.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            // The callback drives every slide effect and the expanded and collapsed handling.
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer);
            bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        }

        playerBar = bottomSheetContainer.findViewById(R.id.player_bar);

        if (bottomSheetBehavior != null) {
            // A bar tap expands a collapsed sheet and collapses an expanded one.
            playerBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int state = BasePlayerActivity.this.bottomSheetBehavior.getState();
                    // 4 = collapsed, 3 = expanded
                    if (state == 4)
                        BasePlayerActivity.this.bottomSheetBehavior.setState(3);
                    else if (state == 3) {
                        // While a queue row is being dragged or swiped the tap is ignored, so the
                        // sheet stays open.
                        if (BasePlayerActivity.this.mLastPosition != null)
                            return;
                        BasePlayerActivity.this.bottomSheetBehavior.setState(4);
                    }
                }
            });
        }

        // The bar's play button holds a PlayPauseDrawable drawn over the two queue icons, so the
        // same button can morph into the queue icon.
        albumArtImage = (ImageView) playerBar.findViewById(R.id.npbar_play_pause);
        Drawable[] layerDrawables = new Drawable[2];
        layerDrawables[0] = ContextCompat.getDrawable(context, R.drawable.ic_queue_music_black_36dp);
        layerDrawables[1] = ContextCompat.getDrawable(context, R.drawable.ic_queue_music_white_36dp);
        backgroundLayers = new LayerDrawable(layerDrawables);
        playPauseDrawable = new PlayPauseDrawable(
                resources,
                R.drawable.ic_play_pause_circle_outline_white_36dp,
                backgroundLayers);
        albumArtImage.setImageDrawable(playPauseDrawable);

        albumArtImage.setOnClickListener(mControlClickListener);
        albumArtView2 = (ImageView) playerBar.findViewById(R.id.npbar_more);
        albumArtDrawable = ContextCompat.getDrawable(context, R.drawable.ic_more_vert_white_36dp);
        // The "more" icon stacks a black and a white version; openNowPlaying fades the white one.
        albumArtView2.setImageDrawable(
                new LayerDrawable(
                        new Drawable[]{
                                ContextCompat.getDrawable(context, R.drawable.ic_more_vert_black_36dp),
                                albumArtDrawable
                        }));

        albumArtView2.setOnClickListener(mMenuClickListener);

        titleText = (TextView) playerBar.findViewById(R.id.npbar_title);
        // Selected text views scroll long titles as a marquee.
        titleText.setSelected(true);
        artistText = (TextView) playerBar.findViewById(R.id.npbar_artist);
        artistText.setSelected(true);
        bufferingView = playerBar.findViewById(R.id.npbar_buffering);

        queueView = (DTSlidingQueueView) bottomSheetContainer.findViewById(R.id.player_artwork);
        // The strip shows the default album art until a cover loads.
        queueView.setDefaultCover(ArtworkCache.getInstance(context).getDefaultAlbumArt());
        queueView.setDataSource(queueAdapter);
        queueView.setListener(queueListener);

        ratingBar = (RatingBar) bottomSheetContainer.findViewById(R.id.rating);
        if (ratingBar != null) {
            // The rating row starts with the user's saved visibility.
            boolean ratingVisible = AppPreferences.getBoolean(context, "RatingVisible", true);
            ((View) ratingBar.getParent()).setVisibility(ratingVisible ? View.VISIBLE : View.GONE);
            ratingBar.setOnRatingBarChangeListener(mRatingChangeListener);
        }

        titleView = (TextView) bottomSheetContainer.findViewById(R.id.title_artist);
        titleView2 = (TextView) bottomSheetContainer.findViewById(R.id.title);
        albumView = (TextView) bottomSheetContainer.findViewById(R.id.artist);
        currentTimeText = (TextView) bottomSheetContainer.findViewById(R.id.time_current);
        durationText = (TextView) bottomSheetContainer.findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setSelected(true);
        }
        if (titleView2 != null) {
            titleView2.setSelected(true);
        }
        if (albumView != null) {
            albumView.setSelected(true);
        }
        // The seek bar is required in every sheet layout.
        seekBar = (DTSeekBar) bottomSheetContainer.findViewById(R.id.time_progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        ViewGroup primaryControls = (ViewGroup) bottomSheetContainer.findViewById(R.id.primary_controls);
        if (primaryControls != null) {
            repeatButton = primaryControls.findViewById(R.id.button_repeat);
            albumArtView = primaryControls.findViewById(R.id.button_replay10);
            // nextButton is bound to button_prev and nextButton2 to button_next.
            nextButton = primaryControls.findViewById(R.id.button_prev);
            playPauseButton = primaryControls.findViewById(R.id.button_playpause);
            nextButton2 = primaryControls.findViewById(R.id.button_next);
            forward30Button = primaryControls.findViewById(R.id.button_forward30);
            shuffleButton = primaryControls.findViewById(R.id.button_shuffle);
            favoriteButton = primaryControls.findViewById(R.id.button_favorite);
            equalizerButton = primaryControls.findViewById(R.id.button_equalizer);

            // Every child of the row, including any unnamed one, gets the shared click handler.
            for (int i = 0; i < primaryControls.getChildCount(); ++i) {
                primaryControls.getChildAt(i).setOnClickListener(mControlClickListener);
            }
        }

        ViewGroup secondaryControls = (ViewGroup) bottomSheetContainer.findViewById(R.id.secondary_controls);
        if (secondaryControls != null) {
            // The cast button matches the same routes as the menu's route item.
            castButton = secondaryControls.findViewById(R.id.button_cast);
            if (castButton != null)
                castButton.setRouteSelector(castRouteSelector);
            equalizerButton2 = secondaryControls.findViewById(R.id.button_speed);
            if (equalizerButton2 != null) {
                // The speed button draws its rate as text through a SpeedTextDrawable.
                bottomSheet = new SpeedTextDrawable(equalizerButton2.getContext(),
                        R.dimen.speed_text_size,
                        R.color.speed_text_color);
                equalizerButton2.setImageDrawable(bottomSheet);
            }
            queueContainer = secondaryControls.findViewById(R.id.button_share);
            // These replace the primary-row favourite and equalizer fields when the secondary row
            // is present.
            favoriteButton = secondaryControls.findViewById(R.id.button_favorite);
            equalizerButton = secondaryControls.findViewById(R.id.button_equalizer);
            favoriteButton2 = secondaryControls.findViewById(R.id.button_skipsilence);

            for (int i = 0; i < secondaryControls.getChildCount(); ++i) {
                secondaryControls.getChildAt(i).setOnClickListener(mControlClickListener);
            }
        }

        emptyQueueView = bottomSheetContainer.findViewById(R.id.
                play_queue_container);
        // The queue panel also consumes touches, so taps do not fall through to the artwork behind
        // it.
        emptyQueueView.setOnTouchListener(touchBlocker);
        loadingView = emptyQueueView.findViewById(R.id.play_queue_title);

        // The list is looked up from the whole activity, not just the sheet.
        queueRecyclerView = findViewById(R.id.play_queue_recyclerview);
        Context C = queueRecyclerView.getContext();
        queueRecyclerView.addItemDecoration(new QueueItemDecoration(C));
        // Fixed size lets the list skip re-measuring when its contents change.
        queueRecyclerView.setHasFixedSize(true);
        queueRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // drag up/down to reorder, swipe to the end to remove
        final ItemTouchHelper.SimpleCallback simpleItemTouchHelperCallback =
                new ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.UP |
                        ItemTouchHelper.DOWN,
                        ItemTouchHelper.END) {
                    // A drag moves the item in the service's queue; the adapter follows from its
                    // queue.
                    @Override
                    public boolean onMove(RecyclerView recyclerView,
                                     RecyclerView.ViewHolder viewHolder,
                                     RecyclerView.ViewHolder target) {
                        ((ArrayPlayQueue) BasePlayerActivity.this.playerService.getPlayQueue())
                                .moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        return true;
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                        // The idle state is skipped here. The end of a drag is handled in clearView, which
                        // clears the recorded state.
                        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                            if (holder instanceof ItemTouchViewHolder)
                                ((ItemTouchViewHolder) holder).onItemSelected();
                            BasePlayerActivity.setLastPosition(BasePlayerActivity.this, actionState);
                        }
                        super.onSelectedChanged(holder, actionState);
                    }

                    // Swiping towards the end removes the item from the queue.
                    @Override
                    public void onSwiped(final RecyclerView.ViewHolder holder, int direction) {
                        ((ArrayPlayQueue) BasePlayerActivity.this.playerService.getPlayQueue())
                                .removeItem(holder.getAdapterPosition());
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        super.clearView(recyclerView, viewHolder);
                        if (viewHolder instanceof ItemTouchViewHolder)
                            ((ItemTouchViewHolder) viewHolder).onItemClear();
                        // The drag or swipe has ended, so the bar tap may collapse the sheet
                        // again.
                        BasePlayerActivity.setLastPosition(BasePlayerActivity.this, null);
                    }
                };

        itemTouchHelper = new ItemTouchHelper(simpleItemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(queueRecyclerView);

        // Drag handles in the rows start a drag through the shared touch helper.
        final StartDragListener clickListener = new StartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                BasePlayerActivity.getItemTouchHelper(BasePlayerActivity.this).startDrag(viewHolder);
            }
        };

        playQueueAdapter = new ArrayPlayQueue.QueueAdapter(context, clickListener);
        queueRecyclerView.setAdapter(playQueueAdapter);

        final FastScroller fastScroller = (FastScroller) emptyQueueView.findViewById(R.id.
                play_queue_fast_scroller);
        // The fast scroller tracks the queue list.
        fastScroller.setRecyclerView(queueRecyclerView);

        // A sheet restored as expanded replays the expanded state and shows the bar.
        if (isBottomSheetExpanded()) {
            bottomSheetCallback.onStateChanged(bottomSheetContainer, 3);
            setBottomSheetVisible(true);
        }
    }


    /**
     * Visible only when the sheet exists and is VISIBLE.
     */
    public boolean isPlayerSheetVisible() {
        return (bottomSheetContainer != null) && (bottomSheetContainer.getVisibility() == View.VISIBLE);
    }

    /** Set while the player bar is hidden because the search field has focus. */
    public boolean playerHiddenForSearch = false;

    /** Set while the connected session has metadata to show. */
    public boolean hasMetadata = false;

    /** The right system inset: the width of the filler item of the selection action mode. */
    public int queuePosition = 0;

    /** The player bar gives way to the keyboard while the search field has focus. */
    public boolean hidesPlayerOnSearch() {
        return allowsMiniPlayer();
    }

    /** Here a submitted query stays in the field as a filter; a screen that hands it on elsewhere says true. */
    public boolean isSearchCommitted() {
        return false;
    }


    public final boolean shouldShowInterstitial(Context context) {
        if (PremiumUtils.isAdFree(context)) {
            return false;
        }

        // Debug builds show interstitials only on the radio and podcast-episode screens.
        if (App.IS_DEBUG &&
                !(this instanceof RadioActivity) &&
                !(this instanceof PodcastEpisodesActivity))
        {
            return false;
        }

        // Release builds with a purchase show them only on the radio screen.
        if (!App.IS_DEBUG && PremiumUtils.hasPurchase(context)) {
            if (!(this instanceof RadioActivity)) {
                return false;
            }
        }

        String firstSeenKey = getInterstitialAdKey();
        // If first time, start counter
        long lastSeenTime =
                AppPreferences.getLong(context, firstSeenKey, 0L);
        // The first check records the time and returns false; shows start after a full day.
        if (lastSeenTime == 0) {
            lastSeenTime = System.currentTimeMillis();
            AppPreferences.putLong(context, firstSeenKey, lastSeenTime);
        }

        // only after more than one full day since first seen
        return ((System.currentTimeMillis() - lastSeenTime) > 24 * 60 * 60 * 1000);
    }


    /**
     * Includes downloads: these screens open over the current one instead of replacing it.
     */
    public final boolean isSettingsOrUpgradeItem(int itemId) {
        return (itemId == R.id.nav_settings) ||
                (itemId == R.id.nav_upgrade) ||
                (itemId == R.id.nav_downloads);
    }


    public final boolean shouldShowCloudPrompt(Context context) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() != null)
            return false; // authenticated
        // Answers true at most once: the key is set before returning.
        if (AppPreferences.getBoolean(context,
                cloudPlaylistsPromptedKey, false))
            return false;
        AppPreferences.putBoolean(context, cloudPlaylistsPromptedKey, true);
        return true;
    }


    public final boolean isPlayQueueVisible() {
        return (emptyQueueView != null) && (emptyQueueView.getVisibility() == View.VISIBLE);
    }


    public final boolean shouldShowRateAppPrompt(Context context) {

        // A rate dialog already showing blocks another.
        if (getSupportFragmentManager().findFragmentByTag("RateAppDialog") != null) {
            return false; // dialog already shown
        }

        // After an upgrade the prompt waits a day (86 400 000 ms); otherwise a week from the first
        // launch (604 800 000 ms).
        if (AppPreferences.contains(context, "LastUpgradeTime")) {
            long currentTime = System.currentTimeMillis();
            long firstStart =
                    AppPreferences.getLong(context, "LastUpgradeTime", currentTime);
            if ((currentTime - firstStart) < 86400000L) {
                return false; // less than one day since last upgrade
            }
        } else if ((System.currentTimeMillis() -
                DebugFlags.getFirstLaunchTime(context)) < 604800000L) {
            return false; // less than one week
        }

        // only show prompt if not previously prompted
        return !AppPreferences.getBoolean(context, "RatePromptDisplayed", false);
    }


    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        // The colour is read before the mode changes it, so a transparent bar can be replaced.
        final int currentColor = getCurrentColor();
        // Wraps the caller's callback to add theming, the filler item and the bookkeeping of
        // actionMode.
        return super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // When the caller refuses, nothing else is changed.
                if (!callback.onCreateActionMode(mode, menu))
                    return false;

                // use the current color only if fully opaque
                int statusBarColor = Color.alpha(currentColor) == 0xff ?
                        currentColor : Color.BLACK;
                // An opaque current colour is kept; a translucent one becomes black.
                setStatusBarColor2(statusBarColor);

                // The shared multi-select items are added to every mode.
                mode.getMenuInflater().inflate(R.menu.multi_select, menu);
                final int[] iconIds = {
                        R.id.menu_select_all,
                        R.id.menu_delete,
                        R.id.menu_add_to,
                };

                // The select-all, delete and add-to icons take the toolbar tint.
                for (int i : iconIds) {
                    final MenuItem item = menu.findItem(i);
                    if (item != null) {
                        item.setIcon(tintDrawable(item.getIcon()));
                    }
                }
                // The filler item is as wide as the right inset, so the items are not hidden under
                // a side navigation bar; without an inset it is removed.
                if (BasePlayerActivity.this.queuePosition > 0) {
                    // fill out width
                    final View fillerView = MenuItemCompat.getActionView(
                            menu.findItem(R.id.menu_filler));
                    final ViewGroup.LayoutParams params = fillerView.getLayoutParams();
                    params.width = BasePlayerActivity.this.queuePosition;
                    fillerView.setLayoutParams(params);
                } else {
                    menu.removeItem(R.id.menu_filler);
                }

                // Search focus is cleared so the keyboard closes for the selection.
                if ((BasePlayerActivity.this.searchMenuItem != null) &&
                        (MenuItemCompat.isActionViewExpanded(BasePlayerActivity.this.searchMenuItem))) {
                    ((SearchView) MenuItemCompat.getActionView(
                            BasePlayerActivity.this.searchMenuItem)).clearFocus();
                }

                // The route button is hidden while selecting and shown again on destroy.
                if (BasePlayerActivity.this.mediaRouteMenuItem != null) {
                    BasePlayerActivity.this.mediaRouteMenuItem.setVisible(false);
                }

                // Recorded so other code can finish this mode.
                BasePlayerActivity.setActionMode(BasePlayerActivity.this, mode);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // The selection bar's background shape gets the theme colour, and its close icon
                // and title the icon colour.
                final View view = findViewById(androidx.appcompat.R.id.action_mode_bar);
                if (view != null) {
                    Drawable drawable = view.getBackground();
                    if (drawable instanceof LayerDrawable) {
                        LayerDrawable layers = (LayerDrawable) drawable;
                        if (layers.getNumberOfLayers() > 0) {
                            Drawable background = layers.getDrawable(0);
                            if (background instanceof GradientDrawable) {
                                int primaryColor = getThemePrimaryColor();
                                ((GradientDrawable) background).setColor(primaryColor);
                                background.clearColorFilter();
                            }
                        }
                    }

                    final int color = getToolbarIconColor();
                    final Runnable colorSetter = new Runnable() {
                        @Override
                        public void run() {
                            View closeButton = view.findViewById(
                                    androidx.appcompat.R.id.action_mode_close_button);
                            if (closeButton instanceof ImageView) {
                                Drawable closeIcon = ((ImageView) closeButton).getDrawable();
                                if (closeIcon != null) {
                                    DrawableCompat.setTint(DrawableCompat.wrap(closeIcon), color);
                                }
                            }
                        }
                    };
                    // The close button may not exist yet, so the tint is posted until the view has
                    // it.
                    final View closeButton = view.findViewById(
                            androidx.appcompat.R.id.action_mode_close_button);
                    if (closeButton != null) /* sometimes doesn't exist yet */
                        colorSetter.run();
                    else view.post(colorSetter);

                    View title = view.findViewById(androidx.appcompat.R.id.action_bar_title);
                    if (title instanceof TextView) {
                        ((TextView) title).setTextColor(color);
                    }
                }

                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);

                // Code 22 sets the status bar back to 0 after 500 ms, once the mode's exit is
                // under way.
                postMessageDelayedFlagged(22,
                        0, false, 500L);
                if (BasePlayerActivity.this.mediaRouteMenuItem != null) {
                    BasePlayerActivity.this.mediaRouteMenuItem.setVisible(true);
                }

                // Cleared last, after the caller's cleanup.
                BasePlayerActivity.setActionMode(BasePlayerActivity.this, null);
            }
        });
    }


    public boolean permissionPending = false;


    public TextView subtitleView = null;


    public ImageView artworkView = null;


    /**
     * Loaded by loadRewardedAd and shown by grantRewardUnlock.
     */
    public RewardedAd rewardedAd = null;


    /**
     * Offer shown after a reward expires. Any outcome records it; button 0 watches another ad and
     * button 1 buys.
     */
    public static class ConfirmActionDialogFragment extends AlertDialogFragment {
        @Override
        public void onButtonClick(int button) {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            PremiumUtils.markRewardExpiredPrompt(activity);
            switch (button) {
                case 0:
                    activity.refreshAfterPurchase(activity);
                    break;
                case 1:
                    activity.queryInAppSku(PremiumUtils.defaultSku);
                    break;
            }
        }

        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity != null)
                PremiumUtils.markRewardExpiredPrompt(activity);
        }
    };


    public final void loadRewardedAd(final boolean rewardExpired) {
        // An old ad is dropped so only a freshly loaded one can be shown.
        rewardedAd = null;
        RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@androidx.annotation.NonNull RewardedAd rewardedAd) {
                BasePlayerActivity.this.rewardedAd = rewardedAd;
                // Which dialog appears depends on whether this load follows an expired reward.
                if (rewardExpired)
                    new ConfirmActionDialogFragment().setMessageId(R.string.reward_expired)
                            .setPositiveButtonTextId(R.string.upgrade)
                            .setNegativeButtonTextId(R.string.watch_ad)
                            .show(getSupportFragmentManager(), "RewardExpiredDialog");
                else
                    new ConfirmDialog().setMessageId(R.string.rewarded_ad_message)
                            .setPositiveButtonTextId(R.string.try_for_free)
                            .show(getSupportFragmentManager(), "RewardedAdDialog");
            }
        };
        RewardedAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(), rewardedAdLoadCallback);
    }


    /**
     * The PIN variant of AirPlayCodeDialog; after a wrong PIN the message shows in red.
     */
    public final void showAirPlayCodeDialog(MediaRouter.RouteInfo route, boolean showError) {
        AlertDialogFragment dialog = new AirPlayCodeDialog().setTitleId(R.string.airplay_code)
            .setCustomView(R.layout.dialog_pincode)
            .setNegativeButtonTextId(R.string.cancel);
        if (showError)
            dialog.setMessageId(R.string.incorrect_code)
                .setMessageColor(Color.RED);
        else
            dialog.setMessage(getApplicationContext().getString(R.string.airplay_code_message, route.getName()));
        dialog.show(getSupportFragmentManager(), "AirPlayCodeDialog");
    }


    public final void showAirPlayErrorDialog(MediaRouter.RouteInfo route, Throwable t) {
        // The route is unselected (reason 0) before the dialog is shown, so playback is already
        // off the failed route while the error is displayed.
        airPlayController.unselect(0);
        final Context context = getApplicationContext();
        new AlertDialogFragment().setTitleId(R.string.airplay_error)
                .setMessage(context.getString(R.string.airplay_error_message, route.getName(), t.getMessage()))
                .setPositiveButtonTextId(R.string.ok)
                .show(getSupportFragmentManager(), "AirPlayErrorDialog");
    }


    /**
     * Applies a route from the route callback through applyMediaRoute.
     */
    public static void selectRoute(BasePlayerActivity activity, MediaRouter.RouteInfo route) {
        activity.applyMediaRoute(route);
    }


    /**
     * Runs the battery check before applying a paired route.
     */
    public static void forwardCurrentItem(BasePlayerActivity activity, MediaRouter.RouteInfo route) {
        activity.checkBatteryOptimization(route);
    }


    /**
     * Lets the route callback start the access check.
     */
    public static void forwardItemState(BasePlayerActivity activity, MediaRouter.RouteInfo route, boolean incorrectPassword) {
        activity.checkRouteAccess(route, incorrectPassword);
    }


    /**
     * Lets the route callback show a connection error.
     */
    public static void forwardItemError(BasePlayerActivity activity, MediaRouter.RouteInfo route, Throwable t) {
        activity.showAirPlayErrorDialog(route, t);
    }


    /**
     * Pairs the selected route with the entered code; callbacks run on the main thread.
     */
    public void startAirPlayPlayback(final String input) {
        final MediaRouter.RouteInfo route = airPlayController.getSelectedRoute();

        final BasePlayerActivity activity = this;
        Futures.addCallback(((AirTunesProvider) route.getProvider().getProviderInstance()).pairWithPin(route, input), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                // After pairing, the route is applied through the battery check.
                forwardCurrentItem(activity, route);
            }

            @Override
            public void onFailure(Throwable t) {
                // An authentication failure asks for the code again; any other failure shows the
                // error.
                if (!(t instanceof RTSPClient.AuthRequiredException)) {
                    RouteLog.e("BasePlayerActivity", "t4 error", t);
                    activity.showAirPlayErrorDialog(route, t);
                } else {
                    activity.showAirPlayCodeDialog(route, true);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }


    /**
     * Shown through code 24 after a refused license check.
     */
    public final void showLicenseErrorDialog() {
        AlertDialogFragment upgradeDialog = new LicenseErrorDialog();
        upgradeDialog.setTitleId(R.string.license_error_title)
                .setMessageId(R.string.license_error_message)
                .setPositiveButtonTextId(R.string.open_play_store)
                .setNegativeButtonTextId(R.string.dismiss);
        upgradeDialog.show(getSupportFragmentManager(), "LicenseErrorDialog");
    }


    public final void grantRewardUnlock() {
        // Does nothing when no rewarded ad is loaded.
        if (rewardedAd != null) {
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@androidx.annotation.NonNull final RewardItem rewardItem) {
                    RouteLog.d("BasePlayerActivity", "onUserEarnedReward: type=" + rewardItem.getType() +
                            ", amount=" + rewardItem.getAmount());
                    final Context context = getApplicationContext();

                    // The reward extends access, then restarts sync and the artwork refresh when
                    // those features apply.
                    PremiumUtils.extendReward(context);
                    if (SettingsUtils.isAirSyncEnabled(context))
                        SyncService.startSyncService(context);
                    if (PremiumUtils.hasMusicLoverAccess(context))
                        ArtworkService.Companion.refreshArtwork(context);

                    Toast toast = Toast.makeText(context, R.string.reward_unlocked, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }


    public void addToPlaylistAsync(final long playlistId, final String playlistName, final Long[] itemIds) {
        // The selection mode is closed before the background work starts.
        if (actionMode != null)
            actionMode.finish();
        // Only the latest add request stays queued; case 11 adds the songs and reports the count.
        backgroundHandler.removeMessages(11);
        Message message = backgroundHandler.obtainMessage(11);
        Object[] args = new Object[3];
        args[0] = playlistId;
        args[1] = playlistName;
        args[2] = itemIds;
        message.obj = new Pair<>(new WeakReference<>(this), args);
        backgroundHandler.sendMessage(message);
    }


    /**
     * Lets the user pick an existing playlist, or goes straight to a new one when there are none.
     */
    public void showAddToPlaylistDialog(HashMap<Long, String> plMap,
                                        final Long[] itemIds) {
        // A null or empty map goes directly to the new-playlist dialog.
        final int numPlaylists = plMap == null ? 0 : plMap.size();
        if (numPlaylists == 0) {
            showNewPlaylistDialog(itemIds);
            return;
        }
        Long[] playlistIds = new Long[numPlaylists];
        String[] playlistNames = new String[numPlaylists];
        int idx = 0;
        // Ids and names are filled in one pass, so row i of the dialog matches playlistIds[i].
        Iterator<Long> it = plMap.keySet().iterator();
        while (it.hasNext()) {
            playlistIds[idx] = it.next();
            playlistNames[idx] = plMap.get(playlistIds[idx]);
            ++idx;
        }
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle args = new Bundle();
        args.putSerializable("itemIds", itemIds);
        args.putSerializable("playlistIds", playlistIds);
        dialog.setArguments(args);
        dialog.setTitleId(R.string.add_to_playlist)
                .setItems(playlistNames)
                .setPositiveButtonTextId(R.string.new_playlist)
                .setNegativeButtonTextId(R.string.cancel);
        dialog.show(getSupportFragmentManager(), "AddToPlaylistDialog");
    }


    // Asks the media store for delete consent, or asks for folder access when there are no URIs.
    public final void deleteItems(final DeleteInfo deleteInfo, ArrayList<Uri> uris) {
        // On API 29+ the media store shows its own delete consent; without URIs, folder access is
        // asked instead.
        if (!uris.isEmpty()) {
            // Kept before launching, so the 4913 result can post the retry.
            mPendingRequest = deleteInfo;
            try {
                ContentResolver contentResolver = getContentResolver();
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(contentResolver, uris);
                startIntentSenderForResult(pendingIntent.getIntentSender(), 4913, null, 0, 0, 0);
            } catch (Exception e) {
                RouteLog.e("BasePlayerActivity", "error launching delete request", e);
                // When the request cannot start, the pending delete is dropped.
                mPendingRequest = null;
            }
        } else {
            Bundle args = new Bundle();
            args.putSerializable("deleteInfo", deleteInfo);
            DeleteFolderDialog dialog = new DeleteFolderDialog();
            dialog.setArguments(args);
            dialog.setTitleId(R.string.permission_required)
                    .setMessageId(R.string.delete_permission_message)
                    .setPositiveButtonTextId(R.string.browse)
                    .setNegativeButtonTextId(R.string.cancel);
            dialog.show(getSupportFragmentManager(), "DeletePermissionDialog");
        }
    }


    /**
     * Shows a long toast by default.
     */
    public void showSongCountToast(int stringId, int count) {
        showSongCountToast(stringId, count, true);
    }


    /**
     * Handles both grid menus: the player menu for the current track and the options menu for a
     * library row.
     */
    @Override
    public boolean onMenuItemClick(GridMenuDialog menu, MenuItem item) {
        final Context context = getApplicationContext();

        switch (menu.getMenuRes()) {
            case R.menu.player:
                MediaItem2 item2;
                // The item captured when the menu opened wins over the track playing now.
                if (currentMenuItem != null)
                    item2 = currentMenuItem;
                else
                    item2 = playerService.getCurrentMediaItem();
                Long[] itemIds;

                switch (item.getItemId()) {
                    case R.id.menu_add_to_playlist:
                    case R.id.menu_set_as_ringtone:
                        itemIds = new Long[1];
                        itemIds[0] = (Long) item2.id;
                        onMediaCommand(NGMediaStore.Media.CONTENT_URI, itemIds, item.getItemId());
                        break;
                    // A null queue clears the service's queue.
                    case R.id.menu_clear_play_queue:
                        playQueueWhenReady(null, false);
                        break;
                    case R.id.menu_sleep_timer:
                        final boolean hasPremiumOrAdFill = PremiumUtils.hasPremiumOrAdFill(context);
                        // The picker runs 1..120 minutes starting at 15; without premium its
                        // layout and button offer the upgrade.
                        new SleepTimerDialog().setTitleId(R.string.sleep_timer)
                                .setNumberPicker(hasPremiumOrAdFill ? R.layout.dialog_number_picker:
                                        R.layout.dialog_sleep_upgrade, 1, 120, 15,
                                        new AlertDialogFragment.ContextNumberFormatter() {
                                            @Override
                                            public String format(int number) {
                                                Resources r = this.context.getResources();
                                                return r.getQuantityString(R.plurals.Nminutes, number, number);
                                            }
                                        })
                                .setPositiveButtonTextId(hasPremiumOrAdFill ? R.string.set_timer:R.string.upgrade)
                                .setNegativeButtonTextId(R.string.cancel)
                                .show(getSupportFragmentManager(), "SleepTimerDialog");
                        break;
                    // Code 19 first collects the queue's library ids, then opens the new-playlist
                    // dialog with them.
                    case R.id.menu_save_play_queue:
                        postMessageFlagged(19, playerService.getPlayQueue(), true);
                        break;
                    // Artist and album go through the two-step lookup before the screen opens.
                    case R.id.menu_browse_artist:
                        notifyMetadataChanged(item2.getMetadata());
                        break;
                    case R.id.menu_browse_album:
                        notifyItemChanged(item2.getMetadata());
                        break;
                    case R.id.menu_equalizer:
                        startActivity(new Intent(context, EqualizerActivity.class));
                        break;
                    case R.id.menu_delete:
                        itemIds = new Long[1];
                        itemIds[0] = (Long)item2.id;
                        onDeleteSelection(NGMediaStore.Media.CONTENT_URI, itemIds, false);
                        break;
                    case R.id.menu_supersound:
                        showSuperSoundMenu();
                        break;
                    default:
                        RouteLog.d("BasePlayerActivity", "onMenuItemClick unhandled: " + item.getTitle());
                        break;
                }

                // Cleared after every player-menu action.
                currentMenuItem = null;
                break;
            case R.menu.item_option:
                // The extras were stored by showItemOptionsMenu.
                final Bundle bundle = menu.getExtras();
                int flags = bundle.getInt("flags");
                long itemId = bundle.getLong("itemId");
                String title = bundle.getString("tilte");
                Uri mediaUri = bundle.getParcelable("contentUri");
                switch (item.getItemId()) {
                    case R.id.menu_play_audio_only:
                    case R.id.menu_add_to_new_queue:
                    case R.id.menu_add_to_queue_next:
                    case R.id.menu_add_to_queue:
                        // Songs and videos check data use first; on success the case falls through
                        // to onMediaCommand.
                        if (NGMediaStore.Media.CONTENT_URI.equals(mediaUri) ||
                                NGMediaStore.Video.CONTENT_URI.equals(mediaUri)) {
                            if (!checkPlaybackDataUse(flags))
                                return true;
                        }
                    case R.id.menu_edit_artwork:
                    case R.id.menu_add_to_playlist:
                    case R.id.menu_set_as_ringtone:
                    case R.id.menu_edit_metadata:
                        itemIds = new Long[1];
                        itemIds[0] = itemId;
                        this.onMediaCommand(mediaUri, itemIds, item.getItemId());
                        break;
                    // Delete and remove share the path; the id decides whether it is a playlist
                    // removal.
                    case R.id.menu_delete:
                    case R.id.menu_remove:
                        itemIds = new Long[1];
                        itemIds[0] = itemId;
                        onDeleteSelection(mediaUri, itemIds, item.getItemId() == R.id.menu_remove);
                        break;
                    case R.id.menu_rename:
                        showRenameDialog(mediaUri, itemId, title);
                        break;
                    case R.id.menu_view_songs:
                        onMediaSelected(mediaUri, itemId, title);
                        break;
                    case R.id.menu_ban_folder:
                        showBanFolderDialog(itemId);
                        break;
                    // Pins a launcher shortcut for the playlist, using its artwork when cached.
                    case R.id.menu_create_shortcut:
                        final LiveData<String> live = MediaDatabase.companion.getDatabase(context)
                                .getCollectionDao().observeArtworkPath(itemId);
                        live.observe(this, new Observer<String>() {
                            @Override
                            public void onChanged(String s) {
                                // The observer removes itself on the first value, so the shortcut
                                // is requested once.
                                live.removeObserver(this);
                                ArtworkCache.CachedBitmapDrawable bitmap =
                                        s != null ? ArtworkCache.peekInstance().getCached("file://" + s, 0) : null;
                                try {
                                    // A missing or uncached artwork falls back to a list icon.
                                    IconCompat icon = bitmap != null ?
                                        IconCompat.createWithBitmap(bitmap.getBitmap()) :
                                        IconCompat.createWithResource(context, R.drawable.ic_format_list_numbered_24dp);
                                    Intent myIntent = new Intent(context, PlaylistsActivity.class);
                                    myIntent.setAction(Intent.ACTION_MAIN);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PlaylistsActivity.Companion extras = PlaylistsActivity.Companion;
                                    myIntent.putExtra(extras.getItemIdExtra(), itemId);
                                    myIntent.putExtra(extras.getTitleExtra(), title);
                                    // Example: playlist 42 gets the shortcut id "Playlist-42", so
                                    // pinning it again updates the same shortcut.
                                    ShortcutInfoCompat.Builder badge = new ShortcutInfoCompat.Builder(context, String.format("Playlist-%d", itemId))
                                            .setShortLabel(title).setIntent(myIntent).setIcon(icon);
                                    ShortcutManagerCompat.requestPinShortcut(context, badge.build(), null);
                                } finally {
                                    // setLoaded(false) is called on the cached bitmap even when
                                    // building the shortcut failed.
                                    if (bitmap != null)
                                        bitmap.setLoaded(false);
                                }
                            }
                        });
                        break;
                    case R.id.menu_keep_offline:
                        // The click flips the current check state.
                        final boolean offline = !item.isChecked();
                        if (offline) {
                            // When the data-use setting blocks downloads now, the toast says the
                            // download is postponed.
                            Toast toast = !SettingsUtils.shouldUseArtworkCache(context) ?
                                Toast.makeText(context, R.string.keep_offline_postponed, Toast.LENGTH_LONG) :
                                Toast.makeText(context, R.string.downloading_dotdotdot, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        // Queues code 18 with the new offline state.
                        queueDeleteSelection(mediaUri, new Long[] { itemId }, offline);
                        break;
                    default:
                        RouteLog.d("BasePlayerActivity", "onMenuItemClick unhandled: " + item.getTitle());
                        break;
                }
                break;
            default:
                // unknown menu
                return false;
        }

        return true;
    }

    public boolean optionsMenuReady = false;

    public View queuePanel = null;

    public Drawable backgroundDrawable = null;

    public TextView albumText = null;

    public TextView timeText = null;


    /**
     * Dispatches every numbered message this class posts; codes it does not handle go to the
     * superclass.
     */
    @Override
    public boolean handleBillingMessage(Message msg) {
        Context context = getApplicationContext();
        switch (msg.what) {
            // Code 1: delayed navigation from selectNavigationItem.
            case 1:
                navigateToNavItem(msg.arg1);
                break;
            case 2:
                // Code 2: the buffering indicator replaces the artist line, only while collapsed.
                if (!isBottomSheetExpanded()) {
                    artistText.setVisibility(View.GONE);
                    bufferingView.setVisibility(View.VISIBLE);
                }
                break;
            // Code 3: one step of the position refresh loop.
            case 3:
                registerMediaCallbacks();
                break;
            case 4:
                loadArtwork((MediaItem2) msg.obj, msg.arg1);
                break;
            // Code 5: the delayed bar show or hide from scheduleUiUpdate.
            case 5:
                setPlayerBarVisible(msg.arg1 == 1, msg.arg2 == 1);
                break;
            case 6:
                // arg1 1 is the second phase: show the dialog with the resolved DeleteInfo.
                if (msg.arg1 == 1) {
                    showDeleteDialog((DeleteInfo) msg.obj);
                } else {
                    DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                    // Collections are expanded to song ids; song and video ids are used as they
                    // are.
                    if (!NGMediaStore.Media.CONTENT_URI.equals(deleteInfo.getUri()) && !NGMediaStore.Video.CONTENT_URI.equals(deleteInfo.getUri())) {
                        deleteInfo.mediaIds = resolveMediaIds(deleteInfo.getUri(), deleteInfo.itemIds);
                    } else {
                        deleteInfo.mediaIds = deleteInfo.itemIds;
                    }
                    // The dialog follows only when ids exist and every source type could be read.
                    if (deleteInfo.mediaIds != null && resolveSourceTypes(context, deleteInfo)) {
                        mainHandler.removeMessages(6);
                        Message msgCopy = mainHandler.obtainMessage(6);
                        msgCopy.obj = new Pair<>(new WeakReference<>(this), deleteInfo);
                        msgCopy.arg1 = 1;
                        mainHandler.sendMessage(msgCopy);
                    }
                }
                break;
            // Code 7: the confirmed delete.
            case 7:
                deleteMedia((DeleteInfo) msg.obj);
                break;
            case 8: {
                Pair<Uri, Long[]> pair = (Pair<Uri, Long[]>) msg.obj;
                // Code 8 ends when the URI is songs; otherwise the ids are resolved and posted as
                // songs.
                if (NGMediaStore.Media.CONTENT_URI.equals(pair.first)) {
                    onMediaCommand(pair.first, pair.second, msg.arg1);
                } else {
                    Long[] mediaIds = resolveMediaIds(pair.first, pair.second);
                    Pair<Uri, Long[]> msgCopyPair = new Pair<>(NGMediaStore.Media.CONTENT_URI, mediaIds);
                    mainHandler.removeMessages(8);
                    Message msgCopy = mainHandler.obtainMessage(8);
                    msgCopy.obj = new Pair<>(new WeakReference<>(this), msgCopyPair);
                    msgCopy.arg1 = msg.arg1;
                    mainHandler.sendMessage(msgCopy);
                }
                break;
            }
            // Code 9: create the playlist and report in a toast.
            case 9: {
                Pair<String, Object[]> pair = (Pair<String, Object[]>) msg.obj;
                int songsAdded = com.valreVel.providers.MediaStoreHelper.createPlaylist(context, pair.first, pair.second);
                String toastText = null;
                // More than 0: songs added; 0 with no ids: an empty playlist created; 0 with ids:
                // adding failed; below 0: creation failed.
                if (songsAdded > 0) {
                    toastText = getString(com.valreVel.androidPlayerPro.R.string.added_to_playlist, String.format(getResources().getQuantityString(com.valreVel.androidPlayerPro.R.plurals.Nsongs, songsAdded), songsAdded), pair.first);
                } else if (songsAdded == 0) {
                    if (pair.second == null) {
                        toastText = getString(com.valreVel.androidPlayerPro.R.string.created_new_playlist, pair.first);
                    } else {
                        toastText = getString(com.valreVel.androidPlayerPro.R.string.error_adding_to_playlist, pair.first);
                    }
                } else {
                    toastText = getString(com.valreVel.androidPlayerPro.R.string.error_creating_playlist, pair.first);
                }
                if (toastText != null) {
                    int duration = Toast.LENGTH_LONG;
                    Toast t = Toast.makeText(context, toastText, duration);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
                App.logEvent(context, "dt_playlist_created");
                break;
            }
            case 10:
                // arg1 1 is the second phase: show the picker with the loaded playlists.
                if (msg.arg1 == 1) {
                    Pair<HashMap<Long, String>, Long[]> pair = (Pair<HashMap<Long, String>, Long[]>) msg.obj;
                    showAddToPlaylistDialog(pair.first, pair.second);
                } else {
                    final Long[] itemIds = (Long[]) msg.obj;
                    // Loads only normal playlists, sorted in the default order.
                    HashMap<Long, String> playlists = EpisodeQuery.queryMap(context, NGMediaStore.Collection.CONTENT_URI, "Name", "Type=?", new String[] { String.valueOf(NGMediaStore.PlaylistType.Normal.getValue()) }, NGMediaStore.Collection.DEFAULT_SORT_ORDER);
                    mainHandler.removeMessages(10);
                    Message msgCopy = mainHandler.obtainMessage(10);
                    Pair<HashMap<Long, String>, Long[]> pair = new Pair<>(playlists, itemIds);
                    msgCopy.obj = new Pair<>(new WeakReference<>(this), pair);
                    msgCopy.arg1 = 1;
                    mainHandler.sendMessage(msgCopy);
                }
                break;
            // Code 11: add songs to the chosen playlist, toast, and log the count.
            case 11: {
                Object[] args = (Object[]) msg.obj;
                Long playlistId = (Long) args[0];
                Long[] itemIds = (Long[]) args[2];
                String playlistName = (String) args[1];
                int songsAdded = com.valreVel.providers.MediaStoreHelper.addToPlaylist(context, playlistId, itemIds);
                String toastText = null;
                if (songsAdded > 0) {
                    toastText = getString(com.valreVel.androidPlayerPro.R.string.added_to_playlist, String.format(getResources().getQuantityString(com.valreVel.androidPlayerPro.R.plurals.Nsongs, songsAdded), songsAdded), playlistName);
                } else {
                    toastText = getString(com.valreVel.androidPlayerPro.R.string.error_adding_to_playlist, playlistName);
                }
                int duration = Toast.LENGTH_LONG;
                Toast t = Toast.makeText(context, toastText, duration);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                Bundle bundle = new Bundle();
                bundle.putLong("value", itemIds.length);
                App.logEventWithParams(context, "dt_playlist_songs_added", bundle);
                break;
            }
            // Code 12: set the ringtone from an id or an item.
            case 12: {
                boolean rc = false;
                if (msg.obj instanceof Long) {
                    rc = com.valreVel.providers.MediaStoreHelper.setRingtone(context, ((Long) msg.obj).longValue());
                } else if (msg.obj instanceof MediaItem2) {
                    rc = com.valreVel.providers.MediaStoreHelper.setRingtoneFromItem(context, (MediaItem2) msg.obj);
                }
                Toast t = Toast.makeText(context, rc ? com.valreVel.androidPlayerPro.R.string.ringtone_success : com.valreVel.androidPlayerPro.R.string.ringtone_error, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                App.logEvent(context, "dt_ringtone_set");
                break;
            }
            // Code 13: an artist lookup by name, then opening the artist.
            case 13: {
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String artistName = metadata.getString("android.media.metadata.ARTIST");
                    if (artistName == null)
                        artistName = "<unknown>";
                    // A missing artist name is looked up as "<unknown>".
                    long artistId = EpisodeQuery.queryLong(context,
                            NGMediaStore.Artist.ALBUM_ARTISTS_URI, "_id",
                            "ArtistName=?", new String[]{artistName}, null, -1);
                    if (artistId != -1) {
                        notifyMetadataChanged(new Pair<>(artistId, artistName));
                    }
                } else {
                    Pair<Long, String> artist = (Pair<Long, String>) msg.obj;
                    openArtist(artist.first, artist.second);
                }
                break;
            }
            // Code 14: an album lookup by album and artist name, then opening the album.
            case 14: {
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String albumName = metadata.getString("android.media.metadata.ALBUM");
                    String artistName = metadata.getString("android.media.metadata.ALBUM_ARTIST");
                    if (albumName == null)
                        albumName = "<unknown>";
                    if (artistName == null)
                        artistName = "<unknown>";
                    long albumId = EpisodeQuery.queryLong(context,
                            NGMediaStore.Album.CONTENT_URI, "_id",
                            "AlbumName=? AND ArtistName=?", new String[]{albumName, artistName}, null, -1);
                    if (albumId != -1) {
                        notifyItemChanged(new Pair<>(albumId, albumName));
                    }
                } else {
                    Pair<Long, String> album = (Pair<Long, String>) msg.obj;
                    openAlbum(album.first, album.second, null);
                }
                break;
            }
            // Code 15: play the queue from the launch intent, if any.
            case 15: {
                PlayQueue playQueue = getQueueFromIntent();
                if (playQueue != null) {
                    playQueueOnService(playQueue, true);
                }
                break;
            }
            // Code 16: a delayed activity start; arg2 is the request code, and arg1 1 also
            // finishes this screen.
            case 16:
                if (msg.arg2 != 0) {
                    startActivityForResult((Intent) msg.obj, msg.arg2);
                } else {
                    startActivity((Intent) msg.obj);
                }
                if (msg.arg1 == 1) {
                    finish();
                }
                break;
            // Code 17: the shuffled-play request from playShuffled.
            case 17: {
                PlayRequest request = (PlayRequest) msg.obj;
                // Second pass: append the resolved songs and stop.
                if (request.extras != null) {
                    request.queue.appendItems(request.extras, NGMediaStore.Domain.class);
                    break;
                }
                request.extras = new ArrayList<Object>();
                // First pass starts at index 1, as the first collection is already playing.
                for (int i = 1; i < request.audioIds.length; i++) {
                    long itemId = request.audioIds[request.streamIds[i]];
                    ArrayList<Long> mediaIds = com.valreVel.providers.MediaStoreHelper.getMediaIds(context, itemId, request.streaming);
                    if (mediaIds == null) {
                        RouteLog.logError("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
                    } else {
                        request.extras.addAll((mediaIds));
                    }
                }
                // Posts the request again only when something was resolved.
                if (request.extras.size() > 0) {
                    sendPlayRequest(request);
                }
                break;
            }
            case 18: {
                Pair<Uri, Long[]> pair = (Pair<Uri, Long[]>) msg.obj;
                com.valreVel.providers.MediaStoreHelper.updateItems(context, pair.first, pair.second, msg.arg1 == 1);
                break;
            }
            // Code 19 runs twice: the queue becomes library ids, then the ids open the
            // new-playlist dialog.
            case 19:
                if (msg.obj instanceof ArrayPlayQueue) {
                    ArrayPlayQueue playQueue = (ArrayPlayQueue) msg.obj;
                    Object[] mediaIdsObj = playQueue.getItemsByDomain(NGMediaStore.Domain.class);
                    if (mediaIdsObj != null && mediaIdsObj.length > 0) {
                        Long[] mediaIds;
                        mediaIds = new Long[mediaIdsObj.length];
                        for (int i = 0; i < mediaIdsObj.length; i++) {
                            mediaIds[i] = (Long) mediaIdsObj[i];
                        }
                        postMessageFlagged(19, mediaIds, false);
                    }
                } else if (msg.obj instanceof Long[]) {
                    showNewPlaylistDialog((Long[]) msg.obj);
                }
                break;
            // Code 20: closes the selection mode after the metadata editor opened.
            case 20:
                if (actionMode != null) {
                    actionMode.finish();
                }
                break;
            // Code 21: ban the folder, delete its folder row, then delete its song rows in one
            // batch.
            case 21: {
                long folderId = (Long) msg.obj;
                com.valreVel.providers.MediaStoreHelper.banFolder(context, folderId);
                ContentResolver resolver = context.getContentResolver();
                resolver.delete(NGMediaStore.Folder.getFolderUri(folderId), null, null);
                ArrayList<Long> mediaIds = com.valreVel.providers.MediaStoreHelper.getMediaIds(context, folderId, NGMediaStore.Folder.CONTENT_URI);
                if (mediaIds != null && mediaIds.size() > 0) {
                    ArrayList<android.content.ContentProviderOperation> operations = new ArrayList<>();
                    for (Long mediaId : mediaIds) {
                        android.content.ContentProviderOperation operation = android.content.ContentProviderOperation.newDelete(NGMediaStore.Media.getMediaUriById(mediaId)).build();
                        operations.add(operation);
                    }
                    try {
                        resolver.applyBatch(com.valreVel.providers.NGMediaStore.authority, operations);
                    } catch (Exception e) {
                        RouteLog.logException("BasePlayerActivity", "ban folder applyBatch error", e);
                    }
                }
                break;
            }
            // Code 22: set the status-bar colour, used after a selection mode ends.
            case 22:
                setStatusBarColor2((Integer) msg.obj);
                break;
            // Code 23: show or hide the collected menu items around search.
            case 23:
                setMenuItemsVisible((Boolean) msg.obj);
                break;
            // Code 24: the license error dialog.
            case 24:
                showLicenseErrorDialog();
                break;
            // Code 25: start a queue once the service is ready.
            case 25:
                playQueueWhenReady((PlayQueue) msg.obj, msg.arg1 == 1);
                break;
            // Code 26: rename a row.
            case 26: {
                MediaRequest request = (MediaRequest) msg.obj;
                com.valreVel.providers.MediaStoreHelper.updateItemName(context, request.uri, request.id, request.name);
                break;
            }
            // Code 27: request delete consent or folder access.
            case 27: {
                Object[] args = (Object[]) msg.obj;
                deleteItems((DeleteInfo) args[0], (ArrayList<Uri>) args[1]);
                break;
            }
            // Code 28: publish launcher shortcuts.
            case 28:
                publishShortcuts();
                break;
            default:
                return super.handleBillingMessage(msg);
        }
        return true;
    }


    public void exitToBackground() {
        // moveTaskToBack(false) only works for the task's root activity; otherwise the default
        // back handling runs.
        if (!moveTaskToBack(false)) {
            super.onBackPressed();
        }
    }


    public void showSongCountToast(int stringId, int count, boolean longToast) {
        // The Nsongs plural for count, formatted with count, fills stringId's placeholder;
        // example: 3 gives the plural for three songs.
        String str = getString(stringId, String.format(getResources().getQuantityString(com.valreVel.androidPlayerPro.R.plurals.Nsongs, count), count));
        int duration = longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast t = Toast.makeText(getApplicationContext(), str, duration);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }


    /**
     * Asks to confirm hiding the folder; the positive button posts code 21.
     */
    public void showBanFolderDialog(long folderId) {
        Bundle bundle = new Bundle();
        bundle.putLong("FolderId", folderId);
        BanFolderDialog dlg = new BanFolderDialog();
        dlg.setArguments(bundle);
        dlg.setStyleId(getAlertDialogTheme())
                .setTitleId(com.valreVel.androidPlayerPro.R.string.ban_folder)
                .setMessageId(com.valreVel.androidPlayerPro.R.string.ban_folder_prompt)
                .setPositiveButtonTextId(com.valreVel.androidPlayerPro.R.string.ban_folder)
                .setNegativeButtonTextId(com.valreVel.androidPlayerPro.R.string.cancel);
        dlg.show(getSupportFragmentManager(), "BanFolderDialog");
    }


    public final void startActivityDelayed(Intent i, int requestCode, int delayMillis) {
        // Only one delayed start can be pending; a new one replaces it.
        mainHandler.removeMessages(16);
        Message msg = mainHandler.obtainMessage(16);
        msg.obj = new Pair<>(new WeakReference<>(this), i);
        // arg2 carries the request code; case 16 uses startActivityForResult when it is non-zero.
        msg.arg2 = requestCode;
        mainHandler.sendMessageDelayed(msg, delayMillis);
    }


    /**
     * The rate-app dialog. Any button or cancel sets RatePromptDisplayed, which stops
     * shouldShowRateAppPrompt.
     */
    public static class CloudUpgradeDialog extends AlertDialogFragment {
        public static void showRateDialog(FragmentManager fm) {
            AlertDialogFragment dialog = new CloudUpgradeDialog();
            dialog.setCustomView(com.valreVel.androidPlayerPro.R.layout.dialog_rateapp).setTitleId(com.valreVel.androidPlayerPro.R.string.rateapp_title);
            dialog.show(fm, "RateAppDialog");
        }
        @Override
        public void onButtonClick(int which) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            final Context context = activity.getApplicationContext();
            AppPreferences.putBoolean(context, "RatePromptDisplayed", true);
            // Button 0 opens the feedback form with the edition and device info; button 1 opens
            // the rating page.
            if (which == 0) {
                final String edition = App.isClassic ? (PremiumUtils.isPremium(context) ? "Premium" : "Free") : "OneEye";
                final String systemInfo = edition + "\n\n" + DebugFlags.getDeviceInfo(activity);
                ContactActivity.start(activity, new BaseZendeskFeedbackConfiguration() {
                    @Override
                    public String getAdditionalInfo() {
                        return systemInfo;
                    }
                    @Override
                    public List<String> getTags() {
                        return Arrays.asList("classicpro", "RateFeedback");
                    }
                    @Override
                    public String getRequestSubject() {
                        return "Rate Prompt Feedback";
                    }
                });
            } else if (which == 1) {
                DebugFlags.openRatingPage(activity);
            }
        }
        @Override
        public void onCancelled() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AppPreferences.putBoolean(activity, "RatePromptDisplayed", true);
            }
        }
    }


    /**
     * Same flow as DeleteFolderDialog: keeps the DeleteInfo, then opens the folder-tree picker
     * with 1024.
     */
    public static class DocumentTreeAccessDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            BasePlayerActivity.setPendingRequest(basePlayerActivity, (DeleteInfo) getArguments().getSerializable("deleteInfo"));
            basePlayerActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1024);
        }
    }


    /**
     * The positive button creates the playlist named in the field, with the ids from the
     * arguments.
     */
    public static class NewPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            Long[] itemIds = (Long[]) getArguments().getSerializable("itemIds");
            BasePlayerActivity.reloadItems(basePlayerActivity, getEditTextInput(), itemIds);
        }
    }


    /**
     * Opens the app's store page, falling back to the web page when no store app handles it.
     */
    public static class RateAppDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Activity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            String packageName = activity.getPackageName();
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }


    /**
     * Any outcome marks the prompt handled; choice 0 watches a rewarded ad and choice 1 buys.
     */
    public static class UpgradePromptDialog extends AlertDialogFragment {
        @Override
        public void onItemSelected2(int i) {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            PremiumUtils.markPromptHandled(basePlayerActivity);
            if (i != 0) {
                if (i == 1) {
                    basePlayerActivity.queryInAppSku(PremiumUtils.defaultSku);
                }
            } else {
                BasePlayerActivity.refreshAfterPurchase(basePlayerActivity);
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity != null) {
                PremiumUtils.markPromptHandled(basePlayerActivity);
            }
        }
    }


    /**
     * Any outcome marks the reminder handled; choice 1 watches a rewarded ad.
     */
    public static class UpgradeReminderDialog extends AlertDialogFragment {
        @Override
        public void onItemSelected2(int i) {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            PremiumUtils.markReminderHandled(basePlayerActivity);
            if (i == 1) {
                BasePlayerActivity.refreshAfterPurchase(basePlayerActivity);
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity != null) {
                PremiumUtils.markReminderHandled(basePlayerActivity);
            }
        }
    }


    /**
     * The positive button starts the default purchase.
     */
    public static class PurchaseDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            com.valreVel.cloudPlayer.BaseActivity baseActivity = (com.valreVel.cloudPlayer.BaseActivity) getActivity();
            if (baseActivity == null) {
                return;
            }
            baseActivity.queryInAppSku(PremiumUtils.defaultSku);
        }
    }
}
