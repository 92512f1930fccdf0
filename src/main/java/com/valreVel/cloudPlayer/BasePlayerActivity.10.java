package com.valreVel.cloudPlayer;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.FastScroller;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.firebase.auth.FirebaseAuth;

import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import unnamed.CastButton;
import unnamed.DebugFlags;
import unnamed.DraggableViewHolder;
import unnamed.DrawableTintHelper;
import unnamed.MenuItemHelper;
import unnamed.PlayPauseDrawable;
import unnamed.PlaybackController;
import unnamed.PremiumUtils;
import unnamed.QueueItemDecoration;
import unnamed.ResourcesHelper;
import unnamed.RouteLog;
import unnamed.RouteSelector;
import unnamed.ServiceCallbacks;
import unnamed.SpeedTextDrawable;
import unnamed.StartDragListener;

/**
 * Shared base for screens with the player bottom sheet, the play queue and the common prompts. All
 * view fields stay null until bindPlayerViews() finds them, and optional views may stay null after
 * it.
 */
public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.o, ServiceCallbacks.Listener {
    public boolean stateFlag = false;
    public View bottomSheetView = null;
    public BackgroundColorDrawable actionBarBackground = null;
    public DrawerLayout drawerLayout = null;
    public View bottomSheetContainer = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;
    public View playerBar = null;
    public ImageView albumArtView2 = null;
    public Drawable albumArtDrawable = null;
    public ImageView albumArtImage = null;
    public PlayPauseDrawable playPauseDrawable = null;
    public LayerDrawable backgroundLayers = null;
    public TextView titleText = null;
    public TextView artistText = null;
    public View bufferingView = null;
    public DTSlidingQueueView queueView = null;
    public RatingBar ratingBar = null;
    public TextView titleView = null;
    public TextView titleView2 = null;
    public TextView albumView = null;
    public TextView currentTimeText = null;
    public TextView durationText = null;
    public DTSeekBar seekBar = null;
    public ImageView repeatButton = null;
    public RepeatingImageButton nextButton = null;
    public ImageView albumArtView = null;
    public ImageView forward30Button = null;
    public ImageView playPauseButton = null;
    public RepeatingImageButton nextButton2 = null;
    public ImageView shuffleButton = null;
    public ImageView favoriteButton = null;
    public ImageView equalizerButton = null;
    public ImageView favoriteButton2 = null;
    public CastButton castButton = null;
    public ImageView equalizerButton2 = null;
    public SpeedTextDrawable bottomSheet = null;
    public View queueContainer = null;
    public View emptyQueueView = null;
    public View loadingView = null;
    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter playQueueAdapter = null;
    public ItemTouchHelper itemTouchHelper = null;
    public PlaybackController playbackController = null;
    public Long pendingRingtoneId = null;
    public DeleteInfo mPendingRequest = null;

    public RouteSelector castRouteSelector;

    public final void bindPlayerViews() {
        final Context context = getApplicationContext();
        final Resources resources = getResources();
        bottomSheetContainer = findViewById(R.id.player_sheet);
        if (bottomSheetContainer == null) {
            return; // no player sheet in this layout
        } else if (!allowsMiniPlayer()) {
            ((ViewGroup) bottomSheetContainer.getParent()).removeView(bottomSheetContainer);
            bottomSheetContainer = null;
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An empty outline means the sheet casts no elevation shadow. The outline API only
            // exists from Lollipop on.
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

        // The same blocker is reused for the queue container, so taps on empty parts of either
        // view stay inside them.
        bottomSheetContainer.setOnTouchListener(touchBlocker);

        ViewGroup.LayoutParams params = bottomSheetContainer.getLayoutParams();
        // The behavior is attached only when the parent is a CoordinatorLayout. Otherwise
        // bottomSheetBehavior stays null and the bar gets no expand or collapse click handler.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            bottomSheetBehavior = DTBottomSheetBehavior.from(bottomSheetContainer);
            bottomSheetBehavior.R(bottomSheetCallback);
        }

        playerBar = bottomSheetContainer.findViewById(R.id.player_bar);

        if (bottomSheetBehavior != null) {
            playerBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int state = BasePlayerActivity.getBottomSheetBehavior(BasePlayerActivity.this).getState();
                    // 4 = collapsed, 3 = expanded
                    if (state == 4)
                        BasePlayerActivity.getBottomSheetBehavior(BasePlayerActivity.this).setState(3);
                    else if (state == 3) {
                        // While a pending position is set, a tap on the bar does not collapse the
                        // expanded sheet.
                        if (BasePlayerActivity.getPendingPosition(BasePlayerActivity.this) != null)
                            return;
                        BasePlayerActivity.getBottomSheetBehavior(BasePlayerActivity.this).setState(4);
                    }
                }
            });
        }

        albumArtImage = (ImageView) playerBar.findViewById(R.id.npbar_play_pause);
        // Each icon is a black layer with a white layer on top, in that order. The white drawable
        // is also kept in a field so it can be changed on its own later.
        Drawable[] layerDrawables = new Drawable[2];
        layerDrawables[0] = ResourcesHelper.getDrawable(context, R.drawable.ic_queue_music_black_36dp);
        layerDrawables[1] = ResourcesHelper.getDrawable(context, R.drawable.ic_queue_music_white_36dp);
        backgroundLayers = new LayerDrawable(layerDrawables);
        playPauseDrawable = new PlayPauseDrawable(
                resources,
                R.drawable.ic_play_pause_circle_outline_white_36dp,
                backgroundLayers);
        albumArtImage.setImageDrawable(playPauseDrawable);

        albumArtImage.setOnClickListener(mControlClickListener);
        albumArtView2 = (ImageView) playerBar.findViewById(R.id.npbar_more);
        albumArtDrawable = ResourcesHelper.getDrawable(context, R.drawable.ic_more_vert_white_36dp);
        albumArtView2.setImageDrawable(
                new LayerDrawable(
                        new Drawable[]{
                                ResourcesHelper.getDrawable(context, R.drawable.ic_more_vert_black_36dp),
                                albumArtDrawable
                        }));

        albumArtView2.setOnClickListener(mMenuClickListener);

        titleText = (TextView) playerBar.findViewById(R.id.npbar_title);
        // Marquee-ellipsized text only scrolls while its view is selected.
        titleText.setSelected(true);
        artistText = (TextView) playerBar.findViewById(R.id.npbar_artist);
        artistText.setSelected(true);
        bufferingView = playerBar.findViewById(R.id.npbar_buffering);

        queueView = (DTSlidingQueueView) bottomSheetContainer.findViewById(R.id.player_artwork);
        queueView.setDefaultCover(ArtworkCache.peekInstance().getDefaultAlbumArt());
        queueView.setDataSource(queueAdapterCallback);
        queueView.setListener(queueClickListener);

        ratingBar = (RatingBar) bottomSheetContainer.findViewById(R.id.rating);
        if (ratingBar != null) {
            boolean ratingVisible = AppPreferences.getBoolean(context, "RatingVisible", true);
            ((View) ratingBar.getParent()).setVisibility(ratingVisible ? View.VISIBLE : View.GONE);
            ratingBar.setOnRatingBarChangeListener(mRatingChangeListener);
        }

        titleView = (TextView) bottomSheetContainer.findViewById(R.id.title_artist);
        titleView2 = (TextView) bottomSheetContainer.findViewById(com.zendesk.belvedere.R.id.title);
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
        seekBar = (DTSeekBar) bottomSheetContainer.findViewById(R.id.time_progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        ViewGroup primaryControls = (ViewGroup) bottomSheetContainer.findViewById(R.id.primary_controls);
        if (primaryControls != null) {
            repeatButton = primaryControls.findViewById(R.id.button_repeat);
            albumArtView = primaryControls.findViewById(R.id.button_replay10);
            nextButton = primaryControls.findViewById(R.id.button_prev);
            playPauseButton = primaryControls.findViewById(R.id.button_playpause);
            nextButton2 = primaryControls.findViewById(R.id.button_next);
            forward30Button = primaryControls.findViewById(R.id.button_forward30);
            shuffleButton = primaryControls.findViewById(R.id.button_shuffle);
            favoriteButton = primaryControls.findViewById(R.id.button_favorite);
            equalizerButton = primaryControls.findViewById(R.id.button_equalizer);

            // Every child gets the shared control listener, including children not assigned to a
            // field above, so a button added to the layout is wired up without code here.
            for (int i = 0; i < primaryControls.getChildCount(); ++i) {
                primaryControls.getChildAt(i).setOnClickListener(mControlClickListener);
            }
        }

        ViewGroup secondaryControls = (ViewGroup) bottomSheetContainer.findViewById(R.id.secondary_controls);
        if (secondaryControls != null) {
            castButton = secondaryControls.findViewById(R.id.button_cast);
            if (castButton != null)
                castButton.setRouteSelector(castRouteSelector);
            equalizerButton2 = secondaryControls.findViewById(R.id.button_speed);
            if (equalizerButton2 != null) {
                bottomSheet = new SpeedTextDrawable(equalizerButton2.getContext(),
                        R.dimen.speed_text_size,
                        R.color.speed_text_color);
                equalizerButton2.setImageDrawable(bottomSheet);
            }
            queueContainer = secondaryControls.findViewById(R.id.button_share);
            favoriteButton = secondaryControls.findViewById(R.id.button_favorite);
            equalizerButton = secondaryControls.findViewById(R.id.button_equalizer);
            favoriteButton2 = secondaryControls.findViewById(R.id.button_skipsilence);

            for (int i = 0; i < secondaryControls.getChildCount(); ++i) {
                secondaryControls.getChildAt(i).setOnClickListener(mControlClickListener);
            }
        }

        emptyQueueView = bottomSheetContainer.findViewById(R.id.
                play_queue_container);
        emptyQueueView.setOnTouchListener(touchBlocker);
        loadingView = emptyQueueView.findViewById(R.id.play_queue_title);

        // Found from the whole activity, not from the sheet.
        queueRecyclerView = findViewById(R.id.play_queue_recyclerview);
        Context C = queueRecyclerView.getContext();
        queueRecyclerView.h(new QueueItemDecoration(C));
        queueRecyclerView.setHasFixedSize(true);
        queueRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // drag up/down to reorder, swipe to the end to remove
        final ItemTouchHelper.SimpleCallback simpleItemTouchHelperCallback =
                new ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.UP |
                        ItemTouchHelper.DOWN,
                        ItemTouchHelper.END) {
                    @Override
                    public boolean y(RecyclerView recyclerView,
                                     RecyclerView.ViewHolder viewHolder,
                                     RecyclerView.ViewHolder target) {
                        // Moves the item in the play queue by adapter position and returns true,
                        // so the drag keeps tracking the item.
                        BasePlayerActivity.getPlayQueue(BasePlayerActivity.this).getQueue()
                                .move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        return true;
                    }

                    @Override
                    public void A(RecyclerView.ViewHolder holder, int actionState) {
                        // The idle state is skipped here. The end of a drag is handled in c, which
                        // clears the recorded state.
                        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                            if (holder instanceof DraggableViewHolder)
                                ((DraggableViewHolder) holder).onDragStart();
                            BasePlayerActivity.setLastPosition(BasePlayerActivity.this, actionState);
                        }
                        super.A(holder, actionState);
                    }

                    @Override
                    public void B(final RecyclerView.ViewHolder holder, int direction) {
                        // A swipe removes the item at its current adapter position from the queue.
                        BasePlayerActivity.getPlayQueue(BasePlayerActivity.this).getQueue()
                                .remove(holder.getAdapterPosition());
                    }

                    @Override
                    public void c(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // The base class runs first, then the holder is told the drag ended and
                        // the recorded state is reset to null.
                        super.c(recyclerView, viewHolder);
                        if (viewHolder instanceof DraggableViewHolder)
                            ((DraggableViewHolder) viewHolder).onDragEnd();
                        BasePlayerActivity.setLastPosition(BasePlayerActivity.this, null);
                    }
                };

        itemTouchHelper = new ItemTouchHelper(simpleItemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(queueRecyclerView);

        final StartDragListener clickListener = new StartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                BasePlayerActivity.getQueueAdapter(BasePlayerActivity.this).B(viewHolder);
            }
        };

        playQueueAdapter = new ArrayPlayQueue.QueueAdapter(context, clickListener);
        queueRecyclerView.setAdapter(playQueueAdapter);

        final FastScroller fastScroller = (FastScroller) emptyQueueView.findViewById(R.id.
                play_queue_fast_scroller);
        fastScroller.attachTo(queueRecyclerView);

        // If the sheet is already expanded when the views are bound, the callback is run by hand
        // with state 3 so the expanded-state setup is not skipped.
        if (isBottomSheetExpanded()) {
            bottomSheetCallback.onStateChanged(bottomSheetContainer, 3);
            setBottomSheetVisible(true);
        }
    }

    public boolean isPlayerSheetVisible() {
        return (bottomSheetContainer != null) && (bottomSheetContainer.getVisibility() == View.VISIBLE);
    }

    public final boolean shouldShowInterstitial(Context context) {
        // Checks run in order. Ad-free always wins. Debug builds allow only radio and
        // podcast-episode screens. Release builds with a purchase allow only the radio screen.
        if (PremiumUtils.isAdFree(context)) {
            return false;
        }

        if (App.IS_DEBUG &&
                !(this instanceof RadioActivity) &&
                !(this instanceof PodcastEpisodesActivity))
        {
            return false;
        }

        if (!App.IS_DEBUG && PremiumUtils.hasPurchase(context)) {
            if (!(this instanceof RadioActivity)) {
                return false;
            }
        }

        String firstSeenKey = getInterstitialAdKey();
        // If first time, start counter
        long lastSeenTime =
                AppPreferences.getLong(context, firstSeenKey, 0L);
        // A stored value of zero counts as "never seen", so the first call records the current
        // time and persists it; that call itself returns false, because almost no time has passed.
        if (lastSeenTime == 0) {
            lastSeenTime = System.currentTimeMillis();
            AppPreferences.putLong(context, firstSeenKey, lastSeenTime);
        }

        // only after more than one full day since first seen
        return ((System.currentTimeMillis() - lastSeenTime) > 24 * 60 * 60 * 1000);
    }

    public final boolean isSettingsOrUpgradeItem(int itemId) {
        return (itemId == R.id.nav_settings) ||
                (itemId == R.id.nav_upgrade) ||
                (itemId == R.id.nav_downloads);
    }

    public final boolean shouldShowCloudPrompt(Context context) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (mAuth.i() != null)
            return false; // authenticated
        if (AppPreferences.getBoolean(context,
                cloudPlaylistsPromptedKey, false))
            return false;
        // The flag is written before returning true, so this returns true at most once per install
        // while signed out. Any later call returns false, and calling it only to test the
        // condition uses up the prompt.
        AppPreferences.putBoolean(context, cloudPlaylistsPromptedKey, true);
        return true;
    }

    public final boolean isPlayQueueVisible() {
        return (emptyQueueView != null) && (emptyQueueView.getVisibility() == View.VISIBLE);
    }

    public final boolean shouldShowRateAppPrompt(Context context) {

        if (getSupportFragmentManager().findFragmentByTag("RateAppDialog") != null) {
            return false; // dialog already shown
        }

        // 86,400,000 ms is one day and 604,800,000 ms is seven days. When an upgrade time exists,
        // the first-run time is ignored. This method never sets "RatePromptDisplayed", so the
        // caller must set it or the prompt keeps qualifying.
        if (AppPreferences.contains(context, "LastUpgradeTime")) {
            long currentTime = System.currentTimeMillis();
            long firstStart =
                    AppPreferences.getLong(context, "LastUpgradeTime", currentTime);
            if ((currentTime - firstStart) < 86400000L) {
                return false; // less than one day since last upgrade
            }
        } else if ((System.currentTimeMillis() -
                DebugFlags.getFirstRunTime(context)) < 604800000L) {
            return false; // less than one week
        }

        // only show prompt if not previously prompted
        return !AppPreferences.getBoolean(context, "RatePromptDisplayed", false);
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        final int currentColor = getCurrentColor();
        return super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean b(ActionMode mode, Menu menu) {
                // If the wrapped callback declines, the mode is not started and no menu or status
                // bar changes are made.
                if (!callback.b(mode, menu))
                    return false;

                // use the current color only if fully opaque
                int statusBarColor = Color.alpha(currentColor) == 0xff ?
                        currentColor : Color.BLACK;
                setStatusBarColor2(statusBarColor);

                mode.getMenuInflater().inflate(R.menu.multi_select, menu);
                final int[] iconIds = {
                        R.id.menu_select_all,
                        R.id.menu_delete,
                        R.id.menu_add_to,
                };

                for (int i : iconIds) {
                    final MenuItem item = menu.findItem(i);
                    if (item != null) {
                        item.setIcon(tintDrawable(item.getIcon()));
                    }
                }
                // The value returned here is used directly as the filler width in pixels. A value
                // of zero or less drops the filler item entirely.
                if (BasePlayerActivity.getQueuePosition(BasePlayerActivity.this) > 0) {
                    // fill out width
                    final View fillerView = MenuItemHelper.getActionView(
                            menu.findItem(R.id.menu_filler));
                    final ViewGroup.LayoutParams params = fillerView.getLayoutParams();
                    params.width = BasePlayerActivity.getQueuePosition(BasePlayerActivity.this);
                    fillerView.setLayoutParams(params);
                } else {
                    menu.removeItem(R.id.menu_filler);
                }

                // An expanded search view gives up focus while the selection mode is active.
                if ((BasePlayerActivity.getDeleteMenuItem(BasePlayerActivity.this) != null) &&
                        (MenuItemHelper.isActionViewExpanded(BasePlayerActivity.getDeleteMenuItem(BasePlayerActivity.this)))) {
                    ((SearchView) MenuItemHelper.getActionView(
                            BasePlayerActivity.getDeleteMenuItem(BasePlayerActivity.this))).clearFocus();
                }

                // The repeat item is hidden for the life of the mode and shown again in
                // onDestroyActionMode.
                if (BasePlayerActivity.getRepeatMenuItem(BasePlayerActivity.this) != null) {
                    BasePlayerActivity.getRepeatMenuItem(BasePlayerActivity.this).setVisible(false);
                }

                BasePlayerActivity.setActionMode(BasePlayerActivity.this, mode);
                return true;
            }

            @Override
            public boolean c(ActionMode mode, Menu menu) {

                final View view = findViewById(com.zendesk.sdk.R.id.action_mode_bar);
                if (view != null) {
                    Drawable drawable = view.getBackground();
                    // Only a layered background whose first layer is a GradientDrawable is
                    // recolored to the theme color. Any other background is left as it is.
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
                                    com.zendesk.sdk.R.id.action_mode_close_button);
                            if (closeButton instanceof ImageView) {
                                Drawable closeIcon = ((ImageView) closeButton).getDrawable();
                                if (closeIcon != null) {
                                    DrawableTintHelper.setTint(DrawableTintHelper.wrap(closeIcon), color);
                                }
                            }
                        }
                    };
                    // The close button may not be inflated yet. In that case tinting is posted to
                    // run after the current layout pass.
                    final View closeButton = view.findViewById(
                            com.zendesk.sdk.R.id.action_mode_close_button);
                    if (closeButton != null) /* sometimes doesn't exist yet */
                        colorSetter.run();
                    else view.post(colorSetter);

                    View title = view.findViewById(com.zendesk.sdk.R.id.action_bar_title);
                    if (title instanceof TextView) {
                        ((TextView) title).setTextColor(color);
                    }
                }

                return callback.c(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The wrapped callback is torn down first. Then a delayed message is queued 500 ms
                // later and the repeat item and the stored mode are restored.
                callback.onDestroyActionMode(mode);

                postMessageDelayedFlagged(22,
                        0, false, 500L);
                if (BasePlayerActivity.getRepeatMenuItem(BasePlayerActivity.this) != null) {
                    BasePlayerActivity.getRepeatMenuItem(BasePlayerActivity.this).setVisible(true);
                }

                BasePlayerActivity.setActionMode(BasePlayerActivity.this, null);
            }
        });
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            Activity activity =
                    (BaseActivity) getActivity();
            // The fragment may outlive or be detached from its activity, so a null activity ends
            // the click quietly.
            if (activity == null) {
                return;
            }
            // The request code here must match the one checked where permission results are
            // handled.
            activity.requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1115788051);
        }
    }

    public static class BanFolderDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Bundle extras = getArguments();
            // Falls back to -1 when no folder id was passed.
            long folderId = extras.getLong("FolderId", -1);
            activity.postMessageFlagged(21, folderId, true);
        }
    }

    public static class PlaybackSpeedFragment extends AlertDialogFragment {
        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            // Only user drags send a command, so setting the progress from code does not send the
            // speed straight back to the player.
            if (!fromUser)
                return;

            final BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if ((activity == null) ||
                    (activity.mediaController == null))
                return;

            Bundle bundle = new Bundle();
            bundle.putFloat("Speed", toSpeed(progress));
            activity.mediaController.sendCommand("SetSpeed",
                    bundle, null);
        }

        @Override
        public void onNegativeClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.queryInAppSku(PremiumUtils.defaultSku);
        }

        @Override
        public String formatSeekBarValue(int progress) {
            return String.format("%.1fx", toSpeed(progress)); // format 1 decimal place
        }

        public final float toSpeed(int progress) {
            // Maps seek bar progress to a playback rate in steps of 0.1, starting at 0.5x. For
            // example, 0 gives 0.5x, 5 gives 1.0x and 15 gives 2.0x.
            return ((float) progress) / 10 + .5f;
        }
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onItemSelected2(int position) {
            BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if (activity == null)
                return;

            final Bundle extras = getArguments();
            final String[] playlists = getItems();

            final Long[] itemIds = (Long[]) extras.getSerializable("itemIds");
            final Long[] playlistIds = (Long[]) extras.getSerializable("playlistIds");

            // The selected position indexes both the shown names and "playlistIds", so the two
            // arrays must be parallel and in the same order.
            activity.addToPlaylistAsync(playlistIds[position],
                    playlists[position], itemIds);
        }

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if (activity == null)
                return;
            final Bundle extras = getArguments();
            activity.showNewPlaylistDialog((Long[]) extras.getSerializable("itemIds"));
        }
    }

    public static class ItemsActionFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Bundle extras = getArguments();
            String whichItems = getParcelableArg();
            Long[] itemIds = (Long[]) extras.getSerializable("itemIds");
            BasePlayerActivity.reloadItems(activity, whichItems, itemIds);
        }
    }

    public static class BatteryOptDialog extends AlertDialogFragment {
        public final void saveBatteryOptDismissed() {
            Activity activity = getActivity();
            // The do-not-show preference is saved only when the checkbox is ticked. Both buttons
            // go through this.
            if ((activity == null) ||
                    !isCheckboxChecked()) {
                return;
            }

            AppPreferences.putBoolean(activity.getApplicationContext(),
                    "BatteryOptDoNotShow", true);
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

            // The battery settings screen may not exist on every device, so a failed start is
            // logged instead of crashing the dialog.
            try {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                activity.startActivity(intent);
            } catch (Exception error) {
                RouteLog.error("BasePlayerActivity",
                        "error starting battery opt settings", error);
            }
        }
    }

    public static class AirPlayCodeDialog extends AlertDialogFragment {
        @Override
        public void onCancelled() {
            BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.airPlayController.A(0);
            }
        }

        @Override
        public void onPositiveClick() {
            // Confirming has the same effect as cancelling.
            onCancelled();
        }

        @Override
        public void onNegativeClick() {
            BasePlayerActivity activity =
                    (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.startAirPlayPlayback(getParcelableArg());
        }
    }
}
