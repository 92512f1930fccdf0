package com.valreVel.cloudPlayer;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;

import java.io.File;
import java.io.Serializable;
import unnamed.PlaybackStateUtils;
import unnamed.DataObserver;
import unnamed.AppPreferences;
import unnamed.DTLogger;
import unnamed.PlaybackController;
import unnamed.AdDisplayCallback;
import unnamed.FullscreenAd;
import unnamed.GridMenuDialog;
import unnamed.AdFailure;
import unnamed.AdLoadCallback;
import unnamed.MediaItem2;
import unnamed.DebugFlags;
import unnamed.CloudSyncManager;
import unnamed.SortableFragment;
import unnamed.PremiumUtils;
import unnamed.LicenseCallback;
import unnamed.AlertDialogFragment;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, GridMenuDialog.Listener {
    public static boolean listenerRegistered = false;

    public static boolean drawerEnabled = false;

    /**
     * A single ArgbEvaluator shared by all instances for colour animations.
     */
    public static final TypeEvaluator colorEvaluator = new ArgbEvaluator();

    public static int bottomInset = 0;

    public boolean initialized = false;
    public boolean mLightTheme = false;
    public View mBottomSheetView = null;

    public CloudSyncManager cloudSyncManager = null;
    public DrawerLayout drawerLayout = null;

    public SearchView mSearchView = null;
    public ActionMode actionMode = null;

    public View bottomSheetContainer = null;
    public ImageView albumArtImage = null;
    public LayerDrawable backgroundLayers = null;
    public TextView titleView = null;
    public DTSeekBar seekBar = null;
    public ImageView albumArtView = null;
    public ImageView forward30Button = null;
    public ImageView equalizerButton = null;
    public ImageView favoriteButton2 = null;
    public ImageView equalizerButton2 = null;

    public View emptyQueueView = null;
    public ArrayPlayQueue.QueueAdapter playQueueAdapter = null;
    public androidx.recyclerview.widget.i_2 itemTouchHelper = null;
    public Integer mLastPosition = null;

    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.TransportControls mediaCallback = null;

    public FullscreenAd mInterstitialAd = null;

    public String pendingAction = null;

    /**
     * Playback-state changes are forwarded with null metadata; only the state argument is supplied
     * here.
     */
    public DataObserver<PlaybackStateCompat> playbackStateListener = new DataObserver<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat state) {
            onPlaybackChanged(BasePlayerActivity.this, null, state);
        }
    };

    public MediaMetadataCompat currentMetadata = null;
    public PlaybackStateCompat currentPlaybackState = null;

    /**
     * -1 until an item id is set.
     */
    public long lastItemId = -1L;

    public boolean hasSystemInsets = false;

    /**
     * Serializable so a pending delete can be stored in saved state. Uri is not serializable, so
     * only uriStr is kept and the parsed Uri is transient.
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

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public static Uri getCachedUri(DeleteInfo info) {
            return info.cachedUri;
        }

        public static Uri setCachedUri(DeleteInfo info, Uri uri) {
            info.cachedUri = uri;
            return uri;
        }

        /**
         * Parses lazily and caches, including after deserialization drops cachedUri. Needs uriStr
         * to be set, which the no-arg constructor leaves null.
         */
        public Uri getUri() {
            if (cachedUri == null)
                cachedUri = Uri.parse(uriStr);
            return cachedUri;
        }

        /**
         * With neither hasCloud nor hasLocal set, both checks return false.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    public DeleteInfo mPendingRequest = null;

    public Long pendingRingtoneId = null;

    public MediaItem2 currentMenuItem = null;

    public View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCurrentItem(BasePlayerActivity.this, getPlayerService(BasePlayerActivity.this).getCurrentItem());
            int numColumns = v.getContext().getApplicationContext().getResources().getInteger(R.integer.grid_columns);
            GridMenuDialog menu = GridMenuDialog.newInstance(R.menu.player, numColumns);
            // Items outside NGMediaStore.Domain hide the library-only actions. Library items
            // without a file path only lose set-as-ringtone.
            if (!(getCurrentItem(BasePlayerActivity.this).getDomain() instanceof NGMediaStore.Domain)) {
                menu.hideItem(R.id.menu_set_as_ringtone);
                menu.hideItem(R.id.menu_browse_artist);
                menu.hideItem(R.id.menu_browse_album);
                menu.hideItem(R.id.menu_add_to_playlist);
                menu.hideItem(R.id.menu_delete);
            } else if (getCurrentItem(BasePlayerActivity.this).getFilePath() == null) {
                menu.hideItem(R.id.menu_set_as_ringtone);
            }

            // Saving the queue is offered only for an ArrayPlayQueue. A missing player service
            // also hides it.
            if (!((getPlayerService(BasePlayerActivity.this) != null ? getPlayerService(BasePlayerActivity.this).getPlayQueue() : null) instanceof ArrayPlayQueue))
                menu.hideItem(R.id.menu_save_play_queue);

            if (!SuperSoundProcessor.g())
                menu.hideItem(R.id.menu_supersound);

            // show can throw IllegalStateException, for example after the activity state has been
            // saved. It is logged instead of crashing the click.
            try {
                menu.show(getSupportFragmentManager(), "PlayerMenu");
            } catch (IllegalStateException e) {
                DTLogger.exception("BasePlayerActivity", "show error", e);
            }

        }
    };

    public AnimatorSet mAnimatorSet = null;

    public RatingBar.OnRatingBarChangeListener mRatingChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // Only user changes go on to setRating, so ratings set from code are not sent back.
            if (!fromUser)
                return;

            RatingCompat ratingCompat;
            // The float is truncated, so 3.5 stars is sent as 3. Anything outside 1 to 5, such as
            // 0 stars, is sent as an unrated rating.
            int iRating = (int) rating;
            if (iRating < 1 || iRating > 5) {
                iRating = -1;
            }

            final int maxRating = 5;

            if (iRating == -1)
                ratingCompat = RatingCompat.newUnratedRating(maxRating);
            else
                ratingCompat = RatingCompat.newStarRating(maxRating, iRating);
            mediaCallback.setRating(ratingCompat);
        }
    };

    public LicenseCallback mLicenseCallback = new LicenseCallback() {
        @Override
        public void allow(int i) {
            DTLogger.debug("BasePlayerActivity", "allow: " + i);

            // Take no action on allow.
            if (isFinishing()) {
                return;
            }
        }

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

            // Code 291 never raises the alert. Other codes alert only once more than 24 hours
            // (86400000 ms) have passed since the recorded first launch.
            if (i != 291) {
                final long launchTime = DebugFlags.getFirstLaunchTime(getApplicationContext());
                // Only alert once a day has passed since the recorded launch time
                if (System.currentTimeMillis() - launchTime > 86400000L) {
                    postMessageFlagged(24, null, false);
                }
            }
        }
    };

    public AdLoadCallback adLoadCallback = new AdLoadCallback() {
        @Override
        public void onLoaded(FullscreenAd ad) {
            DTLogger.debug("BasePlayerActivity", "onAdLoaded");
            // The stored ad is cleared both on dismiss and once shown, so one loaded ad is shown
            // at most once. A failure to show keeps it stored.
            ad.setDisplayCallback(new AdDisplayCallback() {
                @Override
                public void onDismissed() {
                    setInterstitialAd(BasePlayerActivity.this, null);
                }

                @Override
                public void onFailedToShow(AdFailure error) {
                    DTLogger.error("BasePlayerActivity", "onAdFailedToShowFullScreenContent error=" + error);
                }

                @Override
                public void onShowed() {
                    DTLogger.debug("BasePlayerActivity", "onAdShowedFullScreenContent");
                    // The show time is saved under the subclass's interstitial key.
                    AppPreferences.putLong(getApplicationContext(), interstitialPrefKey(BasePlayerActivity.this),
                            System.currentTimeMillis());
                    setInterstitialAd(BasePlayerActivity.this, null);
                }
            });
            setInterstitialAd(BasePlayerActivity.this, ad);
        }
    };

    public static class SignInDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            Intent loginIntent = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
            // The sign-in result comes back through onActivityResult with request code 1025.
            activity.startActivityForResult(loginIntent, 1025);
        }
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {

        @Override
        public void onItemSelected2(int which) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            final Bundle args = getArguments();
            final String[] items = getItems();
            // itemIds and playlistIds come from the dialog arguments. playlistIds must match the
            // shown items index for index, since which picks from both.
            final Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            final Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");

            final long playlistId = playlistIds[which];
            final String playlistName = items[which];

            activity.addToPlaylistAsync(playlistId, playlistName, itemIds);
        }

        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            final Bundle args = getArguments();
            final Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            // Declining an existing playlist opens the new-playlist dialog for the same items.
            activity.showNewPlaylistDialog(itemIds);
        }
    }

    public static void reloadItems(BasePlayerActivity activity, String playlistName, Long[] idList) {
        activity.createPlaylist(playlistName, idList);
    }

    public static class NavSettingsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            navigateTo(activity, R.id.nav_settings);
        }
    }

    public static class ConfirmDialog extends AlertDialogFragment {
        @Override
        public void onButtonClick(int button) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            // The rewarded-ad prompt is marked as seen on any button and on cancel. Only button 1
            // goes on to the upgrade.
            PremiumUtils.markRewardedAdPrompt(activity);
            if (button == 1) {
                refreshAfterPurchase(activity);
            }
        }

        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            PremiumUtils.markRewardedAdPrompt(activity);
        }
    }

    public static class ConfirmPrompt extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null)
                return;

            activity.queryInAppSku(PremiumUtils.defaultSku);
        }
    }

    public static class PlaybackSpeedFragment extends AlertDialogFragment {

        @Override
        public String formatSeekBarValue(int position) {
            return String.format("%.1fx", toSpeed(position));
        }

        /**
         * Seekbar position to speed: 0 gives 0.5x, 5 gives 1.0x, 15 gives 2.0x.
         */
        public final float toSpeed(int position) {
            final float baseSpeed = 0.5f;
            final float speedDelta = position / 10.0f;
            return baseSpeed + speedDelta;
        }

        @Override
        public void onNegativeClick() {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null)
                return;

            activity.queryInAppSku(PremiumUtils.defaultSku);
        }

        @Override
        public void onSeekBarChanged(int value, boolean fromUser) {
            // Only user drags send SetSpeed, so setting the initial position does not send a speed
            // command.
            if (!fromUser)
                return;

            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null || activity.mediaController == null)
                return;

            final Bundle extras = new Bundle();
            extras.putFloat("Speed", toSpeed(value));

            activity.mediaController.sendCommand("SetSpeed", extras, null);
        }
    }

    public View.OnClickListener mControlClickListener = new View.OnClickListener() {

        public void replay10() {
            mediaController.sendCommand("Replay10", null, null);
        }

        public void forward30() {
            mediaController.sendCommand("Forward30", null, null);
        }

        public void playPause() {
            if (mediaController.getPlaybackState().h() == PlaybackStateCompat.STATE_PLAYING)
                mediaCallback.a();
            else {
                mediaCallback.b();
            }
        }

        public void next() {
            // When a queue view exists, skipping goes through it rather than straight to the
            // transport controls.
            if (queueView != null)
                queueView.showNext();
            else
                mediaCallback.e();
        }

        public void previous() {

            if (queueView != null) {
                PlaybackStateCompat state = mediaController.getPlaybackState();
                // With a queue view, a press within the first 5 seconds (or with no playback
                // state) moves the queue view back an item. At 8 seconds it falls through to the
                // transport call.
                if (state == null || PlaybackStateUtils.getPosition(state) < 5000L) {
                    queueView.showPrevious();
                    return;
                }
            }
            mediaCallback.f();
        }

        public void toggleShuffle() {
            // Results come back on mainHandler, so the UI update in onReceiveResult runs on that
            // handler's thread.
            mediaController.sendCommand("ToggleShuffle", null, new ResultReceiver(mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle data) {
                    final boolean shuffle = data.getBoolean("flag", false);
                    forwardFlag(BasePlayerActivity.this, shuffle);
                }
            });
        }

        public void toggleRepeat() {
            mediaController.sendCommand("ToggleRepeat", null, new ResultReceiver(mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle data) {
                    // A result without repeat_mode is ignored rather than read as mode 0.
                    if (!data.containsKey("repeat_mode"))
                        return;
                    final int repeatMode = data.getInt("repeat_mode", 0);
                    forwardQueuePosition(BasePlayerActivity.this, repeatMode);
                }
            });
        }

        public void toggleSkipSilence() {
            final Context context = getApplicationContext();
            // Without premium or ad fill only the upgrade prompt is shown and no command is sent.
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
                    final boolean skipSilence = data.getBoolean("SkipSilence", false);
                    // Icon level 1 shows skip-silence on, 0 off. The toast only appears when it is
                    // turned on.
                    getSkipSilenceIcon(BasePlayerActivity.this).setImageLevel(skipSilence ? 1 : 0);
                    if (skipSilence)
                        showShortResourceToast(R.string.silence_removal_enabled);
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Every button below needs both controller objects; without them the click is logged
            // and dropped.
            if (mediaController == null || mediaCallback == null) {
                DTLogger.error("BasePlayerActivity", "missing media controller or transport controls");
                return;
            }

            final Context context = getApplicationContext();
            switch (v.getId()) {
                case R.id.button_unlock:
                    finish();
                    break;

                case R.id.npbar_play_pause:
                    // With the bottom sheet expanded the bar's play/pause goes through
                    // handleBarPlayPause instead of toggling directly.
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
                    // Inverse of toSpeed: 1.0x gives 10 - 5 = 5. The int cast truncates, so 1.25x
                    // opens at position 7 (1.2x).
                    final int position = (int) (PlaybackStateUtils.getSpeed(state) * 10.0f) - 5;

                    final boolean hasPremium = PremiumUtils.hasPremiumOrAdFill(context);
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
                    MediaItem2 item = getPlayerService(BasePlayerActivity.this).getCurrentItem();
                    if (!(item instanceof RadioTimeHelper.RadioMediaItem)) {
                        final String filename = item.getFilePath();
                        // Items without a local file path, such as cloud items, cannot be shared
                        // as a stream.
                        if (filename == null) {
                            Toast toast = Toast.makeText(context, R.string.cloud_share_unsupported, Toast.LENGTH_LONG);
                            // Offsetting by the view height places the toast above the tapped
                            // button.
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

                            final String authority = context.getPackageName() + ".provider";
                            audioUri = FileProvider.getUriForFile(context, authority, audioFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            audioUri = Uri.fromFile(audioFile);
                        }

                        intent.putExtra(Intent.EXTRA_STREAM, audioUri);
                        startActivity(Intent.createChooser(intent, null));
                    } else {
                        // Radio items are shared as their station URI in plain text. Without a URI
                        // an error toast is shown.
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

                default:
                    DTLogger.debug("BasePlayerActivity", "unhandled click event: " + v);
                    break;
            }
        }
    };

    public RepeatingImageButton.RepeatListener mRepeatListener = new RepeatingImageButton.RepeatListener() {

        // Seek state for one press-and-hold. lastStepMs of -1 means this hold has reached a bound
        // and ignores further repeats.
        public long basePosition;
        public long lastStepMs;

        public final void seekForward(int repeatCount, long delta) {
            // A new press (repeatCount 0) records the position it starts from; every step is
            // measured from basePosition, not from the last seek.
            if (repeatCount == 0) {
                final PlaybackStateCompat state = mediaController.getPlaybackState();
                basePosition = PlaybackStateUtils.getPosition(state);
                lastStepMs = 0;
            } else if (lastStepMs != -1) {
                // Same step curve as seekBack: 10 ms per held ms for the first 5 seconds, then 40
                // ms per ms. Holding 3000 ms jumps 30 s from basePosition.
                final long step = delta < 5000L ?
                        10L * delta : 10L * 5000L + 40L * (delta - 5000L);
                final long position = basePosition + step;
                final long duration = mediaController.getMetadata().getLong(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION);
                // Reaching or passing the track duration sets lastStepMs to -1 without seeking, so
                // later repeats in this hold do nothing until a new press (repeatCount 0) resets
                // it.
                if (position >= duration) {
                    lastStepMs = -1;
                } else if (step - lastStepMs > 250 || repeatCount < 0) {
                    mediaCallback.c(position);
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
                // Clamped at 0. Once the start is reached lastStepMs becomes -1 after this seek,
                // which stops further seeks until the next press.
                final long result = Math.max(0, basePosition - step);
                if (step - lastStepMs > 250 || repeatCount < 0) {
                    lastStepMs = result == 0 ? -1 : step;
                    mediaCallback.c(result);
                }
            }
        }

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
     * Static accessors taking the activity. The setters return the value they store.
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

    public static androidx.recyclerview.widget.i_2 getItemTouchHelper(BasePlayerActivity activity) {
        return activity.itemTouchHelper;
    }

    public static long setLastItemId(BasePlayerActivity activity, long itemId) {
        activity.lastItemId = itemId;
        return itemId;
    }

    public static View getBottomSheetContainer(BasePlayerActivity activity) {
        return activity.bottomSheetContainer;
    }

    public static long invokeUpdatePosition(BasePlayerActivity activity) {
        return activity.updatePosition();
    }

    public static ActionMode getActionMode(BasePlayerActivity activity) {
        return activity.actionMode;
    }

    public static void togglePlayback(BasePlayerActivity activity) {
        activity.handleBarPlayPause();
    }

    public static ActionMode setActionMode(BasePlayerActivity activity, ActionMode mode) {
        activity.actionMode = mode;
        return mode;
    }

    /**
     * The skip-silence icon is held in favoriteButton2.
     */
    public static ImageView getSkipSilenceIcon(BasePlayerActivity activity) {
        return activity.favoriteButton2;
    }

    public static DrawerLayout getDrawerLayout(BasePlayerActivity activity) {
        return activity.drawerLayout;
    }

    public static SearchView getSearchView(BasePlayerActivity activity) {
        return activity.mSearchView;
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

    public static FullscreenAd getInterstitialAd(BasePlayerActivity activity) {
        return activity.mInterstitialAd;
    }

    public static void invokeRefreshNowPlaying(BasePlayerActivity activity) {
        activity.refreshNowPlaying();
    }

    public static FullscreenAd setInterstitialAd(BasePlayerActivity activity, FullscreenAd ad) {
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

    public static void onPlaybackChanged(BasePlayerActivity activity, MediaMetadataCompat metadata, PlaybackStateCompat state) {
        activity.updatePlaybackUi(metadata, state);
    }

    public static AnimatorSet setAnimatorSet(BasePlayerActivity activity, AnimatorSet set) {
        activity.mAnimatorSet = set;
        return set;
    }

    public static void invokeUpdateQueueState(BasePlayerActivity activity) {
        activity.updateQueueState();
    }

    public static void navigateTo(BasePlayerActivity activity, int navId) {
        activity.selectNavItem(navId);
    }

    /**
     * Fragments that are not SortableFragment always allow the player. Sortable ones decide for
     * themselves.
     */
    private boolean isPlayerEnabledForFragment() {
        Fragment fragment = getCurrentFragment();
        if (!(fragment instanceof SortableFragment)) {
            return true;
        }
        return ((SortableFragment) fragment).isPlayerEnabled();
    }

    public static DTSlidingQueueView getQueueView(BasePlayerActivity activity) {
        return activity.queueView;
    }

    public static void refreshAfterPurchase(BasePlayerActivity activity) {
        activity.onUpgradeChosen();
    }

    public static boolean invokeIsPlayerVisible(BasePlayerActivity activity) {
        return activity.isPlayerVisible();
    }

    public static PlaybackController setPlaybackController(BasePlayerActivity activity, PlaybackController controller) {
        activity.playbackController = controller;
        return controller;
    }

    public static TypeEvaluator getColorEvaluator() {
        return colorEvaluator;
    }

    public static String interstitialPrefKey(BasePlayerActivity activity) {
        return activity.getInterstitialPrefKey();
    }
}
