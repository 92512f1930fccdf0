package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.widget.DrawShadowFrameLayout;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import unnamed.DimensionUtils;
import unnamed.HostCallbacks;
import unnamed.PlayableItem;
import unnamed.PlaybackRegistry;
import unnamed.PremiumUtils;
import unnamed.RouteLog;

/**
 * Base for screens that host the player bar, the expandable now-playing sheet and the play queue.
 */
public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, HostCallbacks.Listener {

    public FloatingActionButton fab = null;

    /**
     * Speed picker backed by a seek bar. The negative button opens the purchase flow for the
     * default SKU.
     */
    public static class PlaybackSpeedFragment extends AlertDialogFragment {
        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            // Only user drags send a speed command. Programmatic progress changes are ignored so
            // they do not echo back to the controller.
            if (!fromUser) {
                return;
            }

            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            // The dialog can outlive its activity or fire before the controller is connected.
            if (activity == null || activity.mediaController == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putFloat("Speed", toSpeed(progress));
            activity.mediaController.sendCommand("SetSpeed", args, null);
        }

        @Override
        public String formatSeekBarValue(int progress) {
            // Shows one decimal, for example progress 7 gives "1.2x".
            return String.format("%.1fx", toSpeed(progress));
        }

        @Override
        public void onNegativeClick()
        {
            BaseActivity activity = (BaseActivity)getActivity();
            if (activity == null) {
                return;
            }

            activity.queryInAppSku(PremiumUtils.defaultSku);
        }

        public final float toSpeed(int progress)
        {
            // Maps seek bar steps to playback speed in tenths above a 0.5x floor: progress 0 gives
            // 0.5x, 5 gives 1.0x and 15 gives 2.0x.
            return ((float) progress) / 10 + 0.5f;
        }

    }

    public static class LicenseErrorDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClick()
        {
            Activity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Tries the store app's market scheme first and falls back to the web listing when
                // no app handles it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException ex) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    public static class AirPlayCodeDialog extends AlertDialogFragment
    {
        @Override
        public void onCancelled()
        {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) {
                return;
            }

            // Cancelling resets the pairing state to 0.
            activity.airPlayController.setPairingState(0);
        }

        @Override
        public void onPositiveClick()
        {
            // The positive button behaves like cancel. The negative button submits the entered
            // code.
            onCancelled();
        }

        @Override
        public void onNegativeClick()
        {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) {
                return;
            }

            String code = getEditTextInput();
            activity.startAirPlayPlayback(code);
        }
    }

    public static class BatteryOptDialog extends AlertDialogFragment
    {
        public final void saveBatteryOptDismissed() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The dismissal is persisted only when the checkbox is ticked.
            if (!isCheckboxChecked()) {
                return;
            }

            Context context = activity.getApplicationContext();
            AppPreferences.setBoolean(context, "BatteryOptDoNotShow", true);
        }

        @Override
        public void onPositiveClick()
        {
            saveBatteryOptDismissed();
        }

        @Override
        public void onNegativeClick()
        {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Saved before leaving for settings so the choice is kept even if that screen cannot
            // open.
            saveBatteryOptDismissed();

            // Failure to open the settings screen is logged and not rethrown.
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e) {
                RouteLog.error("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }
    }

    public static class SleepTimerDialog extends AlertDialogFragment {

        @Override
        public void onNegativeClick()
        {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) {
                return;
            }

            final Context appContext = activity.getApplicationContext();
            // Users without premium or ad fill are sent to the store instead of setting a timer.
            if (!PremiumUtils.hasPremiumOrAdFill(appContext)) {
                activity.startActivity(new Intent(appContext, StoreActivity.class));
                return;
            }

            Integer minutes = getNumberPickerValue();
            // No picker value means nothing is sent.
            if (minutes == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putInt("Minutes", minutes);

            // The receiver is bound to mainHandler so the toast is shown on the main thread.
            activity.mediaController.sendCommand("SetSleepTimer", args, new ResultReceiver(activity.mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {

                    String timeStr = resultData.getString("TimeStr");
                    String str = appContext.getString(R.string.sleep_timer_set, timeStr);
                    Toast t = Toast.makeText(appContext, str, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        }
    }

    /**
     * Plain holder for a play request. Any of the ids, the stream or the queue may be null, and
     * extras starts as null.
     */
    public static class PlayRequest {
        public PlayRequest(long[] audioIds, android.net.Uri streaming, int[] streamIds, ArrayPlayQueue playQueue)
        {
            this.audioIds = audioIds;
            this.streaming = streaming;
            this.streamIds = streamIds;
            this.queue = playQueue;
        }

        public long[] audioIds = null;
        public android.net.Uri streaming = null;
        public int[] streamIds = null;
        public ArrayPlayQueue queue = null;
        public ArrayList<Object> extras = null;
    }

    public boolean isAdFree = false;
    public View bottomSheetView = null;

    public boolean controlsVisible = false;
    public boolean isSearchOpen = false;

    public View bottomSheetContainer = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;
    public View playerBar = null;

    public android.widget.ImageView albumArtView2 = null;
    public Drawable albumArtDrawable = null;

    public android.widget.ImageView albumArtImage = null;
    public LayerDrawable backgroundLayers = null;
    public android.widget.TextView titleView2 = null;

    public android.widget.TextView currentTimeText = null;
    public View emptyQueueView = null;
    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter playQueueAdapter = null;

    public AudioPlayerService playerService = null;

    public ArrayList<MenuItem> menuItems = null;

    public Runnable pendingAction2 = null;

    public PlayableItem currentMenuItem = null;

    public AnimatorSet mAnimatorSet = null;

    public boolean checkMiniPlayerSupport()
    {
        return allowsMiniPlayer();
    }

    public void setPlayerBarVisible(final boolean create, final boolean isValid)
    {
        // No-op when the sheet is already in the requested visibility.
        if (isPlayerSheetVisible() == create) {
            return;
        }

        if (create) {
            // While controls are visible the bar is not shown. Only isSearchOpen is set, and the
            // call returns.
            if (controlsVisible) {
                isSearchOpen = true;
                return;
            }

            AudioPlayerService service = playerService;
            // There is nothing to show without a bound service that has a current item.
            if (service == null || service.getCurrentItem() == null) {
                return;
            }
        } else {
            // Collapses the sheet before hiding the bar that hosts it.
            applyBottomSheetExpansion(false, false);
        }
        final int barHeight = playerBar.getLayoutParams().height;
        if (isValid) {
            // Shows by sliding from barHeight down to 0 and hides by sliding from 0 to barHeight.
            // The fab follows at s - barHeight, so with barHeight 56 it ends at -56 when shown and
            // at 0 when hidden.
            ValueAnimator animator = ValueAnimator.ofFloat(create ? (float) barHeight : 0, !create ? barHeight : 0);
            animator.setDuration(333);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    float s = (Float) valueAnimator.getAnimatedValue();
                    getSelectionBar(BasePlayerActivity.this).setTranslationY(s);
                    FloatingActionButton button = BasePlayerActivity.this.fab;
                    if (button != null) {
                        button.setTranslationY(s - barHeight);
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // The bottom margin is added only after the show animation ends and cleared
                    // before the hide animation starts. This keeps the sheet from reserving space
                    // while the bar is not fully in place.
                    if (create) {
                        DimensionUtils.setBottomMargin(bottomSheetView, barHeight);
                    } else {
                        getSelectionBar(BasePlayerActivity.this).setVisibility(View.GONE);
                    }
                    ((DrawShadowFrameLayout) bottomSheetView).setShadowVisible(create);
                }

                @Override
                public void onAnimationStart(Animator animator)
                {
                    if (create) {
                        getSelectionBar(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    } else {
                        DimensionUtils.setBottomMargin(bottomSheetView, 0);
                    }
                }
            });
            animator.start();
        } else {
            // The non-animated path jumps straight to the end state that the animation listeners
            // would reach.
            bottomSheetContainer.setVisibility(create ? View.VISIBLE : View.GONE);
            ((DrawShadowFrameLayout) bottomSheetView).setShadowVisible(create);
            DimensionUtils.setBottomMargin(bottomSheetView, create ? barHeight : 0);
            if (fab != null) {
                fab.setTranslationY(create ? -barHeight : 0);
            }
        }
    }

    public final void checkBatteryOptimization(PlaybackRegistry.State state)
    {
        // The battery optimization prompt is limited to API 23 and to local playback, and it is
        // skipped once the user ticks "don't show again".
        if (Build.VERSION.SDK_INT == 23 && !state.isRemote()) {
            Context context = getApplicationContext();
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                if (!AppPreferences.getBoolean(context, "BatteryOptDoNotShow", false)) {
                    new BatteryOptDialog().setTitleId(R.string.battery_opt_title).setMessage(context.getString(R.string.battery_opt_message, context.getString(com.zendesk.sdk.R.string.app_name))).setCheckbox(R.string.dont_show_this_again, false).setPositiveButtonTextId(R.string.open_settings).setNegativeButtonTextId(R.string.dismiss).show(getSupportFragmentManager(), "BatteryOptDialog");
                }
            }
        }

        // Runs whether or not the dialog was shown.
        applyCurrentItem(state);
    }

    public int evaluateAndApplyColor(float fraction, int startValue, int endValue)
    {
        // fraction 0 yields startValue and 1 yields endValue. The result is also applied, not only
        // returned.
        int newColor = (Integer) colorEvaluator.evaluate(fraction, startValue, endValue);
        applyColor(newColor);
        return newColor;
    }

    public boolean allowsMiniPlayer()
    {
        return true;
    }

    public void applyColor(int currentColor)
    {
        if (actionBarBackground != null) {
            // The action bar background takes the color when present. Otherwise the status bar
            // does.
            actionBarBackground.setColor(currentColor);
        } else {
            setStatusBarColor2(currentColor);
        }
    }

    public final int getCurrentColor()
    {
        int currentColor = getStatusBarColor2();
        // A status bar color of 0 counts as unset, so the action bar background color is used
        // instead.
        if (currentColor == 0 && actionBarBackground != null) {
            currentColor = actionBarBackground.getColor();
        }
        return currentColor;
    }

    public int getDefaultNavIndex()
    {
        return 0;
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.activity_player_base;
    }

    public boolean isBottomSheetExpanded()
    {
        if (bottomSheetBehavior != null) {
            // Only state 3 counts as expanded.
            return bottomSheetBehavior.getState() == 3;
        }

        // Without a behavior, the sheet counts as expanded whenever its container exists.
        return bottomSheetContainer != null;
    }

    public final void openNowPlaying(final boolean expand, boolean animate)
    {
        // No-op when the queue is already in the requested state.
        if (isPlayQueueVisible() == expand) {
            return;
        }

        // Cancels any running transition so two animator sets never drive the same views.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        bottomSheetContainer.requestLayout();

        // On expand, the queue is scrolled so the current position sits at the top.
        if (expand) {
            ((LinearLayoutManager) queueRecyclerView.getLayoutManager()).scrollToPositionWithOffset(playQueueAdapter.getPlayQueue().getPosition(), 0);
        }

        if (animate) {
            ArrayList<Animator> animList = new ArrayList<>();

            animList.add(ObjectAnimator.ofFloat(emptyQueueView, "alpha", expand ? 0 : 1, expand ? 1 : 0));
            // The album art fade only runs when isAdFree is false.
            if (!isAdFree) {
                ValueAnimator albumArtAlpha = ValueAnimator.ofFloat(expand ? 1 : 0, !expand ? 1 : 0);
                albumArtAlpha.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(android.animation.ValueAnimator animator) {
                        float value = ((Float) animator.getAnimatedValue()).floatValue();
                        // Maps the 0..1 animated value to drawable alpha 0..255, for example 0.5
                        // gives 128.
                        int alpha = Math.round(value * 255);
                        getProgressDrawable(BasePlayerActivity.this).getDrawable(1).setAlpha(alpha);
                        getAlbumArtDrawable(BasePlayerActivity.this).setAlpha(alpha);
                    }
                });
                animList.add(albumArtAlpha);
            }

            mAnimatorSet = new android.animation.AnimatorSet();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The queue becomes visible when the expand starts and is hidden only when the
                    // collapse ends, so it stays on screen while fading.
                    if (expand) {
                        getQueueView(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    } else if (!isLightTheme(BasePlayerActivity.this)) {
                        getProgressDrawable(BasePlayerActivity.this).getDrawable(1).setVisible(true, false);
                    }
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!expand) {
                        getQueueView(BasePlayerActivity.this).setVisibility(View.GONE);
                    } else if (!isLightTheme(BasePlayerActivity.this)) {
                        getProgressDrawable(BasePlayerActivity.this).getDrawable(1).setVisible(false, false);
                    }
                    // Clears the stored set so the next call does not cancel a finished animation.
                    setAnimatorSet(BasePlayerActivity.this, null);
                }
            });
            mAnimatorSet.playTogether(animList);
            mAnimatorSet.start();
        } else {
            // The instant path sets final alpha and visibility directly. Album art layers are only
            // touched when isAdFree is false.
            if (!isAdFree) {
                backgroundLayers.getDrawable(1).setAlpha(expand ? 0 : 255);
                backgroundLayers.getDrawable(1).setVisible(!expand, false);
                albumArtDrawable.setAlpha(expand ? 0 : 255);
            }
            emptyQueueView.setVisibility(!expand ? View.GONE : View.VISIBLE);
            emptyQueueView.setAlpha(expand ? 1 : 0);
        }
    }

    public void playQueueWhenReady(final PlayQueue queue, final boolean createObserver)
    {
        Runnable action = new Runnable() {
            @Override
            public void run()
            {
                getPlayerService(BasePlayerActivity.this).setQueue(queue, createObserver);
                BasePlayerActivity.this.updatePlayQueue(queue);

                // The interstitial is shown only after the queue has been handed to the service.
                if (getInterstitialAd(BasePlayerActivity.this) != null) {
                    getInterstitialAd(BasePlayerActivity.this).show(BasePlayerActivity.this);
                }
            }
        };

        // Runs at once if the service is bound. Otherwise only one pending action is kept, so a
        // later call replaces an earlier one.
        if (playerService != null) {
            action.run();
        } else {
            // run once the player service has connected
            pendingAction2 = action;
            MediaSessionConnection.Companion.getInstance(this).getConnectionState().observe(this, connectionObserver);
        }

    }

    public final void navigateToNavItem(int item)
    {
        Intent startIntent;
        switch (item) {
            case R.id.nav_artists:
                startIntent = new Intent(this, ArtistsActivity.class);
                break;
            case R.id.nav_albums:
                startIntent = new Intent(this, AlbumsActivity.class);
                break;
            case R.id.nav_songs:
                startIntent = new Intent(this, SongsActivity.class);
                break;
            case R.id.nav_folders:
                startIntent = new Intent(this, FoldersActivity.class);
                break;
            case R.id.nav_genres:
                startIntent = new Intent(this, GenresActivity.class);
                break;
            case R.id.nav_playlists:
                startIntent = new Intent(this, PlaylistsActivity.class);
                break;
            case R.id.nav_podcasts:
                startIntent = new Intent(this, PodcastsActivity.class);
                break;
            case R.id.nav_videos:
                startIntent = new Intent(this, VideosActivity.class);
                break;
            case R.id.nav_composers:
                startIntent = new Intent(this, ComposersActivity.class);
                break;
            case R.id.nav_downloads:
                startIntent = new Intent(this, DownloadsActivity.class);
                break;
            case R.id.nav_radio:
                startIntent = new Intent(this, RadioActivity.class);
                break;
            case R.id.nav_upgrade:
                startIntent = new Intent(this, StoreActivity.class);
                break;
            case R.id.nav_settings:
                startIntent = new Intent(this, SettingsActivity.class);
                break;
            // Unknown ids start nothing and keep this activity.
            default:
                startIntent = null;
                break;
        }

        if (startIntent != null) {
            startActivity(startIntent);

            // Settings and upgrade keep this activity on the back stack. Other destinations
            // replace it.
            if (!isSettingsOrUpgradeItem(item)) {
                finish();
            }
        }
    }

    public void openAlbum(long albumId, String albumName, String albumArtist)
    {
        Context context = getApplicationContext();

        Intent albumIntent = new Intent(context, AlbumsActivity.class);
        AlbumsActivity.Companion companion = AlbumsActivity.Companion;
        albumIntent.putExtra(companion.getAlbumIdKey(), albumId);
        albumIntent.putExtra(companion.getAlbumNameKey(), albumName);
        if (albumArtist != null) {
            albumIntent.putExtra(companion.getArtworkUriKey(), albumArtist);
        }

        startActivity(albumIntent);

        // Finishes so the album screen replaces this one.
        finish();
    }

    public void openArtist(long artistId, String artistName)
    {
        Context context = getApplicationContext();
        Intent artistsIntent = new Intent(context, ArtistsActivity.class);
        ArtistsActivity.Companion companion = ArtistsActivity.Companion;
        artistsIntent.putExtra(companion.getArtistIdKey(), artistId);
        artistsIntent.putExtra(companion.getArtistNameKey(), artistName);
        startActivity(artistsIntent);
        // Finishes so the artist screen replaces this one.
        finish();
    }

    @Override
    public int getThemePrimaryColor()
    {
        Fragment f = getMainFragment();
        // An album fragment supplies its own vibrant color as the theme color.
        if (f instanceof AlbumFragment) {
            return ((AlbumFragment)f).getVibrantColor();
        }

        return super.getThemePrimaryColor();
    }

    @Override
    public int getToolbarIconColor()
    {
        // Icons are white unless back navigation is available.
        return canNavigateBack() ? super.getToolbarIconColor() : Color.WHITE;
    }

    public void setMenuItemsVisible(boolean visible)
    {
        // No-op when menuItems is null.
        if (menuItems == null) {
            return;
        }

        for (MenuItem i : menuItems) {
            i.setVisible(visible);
        }
    }

    public BackgroundColorDrawable actionBarBackground = null;
    /**
     * A single ArgbEvaluator is shared by all instances. It interpolates the ARGB channels of two
     * packed colors.
     */
    public static final TypeEvaluator colorEvaluator = new ArgbEvaluator();
    public static boolean listenerRegistered;
}
