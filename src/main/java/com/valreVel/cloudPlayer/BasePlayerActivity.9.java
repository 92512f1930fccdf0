package com.valreVel.cloudPlayer;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.androidPlayerPro.R;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import java.lang.reflect.Field;

import unnamed.a32;
import unnamed.DimensionUtils;
import unnamed.AppPreferences;
import unnamed.RouteLog;
import unnamed.kl1;
import unnamed.kq;
import unnamed.m32;
import unnamed.MenuItemHelper;
import unnamed.n32;
import unnamed.CloudSyncManager;
import unnamed.pc2;
import unnamed.SortableFragment;
import unnamed.PremiumUtils;
import unnamed.x4;
import unnamed.AlertDialogFragment;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, kq.c {

    private static final String TAG = "BasePlayerActivity";
    private static final int REQUEST_CODE_CHOOSE_DELETE_FOLDER = 1024;
    private static final int REQUEST_CODE_REQUEST_EXTERNAL_STORAGE_FOR_MEDIA = 1115788050;
    private static final int REQUEST_CODE_REQUEST_EXTERNAL_STORAGE = 1115788051;
    public static boolean drawerEnabled = false;
    public MediaRouteActionProvider mediaRouteProvider;
    public Integer lastPermissionResult = null;
    public boolean paused = false;
    public m32 castRouteSelector;
    public boolean isAdFree = false;
    public CloudSyncManager cloudSyncManager = null;
    public ActionBarDrawerToggle drawerToggle = null;
    public pc2 navigationView = null;
    public TextView bannerText = null;
    public int pendingMenuState = 0;
    public MenuItem searchMenuItem = null;
    public SearchView searchView = null;
    public MenuItem mediaRouteMenuItem = null;
    public View bottomSheetContainer = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;
    public ImageView albumArtImage = null;
    public ImageView equalizerButton = null;
    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter playQueueAdapter = null;
    public androidx.recyclerview.widget.i_2 itemTouchHelper = null;
    public AudioPlayerService playerService = null;
    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.f mediaCallback = null;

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

    // shows the downloads entry in the drawer only while there are downloads
    public DownloadService.Listener downloadListener = new DownloadService.Listener() {
        @Override
        public void onDownloadsChanged() {
            // The navigation view may not be built yet when downloads change, so the update is
            // skipped until it is.
            if (BasePlayerActivity.getNavigationView(BasePlayerActivity.this) == null) {
                return;
            }
            BasePlayerActivity.getNavigationView(BasePlayerActivity.this).getMenu().findItem(R.id.nav_downloads)
                    .setVisible(DownloadService.getDownloadCount() > 0);
        }
    };

    public String pendingAction = null;

    public final boolean isBottomSheetExpanded() {
        if (bottomSheetBehavior == null)
            return false;

        // Only values 1 and 2 from N() count as expanded. Without a behavior the sheet counts as
        // not expanded.
        int state = bottomSheetBehavior.N();
        return (state == 1 || state == 2);
    }

    public boolean onQueryTextChange(String newText) {
        Fragment frag = getMainFragment();
        return (frag instanceof SortableFragment) ? ((SortableFragment) frag).setFilter(newText) : false;
    }

    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return false;
    }

    @Override
    public void onDestroy() {
        // The queue views and controller callback exist only when the mini player is allowed. A
        // non-null queueRecyclerView implies itemTouchHelper and playQueueAdapter are set too.
        // Listeners and the adapter are detached before release so nothing calls back into a
        // released adapter.
        if (allowsMiniPlayer()) {
            if (queueRecyclerView != null) {
                itemTouchHelper.g(null);
                queueRecyclerView.u();
                queueRecyclerView.setAdapter(null);
                playQueueAdapter.setListener(null);
                playQueueAdapter.release();
            }
            if (mediaController != null)
                mediaController.l(controllerCallback);
        }
        if (cloudSyncManager != null) {
            // Cleared after release so a later call cannot release it twice.
            cloudSyncManager.release();
            cloudSyncManager = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Lollipop, key events reach the media session only through this forwarding. From
        // Lollipop on, everything goes to the default handling.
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
                    // A media key the controller does not handle falls through to the default
                    // handling.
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
                    // Volume keys always become a raise, lower or mute-toggle on the controller,
                    // with the system volume UI shown. They are always consumed.
                    mediaController.a(direction, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so onResume reads the new action, such as PUI or UP_NEXT.
        setIntent(intent);
        RouteLog.debug(TAG, "onNewIntent: " + intent);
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
        // Paired with addListener in onResume, so drawer updates arrive only while this activity
        // is in the foreground.
        DownloadService.removeListener(downloadListener);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavigation();
        bindPlayerViews();

        Context context = getApplicationContext();
        if (shouldShowInterstitial(context)) {
            int id = R.string.ad_unit_playback_interstitial;
            // RadioActivity and PodcastEpisodesActivity use their own ad units; every other
            // subclass uses the playback unit.
            if (this instanceof RadioActivity)
                id = R.string.ad_unit_magic_radio_interstitial;
            else if (this instanceof PodcastEpisodesActivity)
                id = R.string.ad_unit_podcast_interstitial;
            kl1.a(this, context.getString(id), new x4.a().c(), mInterstitialListener);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        Context context = getApplicationContext();
        // In non-debug builds at most one prompt shows per resume, in this order: trial expired,
        // cloud playlists, then upgrade. Debug builds only get the upgrade prompt.
        if (!App.IS_DEBUG) {
            if (!PremiumUtils.hasAnyPurchase(context) && PremiumUtils.isAdFillActive(context) && !TrialExpiredDialog.isTrialExpiredDisplayed(context)) {
                TrialExpiredDialog dialog = new TrialExpiredDialog();
                // The dialog cannot be dismissed without a button, because only a button click
                // records "TrialExpiredDisplayed" and stops it from returning.
                dialog.setCancelable(false);
                dialog.setTitleId(R.string.trial_expired_title)
                        .setMessageId(R.string.trial_expired_cloud_message)
                        .setPositiveButtonTextId(R.string.upgrade)
                        .setNegativeButtonTextId(R.string.enable_ads);
                dialog.show(getSupportFragmentManager(), "TrialExpiredDialog");
            } else if (shouldShowCloudPrompt(context)) {
                AlertDialogFragment dialog = new SignInDialog();
                dialog.setTitleId(R.string.cloud_playlists_prompt_title)
                        .setMessageId(R.string.cloud_playlists_prompt_message)
                        .setPositiveButtonTextId(R.string.enable)
                        .setNegativeButtonTextId(R.string.cancel);
                dialog.show(getSupportFragmentManager(), "CloudPlaylistsDialog");
            } else if (shouldShowRateAppPrompt(context)) {
                CloudUpgradeDialog.show2(getSupportFragmentManager());
            }
        } else if (shouldShowRateAppPrompt(context)) {
            CloudUpgradeDialog.show2(getSupportFragmentManager());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A finishing activity gets no menu preparation at all.
        if (isFinishing())
            return false;
        super.onPrepareOptionsMenu(menu);

        if (mediaRouteMenuItem != null) {
            View view = mediaRouteMenuItem.getActionView();
            try {
                // The field is read by name through reflection, so a rename in a32 throws here.
                // The exception is only logged and the cast icon stays untinted.
                Field field = a32.class.getDeclaredField("mRemoteIndicator");
                field.setAccessible(true);
                Drawable d = (Drawable) field.get(view);
                if (d != null) {
                    field.set(view, tintDrawable(d));
                }
            } catch (Exception e) {
                RouteLog.error(TAG, "error tinting MediaRouter RemoteIndicator", e);
            }
        }

        if (searchView != null) {
            View v = searchView.findViewById(com.zendesk.sdk.R.id.search_plate);
            if (v != null)
                v.setBackgroundColor(Color.TRANSPARENT);
            TextView findText = (TextView) searchView.findViewById(com.zendesk.sdk.R.id.search_src_text);
            if (findText != null) {
                int textColor = getToolbarIconColor();
                findText.setTextColor(textColor);
                findText.setHintTextColor(textColor);
            }
            ImageView iconClose = (ImageView) searchView.findViewById(com.zendesk.sdk.R.id.search_close_btn);
            if (iconClose != null) {
                Drawable d = iconClose.getDrawable();
                if (d != null)
                    iconClose.setImageDrawable(tintDrawable(d));
            }
        }

        // A null filter collapses the search view. A non-null one expands it and shows that text
        // without keyboard focus.
        if (searchMenuItem != null) {
            collectMenuItems(menu);

            String filter = getFragmentTitle();
            if (filter == null) {
                if (MenuItemHelper.isActionViewExpanded(searchMenuItem))
                    MenuItemHelper.collapseActionView(searchMenuItem);
            } else {
                searchView.setOnQueryTextListener(null);
                MenuItemHelper.expandActionView(searchMenuItem);
                // setQuery is called with submit set to true, which would fire the query listener.
                // The listener is detached around it so restoring the filter does not run
                // setFilter or onQueryTextSubmit again, and it is reattached afterwards.
                searchView.setQuery(filter, true);
                searchView.clearFocus();
                searchView.setOnQueryTextListener(searchListener);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CODE_REQUEST_EXTERNAL_STORAGE_FOR_MEDIA) {
            // An empty result means the request was interrupted, so neither granting nor denying
            // is acted on.
            if (permissions.length > 0 && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mediaCallback.b();
                } else {
                    // With media access refused, navigation is unlocked so the user is not stuck.
                    setNavigationLocked(false);
                }
            }
        } else if (requestCode == REQUEST_CODE_REQUEST_EXTERNAL_STORAGE) {
            // broad import permission
            if (permissions.length > 0 && grantResults.length > 0) {
                Context ctx = getApplicationContext();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaLibraryService.controller.requestScan(ctx, true);
                } else {
                    // PERMISSION_DENIED
                    boolean deniedForever = !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    String pref = "StoragePermissionAgain";
                    // The first ordinary denial shows the info dialog and records
                    // "StoragePermissionAgain". A later ordinary denial, with that flag already
                    // set, skips the dialog and requests the permission again at once.
                    if (deniedForever || !AppPreferences.getBoolean(ctx, pref, false)) {
                        String message = ctx.getString(deniedForever ? R.string.storage_permission_import_error : R.string.storage_permission_import_info, ctx.getString(com.zendesk.sdk.R.string.app_name));
                        AlertDialogFragment dialog = deniedForever ? new AppSettingsDialog() : new StoragePermissionDialog();
                        dialog.setTitleId(R.string.storage_permission)
                                .setMessage(message)
                                .setPositiveButtonTextId(deniedForever ? R.string.open_settings : R.string.ok);
                        if (deniedForever)
                            dialog.setNegativeButtonTextId(R.string.dismiss);
                        dialog.show(getSupportFragmentManager(), "PermissionRequestDialog");
                        AppPreferences.putBoolean(ctx, deniedForever ? "StoragePermissionDenied" : pref, true);
                        // Even with local storage refused for good, a cloud account still gives
                        // the library something to scan.
                        if (deniedForever && SettingsUtils.hasAnyCloudAccount(ctx)) {
                            MediaLibraryService.controller.requestScan(ctx, true);
                        }
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_EXTERNAL_STORAGE);
                    }
                }
                // The result is kept so onResume can see a change from denied to granted and
                // rescan.
                lastPermissionResult = grantResults[0];
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            updateBottomPadding();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        DownloadService.addListener(downloadListener);

        updateMediaRoute();

        Context context = getApplicationContext();
        isAdFree = SettingsUtils.isDarkTheme(context);
        // Once a purchase exists the banner is removed for good, and the drawer's top padding that
        // made room for it is cleared.
        if (bannerText != null && PremiumUtils.hasAnyPurchase(context)) {
            ((ViewGroup) bannerText.getParent()).removeView(bannerText);
            View nav = navigationView.findViewById(com.zendesk.sdk.R.id.design_navigation_view);
            DimensionUtils.setPaddingTop(nav, 0);
            bannerText = null;
        }
        if (equalizerButton != null) {
            equalizerButton.setImageLevel(SettingsUtils.isSuperSoundEqEnabled(context) ? 1 : 0);
        }
        if (allowsMiniPlayer())
            MediaSessionConnection.Companion.getInstance(this).getConnected().i(this, connectionObserver);
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("com.valreVel.cloudPlayer.PUI".equals(action) || "com.valreVel.cloudPlayer.UP_NEXT".equals(action)) {
            // The action is reset so the next resume with this same intent does not reopen the
            // player.
            intent.setAction(Intent.ACTION_MAIN);
            // Without a controller yet, the action is kept in pendingAction to be handled later.
            // If c() returns null, the action is consumed without opening anything.
            if (mediaController == null) {
                pendingAction = action;
            } else if (mediaController.c() != null) {
                setBottomSheetVisible(true);
                applyBottomSheetExpansion(true, false);
                // Up next opens only when the service's queue is an ArrayPlayQueue; otherwise the
                // plain now-playing view opens.
                openNowPlaying("com.valreVel.cloudPlayer.UP_NEXT".equals(action) && (playerService.getPlayQueue() instanceof ArrayPlayQueue), false);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Three guards keep the request from stacking. The user has not denied it for
                // good, no permission dialog is already showing, and the static drawerEnabled flag
                // is still false. The flag is set before the request, so later resumes in any
                // activity skip it while it stays true.
                if (!AppPreferences.getBoolean(context, "StoragePermissionDenied", false)
                        && getSupportFragmentManager().findFragmentByTag("PermissionRequestDialog") == null
                        && !drawerEnabled) {
                    drawerEnabled = true;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_EXTERNAL_STORAGE);
                }
            } else {
                onStorageReady();

                // Storage was denied at the last check or result and is granted now, for example
                // from system settings, so the library is rescanned.
                if (lastPermissionResult != null && lastPermissionResult == PackageManager.PERMISSION_DENIED) {
                    MediaLibraryService.controller.requestScan(context, true);
                }
            }
            // Recorded on every M+ resume, so the rescan above fires only once per change from
            // denied to granted.
            lastPermissionResult = permissionCheck;
        } else {
            // Before M, storage permission is granted at install, so no runtime check is needed.
            onStorageReady();
        }
        if (shouldShowConsent(context))
            showConsentForm(false);
        else if (App.IS_DEBUG && !App.IS_RELEASE && !PremiumUtils.hasAnyPurchase(context)) {
            if (PremiumUtils.shouldShowRewardedAdPrompt(context)) {
                loadRewardedAd(false);
            } else if (PremiumUtils.shouldShowRewardExpiredPrompt(context)) {
                loadRewardedAd(true);
            }
        }
        postToMainDelayed(28, 1000L);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (allowsMiniPlayer()) {
            registerMediaCallbacks();
            // The route listener added here is removed in onStop, so it is registered only while
            // the activity is visible.
            if (airPlayController != null) {
                airPlayController.b(castRouteSelector, airPlayListener, 4);
                applyCurrentItem(airPlayController.B(castRouteSelector));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (allowsMiniPlayer()) {
            // Pending message 3 is dropped when the activity stops, so it never runs while hidden.
            mainHandler.removeMessages(3);
            if (airPlayController != null)
                airPlayController.t(airPlayListener);
        }
    }

    public static class ConfirmDialog extends AlertDialogFragment {

        @Override
        public void onButtonClick(int button) {
            // getActivity is null once the fragment is detached, so a late click does nothing.
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            // The prompt is recorded on any button and on cancel, so it is not offered again. Only
            // button 1 refreshes for the purchase.
            PremiumUtils.markRewardedAdPrompt(activity);
            if (button == 1)
                BasePlayerActivity.refreshAfterPurchase(activity);
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;
            PremiumUtils.markRewardedAdPrompt(activity);
        }
    }

    public static class TrialExpiredDialog extends AlertDialogFragment {
        @Override
        public void onButtonClick(int button) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            // Any button marks the dialog as seen. Only button 1 starts the purchase of the
            // default SKU.
            AppPreferences.putBoolean(activity, "TrialExpiredDisplayed", true);
            if (button == 1)
                activity.queryInAppSku(PremiumUtils.defaultSku);
        }

        public static boolean isTrialExpiredDisplayed(Context ctx) {
            return AppPreferences.getBoolean(ctx, "TrialExpiredDisplayed", false);
        }
    }

    public static class SignInDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            Intent i = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
            activity.startActivityForResult(i, 1025);
        }
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            Activity activity = (BaseActivity) getActivity();
            if (activity == null)
                return;

            // Requests with the same code as the activity, so the result goes back through
            // onRequestPermissionsResult.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_EXTERNAL_STORAGE);
        }
    }

    public static class DeleteFolderDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            // The pending delete is stored before the folder picker opens, so the result for
            // request code 1024 can finish it. The "deleteInfo" argument must be set.
            BasePlayerActivity.setPendingDelete(activity, (DeleteInfo) getArguments().getSerializable("deleteInfo"));

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_DELETE_FOLDER);
        }
    }

    public static class CloudUploadDialogFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null)
                return;

            // itemId falls back to -1 when the argument is missing.
            activity.postToBackground(26, new MediaRequest((Uri) getParcelableArg("uri"),
                    getLongArg("itemId", -1L), getEditTextInput()));
        }
    }

    public static class SleepTimerDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            final Context appContext = activity.getApplicationContext();
            // Without premium or ad fill, the store opens instead and no timer is set.
            if (!PremiumUtils.hasPremiumOrAdFill(appContext)) {
                activity.startActivity(new Intent(appContext, StoreActivity.class));
                return;
            }
            Integer minutes = getNumberPickerValue();
            // With no value picked, no command is sent.
            if (minutes != null) {
                Bundle args = new Bundle();
                args.putInt("Minutes", minutes);
                // The reply runs on the activity's main handler and is expected to carry "TimeStr"
                // for the toast.
                activity.mediaController.sendCommand("SetSleepTimer", args, new ResultReceiver(activity.mainHandler) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        String timeStr = resultData.getString("TimeStr");
                        Toast toast = Toast.makeText(appContext, appContext.getString(R.string.sleep_timer_set, timeStr), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        }
    }

    public static class SettingsPromptDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            BasePlayerActivity.openNavigationItem(activity, R.id.nav_settings);
        }
    }

}
