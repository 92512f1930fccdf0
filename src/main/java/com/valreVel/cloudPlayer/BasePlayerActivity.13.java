package com.valreVel.cloudPlayer;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.Serializable;
import java.util.ArrayList;
import unnamed.AlertDialogFragment;
import unnamed.CloudSyncManager;
import unnamed.HostCallbacks;
import unnamed.PlaybackRegistry;
import unnamed.PremiumUtils;
import unnamed.ValueObserver;

public abstract class BasePlayerActivity extends com.valreVel.cloudPlayer.BaseActivity implements FragmentManager.o, HostCallbacks.Listener {
    public boolean hasPendingRefresh = false;
    public View bottomSheetView = null;
    public boolean drawerOpened = false;
    public CloudSyncManager cloudSyncManager = null;
    public DrawerLayout drawerLayout = null;
    public MenuItem searchMenuItem = null;
    public boolean isSearchOpen = false;
    public MenuItem mediaRouteMenuItem = null;
    public ActionMode actionMode = null;
    public View playerBar = null;
    public ImageView albumArtView2 = null;
    public TextView titleView = null;
    public ImageView shuffleButton = null;
    public RecyclerView queueRecyclerView = null;
    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.f mediaCallback = null;
    /**
     * Forwards search text events to the activity's own handlers so subclasses can override them.
     */
    public SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String str) {
            return BasePlayerActivity.this.onQueryTextChange(str);
        }

        @Override
        public boolean onQueryTextSubmit(String str) {
            return BasePlayerActivity.this.onQueryTextSubmit(str);
        }
    };
    public ArrayList<MenuItem> menuItems = null;
    public PlaybackRegistry.Callback castCallback = null;
    public PlaybackRegistry.Listener airPlayListener = new RegistryListener(this);
    public String pendingAction = null;
    public ValueObserver<PlaybackStateCompat> playbackStateListener = new ValueObserver<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat playbackStateCompat) {
            BasePlayerActivity.onPlaybackChanged(BasePlayerActivity.this, null, playbackStateCompat);
        }
    };

    /**
     * Carries a delete request across dialogs and activity results, so only the string form of the
     * Uri is kept in serialized state.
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
         * uri must be non-null because it is stored as its string form; the no-arg constructor
         * leaves uriStr null.
         */
        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        /**
         * Static accessors reach the transient cache directly, with no fallback to parsing uriStr.
         */
        public static Uri getCachedUri(DeleteInfo deleteInfo) {
            return deleteInfo.cachedUri;
        }

        public static Uri setCachedUri(DeleteInfo deleteInfo, Uri uri) {
            deleteInfo.cachedUri = uri;
            return uri;
        }

        /**
         * Rebuilt lazily from uriStr because cachedUri is transient and comes back null after the
         * object is serialized and restored, for example through dialog arguments.
         */
        public Uri getUri() {
            if (this.cachedUri == null) {
                this.cachedUri = Uri.parse(this.uriStr);
            }
            return this.cachedUri;
        }

        /**
         * When neither hasCloud nor hasLocal is set, both this and isCloudAndLocal return false.
         */
        public boolean isCloudOnly() {
            return this.hasCloud && !this.hasLocal;
        }

        public boolean isCloudAndLocal() {
            return this.hasCloud && this.hasLocal;
        }
    }

    public static class GoogleSignInDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            // getActivity() is null once the fragment is detached. This handler and the ones below
            // return early in that case.
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            basePlayerActivity.startActivityForResult(new Intent(basePlayerActivity.getApplicationContext(), GoogleSignInActivity.class), 1025);
        }
    }

    public static class MediaRequest {
        public Uri uri;
        public long itemId;
        public String name;

        public MediaRequest(Uri uri, long itemId, String name) {
            this.uri = uri;
            this.itemId = itemId;
            this.name = name;
        }
    }

    public static class DocumentTreeAccessDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            // The pending delete is stored before the tree picker launches so it can be resumed
            // once the picker result arrives.
            BasePlayerActivity.setPendingDelete(basePlayerActivity, (DeleteInfo) getArguments().getSerializable("deleteInfo"));
            // Request code 1024 separates this result from the sign-in request, which uses 1025.
            basePlayerActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1024);
        }
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onItemSelected2(int i) {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            Bundle arguments = getArguments();
            String[] items = getItems();
            Long[] itemIds = (Long[]) arguments.getSerializable("itemIds");
            // playlistIds and the dialog items are parallel arrays, so index i picks both the
            // playlist id and its displayed name.
            basePlayerActivity.addToPlaylistAsync(((Long[]) arguments.getSerializable("playlistIds"))[i], items[i], itemIds);
        }

        @Override
        public void onNegativeClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            // The negative button switches to creating a playlist and carries over the same
            // itemIds.
            basePlayerActivity.showNewPlaylistDialog((Long[]) getArguments().getSerializable("itemIds"));
        }
    }

    public static class NewPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            Long[] itemIds = (Long[]) getArguments().getSerializable("itemIds");
            BasePlayerActivity.createPlaylist(basePlayerActivity, getEditTextInput(), itemIds);
        }
    }

    public static class CloudUploadDialogFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            com.valreVel.cloudPlayer.BaseActivity baseActivity = (com.valreVel.cloudPlayer.BaseActivity) getActivity();
            if (baseActivity != null) {
                // itemId falls back to -1 when the argument is absent.
                baseActivity.postToBackground(26, new MediaRequest((Uri) getParcelableArg("uri"), getLongArg("itemId", -1L), getEditTextInput()));
            }
        }
    }

    public static class SleepTimerDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            Context applicationContext = basePlayerActivity.getApplicationContext();
            // Users without premium or ad fill are sent to the store, and no timer is set.
            if (!PremiumUtils.hasPremiumOrAdFill(applicationContext)) {
                basePlayerActivity.startActivity(new Intent(applicationContext, StoreActivity.class));
            } else {
                Integer numberPickerValue = getNumberPickerValue();
                // A null picker value sends no command.
                if (numberPickerValue != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("Minutes", numberPickerValue);
                    // The result arrives on mainHandler, so the Toast below is created on the main
                    // thread.
                    basePlayerActivity.mediaController.sendCommand("SetSleepTimer", bundle, new ResultReceiver(basePlayerActivity.mainHandler) {
                        @Override
                        public void onReceiveResult(int i, Bundle bundle2) {
                            String string = bundle2.getString("TimeStr");
                            // The application context is used because it outlives the activity
                            // that sent the command.
                            Context context = applicationContext;
                            Toast makeText = Toast.makeText(context, context.getString(com.valreVel.androidPlayerPro.R.string.sleep_timer_set, string), 0);
                            // 17 is Gravity.CENTER and duration 0 is Toast.LENGTH_SHORT.
                            makeText.setGravity(17, 0, 0);
                            makeText.show();
                        }
                    });
                }
            }
        }
    }

    public static class NavSettingsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            BasePlayerActivity.navigateTo(basePlayerActivity, com.valreVel.androidPlayerPro.R.id.nav_settings);
        }
    }

    public static class RateAppDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            Activity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            String packageName = activity.getPackageName();
            try {
                // The market: scheme needs a store app to handle it.
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                // Without a store app, the same listing opens through the web URL.
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    public static class UpgradePromptDialog extends AlertDialogFragment {
        @Override
        public void onChoiceClick(int i) {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            // Marked as handled before branching, so any choice, including an unknown index,
            // counts as answered. onDialogCancel does the same.
            PremiumUtils.markPromptHandled(basePlayerActivity);
            // Choice 0 opens the upgrade option and choice 1 queries the default in-app SKU. Any
            // other index does nothing more.
            if (i != 0) {
                if (i == 1) {
                    basePlayerActivity.queryInAppSku(PremiumUtils.defaultSku);
                }
            } else {
                BasePlayerActivity.onUpgradeOptionChosen(basePlayerActivity);
            }
        }

        @Override
        public void onDialogCancel() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity != null) {
                PremiumUtils.markPromptHandled(basePlayerActivity);
            }
        }
    }

    public static class UpgradeReminderDialog extends AlertDialogFragment {
        @Override
        public void onChoiceClick(int i) {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity == null) {
                return;
            }
            // Every choice is marked handled, but only choice 1 leads to the upgrade flow.
            PremiumUtils.markReminderHandled(basePlayerActivity);
            if (i == 1) {
                BasePlayerActivity.onUpgradeOptionChosen(basePlayerActivity);
            }
        }

        @Override
        public void onDialogCancel() {
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            if (basePlayerActivity != null) {
                PremiumUtils.markReminderHandled(basePlayerActivity);
            }
        }
    }

    public static class PurchaseDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            com.valreVel.cloudPlayer.BaseActivity baseActivity = (com.valreVel.cloudPlayer.BaseActivity) getActivity();
            if (baseActivity == null) {
                return;
            }
            baseActivity.queryInAppSku(PremiumUtils.defaultSku);
        }
    }

    public static class PlaybackSpeedFragment extends AlertDialogFragment {
        @Override
        public String formatSeekBarValue(int i) {
            // The result shows one decimal place, so index 5 displays as "1.0x".
            return String.format("%.1fx", Float.valueOf(toSpeed(i)));
        }

        // Seek bar steps of 0.1x starting at 0.5x
        public final float toSpeed(int i) {
            return (i / 10.0f) + 0.5f;
        }

        @Override
        public void onNegativeClick() {
            com.valreVel.cloudPlayer.BaseActivity baseActivity = (com.valreVel.cloudPlayer.BaseActivity) getActivity();
            if (baseActivity == null) {
                return;
            }
            // The negative button starts the purchase flow for the default SKU instead of closing
            // the dialog.
            baseActivity.queryInAppSku(PremiumUtils.defaultSku);
        }

        @Override
        public void onSeekBarChanged(int i, boolean fromUser) {
            // Only user drags send a command. Setting the bar from code does not re-send the
            // speed.
            if (!fromUser) {
                return;
            }
            BasePlayerActivity basePlayerActivity = (BasePlayerActivity) getActivity();
            // With no connected controller, the change is dropped rather than queued.
            if (basePlayerActivity != null && basePlayerActivity.mediaController != null) {
                Bundle bundle = new Bundle();
                bundle.putFloat("Speed", toSpeed(i));
                basePlayerActivity.mediaController.sendCommand("SetSpeed", bundle, null);
            }
        }
    }
}
