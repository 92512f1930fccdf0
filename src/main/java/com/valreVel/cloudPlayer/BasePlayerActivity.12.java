package com.valreVel.cloudPlayer;
import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.providers.NGMediaStore;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import unnamed.DebugFlags;
import unnamed.EditionCheck;
import unnamed.EpisodeQuery;
import unnamed.MediaItem2;
import unnamed.PlaybackRegistry;
import unnamed.PlayerEvents;
import unnamed.PremiumUtils;
import unnamed.RouteLog;
import unnamed.SessionHelper;

/**
 * Base for player screens. It routes numbered handler messages to library, playlist, delete and
 * navigation actions, and holds the player bar and queue views.
 */
public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, PlayerEvents.Listener {

    public PlaybackRegistry airPlayController;
    public MenuItem searchMenuItem = null;
    public boolean searchExpanded = false;
    public boolean optionsMenuReady = false;
    public MenuItem castMenuItem = null;
    public ActionMode actionMode = null;
    public View playerBar = null;
    public View queuePanel = null;
    public Drawable backgroundDrawable = null;
    public TextView artistText = null;
    public View bufferingView = null;
    public TextView titleText = null;
    public TextView albumText = null;
    public TextView timeText = null;
    public ImageView artworkView = null;
    public RecyclerView queueRecyclerView = null;
    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.f mediaCallback = null;
    public SessionHelper sessionHelper = null;
    public PlaybackRegistry.Callback castCallback = null;
    public Runnable pendingRunnable = null;

    @Override
    public boolean handleBillingMessage(Message msg) {
        Context context = getApplicationContext();
        switch (msg.what) {
            case 1:
                navigateToNavItem(msg.arg1);
                break;
            case 2:
                if (!isPlayerSheetExpanded()) {
                    artistText.setVisibility(View.GONE);
                    bufferingView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                registerMediaCallbacks();
                break;
            case 4:
                loadArtwork((MediaItem2) msg.obj, msg.arg1);
                break;
            case 5:
                setPlayerBarVisible(msg.arg1 == 1, msg.arg2 == 1);
                break;
            case 6:
                // Second pass: msg.obj is the resolved DeleteInfo.
                if (msg.arg1 == 1) {
                    showDeleteDialog((DeleteInfo) msg.obj);
                } else {
                    DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                    // Media and Video URIs already carry media ids. Any other collection URI must
                    // first be expanded into the media ids it holds.
                    if (!NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) && !NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
                        deleteInfo.mediaIds = resolveMediaIds(deleteInfo.getUri(), deleteInfo.itemIds);
                    } else {
                        deleteInfo.mediaIds = deleteInfo.itemIds;
                    }
                    // The dialog is shown only when ids were found and resolveSourceTypes accepts
                    // them. Otherwise the request ends here without a message.
                    if (deleteInfo.mediaIds != null && resolveSourceTypes(context, deleteInfo)) {
                        // Drops any earlier queued pass so only the latest delete prompt is shown.
                        mainHandler.removeMessages(6);
                        Message msgCopy = mainHandler.obtainMessage(6);
                        // The weak reference keeps the queued message from holding this activity
                        // alive.
                        msgCopy.obj = new Pair<>(new WeakReference<>(this), deleteInfo);
                        msgCopy.arg1 = 1;
                        mainHandler.sendMessage(msgCopy);
                    }
                }
                break;
            case 7:
                deleteMedia((DeleteInfo) msg.obj);
                break;
            case 8: {
                Pair<Uri, Long[]> pair = (Pair<Uri, Long[]>) msg.obj;
                if (NGMediaStore.Media.contentUri.equals(pair.first)) {
                    onMediaCommand(pair.first, pair.second, msg.arg1);
                } else {
                    Long[] mediaIds = resolveMediaIds(pair.first, pair.second);
                    Pair<Uri, Long[]> msgCopyPair = new Pair<>(NGMediaStore.Media.contentUri, mediaIds);
                    mainHandler.removeMessages(8);
                    Message msgCopy = mainHandler.obtainMessage(8);
                    msgCopy.obj = new Pair<>(new WeakReference<>(this), msgCopyPair);
                    msgCopy.arg1 = msg.arg1;
                    mainHandler.sendMessage(msgCopy);
                }
                break;
            }
            case 9: {
                Pair<String, Object[]> pair = (Pair<String, Object[]>) msg.obj;
                int songsAdded = com.valreVel.providers.MediaStoreHelper.createPlaylist(context, pair.first, pair.second);
                String toastText = null;
                // The count tells the outcomes apart. Above 0, songs were added. 0 with no items
                // means an empty playlist was created. 0 with items means adding failed. Below 0,
                // creation failed.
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
                // Logged whatever the outcome.
                App.logEvent(context, "dt_playlist_created");
                break;
            }
            case 10:
                if (msg.arg1 == 1) {
                    Pair<HashMap<Long, String>, Long[]> pair = (Pair<HashMap<Long, String>, Long[]>) msg.obj;
                    showAddToPlaylistDialog(pair.first, pair.second);
                } else {
                    final Long[] itemIds = (Long[]) msg.obj;
                    // Only Normal-type playlists are offered as targets.
                    HashMap<Long, String> playlists = EpisodeQuery.queryMap(context, NGMediaStore.Playlist.contentUri, "Name", "Type=?", new String[] { String.valueOf(NGMediaStore.PlaylistType.Normal.getValue()) }, NGMediaStore.Playlist.defaultSort);
                    mainHandler.removeMessages(10);
                    Message msgCopy = mainHandler.obtainMessage(10);
                    Pair<HashMap<Long, String>, Long[]> pair = new Pair<>(playlists, itemIds);
                    msgCopy.obj = new Pair<>(new WeakReference<>(this), pair);
                    msgCopy.arg1 = 1;
                    mainHandler.sendMessage(msgCopy);
                }
                break;
            case 11: {
                // Layout is [playlistId, playlistName, itemIds].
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
                // Logs the number of ids requested, not the number actually added.
                bundle.putLong("value", itemIds.length);
                App.logEventWithParams(context, "dt_playlist_songs_added", bundle);
                break;
            }
            case 12: {
                boolean rc = false;
                // msg.obj is either a media id or an item. Any other type leaves rc false, so the
                // error toast shows.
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
            case 13: {
                // With metadata, the artist id is looked up by name; a missing name is searched as
                // "<unknown>". Otherwise msg.obj is an (id, name) pair to open.
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String artistName = metadata.getString("android.media.metadata.ARTIST");
                    if (artistName == null)
                        artistName = "<unknown>";
                    long artistId = EpisodeQuery.queryLong(context,
                            NGMediaStore.Artist.albumArtistsUri, "_id",
                            "ArtistName=?", new String[]{artistName}, null, -1);
                    // -1 means no matching artist row, and nothing happens.
                    if (artistId != -1) {
                        notifyMetadataChanged(new Pair<>(artistId, artistName));
                    }
                } else {
                    Pair<Long, String> artist = (Pair<Long, String>) msg.obj;
                    openArtist(artist.first, artist.second);
                }
                break;
            }
            case 14: {
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String albumName = metadata.getString("android.media.metadata.ALBUM");
                    String artistName = metadata.getString("android.media.metadata.ALBUM_ARTIST");
                    if (albumName == null)
                        albumName = "<unknown>";
                    if (artistName == null)
                        artistName = "<unknown>";
                    // Matches on both album name and album artist, so same-named albums by
                    // different artists stay apart.
                    long albumId = EpisodeQuery.queryLong(context,
                            NGMediaStore.Album.contentUri, "_id",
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
            case 15: {
                PlayQueue playQueue = getQueueFromIntent();
                // Does nothing when the launch intent carries no queue.
                if (playQueue != null) {
                    playQueueOnService(playQueue, true);
                }
                break;
            }
            case 16:
                // A nonzero arg2 is the request code for a result. arg1 == 1 also finishes this
                // activity after the launch.
                if (msg.arg2 != 0) {
                    startActivityForResult((Intent) msg.obj, msg.arg2);
                } else {
                    startActivity((Intent) msg.obj);
                }
                if (msg.arg1 == 1) {
                    finish();
                }
                break;
            case 17: {
                PlayRequest request = (PlayRequest) msg.obj;
                // Filled-in extras mean the media ids are already resolved, so they only need
                // storing in the queue.
                if (request.extras != null) {
                    request.queue.putValues(request.extras, NGMediaStore.Domain.class);
                    break;
                }
                request.extras = new ArrayList<Object>();
                // Starts at 1, so the entry named by positions[0] is not resolved here. Each
                // positions[i] must be a valid index into audioIds.
                for (int i = 1; i < request.audioIds.length; i++) {
                    long itemId = request.audioIds[request.positions[i]];
                    ArrayList<Long> mediaIds = com.valreVel.providers.MediaStoreHelper.getMediaIds(context, itemId, request.uri);
                    // An item whose ids cannot be found is logged and skipped, not treated as
                    // fatal.
                    if (mediaIds == null) {
                        RouteLog.logError("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
                    } else {
                        request.extras.addAll((mediaIds));
                    }
                }
                // No request is sent when nothing resolved.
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
            case 19:
                // Pass one copies the queue's values into a Long[] and re-posts. Pass two, with a
                // Long[], opens the new-playlist dialog. Each stored value must be a Long or the
                // cast fails. An empty queue stops here.
                if (msg.obj instanceof ArrayPlayQueue) {
                    ArrayPlayQueue playQueue = (ArrayPlayQueue) msg.obj;
                    Object[] mediaIdsObj = playQueue.getValues(NGMediaStore.Domain.class);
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
            case 20:
                if (actionMode != null) {
                    actionMode.c();
                }
                break;
            case 21: {
                long folderId = (Long) msg.obj;
                // Bans the folder first, then deletes its folder row, then removes each of its
                // media rows.
                com.valreVel.providers.MediaStoreHelper.banFolder(context, folderId);
                ContentResolver resolver = context.getContentResolver();
                resolver.delete(NGMediaStore.Folder.getFolderUri(folderId), null, null);
                ArrayList<Long> mediaIds = com.valreVel.providers.MediaStoreHelper.getMediaIds(context, folderId, NGMediaStore.Folder.contentUri);
                if (mediaIds != null && mediaIds.size() > 0) {
                    ArrayList<android.content.ContentProviderOperation> operations = new ArrayList<>();
                    for (Long mediaId : mediaIds) {
                        android.content.ContentProviderOperation operation = android.content.ContentProviderOperation.newDelete(NGMediaStore.Media.getMediaUriById(mediaId)).build();
                        operations.add(operation);
                    }
                    // All media deletes go in one batch. A failure is logged and not rethrown, and
                    // the ban and folder delete above stay in place.
                    try {
                        resolver.applyBatch(com.valreVel.providers.NGMediaStore.authority, operations);
                    } catch (Exception e) {
                        RouteLog.logException("BasePlayerActivity", "ban folder applyBatch error", e);
                    }
                }
                break;
            }
            case 22:
                showMessage((Integer) msg.obj);
                break;
            case 23:
                setMenuItemsVisible((Boolean) msg.obj);
                break;
            case 24:
                showLicenseErrorDialog();
                break;
            case 25:
                playQueueWhenReady((PlayQueue) msg.obj, msg.arg1 == 1);
                break;
            case 26: {
                MediaRequest request = (MediaRequest) msg.obj;
                com.valreVel.providers.MediaStoreHelper.updateItemName(context, request.uri, request.id, request.name);
                break;
            }
            case 27: {
                // Layout is [DeleteInfo, ArrayList<Uri>].
                Object[] args = (Object[]) msg.obj;
                deleteItems((DeleteInfo) args[0], (ArrayList<Uri>) args[1]);
                break;
            }
            case 28:
                publishShortcuts();
                break;
            default:
                return super.handleBillingMessage(msg);
        }
        return true;
    }

    /**
     * moveTaskToBack returns false when this activity is not the task root. Then it falls back to
     * normal back handling.
     */
    public void exitToBackground() {
        if (!moveTaskToBack(false)) {
            super.onBackPressed();
        }
    }

    /**
     * The plural pattern is formatted with count first, and that text is inserted into stringId.
     */
    public void showSongCountToast(int stringId, int count, boolean longToast) {
        String str = getString(stringId, String.format(getResources().getQuantityString(com.valreVel.androidPlayerPro.R.plurals.Nsongs, count), count));
        int duration = longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast t = Toast.makeText(getApplicationContext(), str, duration);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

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
        // Confirming posts message 21 with this folder id.
        dlg.show(getSupportFragmentManager(), "BanFolderDialog");
    }

    /**
     * Only the latest delayed launch survives, because a pending one is removed first. requestCode
     * 0 means a plain startActivity. arg1 stays 0, so this activity is not finished.
     */
    public final void startActivityDelayed(Intent i, int requestCode, int delayMillis) {
        mainHandler.removeMessages(16);
        Message msg = mainHandler.obtainMessage(16);
        msg.obj = new Pair<>(new WeakReference<>(this), i);
        msg.arg2 = requestCode;
        mainHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Payload of message 26, which renames the item at uri/id.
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
     * Payload of message 17. positions holds indexes into audioIds. extras stays null until the
     * media ids are resolved.
     */
    public static class PlayRequest {
        public long[] audioIds = null;
        public Uri uri = null;
        public int[] positions = null;
        public ArrayPlayQueue queue = null;
        public ArrayList<Object> extras = null;
        public PlayRequest(long[] audioIds, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.audioIds = audioIds;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }
    }

    /**
     * Stored as a Serializable dialog argument. The Uri is kept as a string because
     * android.net.Uri is not Serializable. The transient cachedUri is null after deserializing and
     * gets rebuilt by getUri.
     */
    public static class DeleteInfo implements Serializable {
        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;
        public transient Uri cachedUri = null;
        public DeleteInfo() {
        }
        /**
         * uri must not be null.
         */
        public DeleteInfo(Uri uri, Long[] ids, boolean remove) {
            uriStr = uri.toString();
            itemIds = ids;
            this.remove = remove;
        }
        public static Uri getCachedUri(DeleteInfo info) {
            return info.cachedUri;
        }
        public static Uri setCachedUri(DeleteInfo info, Uri uri) {
            info.cachedUri = uri;
            return uri;
        }
        public Uri getUri() {
            // Parsed lazily once, then reused.
            if (cachedUri == null)
                cachedUri = Uri.parse(uriStr);
            return cachedUri;
        }
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }
        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    public static class SignInDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            // The sign-in result comes back to the activity with request code 1025.
            Intent i = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
            activity.startActivityForResult(i, 1025);
        }
    }

    public static class TrialExpiredDialog extends AlertDialogFragment {
        public static boolean isTrialExpiredDisplayed(Context context) {
            return AppPreferences.getBoolean(context, "TrialExpiredDisplayed", false);
        }
        @Override
        public void onButtonClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            // Any button marks the prompt as shown. Only button 1 starts the purchase flow.
            AppPreferences.putBoolean(activity, "TrialExpiredDisplayed", true);
            if (which == 1) {
                activity.queryInAppSku(PremiumUtils.defaultSku);
            }
        }
    }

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
            // Any button, and cancelling below, marks the rate prompt as shown so it is not
            // offered again.
            AppPreferences.putBoolean(context, "RatePromptDisplayed", true);
            // Button 0 opens a feedback form tagged with edition and system info. Button 1 opens
            // the store listing.
            if (which == 0) {
                // A full edition reports "Premium" or "Free". Otherwise it reports "OneEye".
                final String edition = EditionCheck.isFullEdition(context) ? (PremiumUtils.isPremium(context) ? "Premium" : "Free") : "OneEye";
                final String systemInfo = edition + "\n\n" + DebugFlags.getSystemInfo(activity);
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
                DebugFlags.openStoreListing(activity);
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

    public static class PlaybackSpeedFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.queryInAppSku(PremiumUtils.defaultSku);
        }
        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            // Only user drags are sent, so programmatic seek bar updates do not echo a speed
            // command back.
            if (!fromUser) {
                return;
            }
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            // No speed command is sent before a media controller is connected.
            if (activity == null || activity.mediaController == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putFloat("Speed", toSpeed(progress));
            activity.mediaController.sendCommand("SetSpeed", bundle, null);
        }
        @Override
        public String formatSeekBarValue(int progress) {
            return String.format("%.1fx", toSpeed(progress));
        }
        /**
         * Maps seek bar steps to speed in 0.1 increments. Progress 0 gives 0.5x, 5 gives 1.0x, and
         * 15 gives 2.0x.
         */
        public final float toSpeed(int progress) {
            return 0.5f + ((float) progress / 10f);
        }
    }

    public static class BatteryOptDialog extends AlertDialogFragment {
        /**
         * The "do not show" flag is saved only when the checkbox is ticked. Both buttons call
         * this.
         */
        public final void saveBatteryOptDismissed() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!isCheckboxChecked()) {
                return;
            }
            AppPreferences.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }
        @Override
        public void onPositiveClick() {
            saveBatteryOptDismissed();
        }
        @Override
        public void onNegativeClick() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            saveBatteryOptDismissed();
            // Launching settings can fail where no activity handles the intent. The failure is
            // logged so the dialog still closes normally.
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                activity.startActivity(intent);
            } catch (Exception e) {
                RouteLog.logException("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }
    }

    public static class AirPlayCodeDialog extends AlertDialogFragment {
        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                // Cancelling and the positive button both reset the pairing state to 0.
                activity.airPlayController.setPairingState(0);
            }
        }
        @Override
        public void onPositiveClick() {
            onCancelled();
        }
        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            // Submits the code typed into the dialog's text field.
            activity.startAirPlayPlayback(getEditTextInput());
        }
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            // The result is delivered to onRequestPermissionsResult with this request code.
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1115788051);
        }
    }

    public static class NavSettingsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            BasePlayerActivity.navigateTo(activity, com.valreVel.androidPlayerPro.R.id.nav_settings);
        }
    }

    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.postMessageFlagged(21, getArguments().getLong("FolderId", -1), true);
        }
    }

    public static class DeleteFromCloudDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            // The checkbox choice is saved as the new default and applied to this delete.
            final boolean deleteFromCloud = isCheckboxChecked();
            AppPreferences.putBoolean(context, "DeleteFromCloud", deleteFromCloud);
            // The caller must put a DeleteInfo under "deleteInfo" in the arguments. This is a
            // deserialized copy, so its Uri is re-parsed on first use.
            final DeleteInfo deleteInfo = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = deleteFromCloud;
            activity.confirmDeleteSelection(deleteInfo);
        }
    }

    /**
     * A color drawable whose bottom edge never goes past maxHeight.
     */
    public static class ClipDrawable extends ColorDrawable {
        public int maxHeight = 0;
        public ClipDrawable(int color) {
            super(color);
        }
        /**
         * Takes effect on the next setBounds call. Bounds already set are not clipped again.
         */
        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }
        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // maxHeight is compared as an absolute bottom coordinate, not as a height above top.
            // With bounds (0, 0, 100, 500) and maxHeight 200, the bottom becomes 200. With the
            // default maxHeight of 0 and top 0, nothing is drawn.
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }
}
