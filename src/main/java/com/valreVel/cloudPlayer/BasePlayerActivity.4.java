package com.valreVel.cloudPlayer;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import unnamed.ActivityCallbacks;
import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import unnamed.AuthUser;
import unnamed.CastButton;
import unnamed.DimensionUtils;
import unnamed.DrawerNavigationView;
import unnamed.MediaItem2;
import unnamed.MediaListFragment;
import unnamed.PlaybackUtils;
import unnamed.PremiumUtils;
import unnamed.RouteLog;
import unnamed.SpeedButton;
import unnamed.TimeFormatUtils;

public abstract class BasePlayerActivity extends BaseActivity implements
		FragmentManager.o, ActivityCallbacks.Callback {

	/**
	 * Views may be null when a layout lacks them. Most uses check for null first.
	 */
	public DrawerLayout drawerLayout = null;
	public DrawerNavigationView navigationView = null;
	public View headerView = null;
	public ActionMode actionMode = null;
	public ImageView albumArtImage = null;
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
	public RepeatingImageButton nextButton = null;
	public ImageView albumArtView = null;
	public ImageView forward30Button = null;
	public ImageView playPauseButton = null;
	public RepeatingImageButton nextButton2 = null;
	public ImageView favoriteButton = null;
	public ImageView favoriteButton2 = null;
	public CastButton castButton = null;
	public ImageView equalizerButton2 = null;
	public SpeedButton bottomSheet = null;
	public View queueContainer = null;
	public AudioPlayerService playerService = null;
	public MediaControllerCompat mediaController = null;
	public MediaMetadataCompat currentMetadata = null;
	public PlaybackStateCompat currentPlaybackState = null;
	/**
	 * -1 means no value. Values of 0 or more override the reported position in updatePosition.
	 */
	public long lastItemId = -1L;
	/**
	 * When true, the seek bar is not updated and media callbacks are not registered.
	 */
	public boolean hasSystemInsets = false;
	/**
	 * The item held while write-settings permission is requested.
	 */
	public Long pendingRingtoneId = null;

	public final void updateMediaRoute() {
		if (navigationView == null)
			return;

		final Menu menu = navigationView.getMenu();
		final Context context = getApplicationContext();
		final Set<String> enabledScreens = SettingsUtils.getEnabledScreens(context);

		// screenNames and screenIconIds are read in parallel by index.
		for (int i = 0; i < SettingsUtils.screenNames.length; i++) {
			menu.findItem(SettingsUtils.screenIconIds[i]).setVisible(enabledScreens.contains(SettingsUtils.screenNames[i]));
		}
		// Podcasts stay hidden while the feature is off, whatever the enabled screens say.
		if (!SettingsUtils.podcastsEnabled) {
			menu.findItem(R.id.nav_podcasts).setVisible(false);
		}

		final boolean hasAnyCloudAccount = SettingsUtils.hasAnyCloudAccount(context);
		menu.findItem(R.id.nav_downloaded_only).setVisible(hasAnyCloudAccount);

		// Shown in debug builds that are not release builds, or when the user is eligible for the
		// prompt.
		menu.findItem(R.id.nav_upgrade).setVisible((App.IS_DEBUG && !App.IS_RELEASE)
				|| PremiumUtils.isEligibleForAdPrompt(context));

		// The downloads entry is shown only while tasks are queued.
		menu.findItem(R.id.nav_downloads).setVisible((DownloadService.getTaskCount() > 0));

		final MenuItem settingsItem = menu.findItem(R.id.nav_upgrade);
		final View sfView = settingsItem.getActionView();
		if (sfView != null) {
			sfView.setVisibility(StoreActivity.COMPANION.shouldShowBadge(context) ? View.VISIBLE : View.GONE);
		}

		// In debug builds the header follows the Twistpass purchase. Removing it returns early and
		// skips the sign-in views.
		if (App.IS_DEBUG) {
			final int headers = navigationView.getHeaderCount();
			final boolean showHeader = PremiumUtils.hasTwistpassSku(context);
			if (showHeader && headers == 0) {
				navigationView.addHeaderView(headerView);
			} else if (!showHeader && headers == 1) {
				navigationView.removeHeaderView(headerView);
				return;
			}
		}

		final View signinView = headerView.findViewById(R.id.signin_container);
		final View signoutView = headerView.findViewById(R.id.signout_container);

		AuthUser fbUser = null;
		// A failure here is logged and treated as signed out.
		try {
			fbUser = FirebaseAuth.getInstance().i();
		} catch (Exception e) {
			RouteLog.error("BasePlayerActivity", "error getting fbUser", e);
		}

		signinView.setVisibility(fbUser == null ? View.VISIBLE : View.GONE);
		signoutView.setVisibility(fbUser != null ? View.VISIBLE : View.GONE);
        
		if (fbUser != null) {
			final TextView tv = signoutView.findViewById(R.id.signout_text);
			final int dark = tv.getTextColors().getDefaultColor();
			final Drawable dr[] = tv.getCompoundDrawables();
			if (dr != null && dr.length >= 3 && dr[2] != null) {
				// The drawable is mutated before tinting, so the shared drawable is not tinted
				// elsewhere.
				final Drawable drIcon = dr[2].mutate();
				drIcon.setColorFilter(dark, PorterDuff.Mode.SRC_IN);
			}
			final String name = fbUser.getDisplayName();
			// The name gets a prefix once any purchase exists.
			final String finalName = PremiumUtils.hasAnyPurchase(context) ?
					("\uD83C\uDFB8 " + name) : name;
			tv.setText(finalName);

			final Uri photoUri = fbUser.getPhotoUrl();

			final ImageView signoutIcon = signoutView.findViewById(R.id.signout_icon);
			final ImageView imageView = signoutView.findViewById(R.id.signout_image);

			// The photo replaces the tinted placeholder icon when a URL exists.
			signoutIcon.setVisibility(photoUri == null ? View.VISIBLE : View.GONE);
			imageView.setVisibility(photoUri == null ? View.GONE : View.VISIBLE);

			if (photoUri != null) {
				App.getPicasso(context).load(photoUri).into(imageView);
			} else {
				final Drawable drIcon = signoutIcon.getDrawable().mutate();
				drIcon.setColorFilter(dark, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	public void updateExtraViews() {}

	/**
	 * While the bottom sheet is expanded, the newest non-null metadata and state are stored and
	 * nothing is drawn. Otherwise, a non-null argument replaces whatever was stored, so the stored
	 * copy is dropped.
	 */
	public final void updatePlaybackUi(final MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
		// don't update metadata if bottom sheet is expanded
		if (isBottomSheetExpanded2()) {
			if (metadata != null)
				currentMetadata = metadata;
			if (playbackState != null)
				currentPlaybackState = playbackState;
			return;
		}
		if (metadata != null) currentMetadata = null;
		if (playbackState != null) currentPlaybackState = null;


		// Nothing is drawn until the service and its queue exist.
		final PlayQueue playQueue = (playerService != null) ? playerService.getPlayQueue() : null;
		if (playQueue == null)
			return;

		if (metadata != null) {
			setPlayerBarVisible(true, true);
			queueView.invalidate();

			// update rating
			final RatingCompat rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
			if (rating == null) {
				if (ratingBar != null) {
					((View) ratingBar.getParent()).setVisibility(View.GONE);
					ratingBar.setVisibility(View.GONE);
				}
				if (favoriteButton != null) {
					favoriteButton.setVisibility(View.INVISIBLE);
				}
			} else {
				switch (rating.getRatingStyle()) {
					case RatingCompat.RATING_5_STARS: {
						final float starRating = rating.getStarRating();
						if (ratingBar != null) {
							// The rating row's container follows the "RatingVisible" preference
							// (default true). The bar inside it is always made visible.
							final boolean ratingVisible = AppPreferences.getBoolean(getApplicationContext(), "RatingVisible", true);
							((View)ratingBar.getParent()).setVisibility(ratingVisible ? View.VISIBLE : View.GONE);
							ratingBar.setRating(starRating);
							ratingBar.setVisibility(View.VISIBLE);
						}
						if (favoriteButton != null) {
							favoriteButton.setVisibility(View.VISIBLE);
							// The favourite icon is lit only for an exact 5-star rating.
							favoriteButton.setImageLevel((starRating == 5.0f) ? 1 : 0);
						}
						break;
					}

					case RatingCompat.RATING_HEART: {
						if (ratingBar != null) {
							((View) ratingBar.getParent()).setVisibility(View.GONE);
							ratingBar.setVisibility(View.GONE);
						}
						if (favoriteButton != null) {
							favoriteButton.setVisibility(View.VISIBLE);
							favoriteButton.setImageLevel(rating.hasHeart() ? 1 : 0);
						}
						break;
					}

					default:
						break;
				}
			}
			
			final String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
			String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
			if (TextUtils.isEmpty(artist)) {
				artist = getString(R.string.unknown_artist);
			}

			if (titleText != null)
				titleText.setText(title);
			if (artistText != null)
				artistText.setText(artist);

			if (titleView != null) {
				// artist part of the title in a thin font
				String finalTitle = title;
				if (artist != null) {
					finalTitle += " - " + artist;
				}
				final SpannableString ss = new SpannableString(finalTitle);
				if (artist != null) {
					// The span starts at the end of the title, so " - artist" is drawn thin.
					ss.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The text is set only when it differs, so repeated updates with the same metadata
				// leave the view untouched.
				if (!titleView.getText().toString().equals(ss.toString()))
					titleView.setText(ss);
			} else {
				if (titleView2 != null) {
					if (!titleView2.getText().equals(title))
						titleView2.setText(title);
				}
				if (albumView != null) {
					if (!albumView.getText().equals(artist))
						albumView.setText(artist);
				}
			}


			final long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
			// A duration of zero or less is shown as live. The bar is made INVISIBLE rather than
			// GONE, so the layout does not shift.
			if (seekBar != null)
				seekBar.setVisibility(duration > 0 ? View.VISIBLE : View.INVISIBLE);
			if (currentTimeText != null)
				currentTimeText.setText(duration <= 0 ? "--:--" : "00:00");
			if (durationText != null) {
				if (duration <= 0) {
					durationText.setText(R.string.live);
				} else {
					durationText.setText(TimeFormatUtils.formatDuration(getApplicationContext(), duration / 1000));
				}
				DimensionUtils.updateTextWidth(durationText);
			}

			// The repeat listener is attached only when the duration is known.
			nextButton.setRepeatListener((duration > 0) ? mRepeatListener : null, 260L);
			nextButton2.setRepeatListener((duration > 0) ? mRepeatListener : null, 260L);

			// For podcasts, albumArtView and forward30Button take the place of the skip buttons,
			// and favoriteButton2 and equalizerButton2 take the place of the cast button and the
			// queue.
			final boolean showAltControls = PlaybackUtils.isPodcast(metadata);
			// nextButton is shown only when the queue has a previous item. nextButton2 is shown
			// only when it has a next item.
			nextButton.setVisibility((!showAltControls && playQueue.hasPrevious()) ? View.VISIBLE : View.GONE);
			nextButton2.setVisibility((!showAltControls && playQueue.hasNext()) ? View.VISIBLE : View.GONE);
			albumArtView.setVisibility(showAltControls ? View.VISIBLE : View.GONE);
			forward30Button.setVisibility(showAltControls ? View.VISIBLE : View.GONE);

			if (equalizerButton2 != null && queueContainer != null) {
				equalizerButton2.setVisibility(showAltControls ? View.VISIBLE : View.GONE);
				queueContainer.setVisibility(showAltControls ? View.GONE : View.VISIBLE);
			}
			if (favoriteButton2 != null && castButton != null) {
				favoriteButton2.setVisibility(showAltControls ? View.VISIBLE : View.GONE);
				castButton.setVisibility(showAltControls ? View.GONE : View.VISIBLE);
			}
		}

		if (playbackState != null) {
			final int state = playbackState.getState();
			// Each state update cancels the pending buffering message. Only buffering that lasts
			// 200 ms reaches the handler. Any other state restores artistText if it was hidden.
			mainHandler.removeMessages(2);
			if (state == PlaybackStateCompat.STATE_BUFFERING) {
				Message m = mainHandler.obtainMessage(2);
				// A weak reference, so a queued message does not keep a finished activity alive.
				m.obj = new WeakReference<>(this);
				mainHandler.sendMessageDelayed(m, 200);
			} else {
				if (artistText.getVisibility() == View.GONE) {
					artistText.setVisibility(View.VISIBLE);
					bufferingView.setVisibility(View.GONE);
				}
			}

			// Buffering counts as playing, so the pause icon stays during stalls.
			final boolean playing = (state == PlaybackStateCompat.STATE_PLAYING ||
					state == PlaybackStateCompat.STATE_BUFFERING);

			playPauseButton.setContentDescription(playing ? getString(R.string.pause) :
					getString(R.string.play));
			playPauseButton.setImageLevel(playing ? 1 : 0);
			albumArtImage.setImageLevel(playing ? 1 : 0);

			updateFragmentNowPlaying(playing, playerService.getCurrentItem());
			if (bottomSheet != null)
				bottomSheet.setSpeedText(String.format("%.1fx", PlaybackUtils.getPlaybackSpeed(playbackState)));
			if (favoriteButton2 != null) {
				Bundle extras = playbackState.getExtras();
				boolean skipSilence = (extras != null) && extras.getBoolean("SkipSilence", false);
				favoriteButton2.setImageLevel(skipSilence ? 1 : 0);
			}
		}

		if (isBottomSheetExpanded() && !hasSystemInsets) {
			registerMediaCallbacks();
		}
	}

	public void onMediaCommand(final Uri uri, final Long[] itemIds, int command) {
		// An empty or null list returns here, so every later itemIds[0] has an element.
		if (itemIds == null || itemIds.length == 0) {
			RouteLog.warn("BasePlayerActivity", "onMediaCmd: null or empty list of itemIds");
			return;
		}
		final Context context = getApplicationContext();

		if (command == R.id.menu_edit_artwork) {
			if (checkDataUsePermission(context)) {
				final Intent intent = ArtworkPickerActivity.createIntent(context, uri, itemIds);
				startActivity(intent);
			}
			return;
		}

		Uri queryUri = uri;
		// For video, "add to new queue" opens only the first item in the video player. Every other
		// command handles video like media.
		if (NGMediaStore.Video.contentUri.equals(queryUri)) {
			if (command == R.id.menu_add_to_new_queue) {
				final Uri mediaUri = NGMediaStore.Media.getMediaUriById(itemIds[0]);
				openVideoPlayer(mediaUri);
				return;
			}
			queryUri = NGMediaStore.Media.contentUri;
		}

		if (!NGMediaStore.Media.contentUri.equals(queryUri)) {

			// Only the latest pending request of each background kind survives, because the
			// earlier one is removed before sending. Note that the original uri is sent, not
			// queryUri.
			backgroundHandler.removeMessages(8);
			Message m = backgroundHandler.obtainMessage(8);
			final Pair<Uri, Long[]> arg = new Pair<>(uri, itemIds);
			m.obj = new Pair<>(new WeakReference<>(this), arg);
			m.arg1 = command;
			backgroundHandler.sendMessage(m);
			return;
		}
		if (command == R.id.menu_add_to_playlist) {
			backgroundHandler.removeMessages(10);
			Message m = backgroundHandler.obtainMessage(10);
			m.obj = new Pair<>(new WeakReference<>(this), itemIds);
			backgroundHandler.sendMessage(m);
			return;
		} else if (command == R.id.menu_set_as_ringtone) {
			// get existing permissions
			if (Build.VERSION.SDK_INT >= 23) {
				// From API 23, writing settings needs user approval. The id is held in
				// pendingRingtoneId while the screen for result 1027 is open, and a toast is shown
				// when no such screen exists.
				if (!Settings.System.canWrite(context)) {
					pendingRingtoneId = itemIds[0];
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + this.getPackageName()));
					try {
						startActivityForResult(intent, 1027);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(context, R.string.ringtone_permission_error, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					return;
				}
			}

			// Only the first item is used.
			notifyQueueChanged(itemIds[0]);
			return;
		}
		if (command == R.id.menu_edit_metadata) {
			if (actionMode != null) {
				final Message msg = mainHandler.obtainMessage(20);
				msg.obj = new WeakReference<>(this);
				mainHandler.sendMessageDelayed(msg, 1000);
			}
			startActivity(MetadataEditorActivity.createIntent(context, itemIds));
			return;
		}

		// clear action mode
		if (actionMode != null) {
			actionMode.c();
		}

		final List<Long> list = Arrays.asList(itemIds);
		int msgId;
		if (command == R.id.menu_add_to_queue_next || command == R.id.menu_add_to_queue) {
			final PlayQueue playQueue = playerService.getPlayQueue();
			// Insert and append work only on an ArrayPlayQueue. For any other queue, both commands
			// fall through and replace it with a new queue.
			if (playQueue instanceof ArrayPlayQueue) {
				final ArrayPlayQueue arrayPlayQueue = (ArrayPlayQueue) playQueue;

				if (command == R.id.menu_add_to_queue_next) {
					arrayPlayQueue.insertNext(list, NGMediaStore.Domain.class);
					msgId = R.string.inserted_into_playqueue;
				} else {
					arrayPlayQueue.append(list, NGMediaStore.Domain.class);
					msgId = R.string.added_to_playqueue;
				}
				if (queueView != null) {
					queueView.invalidate();
				}
				setVolumeLevel(msgId, list.size());
				return;
			}
		}

		// open play queue
		final PlayQueue queue = new ArrayPlayQueue(list, 0, NGMediaStore.Domain.class);
		playQueueWhenReady(queue, true);
		setVolumeLevel(R.string.started_new_playqueue, list.size());
	}

	public final void refreshNowPlaying() {
		boolean playing = false;
		// With no controller or no state, the screen is treated as not playing.
		if (mediaController != null) {
			final PlaybackStateCompat ps = mediaController.getPlaybackState();
			if (ps != null) {
				final int playbackState = ps.getState();
				playing = (playbackState == PlaybackStateCompat.STATE_PLAYING ||
						playbackState == PlaybackStateCompat.STATE_BUFFERING);
			}
		}
		updateFragmentNowPlaying(playing, playerService != null ? playerService.getCurrentItem() : null);
	}

	/**
	 * Called when an item in the navigation menu is selected.
	 *
	 * @param itemPosition The position of the selected item in the drawer.
	 */
	public final void selectNavigationItem(int itemPosition) {
		// The default screen passes the id of the bottom back-stack entry with the inclusive flag.
		// Other screens are shown through message 1 after 250 ms.
		if (itemPosition == getDefaultNavIndex()) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				final FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
				if (entry != null) {
					fm.c1(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		} else {
			// show screen
			final Message msg = mainHandler.obtainMessage(1);
			msg.obj = new WeakReference<>(this);
			msg.arg1 = itemPosition;
			mainHandler.sendMessageDelayed(msg, 250);
		}
		drawerLayout.d(GravityCompat.START);
	}

	public final void updateFragmentNowPlaying(final boolean playing, final MediaItem2 item) {
		final Fragment currentFragment = getCurrentFragment();
		final boolean isSongsFragment = (currentFragment instanceof SongsFragment);
		if (!isSongsFragment && !(currentFragment instanceof MediaListFragment))
			return;

		// The id stays -1 when not playing, when there is no item, or when the item is from
		// another domain. Only song and media-list fragments are updated.
		long mediaId = -1;
		if (playing && item != null &&
				(item.getDomain() instanceof NGMediaStore.Domain)) {
			mediaId = (Long) item.getId();
		}
		if (isSongsFragment) {
			((SongsFragment) currentFragment).setNowPlayingId(mediaId);
		} else if (currentFragment instanceof MediaListFragment) {
			((MediaListFragment) currentFragment).setNowPlayingId(mediaId);
		}
	}

	public final void createPlaylist(final String playlistName, final Long[] itemIds) {
		// clear action mode
		if (actionMode != null) {
			actionMode.c();
		}
		if (TextUtils.isEmpty(playlistName)) {
			RouteLog.warn("BasePlayerActivity", "empty playlist name");
			return;
		}

		// A newer playlist request replaces one that is still pending.
		backgroundHandler.removeMessages(9);
		Message m = backgroundHandler.obtainMessage(9);
		final Pair<String, Long[]> arg = new Pair<>(playlistName, itemIds);
		m.obj = new Pair<>(new WeakReference<>(this), arg);
		backgroundHandler.sendMessage(m);
	}

	// returns the delay until the next position update, or -1 when none is needed
	public final long updatePosition() {
		if (mediaController == null) return -1;

		final MediaMetadataCompat metadata = mediaController.getMetadata();
		final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
		if (metadata == null || playbackState == null) {
			RouteLog.warn("BasePlayerActivity", "updatePosition: null metadata or playbackState");
			return -1;
		}

		final long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
		if (duration <= 0)
			return -1;

		// A non-negative lastItemId takes the place of the position reported by the playback
		// state.
		long pos = (lastItemId >= 0) ? lastItemId : PlaybackUtils.getCurrentPosition(playbackState);
		if (pos == -1) {
			RouteLog.warn("BasePlayerActivity", "updatePosition: pos=-1");
			pos = 0;
		}
		// Clamped so the time text and the bar never pass the end of the track.
		pos = Math.min(duration, pos);

		final long posRemainder = pos % 1000;
		long posDelayed = 1000 - posRemainder;
		// Worked example: pos 12345 and duration 12400 give posDelayed 655, but only 45 ms remain
		// before the last 10 ms, so the next tick is pulled in to 45 ms. That way the final second
		// is still drawn.
		final long durationMinus = (duration - pos - 10);
		if (durationMinus > 0 && durationMinus < posDelayed) {
			posDelayed = durationMinus;
		}
		if (pos >= 0 && duration > 0) {
			if (currentTimeText != null) {
				final Context context = getApplicationContext();
				currentTimeText.setText(TimeFormatUtils.formatDuration(context, pos / 1000));
				DimensionUtils.updateTextWidth(currentTimeText);
			}
			if (seekBar != null && !hasSystemInsets) {
				// Progress is on a 0..1000 scale. Values above 999 snap to 1000, so pos 59950 of
				// 60000 (999.17) shows a full bar.
				final float progress = (pos * 1000.0f) / duration;
				seekBar.setProgress((int) ((progress > 999) ? 1000.0f : progress));
			}
		}
		// Buffering polls every second. Playing polls on the next second boundary. Any other state
		// stops polling.
		if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
			return 1000;
		} else if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			return posDelayed;
		}
		return -1;
	}

	public static class BatteryOptDialog extends AlertDialogFragment {
		/**
		 * Saves only when the "do not show" checkbox is ticked.
		 */
		public final void saveBatteryOptDismissed() {
			final Activity activity = getActivity();
			if (activity == null)
				return;

			// save do not show
			if (!isCheckboxChecked())
				return;
			final Context context = activity.getApplicationContext();
			AppPreferences.putBoolean(context, "BatteryOptDoNotShow", true);
		}

		@Override
		public void onPositiveClick() {
			saveBatteryOptDismissed();
		}

		/**
		 * Both buttons save the choice. Only this one opens the battery settings, and a failure to
		 * start them is logged.
		 */
		@Override
		public void onNegativeClick() {
			final Activity activity = getActivity();
			if (activity == null)
				return;

			// save do not show
			saveBatteryOptDismissed();

			final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			try {
				activity.startActivity(intent);
			} catch (final Exception e) {
				RouteLog.error("BasePlayerActivity", "error starting battery opt settings", e);
			}
		}
	}

	public static class AddToPlaylistDialog extends AlertDialogFragment {

		@Override
		public void onItemSelected(int which) {

			final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;

			final Bundle arguments = getArguments();
			final String[] playlistNames = getItems();
			final Long[] itemIds = (Long[]) arguments.getSerializable("itemIds");
			final Long[] playlistIds = (Long[]) arguments.getSerializable("playlistIds");
			activity.addToPlaylistAsync(playlistIds[which], playlistNames[which], itemIds);
		}

		@Override
		public void onNegativeClick() {
			final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;

			final Bundle arguments = getArguments();
			final Long[] itemIds = (Long[]) arguments.getSerializable("itemIds");
			activity.showNewPlaylistDialog(itemIds);
		}
	}

	public static class BanFolderDialog extends AlertDialogFragment {

		@Override
		public void onNegativeClick() {
			final BaseActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;

			final Bundle arguments = getArguments();
			// -1 when the argument is absent. The id is posted as message 21.
			final long folderId = arguments.getLong("FolderId", -1);
			activity.postMessageFlagged(21, folderId, true);
		}
	}

	public static class AirPlayCodeDialog extends AlertDialogFragment {

		@Override
		public void onCancelled() {
			final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;

			activity.airPlayController.setState(0);
		}

		@Override
		public void onPositiveClick() {
			onCancelled();
		}

		@Override
		public void onNegativeClick() {
			final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;

			// The entered text goes to startAirPlayPlayback.
			final String text = getEditTextInput();
			activity.startAirPlayPlayback(text);
		}
	}

	public static class SignInDialog extends AlertDialogFragment {

		@Override
		public void onNegativeClick() {
			final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity == null)
				return;
			// The result comes back under request 1025.
			final Intent intent = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
			activity.startActivityForResult(intent, 1025);
		}
	}
}
