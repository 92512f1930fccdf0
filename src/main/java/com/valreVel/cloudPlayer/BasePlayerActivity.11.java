package com.valreVel.cloudPlayer;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.media.RTSPClient;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.sync.SyncService;
import com.valreVel.widget.DTSeekBar;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import unnamed.AirTunesProvider;
import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import unnamed.CloudSyncManager;
import unnamed.MediaItem;
import unnamed.PlaybackRegistry;
import unnamed.PopupMenuHelper;
import unnamed.PremiumUtils;
import unnamed.RouteLog;
import unnamed.ci2;
import unnamed.eg2;
import unnamed.j63;
import unnamed.k63;
import unnamed.l63;
import unnamed.r81;
import unnamed.ri3;
import unnamed.s81;
import unnamed.si3;
import unnamed.vv3;
import unnamed.x4;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, PopupMenuHelper.OnMenuItemClickListener {
    public PlaybackRegistry airPlayController;

    public Integer lastPermissionResult = null;

    public boolean permissionPending = false;

    public CloudSyncManager cloudSyncManager = null;

    public ActionMode actionMode = null;

    public TextView titleView = null;

    public TextView subtitleView = null;

    public DTSeekBar seekBar = null;

    public ImageView artworkView = null;

    public k63 playbackController = null;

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

    public ArrayList<MenuItem> menuItems = null;

    public PlaybackRegistry.Callback airPlayListener = new CastRouteCallback(this);

    public String pendingAction = null;

    public long lastItemId = -1L;

    public DeleteInfo mPendingRequest = null;

    /**
     * Delete request that survives being put in fragment arguments or saved state. Only uriStr is
     * serialized; cachedUri is transient and is rebuilt lazily by getUri.
     */
    public static class DeleteInfo implements Serializable {
        public String uriStr = null;

        public Long[] itemIds = null, mediaIds = null;

        public boolean remove = false, deleteFromCloud = false;

        public boolean hasLocal = false, hasCloud = false;

        /**
         * Null after deserialization; always read through getUri rather than directly.
         */
        public transient Uri cachedUri = null;

        public DeleteInfo() {
        }

        public DeleteInfo(Uri uri, Long[] ids, boolean removeFromPlaylist) {
            uriStr = uri.toString();
            itemIds = ids;
            remove = removeFromPlaylist;
        }

        public static Uri getCachedUri(DeleteInfo deleteInfo) {
            return deleteInfo.cachedUri;
        }

        /**
         * Returns the stored uri so a caller can assign and use it in one expression.
         */
        public static Uri setCachedUri(DeleteInfo deleteInfo, Uri uri) {
            deleteInfo.cachedUri = uri;
            return uri;
        }

        public Uri getUri() {
            if (cachedUri == null)
                cachedUri = Uri.parse(uriStr);
            return cachedUri;
        }

        /**
         * True only when the item exists in the cloud and has no local copy.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    };

    /**
     * The prompt is marked as shown on every outcome, button or cancel, so it is recorded
     * whichever way the user leaves it.
     */
    public static class ConfirmDialog extends AlertDialogFragment {
        @Override
        public void onButtonClick(int button) {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            PremiumUtils.markRewardedAdPrompt(activity);
            // Only button value 1 refreshes; any other button only marks the prompt.
            if (button == 1) {
                activity.refreshAfterPurchase(activity);
            }
        }

        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity != null)
                PremiumUtils.markRewardedAdPrompt(activity);
        }
    };

    public static class ConfirmActionDialogFragment extends AlertDialogFragment {
        @Override
        public void onButtonClick(int button) {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            // Marked before dispatch so cancelling and every button count as having seen the
            // expired-reward prompt.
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

    /**
     * Clears any previously loaded ad first, so grantRewardUnlock does nothing until this load
     * delivers a new one to setPlayerSession.
     */
    public final void loadRewardedAd(final boolean rewardExpired) {
        playbackController = null;
        l63 rewardedAdLoadCallback = new l63() {
            @Override
            public void b(@androidx.annotation.NonNull k63 rewardedAd) {
                // Once the ad is ready, rewardExpired picks the prompt: the expired-reward dialog
                // offers upgrade or watch-ad, otherwise the plain rewarded-ad offer is shown.
                setPlayerSession(BasePlayerActivity.this, rewardedAd);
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
        k63.a(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new x4.a().c(), rewardedAdLoadCallback);
    }

    /**
     * Dismissing the code prompt in any way except the positive button selects route 0, leaving
     * the selected AirPlay route.
     */
    public static class AirPlayCodeDialog extends AlertDialogFragment {
        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity != null)
                activity.airPlayController.selectRoute(0);
        }

        @Override
        public void onNegativeClick() {
            onCancelled();
        }

        @Override
        public void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            // The typed code is passed as entered; pairing decides whether it is correct.
            activity.startAirPlayPlayback(getEditTextInput());
        }
    };

    public final void showAirPlayCodeDialog(PlaybackRegistry.Route route, boolean showError) {
        AlertDialogFragment dialog = new AirPlayCodeDialog().setTitleId(R.string.airplay_code)
            .setCustomView(R.layout.dialog_pincode)
            .setNegativeButtonTextId(R.string.cancel);
        // On a retry the usual prompt naming the route is replaced by the red incorrect-code
        // message.
        if (showError)
            dialog.setMessageId(R.string.incorrect_code)
                .setMessageColor(Color.RED);
        else
            dialog.setMessage(getApplicationContext().getString(R.string.airplay_code_message, route.getName()));
        dialog.show(getSupportFragmentManager(), "AirPlayCodeDialog");
    }

    public final void showAirPlayErrorDialog(PlaybackRegistry.Route route, Throwable t) {
        // Route 0 is selected before the dialog is shown, so playback is already off the failed
        // route while the error is displayed.
        airPlayController.selectRoute(0);
        final Context context = getApplicationContext();
        new AlertDialogFragment().setTitleId(R.string.airplay_error)
                .setMessage(context.getString(R.string.airplay_error_message, route.getName(), t.getMessage()))
                .setPositiveButtonTextId(R.string.ok)
                .show(getSupportFragmentManager(), "AirPlayErrorDialog");
    }

    public void startAirPlayPlayback(final String input) {
        // Assumes a route is selected and that its provider is an AirTunesProvider; otherwise the
        // cast throws.
        final PlaybackRegistry.Route route = airPlayController.getSelectedRoute();

        final BasePlayerActivity activity = this;
        s81.a(((AirTunesProvider) route.getProviderInfo().getProvider()).pairWithPin(route, input), new r81<Void>() {
            @Override
            public void a(Void v) {
                forwardCurrentItem(activity, route);
            }

            @Override
            public void b(Throwable t) {
                // An auth failure is not treated as an error: it is forwarded with the flag set
                // instead of being logged and reported.
                if (!(t instanceof RTSPClient.AuthRequiredException)) {
                    RouteLog.e("BasePlayerActivity", "t4 error", t);
                    forwardItemError(activity, route, t);
                } else {
                    forwardItemFlag(activity, route, true);
                }
            }
        }, vv3.a);
    }

    public static class DeleteFromCloudDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            // The checkbox choice is saved as the default for next time and also applied to this
            // request.
            final boolean state = isCheckboxChecked();
            final Context context = activity.getApplicationContext();
            AppPreferences.putBoolean(context, "DeleteFromCloud", state);
            final DeleteInfo deleteInfo = (DeleteInfo)getArguments().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = state;
            activity.confirmDeleteSelection(deleteInfo);
        }
    };

    public static class DeleteFolderDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            // Stored before the tree picker opens, so the result for request code 1024 can find
            // which delete it belongs to.
            BasePlayerActivity.setPendingDelete(activity, (DeleteInfo)getArguments().getSerializable("deleteInfo"));
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, 1024);
        }
    };

    public static class LicenseErrorDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Activity activity = (Activity)getActivity();
            if (activity == null)
                return;
            final String appPackageName = activity.getPackageName();
            // Tries the store app first; with no handler for market: links it falls back to the
            // web store page.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    };

    public final void showLicenseErrorDialog() {
        AlertDialogFragment upgradeDialog = new LicenseErrorDialog();
        upgradeDialog.setTitleId(R.string.license_error_title)
                .setMessageId(R.string.license_error_message)
                .setPositiveButtonTextId(R.string.open_play_store)
                .setNegativeButtonTextId(R.string.dismiss);
        upgradeDialog.show(getSupportFragmentManager(), "LicenseErrorDialog");
    }

    public final void grantRewardUnlock() {
        // No-op unless loadRewardedAd has delivered an ad.
        if (playbackController != null) {
            playbackController.b(this, new ci2() {
                @Override
                public void a(@androidx.annotation.NonNull final j63 rewardItem) {
                    RouteLog.d("BasePlayerActivity", "onUserEarnedReward: type=" + rewardItem.getType() +
                            ", amount=" + rewardItem.a());
                    final Context context = getApplicationContext();

                    // After the reward is extended, services gated on the reward are started when
                    // their settings or access allow.
                    PremiumUtils.extendReward(context);
                    if (SettingsUtils.isAirSyncEnabled(context))
                        SyncService.startSyncService(context);
                    if (PremiumUtils.hasMusicLoverAccess(context))
                        ArtworkService.Companion.start(context);

                    Toast toast = Toast.makeText(context, R.string.reward_unlocked, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            activity.showNewPlaylistDialog((Long[])getArguments().getSerializable("itemIds"));
        }

        /**
         * which indexes both the shown names and playlistIds; showAddToPlaylistDialog builds them
         * in the same order, so they stay aligned.
         */
        @Override
        public void onItemClick(int which) {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null)
                return;
            final Bundle args = getArguments();
            final String[] items = getItems();
            final Long[] itemIds = (Long[])args.getSerializable("itemIds");
            final Long[] playlistIds = (Long[])args.getSerializable("playlistIds");
            activity.addToPlaylistAsync(playlistIds[which], items[which], itemIds);
        }
    };

    public void addToPlaylistAsync(final long playlistId, final String playlistName, final Long[] itemIds) {
        // Ends any open selection mode before the items are added.
        if (actionMode != null)
            actionMode.c();
        // Drops an add still queued, so only the latest request is handled.
        backgroundHandler.removeMessages(11);
        Message message = backgroundHandler.obtainMessage(11);
        // The handler for message 11 reads the args by position: playlist id, name, item ids.
        Object[] args = new Object[3];
        args[0] = playlistId;
        args[1] = playlistName;
        args[2] = itemIds;
        // A weak reference keeps the queued message from holding the activity alive.
        message.obj = new Pair<>(new WeakReference<>(this), args);
        backgroundHandler.sendMessage(message);
    }

    public void showAddToPlaylistDialog(HashMap<Long, String> plMap,
                                        final Long[] itemIds) {
        // A null map counts as no playlists; then the user goes straight to creating one.
        final int numPlaylists = plMap == null ? 0 : plMap.size();
        if (numPlaylists == 0) {
            showNewPlaylistDialog(itemIds);
            return;
        }
        Long[] playlistIds = new Long[numPlaylists];
        String[] playlistNames = new String[numPlaylists];
        int idx = 0;
        // Ids and names are filled from one pass over the keys, so playlistNames[i] is the name of
        // playlistIds[i].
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
        if (!uris.isEmpty()) {
            // Set before launch so the result for request code 4913 can be matched; cleared again
            // if the request cannot be started.
            mPendingRequest = deleteInfo;
            try {
                ContentResolver contentResolver = getContentResolver();
                // Requires the platform level that has MediaStore.createDeleteRequest; any failure
                // is logged and the delete is dropped.
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(contentResolver, uris);
                startIntentSenderForResult(pendingIntent.getIntentSender(), 4913, null, 0, 0, 0);
            } catch (Exception e) {
                RouteLog.e("BasePlayerActivity", "error launching delete request", e);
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

    public void setVolumeLevel(int steps, int total) {
        showSongCountToast(steps, total, true);
    }

    @Override
    public boolean onMenuItemClick(PopupMenuHelper menu, MenuItem item) {
        final Context context = getApplicationContext();

        switch (menu.getMenuRes()) {
            case R.menu.player:
                MediaItem item2;
                // A long-pressed item takes precedence over the playing item; it is cleared after
                // every player-menu action.
                if (currentMenuItem != null)
                    item2 = currentMenuItem;
                else
                    item2 = playerService.getCurrentItem();
                Long[] itemIds;

                switch (item.getItemId()) {
                    case R.id.menu_add_to_playlist:
                    case R.id.menu_set_as_ringtone:
                        itemIds = new Long[1];
                        // The id is boxed into a one-element array because the commands accept
                        // batches.
                        itemIds[0] = (Long) item2.getId();
                        onMediaCommand(NGMediaStore.Media.CONTENT_URI, itemIds, item.getItemId());
                        break;
                    case R.id.menu_clear_play_queue:
                        playQueueWhenReady(null, false);
                        break;
                    case R.id.menu_sleep_timer:
                        final boolean hasPremiumOrAdFill = PremiumUtils.hasPremiumOrAdFill(context);
                        // Picker range is 1 to 120 minutes starting at 15; without premium or ad
                        // fill the upgrade layout and button are shown instead.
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
                    case R.id.menu_save_play_queue:
                        postMessageFlagged(19, playerService.getPlayQueue(), true);
                        break;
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
                        itemIds[0] = (Long)item2.getId();
                        requestDeleteSelection(NGMediaStore.Media.CONTENT_URI, itemIds, false);
                        break;
                    case R.id.menu_supersound:
                        showSuperSoundMenu();
                        break;
                    default:
                        RouteLog.d("BasePlayerActivity", "onMenuItemClick unhandled: " + item.getTitle());
                        break;
                }

                currentMenuItem = null;
                break;
            case R.menu.item_option:
                // These keys must match the ones used when the menu's extras were filled.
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
                        // Only plain audio and video items go through the data-use check;
                        // declining consumes the click without action.
                        if (NGMediaStore.Media.CONTENT_URI.equals(mediaUri) ||
                                NGMediaStore.Video.CONTENT_URI.equals(mediaUri)) {
                            if (!checkPlaybackDataUse(flags))
                                return true;
                        }
                    // The queue and play cases above fall through to here on purpose, so they also
                    // run onMediaCommand.
                    case R.id.menu_edit_artwork:
                    case R.id.menu_add_to_playlist:
                    case R.id.menu_set_as_ringtone:
                    case R.id.menu_edit_metadata:
                        itemIds = new Long[1];
                        itemIds[0] = itemId;
                        this.onMediaCommand(mediaUri, itemIds, item.getItemId());
                        break;
                    case R.id.menu_delete:
                    case R.id.menu_remove:
                        itemIds = new Long[1];
                        itemIds[0] = itemId;
                        // The same handler serves both: remove is true only for menu_remove.
                        requestDeleteSelection(mediaUri, itemIds, item.getItemId() == R.id.menu_remove);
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
                    case R.id.menu_create_shortcut:
                        final LiveData<String> live = MediaDatabase.Companion.getInstance(context)
                                .getArtworkDao().getArtworkPath(itemId);
                        // The observer removes itself on the first value, so one click makes at
                        // most one shortcut even if the path later changes.
                        live.observe(this, new eg2<String>() {
                            @Override
                            public void a(String s) {
                                live.removeObserver(this);
                                // Uses artwork only if it is already cached; a missing path or
                                // cache miss falls back to the list icon.
                                ArtworkCache.CachedBitmapDrawable bitmap =
                                        s != null ? ArtworkCache.peekInstance().getCached("file://" + s, 0) : null;
                                try {
                                    IconCompat icon = bitmap != null ?
                                        IconCompat.g(bitmap.getBitmap()) :
                                        IconCompat.createWithResource(context, R.drawable.ic_format_list_numbered_24dp);
                                    Intent myIntent = new Intent(context, PlaylistsActivity.class);
                                    myIntent.setAction(Intent.ACTION_MAIN);
                                    // Clear task plus new task makes the shortcut open the
                                    // playlist in a fresh task.
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PlaylistsActivity.Companion extras = PlaylistsActivity.Companion;
                                    myIntent.putExtra(extras.getItemIdExtra(), itemId);
                                    myIntent.putExtra(extras.getTitleExtra(), title);
                                    // The shortcut id comes from the playlist id, e.g. itemId 42
                                    // gives "Playlist-42", so repeats for one playlist share an
                                    // id.
                                    ri3.a badge = new ri3.a(context, String.format("Playlist-%d", itemId))
                                            .e(title).c(myIntent).b(icon);
                                    si3.b(context, badge.a(), null);
                                } finally {
                                    // Runs even if building the shortcut throws, so the cached
                                    // bitmap is always released.
                                    if (bitmap != null)
                                        bitmap.setLoaded(false);
                                }
                            }
                        });
                        break;
                    case R.id.menu_keep_offline:
                        // The menu shows the current state, so the new state is its inverse; a
                        // toast appears only when turning offline on.
                        final boolean offline = !item.isChecked();
                        if (offline) {
                            // Without the artwork cache the download is postponed, so the user is
                            // told that instead of a downloading message.
                            Toast toast = !SettingsUtils.shouldUseArtworkCache(context) ?
                                Toast.makeText(context, R.string.keep_offline_postponed, Toast.LENGTH_LONG) :
                                Toast.makeText(context, R.string.downloading_dotdotdot, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        queueSelectionRequest(mediaUri, new Long[] { itemId }, offline);
                        break;
                    default:
                        // Unhandled items of a known menu still return true, marking the click
                        // consumed.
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
}
