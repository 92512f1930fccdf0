package com.valreVel.cloudPlayer;
import android.Manifest;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.MediaProviders;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AirTunesProvider;
import unnamed.AlertDialogFragment;
import unnamed.CallbackExecutors;
import unnamed.CallbackUtils;
import unnamed.CloudSyncManager;
import unnamed.DropboxClient;
import unnamed.EpisodeQuery;
import unnamed.FileTypes;
import unnamed.GoogleDriveClient;
import unnamed.MediaDao2;
import unnamed.MediaItem2;
import unnamed.MenuItemHelper;
import unnamed.PlaybackRegistry;
import unnamed.ResultCallback;
import unnamed.RouteButton;
import unnamed.RouteLog;
import unnamed.ServiceConnector;
import unnamed.StorageDocument;
import unnamed.StorageLocator;
import unnamed.VoiceSearchParams;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, ServiceConnector.Callback {
    /**
     * This flag is static, so once any instance has registered the listener, later instances skip
     * registration.
     */
    public static boolean listenerRegistered = false;
    public PlaybackRegistry airPlayController;

    public boolean started = false;

    public CloudSyncManager cloudSyncManager = null;

    public ClipDrawable actionBarBackground = null;
    public ActionBarDrawerToggle drawerToggle = null;

    public MenuItem searchMenuItem = null;

    public DTBottomSheetBehavior bottomSheetBehavior = null;
    public LayerDrawable backgroundLayers = null;
    public DTSlidingQueueView queueView = null;
    public TextView titleView = null;
    public TextView titleView2 = null;
    public TextView albumView = null;
    public TextView durationText = null;
    public DTSeekBar seekBar = null;

    public ImageView albumArtView = null;
    public RouteButton castButton = null;
    public ImageView equalizerButton2 = null;

    public AudioPlayerService playerService = null;
    public MediaControllerCompat.f mediaCallback = null;

    public ArrayList<MenuItem> menuItems = null;

    public Runnable pendingAction2 = null;
    public boolean pendingFlag = false;

    /**
     * Describes a delete request for items of one content uri.
     */
    public static class DeleteInfo implements Serializable {
        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;

        // these members are not persisted
        public transient Uri cachedUri = null;

        public DeleteInfo() {
        }

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public static Uri getCachedUri(DeleteInfo info) {
            return info.cachedUri;
        }

        /**
         * This sets only the cached uri. The caller must keep uriStr in step with it.
         */
        public static Uri setCachedUri(DeleteInfo info, Uri uri) {
            info.cachedUri = uri;
            return uri;
        }

        /**
         * cachedUri is transient, so after deserialization it is null and is parsed again from
         * uriStr.
         */
        public Uri getUri() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        /**
         * When neither flag is set, both of these checks return false.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    public static class AirPlayCodeDialog extends AlertDialogFragment {

        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.airPlayController.unselect(0);
        }

        @Override
        public void onPositiveClick() {
            onCancelled();
        }

        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.startAirPlayPlayback(getEditTextInput());
        }
    }

    public static class PlayRequest {
        public long audioIds[] = null;
        public Uri uri = null;
        public int[] positions = null;
        public ArrayPlayQueue queue = null;
        public ArrayList<Object> extras = null;

        public PlayRequest(long[] ids,
                    Uri uri,
                    int[] positions,
                    ArrayPlayQueue ext) {
            this.audioIds = ids;
            this.uri = uri;
            this.positions = positions;
            this.queue = ext;
        }
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onItemSelected2(int item) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            String[] items = getItems();
            // The item index selects from items and playlistIds, so the two arrays must be
            // parallel. The arguments must hold both keys as Long[].
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");

            activity.addToPlaylistAsync(playlistIds[item], items[item], itemIds);
        }

        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            activity.showNewPlaylistDialog(itemIds);
        }
    }

    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            // -1 is passed on when no folder id was given.
            long folderId = this.getArguments().getLong("FolderId", -1);
            activity.postMessageFlagged(21, folderId, true);
        }
    }

    public static class NavSettingsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            BasePlayerActivity.navigateTo(activity, R.id.nav_settings);
        }
    }

    public static class LicenseErrorDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            final String pkg = activity.getPackageName();
            try {
                // The market scheme needs a store app. Without one, the web listing is opened
                // instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + pkg)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            }
        }
    }

    /**
     * The key is per concrete subclass. For example, a class named FooActivity gives
     * "FooActivityLastInterstitialAd".
     */
    public final String getInterstitialAdKey() {
        return String.format("%sLastInterstitialAd", getClass().getSimpleName());
    }

    /**
     * Builds a play queue from a VIEW or play-from-search launch intent. Any other action, or a
     * missing intent, gives null.
     */
    public final PlayQueue getQueueFromIntent() {
        final Context ctx = getApplicationContext();
        Intent intent = this.getIntent();
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        boolean voiceAction = MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action);
        boolean viewAction = Intent.ACTION_VIEW.equals(action);

        if (viewAction) {
            Uri data = intent.getData();
            if (data == null) {
                return null;
            }
            // The intent is replaced before any of the returns below, so a VIEW intent is consumed
            // even when no queue can be built from it.
            this.setIntent(new Intent());

            String uriStr = data.toString();
            String authority = data.getAuthority();

            if ("content".equals(data.getScheme())) {
                if (uriStr.startsWith("content://downloads/") ||
                        uriStr.startsWith("content://com.android.providers.downloads.documents/document/")) {
                    try {
                        List<String> pathSegments = data.getPathSegments();
                        final long id = Long.parseLong(pathSegments.get(pathSegments.size() - 1));

                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
                        String filePath = EpisodeQuery.queryString(ctx, downloadUri, MediaStore.MediaColumns.DATA, null, null, null, null);
                        // If the DATA column gives no path, the original content uri is kept and
                        // handled below.
                        if (filePath != null) {
                            uriStr = "file://" + filePath;
                            data = Uri.parse(uriStr);
                        }
                    } catch (Exception ex) {
                        RouteLog.error("BasePlayerActivity", "could not get file path for download=" + uriStr);
                        return null;
                    }
                } else if ("media".equals(authority) || authority.endsWith("@media")) {
                    String filePath = EpisodeQuery.queryString(ctx, data, MediaStore.MediaColumns.DATA, null, null, null, null);
                    if (filePath != null) {
                        uriStr = "file://" + filePath;
                        data = Uri.parse(uriStr);
                    }
                } else {
                    String path = data.getPath();
                    if (path != null && path.startsWith("/file/")) {
                        // substring(5) keeps the leading slash. For example, "/file/sdcard/a.mp3"
                        // becomes "/sdcard/a.mp3".
                        String filePath = path.substring(5);
                        if (FileTypes.isSupported(filePath)) {
                            uriStr = "file://" + filePath;
                            data = Uri.parse(uriStr);
                        }
                    }
                }
            }

            if ("file".equals(data.getScheme())) {
                long id = MediaProviders.getMediaIdForPath(ctx, data.getPath());
                // -1 means the path has no row in the database. A path that is found plays as a
                // one-track queue of that id.
                if (id != -1) {
                    // check if file exists in our db already. use it if possible
                    List<Long> trackIds = Arrays.asList(id);
                    return new ArrayPlayQueue(trackIds, 0, NGMediaStore.Domain.class);
                }
            }

            // Uris not in the database are played as a single item built from the uri itself.
            FileMediaDomain domain = new FileMediaDomain(ctx);

            MediaItem2 item = domain.getItem(uriStr);
            if (item == null) {
                RouteLog.error("BasePlayerActivity", "could not create media item from uri=" + uriStr);
                return null;
            }

            List<String> trackUri = Arrays.asList(uriStr);
            List<MediaItem2> mediaItems = Arrays.asList(item);
            return new ArrayPlayQueue(trackUri, mediaItems, 0, FileMediaDomain.class);

        } else if (voiceAction) {
            // The search intent is consumed as well. When there are no matches, a toast is shown
            // and null is returned.
            this.setIntent(new Intent());
            String query = intent.getStringExtra(SearchManager.QUERY);
            VoiceSearchParams vsp = new VoiceSearchParams(query, intent.getExtras());
            RouteLog.debug("BasePlayerActivity", "VoiceSearchParams: " + vsp);
            ArrayList<Long> trackIds = MediaProviders.searchMediaIds(ctx, vsp);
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
     * A password route shows the password dialog. A retry for any other access type goes to the
     * code dialog. Otherwise access is requested asynchronously, and its callbacks run on the
     * default executor.
     */
    public final void checkRouteAccess(final PlaybackRegistry.Route route, final boolean incorrectPassword) {
        final AirTunesProvider provider = (AirTunesProvider) route.getProviderInfo().getProvider();
        int control = provider.getAccessType(route);

        if (control == 3) {
            // access needs a password
            AlertDialogFragment dialog = new AirPlayCodeDialog()
                    .setTitleId(R.string.airplay_password)
                    .setCustomView(R.layout.dialog_edittext)
                    .setNegativeButtonTextId(R.string.cancel)
                    .setPositiveButtonTextId(R.string.ok)
                    .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1));

            // A retry shows the error text in red in place of the prompt that names the route.
            if (incorrectPassword) {
                dialog
                        .setMessageId(R.string.incorrect_password)
                        .setMessageColor(Color.RED);
            } else {
                dialog.setMessage(getApplicationContext().getString(R.string.airplay_password_message, route.getName()));
            }

            dialog.show(getSupportFragmentManager(), "AirPlayPassDialog");
        } else if (incorrectPassword) {
            showAirPlayCodeDialog(route, incorrectPassword);
        } else {
            CallbackUtils.addCallback(provider.requestAccess(route), new ResultCallback<Void>() {
                @Override
                public void onFailure(Throwable t3) {
                    RouteLog.exception("BasePlayerActivity", "t3 error", t3);
                    forwardItemError(BasePlayerActivity.this, route, t3);
                }

                @Override
                public void onSuccess(Void result) {
                    forwardItemFlag(BasePlayerActivity.this, route, incorrectPassword);
                }
            }, CallbackExecutors.DEFAULT);
        }
    }

    public void playQueueOnService(PlayQueue queue, boolean requiresLicense) {
        // The boolean travels as arg 1 or 0.
        postToMain(25, queue, requiresLicense ? 1 : 0);
    }

    /**
     * Only the latest delayed update stays queued. The weak reference stops a pending message from
     * keeping the activity alive.
     */
    public final void sendDelayedUpdate(long delay) {
        Message msg = mainHandler.obtainMessage(3);
        msg.obj = new WeakReference<BasePlayerActivity>(this);
        mainHandler.removeMessages(3);
        mainHandler.sendMessageDelayed(msg, delay);
    }

    public final void tintImageView(ImageView iv, boolean selected) {
        // Outside landscape, the view's color filter is left as it is.
        if (this.isLandscape()) {
            if (selected) {
                iv.setColorFilter(0xFF000000);
            } else {
                iv.clearColorFilter();
            }
        }
    }

    /**
     * The list is reused across calls and excludes the route and search items.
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
            if (id != R.id.media_route_menu_item &&
                    id != R.id.search_menu_item) {
                menuItems.add(item);
            }
        }
    }

    /**
     * Returns true when the permission is held, and always on versions before M. While it is
     * missing, this returns false: it either requests the permission under this code or locks
     * navigation.
     */
    public boolean handleRequestCode(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (this.shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                } else {
                    setNavigationLocked(true);
                }
                return false;
            }
        }

        return true;
    }

    public final void notifyItemChanged(Object obj) {
        // The flag is true only for metadata objects.
        postMessageFlagged(14, obj, obj instanceof MediaMetadataCompat);
    }

    public boolean hasCastSupport() {
        return false;
    }

    public final void notifyMetadataChanged(Object obj) {
        postMessageFlagged(13, obj, obj instanceof MediaMetadataCompat);
    }

    public void updateMediaRouteItem() {
        if (searchMenuItem != null) {
            if (MenuItemHelper.isActionViewExpanded(searchMenuItem)) {
                MenuItemHelper.collapseActionView(searchMenuItem);
            }
        }
    }

    public final void notifyQueueChanged(Object obj) {
        postMessageFlagged(12, obj, true);
    }

    public void deleteMedia(DeleteInfo info) {
        Context ctx = getApplicationContext();
        ContentResolver cr = ctx.getContentResolver();

        // For playlist uris, each playlist row is deleted by _ID and the method returns. mediaIds
        // are not used here.
        if (NGMediaStore.Collection2.contentUri.equals(info.getUri())) {
            for (int i = 0; i < info.itemIds.length; ++i) {

                long id = info.itemIds[i];
                if (cr.delete(info.getUri(), BaseColumns._ID + "=?", new String[]{String.valueOf(id)}) != 1) {
                    RouteLog.error("BasePlayerActivity", "error deleting playlist " + id);
                }
                RouteLog.debug("BasePlayerActivity", "playlist deleted");
            }
            return;
        }

        // The member deletes and the playlist's DateModified update go to the provider as a single
        // batch. The uri's second path segment must be the playlist id, or parseLong throws before
        // the batch runs.
        if (NGMediaStore.Collection2.Members.isMembersUri(info.getUri())) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < info.itemIds.length; ++i) {
                ops.add(ContentProviderOperation.newDelete(info.getUri()).
                        withSelection(BaseColumns._ID + "=?",
                                new String[]{String.valueOf(info.itemIds[i])}).build());
            }
            long playlistId = Long.parseLong(info.getUri().getPathSegments().get(1));
            // set the DateModified field to now
            ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2.getCollectionUriById(playlistId)).
                    withValue("DateModified", System.currentTimeMillis()).build());

            try {
                cr.applyBatch(NGMediaStore.authority, ops);
            } catch (Exception e) {
                RouteLog.exception("BasePlayerActivity", "error deleting playlist members", e);
            }

            // With remove set, only the playlist entries go. Otherwise the tracks themselves are
            // deleted below.
            if (info.remove) {
                return;
            }
        }

        // With no media ids there is nothing to delete, and no message is shown.
        if (info.mediaIds == null || info.mediaIds.length == 0) {
            RouteLog.debug("BasePlayerActivity", "deleteMedia: null or empty list of mediaIds");
            return;
        }

        MediaDao2 ratingDao = null;

        if (NGMediaStore.Video.getVideoUri().equals(info.getUri())) {
            ratingDao = MediaDatabase.Companion.getInstance(ctx).getRatingDao();
        }

        int deleteSkipped = 0;
        int deleteErrors = 0;

        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<Long> retryIds = new ArrayList<>();
        NGMediaStore.Domain domain = new NGMediaStore.Domain(ctx);
        for (int i = 0; i < info.mediaIds.length; ++i) {
            Long id = info.mediaIds[i];
            MediaItem2 item = domain.getItem(id);
            if (item == null) {
                RouteLog.error("BasePlayerActivity", "domain returned null item for delete");
                continue;
            }

            // The file is deleted before any cloud or database step. When it can't be deleted, the
            // item skips the rest of the loop and keeps its database entry, whether it is queued
            // for retry or counted as an error.
            String path = item.getFilePath();
            if (path != null && FileTypes.isSupported(path)) {
                final File file = new File(path);
                if (!StorageLocator.delete(file)) {
                    // On Q and later, a failed direct delete is retried through the MediaStore uri
                    // collected here. If no MediaStore uri is found, the failure counts as an
                    // error.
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
                        StorageDocument docFile = StorageLocator.getDocumentFile(ctx, file);
                        if (docFile == null || !docFile.delete()) {
                            RouteLog.error("BasePlayerActivity", "error deleting media file: " + path);
                            retryIds.add(id);
                            continue;
                        }
                    } else {
                        RouteLog.error("BasePlayerActivity", "error deleting media file: " + path);
                        deleteErrors++;
                        continue;
                    }
                }
            }

            // The cloud copy is deleted when the item exists only in the cloud or when deletion
            // from the cloud was asked for. A null client skips the remote delete but still
            // removes the database entry.
            if (info.isCloudOnly() || info.deleteFromCloud) {
                String itemPath = item.getRemoteId();

                try {
                    switch (item.getSourceType()) {
                        case Dropbox:
                            DropboxClient client = SettingsUtils.getDropboxClient(ctx);
                            if (client != null) {
                                try {
                                    client.files().delete(itemPath);
                                } catch (DeleteErrorException error) {
                                    // a file that is already gone counts as deleted
                                    if (!error.errorValue.d() ||
                                            !error.errorValue.c().b()) {
                                        throw error;
                                    }
                                }
                            }
                            break;
                        case OneDrive:
                            OneDriveClient oneClient = SettingsUtils.getOneDriveClient(ctx);
                            // A false result from the client counts as an error, and the database
                            // entry is kept.
                            if (oneClient != null && !oneClient.deleteItem(itemPath)) {
                                deleteErrors++;
                                continue;
                            }
                            break;
                        case GoogleDrive:
                            GoogleDriveClient googleClient = SettingsUtils.getGoogleDriveClient(ctx);
                            if (googleClient != null && !googleClient.trashFile(itemPath)) {
                                deleteErrors++;
                                continue;
                            }
                            break;
                        case Local:
                            break;
                        // Unknown source types are skipped without being counted as skipped or as
                        // errors.
                        default:
                            RouteLog.debug("BasePlayerActivity", "delete for unhandled sourceType: " + item.getSourceType());
                            continue;
                    }
                } catch (Exception e) {
                    RouteLog.exception("BasePlayerActivity", "error deleting media from cloud: " + itemPath, e);
                    deleteErrors++;
                    continue;
                }
            } else if (item.getSourceType() != NGMediaStore.SourceType.Local) {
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

            // A row count other than one is only logged. It does not add to deleteErrors.
            if (deletedRows != 1) {
                RouteLog.error("BasePlayerActivity", "error deleting media entry " + id);
            }
        }

        // Errors win over skips: at most one of the two counts is passed on.
        if (deleteErrors > 0) {
            setVolumeLevel(R.string.delete_error, deleteErrors);
        } else if (deleteSkipped > 0) {
            setVolumeLevel(R.string.delete_skipped, deleteSkipped);
        }

        // Retry rewrites this DeleteInfo in place so that itemIds and mediaIds both hold only the
        // ids that still need deleting, and its uri becomes the media content uri. The cached uri
        // is set first and uriStr is built from it, so getUri and the serialized string agree.
        // uris only gets entries from the Q and later branch.
        if (retryIds.size() > 0) {
            info.itemIds = info.mediaIds = retryIds.toArray(new Long[retryIds.size()]);
            DeleteInfo.setCachedUri(info, NGMediaStore.Media.contentUri);
            info.uriStr = DeleteInfo.getCachedUri(info).toString();
            postMessage(27, new Object[]{info, uris});
        }
    }

    /**
     * Calls within 150 ms collapse into one update, which carries the flags of the last call as 1
     * or 0.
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
        // With no sync manager, nothing is registered and the flag stays false, so a later call
        // can still register.
        if (cloudSyncManager != null && !listenerRegistered) {
            cloudSyncManager.addListener(mLicenseCallback);
            listenerRegistered = true;
        }
    }

    public final void sendPlayRequest(PlayRequest request) {
        // The flag is true when the request carries no extras.
        postMessageFlagged(17, request, request.extras == null);
    }

    public final void loadArtwork(MediaItem2 item, int which) {
        // The index is used only to look up the item in the current array queue when no item is
        // passed in.
        if (item == null) {
            PlayQueue mediaList = playerService != null ? playerService.getPlayQueue() : null;
            if (mediaList instanceof ArrayPlayQueue) {
                item = ((ArrayPlayQueue) mediaList).getItem(which);
            }
        }

        if (item == null) {
            RouteLog.error("BasePlayerActivity", "getArtwork: null item");
            return;
        }

        // Nothing is loaded when the artwork is already cached.
        if (ArtworkCache.peekInstance().isCached(item, 1)) {
            return;
        }

        ArtworkCache.CachedBitmapDrawable larger =
                ArtworkCache.peekInstance().loadArtwork(item, 1);
        if (larger != null) {
            larger.setLoaded(false);
            if (queueView != null) {
                queueView.postInvalidate();
            }
        }
    }

    public final void setDrawerIndicatorEnabled(boolean enable) {
        if (drawerToggle != null) {
            // With a drawer toggle the flag is passed inverted. Otherwise it goes to the action
            // bar unchanged.
            drawerToggle.k(!enable);
        } else {
            getSupportActionBar().r(enable);
        }
    }

    /**
     * One item id may expand to several media ids. Ids that fail to resolve are skipped, so the
     * result can be shorter than the input or empty, and duplicates are kept.
     */
    public Long[] resolveMediaIds(Uri uri, Long[] itemIds) {
        ArrayList<Long> mediaIds = new ArrayList<>();
        Context ctx = getApplicationContext();
        for (int i = 0; i < itemIds.length; ++i) {
            ArrayList<Long> ids = MediaProviders.getMediaIds(ctx, itemIds[i], uri);
            if (ids == null) {
                RouteLog.error("BasePlayerActivity", "error getting mediaIds for uri=" + uri + ", itemId=" + itemIds[i]);
                continue;
            }

            mediaIds.addAll(ids);
        }

        Long[] retval = mediaIds.toArray(new Long[mediaIds.size()]);
        return retval;
    }

    public void applyBottomSheetExpansion(boolean expand, boolean animated) {
        // This is a no-op when the sheet is already in the requested state or the player sheet is
        // hidden.
        if ((isBottomSheetExpanded() == expand) || !isPlayerSheetVisible()) {
            return;
        }

        if (bottomSheetBehavior == null) {
            return;
        }

        // 3 expands the sheet, 4 collapses it
        if (expand) {
            bottomSheetBehavior.X(3);
        } else {
            bottomSheetBehavior.X(4);
        }
    }

    public final void setBottomSheetVisible(boolean visible) {
        setPlayerBarVisible(visible, false);
    }
}
