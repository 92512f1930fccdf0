package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.androidPlayerPro.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.Serializable;
import java.util.ArrayList;
import unnamed.ActivityCallbacks;
import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import unnamed.AuthClient;
import unnamed.CastCategories;
import unnamed.DebugFlags;
import unnamed.DimensionUtils;
import unnamed.LicenseVerifier;
import unnamed.ManagedPolicy;
import unnamed.MenuItemHelper;
import unnamed.NavigationPanel;
import unnamed.PlaybackRegistry;
import unnamed.PremiumUtils;
import unnamed.RemoteConfig;
import unnamed.RouteSelector;
import unnamed.TaskCompleteListener;
import unnamed.TaskResult;
import unnamed.UiController;
import unnamed.ValueObfuscator;
import unnamed.ValueObserver;

// Base activity for the player screens: navigation drawer, window insets,
// the options menu, activity results and a few dialog fragments.
public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener,
        ActivityCallbacks.Listener {

    public static boolean drawerEnabled;
    // the top system window inset
    public static int topInset = 0;
    public MediaRouteActionProvider mediaRouteProvider;
    public RouteSelector castRouteSelector;
    public PlaybackRegistry airPlayController;
    public FloatingActionButton fab = null;
    public boolean pendingSetup = false;
    public View bottomSheetView = null;
    public boolean hasBottomMargin = false;
    public LicenseVerifier licenseVerifier = null;
    public ClippedColorDrawable actionBarBackground = null;
    public DrawerLayout drawerLayout = null;
    public ActionBarDrawerToggle drawerToggle = null;
    public NavigationPanel navigationView = null;
    public TextView bannerText = null;
    public View headerView = null;
    public MenuItem searchMenuItem = null;
    public SearchView searchView = null;
    public MenuItem mediaRouteMenuItem = null;
    public ActionMode actionMode = null;
    public LayerDrawable backgroundLayers = null;
    public ImageView shuffleButton = null;
    public UiController uiController = null;
    public RecyclerView queueRecyclerView = null;
    public androidx.recyclerview.widget.i_2 itemTouchHelper = null;
    public MediaControllerCompat.f mediaCallback = null;
    public ArrayList<MenuItem> menuItems = null;
    /**
     * Playback state changes are forwarded to onPlaybackChanged with a null second argument.
     */
    public ValueObserver<PlaybackStateCompat> playbackStateObserver = new ValueObserver<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat state) {
            onPlaybackChanged(BasePlayerActivity.this, null, state);
        }
    };
    public MediaMetadataCompat currentMetadata = null;
    public boolean hasSystemInsets = false;
    public Long pendingRingtoneId = null;
    /**
     * This is held across an activity result for request 1024 or 4913 and cleared on both success
     * and cancel.
     */
    public DeleteInfo mPendingRequest = null;

    public static class DeleteInfo implements Serializable {

        public String uriStr;
        public Long[] itemIds;
        public Long[] mediaIds;
        public boolean remove;
        public boolean deleteFromCloud;
        public boolean hasLocal;
        public boolean hasCloud;

        /**
         * Transient, because Uri is Parcelable but not Serializable. After deserialization this is
         * null, and getUri parses it again from uriStr.
         */
        public transient Uri cachedUri;

        public static Uri getCachedUri(DeleteInfo info) {
            return info.cachedUri;
        }

        /**
         * Returns the given uri so the assignment can be used inline.
         */
        public static Uri setCachedUri(DeleteInfo info, Uri uri) {
            info.cachedUri = uri;
            return uri;
        }

        /**
         * This is parsed lazily and cached, so it relies on uriStr having been set, as the
         * three-argument constructor does.
         */
        public Uri getUri() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }

        public DeleteInfo() {
            cachedUri = null;
            itemIds = null;
            mediaIds = null;
            uriStr = null;
            deleteFromCloud = hasCloud = hasLocal = remove = false;
        }

        /**
         * uri must be non-null. hasLocal and hasCloud stay false, so isCloudOnly and
         * isCloudAndLocal are false until a caller sets them.
         */
        public DeleteInfo(Uri uri, Long[] ids, boolean flag) {
            this();
            uriStr = uri.toString();
            itemIds = ids;
            remove = flag;
        }
    }

    // A color drawable which supports setting its maximum height.
    // Used to draw beneath the status bar.
    public static class ClippedColorDrawable extends ColorDrawable {

        public int maxHeight = 0;

        public ClippedColorDrawable(int color) {
            super(color);
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Only bottom is clamped, measured from the drawable's origin rather than from top.
            // With maxHeight 63 and bounds 0..200, the drawable covers 0..63, so a tall background
            // is colored only under the status bar. The default of 0 draws nothing until
            // setMaxHeight is called.
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }

    public static class ItemsActionFragment extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            // itemIds must have been stored as a Long[] in the dialog arguments.
            Long[] itemIds = (Long[])getArguments().getSerializable("itemIds");
            BasePlayerActivity.reloadItems(activity, getEditTextInput(), itemIds);
        }
    }

    public static class CloudUploadDialogFragment extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                // The itemId argument falls back to -1 when it is absent. The typed text goes with
                // the request.
                activity.postToBackground(26,
                                          new MediaRequest((Uri)getParcelableArg("uri"),
                                                           getLongArg("itemId", -1L),
                                                           getEditTextInput()));
            }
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
                // The market: scheme needs a store app. When none can handle it, the web page is
                // opened instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    // Used for in-app upgrades
    public static class ConfirmPrompt extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return;
            activity.queryInAppSku(PremiumUtils.UPGRADE_SKU);
        }
    }

    // Used for adjusting the playback speed of the current item.
    public static class PlaybackSpeedFragment extends AlertDialogFragment {

        @Override
        public String formatSeekBarValue(int progress) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1fx", toSpeed(progress));
        }

        // maps the seek bar position to a speed, starting at 0.5x in steps of 0.1x
        public final float toSpeed(int progress) {
            // Examples: progress 0 gives 0.5x, 5 gives 1.0x, and 15 gives 2.0x. The top speed
            // depends on the seek bar's maximum.
            return progress / 10.0f + 0.5f;
        }

        @Override
        public void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return;
            activity.queryInAppSku(PremiumUtils.UPGRADE_SKU);
        }

        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            // Only user drags send a command. Programmatic progress changes are ignored, so
            // setting the bar does not resend a speed.
            if (!fromUser) {
                return;
            }
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null || activity.mediaController == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putFloat("Speed", toSpeed(progress));
            // Nothing is sent when there is no media controller.
            activity.mediaController.sendCommand("SetSpeed", data, null);
        }
    }

    /**
     * This returns early with drawerLayout left null when the layout has no drawer or no
     * navigation panel. Later code treats a null drawerLayout as no drawer.
     */
    public final void setupNavigation() {
        toolbar.setNavigationOnClickListener(navigationClickListener);

        drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        if (drawerLayout == null) return;

        navigationView = (NavigationPanel)drawerLayout.findViewById(R.id.navigation);
        if (navigationView == null) {
            drawerLayout = null;
            return;
        }

        // The default nav index is also used as a menu item id below. A value of 0 means this
        // screen has no navigation.
        if (getDefaultNavIndex() == 0) {

            // no nav required, so just remove the navigation view
            ((ViewGroup)navigationView.getParent()).removeView(navigationView);
            setDrawerIndicatorEnabled(true);
            // These are cleared so that onBackPressed and onBackStackChanged behave as if there
            // were no drawer.
            drawerLayout = null;
            navigationView = null;
            return;
        }

        headerView = navigationView.getHeaderView(0);

        final Context appContext    = getApplicationContext();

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

            // As soon as the drawer moves, search focus is dropped and any action mode is
            // finished, so neither stays active behind the drawer.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (getSearchMenuItem(BasePlayerActivity.this) != null
                        && MenuItemHelper.isActionViewExpanded(getSearchMenuItem(BasePlayerActivity.this))) {
                    SearchView searchView = (SearchView) MenuItemHelper.getActionView(
                            getSearchMenuItem(BasePlayerActivity.this));
                    searchView.clearFocus();
                }
                if (getActionMode(BasePlayerActivity.this) != null) {
                    getActionMode(BasePlayerActivity.this).finish();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // ActionBarDrawerToggle, when built with a toolbar, installs its own navigation click
        // listener on that toolbar, so this second call puts navigationClickListener back in
        // place. It must stay after the toggle is constructed.
        toolbar.setNavigationOnClickListener(navigationClickListener);

        navigationView.setCheckedItem(getDefaultNavIndex());
        navigationView.setNavigationItemSelectedListener(new NavigationPanel.OnItemSelectedListener() {

            @Override
            public boolean onItemSelected(MenuItem item) {
                // toggle() also fires the checked-change listener attached below, which is where
                // the preference gets stored.
                if (item.getItemId() == R.id.nav_downloaded_only) {
                    SwitchCompat switchCompat = (SwitchCompat)item.getActionView();
                    switchCompat.toggle();
                    refreshCurrentFragment();
                    return true;
                }
                refreshByIndex(BasePlayerActivity.this, item.getItemId());
                return true;
            }
        });

        updateMediaRoute();

        if (headerView != null) {

            headerView.findViewById(R.id.signin_click).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With App.IS_DEBUG, sign-in runs in-process. Otherwise
                            // GoogleSignInActivity is started, and its result arrives as request
                            // 1025.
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
                                            if (item.getItemId() == R.id.menu_signout) {
                                                if (App.IS_DEBUG) {
                                                    // The controls are refreshed only once sign-out
                                                    // completes. The non-debug path reports back as
                                                    // request 1026.
                                                    AuthClient.getInstance().signOut(BasePlayerActivity.this)
                                                            .addOnCompleteListener(new TaskCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(TaskResult<Void> task) {
                                                            refreshControls(BasePlayerActivity.this);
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

        // The stored preference is applied before the listener is attached, so this initial
        // setChecked neither writes the preference back nor refreshes the fragment.
        SwitchCompat switchCompat = (SwitchCompat)navigationView.getMenu()
                .findItem(R.id.nav_downloaded_only).getActionView();
        switchCompat.setChecked(PlayerPrefs.isDownloadedOnly(appContext));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlayerPrefs.setDownloadedOnly(appContext, isChecked);
                refreshCurrentFragment();
            }
        });

        bannerText = (TextView) navigationView.findViewById(R.id.upgrade_banner);
        if (bannerText != null) {
            View navigationLayout = navigationView.findViewById(com.zendesk.sdk.R.id.design_navigation_view);
            // With any purchase, the banner is removed and bannerText becomes null. Code that
            // updates the banner text checks for null.
            if (PremiumUtils.hasAnyPurchase(appContext)) {
                // remove the upgrade button
                ((ViewGroup)bannerText.getParent()).removeView(bannerText);
                DimensionUtils.setBottomMargin(navigationLayout, 0);
                bannerText = null;
            } else {
                // leave room for the upgrade button
                int width = bannerText.getLayoutParams().height;
                DimensionUtils.setBottomMargin(navigationLayout, width);

                bannerText.setText(!App.IS_DEBUG && PremiumUtils.isTrialAvailable(appContext)
                                           ? R.string.start_free_trial : R.string.upgrade);

                bannerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!App.IS_DEBUG && PremiumUtils.isTrialAvailable(appContext)) {
                            getDrawerLayout(BasePlayerActivity.this)
                                    .closeDrawer(Gravity.START);
                            Intent intent = new Intent(appContext, GoogleSignInActivity.class);
                            intent.putExtra("Trial", true);
                            forwardStartActivity(BasePlayerActivity.this, intent,
                                                 1024, 250);
                            return;
                        }
                        // The remote flag chooses between starting the purchase directly and
                        // opening the upgrade screen.
                        if (RemoteConfig.getInstance().getBoolean("fast_buy_enabled")) {
                            queryInAppSku(PremiumUtils.UPGRADE_SKU);
                        } else {
                            refreshByIndex(BasePlayerActivity.this, R.id.nav_upgrade);
                        }
                    }
                });
            }
        }

        // The flag is written before the drawer opens, so the automatic open happens at most once
        // per install.
        if (!AppPreferences.getBoolean(appContext, "DrawerDisplayed", false)) {
            AppPreferences.putBoolean(appContext, "DrawerDisplayed", true);
            // display the drawer automatically for first time users
            drawerLayout.openDrawer(Gravity.START);
        }

        drawerToggle.syncState();
        // The indicator follows the back stack: it is enabled only when entries exist.
        setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context appContext = getApplicationContext();

        // The grant on the returned URI is made persistable so it survives restarts. Only after
        // that does the pending delete run, as request 7. Either outcome clears mPendingRequest,
        // so a stale request is never replayed by a later result.
        if (requestCode == 1024) {
            if (resultCode == Activity.RESULT_OK){
                getContentResolver().takePersistableUriPermission(data.getData(),
                                                                  Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                                          Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (mPendingRequest != null){
                    postToBackground(7, mPendingRequest);
                    mPendingRequest = null;
                }
            }
            else{
                mPendingRequest = null;
            }
        } else if (requestCode == 4913){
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
            // Any result except 2 shows the enabled toast and resets the banner text.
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
            if (resultCode != 2) {
                Toast toast = Toast.makeText(appContext, R.string.cloud_playlists_disabled,
                                             Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1027) {
            // The result code is ignored. The write-settings permission is checked again directly,
            // and the pending ringtone is applied only if it is now granted.
            boolean hasPermission = Settings.System.canWrite(appContext);
            if (!hasPermission) {
                Toast toast = Toast.makeText(appContext, R.string.ringtone_permission_error,
                                             Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (pendingRingtoneId != null){
                notifyQueueChanged(pendingRingtoneId);
                pendingRingtoneId = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one level in this order: bottom sheet, drawer, action mode, expanded
        // search, back stack. At the root, the activity goes to the background instead of
        // finishing.
        if (isBottomSheetExpanded()) {
            applyBottomSheetExpansion(false, true);
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (actionMode != null) {
            actionMode.finish();
        } else if (searchMenuItem != null
                && MenuItemHelper.isActionViewExpanded(searchMenuItem)) {
            MenuItemHelper.collapseActionView(searchMenuItem);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            exitToBackground();
        }
    }

    @Override
    public void onBackStackChanged() {
        boolean noNavigation = getDefaultNavIndex() == 0;
        boolean isOnRoot = isBackStackEmpty();
        // The indicator is enabled off the root, or always when there is no navigation. The
        // default nav item shows as checked only on the root.
        setDrawerIndicatorEnabled(!isOnRoot || noNavigation);
        if (navigationView != null) {
            MenuItem item = navigationView.getMenu().findItem(getDefaultNavIndex());
            if (item != null) {
                item.setChecked(isOnRoot);
            }
        }

        // The colors are reapplied only when back navigation is possible.
        if (canNavigateBack()) {
            setStatusBarColor(readPrimaryColor());
            setToolbarBackgroundColor(getToolbarColor());
            applyColor(getPrimaryDarkColor());
            updateStatusBarTint();
        }
        updateBottomPadding();
        invalidateOptionsMenu();
        refreshPlayPauseState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context appContext = getApplicationContext();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayQueueUpdated();
                }
            });
        }

        bottomSheetView = findViewById(R.id.main_container);
        // This is read once at creation from the layout's bottom margin.
        hasBottomMargin = DimensionUtils.getBottomMargin(bottomSheetView)
                > 0;

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (Build.VERSION.SDK_INT >= 21) {
            // The content is laid out under the system bars. The insets listener below then pads
            // and offsets the views by the actual bar sizes.
            addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            View rootView = findViewById(R.id.nav_drawer_layout);
            if (rootView == null) {
                rootView = findViewById(R.id.player_sheet);
            }
            // Without a drawer or player sheet root, only the status bar color is set and no
            // insets are handled.
            if (rootView == null) {
                applyStatusBarColor(getPrimaryDarkColor());
            } else {
                actionBarBackground = new ClippedColorDrawable(getPrimaryDarkColor());
                rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View target, WindowInsets insets) {
                        // Without system insets, the insets pass through unchanged and nothing is
                        // resized.
                        if (!insets.hasSystemWindowInsets()) {
                            return insets;
                        }
                        int left = insets.getSystemWindowInsetLeft();
                        int right = insets.getSystemWindowInsetRight();
                        int top = insets.getSystemWindowInsetTop();
                        int bottom = insets.getSystemWindowInsetBottom();
                        // The shared clipped drawable is limited to the status bar height.
                        // Wherever it is used as a background, only that strip gets the dark
                        // color.
                        getClipDrawable(BasePlayerActivity.this).setMaxHeight(top);
                        // Only the top inset is passed on. Left, right and bottom become margins
                        // on the root view below.
                        if (appBarLayout.getFitsSystemWindows()) {
                            appBarLayout.dispatchApplyWindowInsets(
                                    insets.replaceSystemWindowInsets(0, top, 0, 0));
                        } else {
                            appBarLayout.setPadding(0, top, 0, 0);
                            if (statusBarDummy != null) {
                                DimensionUtils.setLayoutHeight(statusBarDummy, top);
                                statusBarDummy.setBackground(
                                        getClipDrawable(BasePlayerActivity.this));
                            } else {
                                appBarLayout.setBackground(
                                        getClipDrawable(BasePlayerActivity.this));
                            }
                        }

                        // The right inset sets the queue position, for a navigation bar on the
                        // right side.
                        setQueuePosition(BasePlayerActivity.this, right);
                        // This is static, so it holds the last top inset applied by any instance
                        // of this activity.
                        topInset = top;
                        refreshPlayerInfo(BasePlayerActivity.this);
                        if (getNavigationView(BasePlayerActivity.this) != null) {
                            getNavigationView(BasePlayerActivity.this).dispatchApplyWindowInsets(
                                    insets.replaceSystemWindowInsets(0, top, 0, 0));
                        }
                        // The zero top padding check makes this run once. Each inset dispatch
                        // would otherwise add top to the height again. For example, a height of 56
                        // with top 24 becomes 80 and padding 24, and the next pass is skipped.
                        if (getMediaControlsView(BasePlayerActivity.this) != null && getMediaControlsView(
                                BasePlayerActivity.this).getPaddingTop() == 0) {
                            getMediaControlsView(BasePlayerActivity.this)
                                    .setPadding(0, top, 0, 0);
                            DimensionUtils.setLayoutHeight(getMediaControlsView(BasePlayerActivity.this),
                                                          DimensionUtils
                                                                  .getLayoutHeight(getMediaControlsView(
                                                                          BasePlayerActivity.this))
                                                                  + top);
                        }

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)target
                                .getLayoutParams();
                        // setLayoutParams requests a new layout. Skipping it when the margins
                        // already match keeps repeated inset passes from relayouting.
                        if (layoutParams.leftMargin != left || layoutParams.rightMargin != right
                                || layoutParams.bottomMargin != bottom) {
                            layoutParams.leftMargin = left;
                            layoutParams.rightMargin = right;
                            layoutParams.bottomMargin = bottom;
                            target.setLayoutParams(layoutParams);
                        }

                        // The insets are consumed because the app bar, navigation view and media
                        // controls have each been handed their share above. Children then don't
                        // apply them a second time.
                        return insets.consumeSystemWindowInsets();
                    }
                });
                // This asks for the current insets now, so the listener runs without waiting for
                // the next change.
                rootView.requestApplyInsets();
            }
        }

        // The route selector exists only when the mini player is allowed. It stays null otherwise.
        if (allowsMiniPlayer()) {
            airPlayController = PlaybackRegistry.getInstance(this);
            castRouteSelector = new RouteSelector.Builder()
                    .addControlCategory(CastCategories.forAppId("YOUR_CAST_APP_ID"))
                    .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                    .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                    .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                    .build();
        }

        // License check
        if (App.IS_RELEASE) {

            String securityKey = Settings.Secure.getString(getContentResolver(), "android_id");
            String deviceId = securityKey == null ? DebugFlags.getDeviceId(appContext) : securityKey;

            licenseVerifier = new LicenseVerifier(this,
                                                  new ManagedPolicy(this,
                                                                    new ValueObfuscator(PremiumUtils.OBFUSCATION_SALT,
                                                                                        getPackageName(),
                                                                                        deviceId)),
                                                  PremiumUtils.LICENSE_KEY);
        }
        // Passing 0, 0 disables the enter transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden while finishing or before the toolbar exists.
        if (isFinishing()) {
            return false;
        }
        if (toolbar == null) {
            return false;
        }
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.base, menu);

        if (checkMiniPlayerSupport()) {
            mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
            // This requires castRouteSelector to be built, which onCreate does only when
            // allowsMiniPlayer() is true.
            mediaRouteProvider = (MediaRouteActionProvider) MenuItemHelper.getActionProvider(mediaRouteMenuItem);
            mediaRouteProvider.setRouteSelector(castRouteSelector);
        } else {
            menu.removeItem(R.id.media_route_menu_item);
        }

        // The search item is kept only for subclasses implementing SearchView.OnQueryTextListener.
        if (!(this instanceof SearchView.OnQueryTextListener)) {
            menu.removeItem(R.id.search_menu_item);
        } else {
            searchMenuItem = menu.findItem(R.id.search_menu_item);
            MenuItemHelper.setOnActionExpandListener(searchMenuItem,
                                     new MenuItemHelper.ExpandListener() {

                                         // The toolbar inset is captured when the menu is created,
                                         // so collapsing the search can restore it.
                                         private final int insetStart = toolbar
                                                 .getContentInsetStartWithNavigation();

                                         @Override
                                         public boolean onMenuItemActionCollapse(MenuItem item) {
                                             // Returning false refuses the collapse, so the search
                                             // stays expanded while playback is not allowed.
                                             if (!isPlaybackAllowed()) {
                                                 return false;
                                             }
                                             // reset the insets
                                             toolbar.setContentInsetStartWithNavigation(insetStart);
                                             // Message 23 carries TRUE on collapse and FALSE on
                                             // expand.
                                             sendMessage(23, Boolean.TRUE, false);
                                             if (getRepeatMenuItem(BasePlayerActivity.this) != null) {
                                                 getRepeatMenuItem(
                                                         BasePlayerActivity.this)
                                                         .setVisible(true);
                                             }
                                             return true;
                                         }

                                         @Override
                                         public boolean onMenuItemActionExpand(MenuItem item) {
                                             toolbar.setContentInsetStartWithNavigation(0);
                                             sendMessage(23, Boolean.FALSE,
                                                         false);
                                             if (getRepeatMenuItem(BasePlayerActivity.this) != null) {
                                                 getRepeatMenuItem(
                                                         BasePlayerActivity.this)
                                                         .setVisible(false);
                                             }
                                             return true;
                                         }
                                     });

            searchView = (SearchView) MenuItemHelper.getActionView(searchMenuItem);
            searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
            searchView.setOnQueryTextListener(searchListener);
            // Without this limit, the search view would not fill the toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);
        }
        return true;
    }

}
