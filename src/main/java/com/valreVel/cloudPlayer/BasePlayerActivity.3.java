package com.valreVel.cloudPlayer;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import unnamed.DimensionUtils;
import unnamed.ValueObserver;
import unnamed.AppPreferences;
import unnamed.RouteLog;
import unnamed.ToggleDrawable;
import unnamed.PlaybackController;
import unnamed.HostCallbacks;
import unnamed.EpisodeQuery;
import unnamed.PlaybackRegistry;
import unnamed.PlayerPanel;
import unnamed.SortableFragment;
import unnamed.PremiumUtils;
import unnamed.AlertDialogFragment;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, HostCallbacks.Listener  {
    public static int bottomInset = 0;

    public View topSpacer = null;

    public boolean insetsEnabled = false;

    public ClippedColorDrawable clippedBackground = null;

    public ActionBarDrawerToggle drawerToggle = null;

    public PlayerPanel playerPanel = null;

    public int pendingMenuState = 0;

    public MenuItem searchMenuItem = null;

    public boolean controlsVisible = false;

    public boolean isSearchOpen = false;

    public MenuItem mediaRouteMenuItem = null;

    public ActionMode actionMode = null;

    public DTBottomSheetBehavior bottomSheetBehavior = null;

    public View playerBar = null;
    public Drawable albumArtDrawable = null;
    public ImageView albumArtImage = null;
    public ToggleDrawable playPauseDrawable = null;
    public LayerDrawable backgroundLayers = null;
    public TextView titleText = null;
    public TextView artistText = null;

    public DTSlidingQueueView queueView = null;

    public RatingBar ratingBar = null;
    public ImageView repeatButton = null;
    public RepeatingImageButton previousButton = null;
    public RepeatingImageButton nextButton = null;
    public ImageView shuffleButton = null;

    public ImageView equalizerButton = null;

    public View loadingView = null;

    public ArrayPlayQueue.QueueAdapter playQueueAdapter = null;

    public Integer mLastPosition = null;

    public AudioPlayerService playerService = null;
    public PlaybackController playbackController = null;
    public PlaybackRegistry.Target castCallback = null;

    public String pendingAction = null;

    public Runnable pendingRunnable = null;

    public ValueObserver<MediaMetadataCompat> metadataCallback = new ValueObserver<MediaMetadataCompat>() {
        @Override
        public void onChanged(MediaMetadataCompat newData) {
            // Each callback passes null for the part that did not change.
            onPlaybackChanged(BasePlayerActivity.this, newData, null);
        }
    };

    public ValueObserver<PlaybackStateCompat> playbackStateListener = new ValueObserver<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat newData) {
            onPlaybackChanged(BasePlayerActivity.this, null, newData);
        }
    };

    public MediaMetadataCompat currentMetadata = null;
    public PlaybackStateCompat currentPlaybackState = null;
    /**
     * -1 means no item has been seen yet.
     */
    public long lastItemId = -1L;
    public boolean updatePending = false;

    public static class DeleteInfo implements Serializable {
        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;
        /**
         * Transient, so it is null after the object comes back from the dialog's argument Bundle;
         * getUri rebuilds it from uriStr.
         */
        public transient Uri uriCache = null;

        public DeleteInfo() {
        }

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            // The uri must not be null. Only its string form is kept so the object stays
            // serializable.
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public Uri getUri() {
            if (uriCache == null) {
                uriCache = Uri.parse(uriStr);
            }
            return uriCache;
        }

        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    public static class ClippedColorDrawable extends ColorDrawable {
        /**
         * Stays 0 until setMaxBottom is called, so every bounds set before that is clipped to a
         * bottom of 0.
         */
        public int maxBottom = 0;

        public ClippedColorDrawable(int color) {
            super(color);
        }

        public void setMaxBottom(int maxBottom) {
            this.maxBottom = maxBottom;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // The bottom edge never goes past maxBottom
            super.setBounds(left, top, right, Math.min(bottom, maxBottom));
        }
    }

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

    public static class DeleteFromCloudDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Context appContext = activity.getApplicationContext();
            // The checkbox choice is saved as the default for the next delete dialog and copied
            // into this request.
            boolean deleteFromCloud = isCheckboxChecked();
            AppPreferences.putBoolean(appContext, "DeleteFromCloud", deleteFromCloud);

            // The arguments are always set by showDeleteDialog before the dialog is shown.
            Serializable s = getArguments().getSerializable("deleteInfo");
            DeleteInfo deleteInfo = (DeleteInfo) s;
            deleteInfo.deleteFromCloud = deleteFromCloud;
            activity.confirmDeleteSelection(deleteInfo);
        }
    }

    public static class ConfirmDialog extends AlertDialogFragment {
        @Override
        public void onButtonClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            // The prompt is recorded whether a button is pressed or the dialog is cancelled. Only
            // button 1 also triggers the refresh.
            PremiumUtils.markRewardedAdPrompt(activity);
            if (which == 1) {
                refreshAfterPurchase(activity);
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                PremiumUtils.markRewardedAdPrompt(activity);
            }
        }
    }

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

    // Records whether the selected media has local copies, cloud copies or both.
    // Returns false when the source type of an item cannot be read.
    public static boolean resolveSourceTypes(Context context, DeleteInfo deleteInfo) {
        // The flags are written only when every item was read. On a false return, hasLocal and
        // hasCloud keep their old values.
        boolean hasLocal = false;
        boolean hasCloud = false;
        // mediaIds must be set before this call. An empty array leaves both flags false and still
        // returns true.
        for (int i = 0; i < deleteInfo.mediaIds.length; i++) {
            int sourceType = EpisodeQuery.queryInt(context, NGMediaStore.Media.contentUri, "SourceType", "_id=?",
                    new String[]{String.valueOf(deleteInfo.mediaIds[i])}, null, -1);
            // -1 is the default queryInt returns when no SourceType could be read, so one
            // unreadable item fails the whole selection.
            if (sourceType == -1) {
                return false;
            }
            if (sourceType == NGMediaStore.SourceType.Local.getValue()) {
                hasLocal = true;
            } else {
                hasCloud = true;
            }
            // Once both kinds are found, the remaining items cannot change the result.
            if (hasLocal && hasCloud) {
                break;
            }
        }
        deleteInfo.hasLocal = hasLocal;
        deleteInfo.hasCloud = hasCloud;
        return true;
    }

    private String getFragmentTitle() {
        Fragment fragment = getMainFragment();
        if (fragment instanceof SortableFragment) {
            return ((SortableFragment) fragment).getFilter();
        }
        return null;
    }

    private void applyCurrentItem(PlaybackRegistry.Target currentItem) {
        // With no service yet, the target is kept in castCallback instead of being dropped.
        if (playerService != null) {
            playerService.setPlaybackTarget(currentItem);
        } else {
            castCallback = currentItem;
        }

        if (equalizerButton != null) {
            // The equalizer stays usable when there is no target.
            equalizerButton.setEnabled(currentItem == null || currentItem.supportsEqualizer());
        }
    }

    public void queueDeleteSelection(Uri uri, Long[] itemIds, boolean remove) {
        // Drops a delete request that is still waiting, so only the latest selection is handled.
        backgroundHandler.removeMessages(18);
        Message msg = backgroundHandler.obtainMessage(18);
        // The weak reference keeps a queued message from holding a finished activity in memory.
        msg.obj = new Pair<>(new WeakReference<>(this), new Pair<>(uri, itemIds));
        // The remove flag travels in arg1 as 1 or 0 because msg.obj already holds the uri and ids.
        msg.arg1 = remove ? 1 : 0;
        backgroundHandler.sendMessage(msg);
    }

    /**
     * queueView, playQueueAdapter, backgroundLayers, albumArtImage, playPauseDrawable and both
     * skip buttons must already exist. Only the repeat and shuffle buttons may be null.
     */
    public void updatePlayQueue(PlayQueue playQueue) {
        queueView.invalidate();
        refreshPlayPauseState();

        final boolean controlsExpanded = isBottomSheetExpanded();

        if (playQueue instanceof ArrayPlayQueue) {
            playQueueAdapter.setQueue((ArrayPlayQueue) playQueue);
            backgroundLayers.setVisible(true, false);
            albumArtImage.setVisibility(View.VISIBLE);
        } else {
            backgroundLayers.setVisible(false, false);
            // For other queue types the album art is hidden while the sheet is expanded.
            albumArtImage.setVisibility(controlsExpanded ? View.INVISIBLE : View.VISIBLE);
            playQueueAdapter.setQueue(null);
        }
        playPauseDrawable.setProgress(controlsExpanded ? 1.0F : 0.0F);

        // A null queue hides the player bar and returns before any control is touched, so the
        // buttons keep their last state.
        if (playQueue == null) {
            setPlayerBarVisible(false, !controlsExpanded);
            return;
        }

        previousButton.setVisibility(playQueue.canSkipPrevious() ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(playQueue.canSkipNext() ? View.VISIBLE : View.GONE);

        if (repeatButton != null) {
            if (playQueue.supportsRepeat()) {
                repeatButton.setVisibility(View.VISIBLE);
                setRepeatMode(playQueue.getRepeatMode());
            } else {
                repeatButton.setVisibility(View.GONE);
            }
        }

        if (shuffleButton != null) {
            if (playQueue.supportsShuffle()) {
                shuffleButton.setVisibility(View.VISIBLE);
                final boolean shuffleEnabled = playQueue.isShuffleEnabled();
                // The description names what a tap would do, so it reads "off" while shuffle is
                // on.
                shuffleButton.setContentDescription(getString(shuffleEnabled ? R.string.turn_shuffle_off : R.string.turn_shuffle_on));
                shuffleButton.setImageLevel(shuffleEnabled ? 1 : 0);
                // The icon is tinted while shuffle is off.
                tintImageView(shuffleButton, !shuffleEnabled);
            } else {
                shuffleButton.setVisibility(View.GONE);
            }
        }
    }

    public void onDeleteSelection(Uri uri, Long[] itemIds, boolean remove) {
        // itemIds must not be null. It is read here, before the empty check below.
        RouteLog.log("BasePlayerActivity", "onDeleteSelection: " + uri + ", itemCount=" + itemIds.length);

        int itemCount = itemIds.length;

        if (itemCount == 0) {
            return;
        }

        DeleteInfo deleteInfo = new DeleteInfo(uri, itemIds, remove);
        boolean isPlaylistUri = NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri());
        boolean isMembersUri = NGMediaStore.Collection2.Members.isMembersUri(deleteInfo.getUri());

        // Playlists, and removing members from a playlist, need no source-type lookup, so their
        // dialog is shown at once. Every other case goes to the background handler first.
        if (!isPlaylistUri && (!isMembersUri || !remove)) {
            // The dialog is shown once the source types are known
            backgroundHandler.removeMessages(6);
            Message msg = backgroundHandler.obtainMessage(6);
            msg.obj = new Pair<>(new WeakReference<>(this), deleteInfo);
            backgroundHandler.sendMessage(msg);
        } else {
            showDeleteDialog(deleteInfo);
        }
    }

    public final void toggleRatingBar() {
        // Does nothing while the rating bar itself is GONE.
        if (ratingBar != null && ratingBar.getVisibility() != View.GONE) {
            final Context appContext = getApplicationContext();
            final View ratingBarContainer = (View) ratingBar.getParent();
            if (ratingBarContainer.getVisibility() == View.VISIBLE) {
                AppPreferences.putBoolean(appContext, "RatingVisible", false);
                // The container turns GONE only after the 200 ms fade ends, so the fade-out can be
                // seen.
                ratingBarContainer.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ratingBarContainer.setVisibility(View.GONE);
                    }
                });
            } else {
                // Alpha is reset to 0 before the container is shown, so it fades in instead of
                // flashing at full opacity.
                ratingBarContainer.setAlpha(0);
                ratingBarContainer.setVisibility(View.VISIBLE);
                ratingBarContainer.animate().alpha(1).setDuration(200);
                AppPreferences.putBoolean(appContext, "RatingVisible", true);
            }
        }
    }

    public final void showDeleteDialog(DeleteInfo deleteInfo) {
        final Context appContext = getApplicationContext();
        int buttonId;
        int titleId;
        int messageId;
        String message = null;

        // The button reads "delete from cloud" only when every item is cloud-only. The members
        // branch below changes it again to "remove".
        if (deleteInfo.isCloudOnly()) {
            buttonId = R.string.delete_from_cloud;
        } else {
            buttonId = R.string.delete;
        }

        boolean isMembersUri = NGMediaStore.Collection2.Members.isMembersUri(deleteInfo.getUri());
        boolean isSingular = (deleteInfo.itemIds.length == 1);
        boolean isMediaUri = NGMediaStore.Media.contentUri.equals(deleteInfo.getUri());

        // Song wording is used for the media uri and for playlist members deleted without remove.
        // Every other uri picks its wording by type.
        if (!isMediaUri && (!isMembersUri || deleteInfo.remove)) {
            if (NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
                titleId = isSingular ? R.string.delete_video_title : R.string.delete_videos_title;
                messageId = isSingular ? R.string.delete_video_prompt : R.string.delete_videos_prompt;
                message = appContext.getString(messageId,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (isMembersUri) {
                titleId = R.string.remove_songs_title;
                messageId = R.string.remove_songs_prompt;
                buttonId = R.string.remove;
            } else if (NGMediaStore.Genre.contentUri.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_genres_title;
                // Genres, composers, albums, artists and folders always use plural wording,
                // whatever the item count.
                messageId = R.string.delete_genres_prompt;
                message = appContext.getString(R.string.delete_genres_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Composer.contentUri.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_composers_title;
                messageId = R.string.delete_composers_prompt;
                message = appContext.getString(R.string.delete_composers_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Album.contentUri.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_albums_title;
                messageId = R.string.delete_albums_prompt;
                message = appContext.getString(R.string.delete_albums_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Artist.albumArtistsUri.equals(deleteInfo.getUri()) || NGMediaStore.Artist.artistsUri.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_artists_title;
                messageId = R.string.delete_artists_prompt;
                message = appContext.getString(R.string.delete_artists_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else if (NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_playlists_title;
                messageId = R.string.delete_playlists_prompt;
            } else if (NGMediaStore.Folder.contentUri.equals(deleteInfo.getUri())) {
                titleId = R.string.delete_folder_title;
                messageId = R.string.delete_folder_prompt;
                message = appContext.getString(R.string.delete_folder_prompt,
                        appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
            } else {
                // An unknown uri shows no dialog at all.
                RouteLog.log("BasePlayerActivity", "onDeleteSelection: unhandled uri=" + deleteInfo.getUri());
                return;
            }
        } else {
            titleId = isSingular ? R.string.delete_song_title : R.string.delete_songs_title;
            messageId = isSingular ? R.string.delete_song_prompt : R.string.delete_songs_prompt;
            message = appContext.getString(messageId,
                    appContext.getString(!deleteInfo.isCloudOnly() ? R.string.device : R.string.cloud_storage));
        }

        // Only the playlist and member-removal branches reach this point without a formatted
        // message.
        if (message == null) {
            message = appContext.getString(messageId);
        }

        Bundle args = new Bundle();
        // DeleteInfo is carried in the fragment's arguments, so it survives the dialog being
        // recreated.
        args.putSerializable("deleteInfo", deleteInfo);
        DeleteFromCloudDialog dialog = new DeleteFromCloudDialog();
        dialog.setArguments(args);
        dialog.setStyleId(getAlertDialogTheme())
                .setTitleId(titleId)
                .setMessage(message)
                .setPositiveButtonTextId(buttonId)
                .setNegativeButtonTextId(R.string.cancel);
        // The checkbox is offered only when the selection holds both local and cloud items and
        // this is not a removal from a playlist. Its default is the choice made last time, or
        // false.
        if (deleteInfo.isCloudAndLocal() && !(isMembersUri && deleteInfo.remove)) {
            dialog.setCheckbox(R.string.delete_from_cloud_storage, AppPreferences.getBoolean(appContext, "DeleteFromCloud", false));
        }
        dialog.show(getSupportFragmentManager(), "DeleteDialog");
    }

    public final void updateTopSpacer() {
        if (!insetsEnabled) {
            return;
        }
        // The height is the top inset plus the shared static bottomInset, for example 24 + 48 =
        // 72, and 0 when there is nothing to go back to.
        DimensionUtils.setHeight(topSpacer, canNavigateBack() ? getTopInset() + bottomInset : 0);
    }

    public void confirmDeleteSelection(DeleteInfo deleteInfo) {
        RouteLog.log("BasePlayerActivity", "onDeleteSelectionConfirmed: " + deleteInfo.getUri() + ", itemCount=" + deleteInfo.itemIds.length);

        boolean actionModeOn = false;

        if (actionMode != null) {
            actionMode.c();
            actionModeOn = true;
        }
        // Any delete still waiting under message 7 is replaced by this one.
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
}
