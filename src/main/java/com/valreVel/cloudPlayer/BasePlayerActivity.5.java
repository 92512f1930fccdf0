package com.valreVel.cloudPlayer;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import java.util.ArrayList;
import java.util.List;
import unnamed.DimensionUtils;
import com.valreVel.cloudPlayer.AppLog;
import unnamed.OptionMenuFragment;
import unnamed.IoUtils;
import unnamed.MainLayout;
import unnamed.SortableFragment;
import unnamed.PremiumUtils;
import unnamed.ShortcutUtils;
import unnamed.AlertDialogFragment;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, OptionMenuFragment.Callback {
    public boolean pendingRefresh = false;

    public MainLayout rootView = null;

    public TextView bannerText = null;

    public View playerBar = null;
    public ImageView albumArtImage = null;
    public DTSlidingQueueView queueView = null;
    public ImageView repeatButton = null;
    public ImageView shuffleButton = null;
    public ImageView favoriteButton2 = null;
    public ImageView equalizerButton2 = null;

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

    public Runnable pendingAction2 = null;

    /**
     * Carries a shuffled play: the original ids, their source uri, the permutation used and the
     * queue that has already started. The constructor leaves extras null.
     */
    public static class PlayRequest {
        public long[] audioIds = null;
        public Uri uri = null;
        public int[] positions = null;
        public ArrayPlayQueue queue = null;
        public ArrayList<Object> extras = null;

        public PlayRequest(long[] ids, Uri uri, int[] p, ArrayPlayQueue q) {
            this.audioIds = ids;
            this.uri = uri;
            this.positions = p;
            this.queue = q;
        }
    }

    public static class NavSettingsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity a = (BasePlayerActivity) getActivity();
            if (a == null)
                return;

            navigateTo(a, R.id.nav_settings);
        }
    }

    public static class DeleteFolderDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity a = (BasePlayerActivity) getActivity();
            if (a == null)
                return;

            DeleteInfo deleteFolder = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            // Stored before the picker starts, so it is in place when the result for request code
            // 1024 comes back.
            setPendingDelete(a, deleteFolder);

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            a.startActivityForResult(intent, 1024);
        }
    }

    public static class CloudUploadDialogFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BaseActivity a = (BaseActivity) getActivity();
            if (a == null)
                return;

            // itemId falls back to -1 when the argument is missing. The entered text goes with the
            // uri to background task 26.
            MediaRequest request = new MediaRequest((Uri)getParcelableArg("uri"),
                    getLongArg("itemId", -1L), getEditTextInput());
            a.postToBackground(26, request);
        }
    }

    public static class ItemsActionFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity a = (BasePlayerActivity) getActivity();
            if (a == null)
                return;

            // Null when the dialog was opened with no item ids, because the key is then never put.
            Long[] ids = (Long[]) getArguments().getSerializable("itemIds");
            reloadItems(a, getEditTextInput(), ids);
        }
    }

    public void showNewPlaylistDialog(Long[] itemIds) {
        ItemsActionFragment dialog = new ItemsActionFragment();

        Bundle bundle = new Bundle();
        // A null array leaves the key out, and the dialog then reads null.
        if (itemIds != null)
            bundle.putSerializable("itemIds", itemIds);
        dialog.setArguments(bundle);

        dialog.setTitleId(R.string.new_playlist_name)
                .setCustomView(R.layout.dialog_edittext)
                .setPositiveButtonTextId(R.string.create_playlist)
                .setNegativeButtonTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1));
        dialog.show(getSupportFragmentManager(), "NewPlaylistDialog");
    }

    public final void registerMediaCallbacks() {
        long pos = updatePosition();
        // -1 from updatePosition means no position is known, so no delayed update is scheduled.
        if (pos == -1)
            return;
        sendDelayedUpdate(pos);
    }

    public void refreshCurrentFragment() {
        Fragment f = getMainFragment();
        // Only a SortableFragment reacts; any other main fragment is left alone.
        if (f instanceof SortableFragment)
            ((SortableFragment) f).onSortChanged();
    }

    public final void setRepeatMode(int mode) {
        if (repeatButton == null)
            return;

        // Clamps to 0..2, so -1 shows as 0 and 5 as 2. The image level selects the drawable, and
        // the tint flag is true only for mode 0.
        if (mode < 0)
            mode = 0;
        if (mode > 2)
            mode = 2;

        repeatButton.setImageLevel(mode);
        tintImageView(repeatButton, mode == 0);
    }

    public void showItemOptionsMenu(Uri contentUri, long itemId, String inputValue, int flags) {
        boolean isSong =
                NGMediaStore.Audio.contentUri.equals(contentUri);
        boolean isVideo =
                NGMediaStore.Video.contentUri.equals(contentUri);
        boolean isAlbum =
                NGMediaStore.Albums.contentUri.equals(contentUri);
        boolean isGenre =
                NGMediaStore.Genres.contentUri.equals(contentUri);
        boolean isAlbumArtist =
                NGMediaStore.Artists.albumArtistsUri.equals(contentUri);
        boolean isFolder =
                NGMediaStore.Folders.contentUri.equals(contentUri);
        boolean isComposer =
                NGMediaStore.Composers.contentUri.equals(contentUri);
        boolean isPlayList =
                NGMediaStore.Playlists.contentUri.equals(contentUri);
        boolean isPlayListMembers =
                NGMediaStore.Playlists.Members.isMembersUri(contentUri);
        boolean isArtist =
                NGMediaStore.Artists.artistsUri.equals(contentUri);
        Context context = getApplicationContext();

        // Stays 0 when the uri matches none of the known collections, so the menu then has no
        // icon.
        int icon = 0;
        boolean isOfflineable = false;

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
        // The key is spelled "tilte"; anything reading these extras must use the same spelling.
        bundle.putString("tilte", inputValue);
        bundle.putLong("itemId", itemId);
        bundle.putParcelable("contentUri", contentUri);

        OptionMenuFragment menu = OptionMenuFragment.newInstance(R.menu.item_option)
                .setIcon(icon)
                .setTitle(inputValue)
                .setExtras(bundle);

        if (isVideo)
            menu.hideItem(R.id.menu_add_to_queue_next);
        else
            menu.hideItem(R.id.menu_play_audio_only);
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

        if (!isPlayList || !ShortcutUtils.isPinShortcutSupported(context))
            menu.hideItem(R.id.menu_create_shortcut);

        // Negative item ids cannot be renamed, even for playlists.
        if (!isPlayList || itemId < 0)
            menu.hideItem(R.id.menu_rename);

        if (!isSong && !isAlbum && !isAlbumArtist && !isArtist)
            menu.hideItem(R.id.menu_edit_artwork);

        if (!isFolder)
            menu.hideItem(R.id.menu_ban_folder);

        boolean isPlayListOrFolder = (isPlayList || isFolder);

        // Bit 2 marks the item as available offline, bit 1 allows ringtone, bit 4 means "keep
        // offline" is currently on.
        if ((flags & 2) != 0)
            isOfflineable = true;
        // playlists and folders follow the cloud account setting instead of the flag
        if (isPlayListOrFolder)
            isOfflineable = SettingsUtils.hasAnyCloudAccount(context);

        if ((flags & 1) == 0)
            menu.hideItem(R.id.menu_set_as_ringtone);

        if (isOfflineable) {
            if ((flags & 4) != 0)
                menu.checkItem(R.id.menu_keep_offline);
        } else {
            menu.hideItem(R.id.menu_keep_offline);
        }

        try {
            menu.show(getSupportFragmentManager(), "OptionMenu");
        } catch (IllegalStateException exception) {
            AppLog.exception("BasePlayerActivity", "show error", exception);
        }
    }

    public final void publishShortcuts() {
        // ShortcutManager exists only from API 25 (N_MR1).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        // The up-next shortcut targets this.getClass(), so none are published from the lock screen
        // activity.
        if (this instanceof LockPlayerActivity)
            return;

        final Context c = getApplicationContext();
        final ShortcutManager mgr = getSystemService(ShortcutManager.class);

        // check if existing dynamic shortcuts have been published
        final List<ShortcutInfo> current = mgr.getDynamicShortcuts();
        // When dynamic shortcuts already exist, the list is added, which updates shortcuts with
        // the same IDs in place; otherwise setDynamicShortcuts publishes it as the whole set.
        final boolean needAdd = (current != null && current.size() > 0);
        List<ShortcutInfo> dynamicShortcuts = new ArrayList<ShortcutInfo>();

        String title;

        Intent intent = new Intent(c, this.getClass());
        // CLEAR_TOP with SINGLE_TOP reuses a running instance at the top of the stack, which gets
        // the intent through onNewIntent.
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
        // The playlist id extra selects which list PlaylistsActivity opens; this value goes with
        // the recently added title.
        intent.putExtra(PlaylistsActivity.Companion.getPlaylistIdKey(), -2L);
        // NEW_TASK with CLEAR_TASK drops any existing back stack of the task before starting the
        // activity.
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

        // Only one of podcasts or radio is published per build type; both use rank 1.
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
            View v = rootView.findViewById(com.zendesk.sdk.R.id.design_navigation_view);

            ViewGroup parent = (ViewGroup) bannerText.getParent();
            parent.removeView(bannerText);

            // Gives back the space the banner took below the navigation view.
            DimensionUtils.setBottomMargin(v, 0);

            bannerText = null;
        }

        updateMediaRoute();
    }

    public void openVideoPlayer(Uri mediaUri) {
        Intent p = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        p.setData(mediaUri);
        startActivity(p);
    }

    public final void setShuffleState(boolean shuffle) {
        // queueView is not null-checked, so it must be set before this runs. It redraws even when
        // there is no shuffle button.
        queueView.invalidate();

        if (shuffleButton == null)
            return;

        shuffleButton.setImageLevel(shuffle ? 1 : 0);
        tintImageView(shuffleButton, !shuffle);
    }

    public void showRenameDialog(Uri uri, long itemId, String name) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putLong("itemId", itemId);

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
     * Returns true without any UI when the setting already allows it. Otherwise a dialog is shown
     * and false tells the caller to stop.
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
     * The base class always allows playback.
     */
    public boolean isPlaybackAllowed() {
        return true;
    }

    public boolean checkPlaybackDataUse(int type) {
        // Bit 1 in type skips the data-use check altogether.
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

    public void playShuffled(long[] ids, Uri uri) {
        if (ids.length == 0)
            return;

        // Indexes are shuffled, not ids. For 3 ids, positions could be {2,0,1}, so ids[2] is
        // queued first.
        int[] positions = IoUtils.randomPermutation(ids.length);
        ArrayList<Long> mediaIds = new ArrayList<>();

        Context c = getApplicationContext();

        final long firstId = ids[positions[0]];
        // Only the first shuffled item is resolved and started here. The remaining items travel in
        // the PlayRequest sent below.
        ArrayList<Long> current = com.valreVel.providers.ProviderUtils.getMediaIdsForItem(c, firstId, uri);
        // A null result means the lookup failed and nothing is played. An empty list also stops
        // here without playing.
        if (current == null) {
            AppLog.error("BasePlayerActivity", "error getting mediaIds for itemId=" + firstId);
            return;
        }

        mediaIds.addAll(current);
        if (mediaIds.size() == 0)
            return;

        ArrayPlayQueue queue = new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class);
        // Order is already random from the permutation, so the queue itself must not shuffle
        // again.
        queue.setShuffleEnabled(false);
        playQueueWhenReady(queue, true);

        // A single item needs no follow-up request. The toast appears only for albums, artists,
        // composers and genres.
        if (ids.length > 1) {
            int result = 0;

            if (NGMediaStore.Albums.contentUri.equals(uri))
                result = R.plurals.Nalbums;
            else if (NGMediaStore.Artists.albumArtistsUri.equals(uri) ||
                    NGMediaStore.Artists.artistsUri.equals(uri))
                result = R.plurals.Nartists;
            else if (NGMediaStore.Composers.contentUri.equals(uri))
                result = R.plurals.Ncomposers;
            else if (NGMediaStore.Genres.contentUri.equals(uri))
                result = R.plurals.Ngenres;

            if (result != 0) {
                Toast t = Toast.makeText(c,
                        c.getString(R.string.shuffled_x,
                                String.format(c.getResources().getQuantityString(result, ids.length), ids.length)),
                        Toast.LENGTH_SHORT);

                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }

            PlayRequest r = new PlayRequest(ids, uri, positions, queue);
            sendPlayRequest(r);
        }
    }

    public final void setNavigationLocked(boolean locked) {
        showPermissionError(locked, R.string.storage_permission_play_error);
    }

    public final void showSuperSoundMenu() {
        // Anchors to the player bar when the bottom sheet is expanded, else to the content view.
        final View anchor = ((isBottomSheetExpanded()) ? playerBar : contentView);
        final Context a = getApplicationContext();

        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_supersound_bass_boost:
                        // Without the entitlement the store opens and the click counts as handled,
                        // so the check state and config stay as they were.
                        if (!PremiumUtils.hasMusicLoverEntitlement(a)) {
                            startActivity(new Intent(a, StoreActivity.class));
                            return true;
                        }

                        boolean checked = !item.isChecked();
                        // The item's check state flips before the config is read, so with no
                        // stored config the menu shows the toggle but nothing is saved.
                        item.setChecked(checked);
                        SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(a);
                        if (config == null)
                            break;

                        SuperSoundProcessor.Config.a b = new SuperSoundProcessor.Config.a(config);
                        b.b(checked).e(false);
                        SettingsUtils.setSuperSoundConfig(a, b.a());
                        break;

                    case R.id.menu_supersound_off:
                    case R.id.menu_supersound_widening:
                    case R.id.menu_supersound_crossfeed_default:
                    case R.id.menu_supersound_crossfeed_chumoy:
                    case R.id.menu_supersound_crossfeed_janmeier:
                        if (!PremiumUtils.hasMusicLoverEntitlement(a)) {
                            startActivity(new Intent(a, StoreActivity.class));
                            return true;
                        }

                        // Choosing the item that is already checked changes nothing. Only a newly
                        // checked mode is written to settings.
                        if (!item.isChecked()) {
                            item.setChecked(true);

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
                                // Maps the chosen menu item to mode 0..4. The reverse table below
                                // must use the same numbers, or the wrong item is shown checked
                                // when the menu opens.
                                b2.h(mode).e(false);
                                SettingsUtils.setSuperSoundConfig(a, b2.a());
                            }
                        }
                        break;

                    default:
                        AppLog.warn("BasePlayerActivity", "onMenuItemClick unhandled: " + item.getTitle());
                        // Returning false lets other handlers see items this listener does not
                        // know.
                        return false;
                }

                return true;
            }
        });
        menu.inflate(R.menu.supersound);

        Menu m = menu.getMenu();

        SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(a);
        if (config != null) {
            LongSparseArray<Integer>  modes = new LongSparseArray<>();
            // Reverse of the click table: stored mode to menu item. A mode outside 0..4 is logged
            // and leaves the XML default checked.
            modes.put(0L, R.id.menu_supersound_off);
            modes.put(1L, R.id.menu_supersound_widening);
            modes.put(2L, R.id.menu_supersound_crossfeed_default);
            modes.put(3L, R.id.menu_supersound_crossfeed_chumoy);
            modes.put(4L, R.id.menu_supersound_crossfeed_janmeier);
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

    public final void togglePlayQueue() {
        setPlayQueueVisible(!isPlayQueueVisible(), true);
    }

    public void onMediaSelected(Uri itemUri, long itemId, String itemName) {
        // The base class only logs; subclasses that take part in selection override this.
        AppLog.warn("BasePlayerActivity", "NOP - subclass must override");
    }
}
