/*
 * Full-screen video playback screen built on ExoPlayer. initializePlayer resolves the intent's
 * URI, builds the player and prepares a progressive source. The URI may be used directly, be a
 * file path embedded in a content URI, or be a media or podcast store item looked up through
 * MSG_LOAD_URI. releasePlayer saves the position and tears the player down; it is paired with
 * onStart/onStop above API 23 and with onResume/onPause otherwise. Player callbacks drive the
 * loading view, the play/pause icon, audio focus and the restored-position snackbar. Delayed
 * messages handled in handleBillingMessage time the spinner, progress ticks, control auto-hide and
 * the snackbar, while controls and system bars fade together.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.material.snackbar.Snackbar;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;

import unnamed.AlertDialogFragment;
import unnamed.DimensionUtils;
import unnamed.FileTypes;
import unnamed.MediaItem2;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import unnamed.TimeFormatUtils;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Implements View.OnClickListener only for the play/pause button, which onCreate registers.
 */
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {
	public static final DefaultBandwidthMeter playerConfig = new DefaultBandwidthMeter();
	public static final CookieManager sharedCookieManager = new CookieManager();

	/**
	 * What codes for messages dispatched in handleBillingMessage; any other code falls through to
	 * the superclass handler.
	 */
	private static final int MSG_LOAD_URI = 4125;
	private static final int MSG_RELOAD = 4126;
	private static final int MSG_LOADING = 4127;
	private static final int MSG_HIDE = 4128;
	private static final int MSG_UPDATE = 4129;
	private static final int MSG_SHOW_ERROR = 4130;
	private static final int MSG_SAVE_PLAY_POS = 4131;
	private static final int MSG_SHOW_CONTROLS = 4132;
	private static final int MSG_HIDE_SNACKBAR = 4133;

	static {
		sharedCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	// Activity lifecycle

	public boolean autoPlay;
	/**
	 * Together with autoPlay, this forms the resume state: savePlaybackState sets it,
	 * onSaveInstanceState keeps it across recreation, and initializePlayer applies it when
	 * windowIndex is not C.INDEX_UNSET.
	 */
	public int windowIndex;
	public long resumePosition;

	// player & media source

	public SimpleExoPlayer player;
	public PlayerView playerView;
	/**
	 * Holds the EventLogger attached as analytics listener; it is created and cleared together
	 * with the player.
	 */
	public EventLogger mediaSource;
	public DataSource.Factory dataSourceFactory;
	/**
	 * Holds the DefaultTrackSelector given to the player builder; onTracksChanged reads its mapped
	 * track info.
	 */
	public DefaultTrackSelector bandwidthMeter;
	/**
	 * The last track groups seen, so the unsupported-track toasts fire once per new set rather
	 * than on every callback.
	 */
	public TrackGroupArray currentTrackGroups;
	/**
	 * Set by showPlaybackError; it makes the next initializePlayer prepare a new source on the
	 * existing player.
	 */
	public boolean loadFailed;

	// system ui

	public View rootView = null;
	/**
	 * Last system UI flags applied or reported; hideSystemUi and showSystemUi test HIDE_NAVIGATION
	 * here to skip redundant changes.
	 */
	public int systemUiFlags = 0;
	public View coordinatorLayout = null;
	public ImageView playPauseButton = null;
	public View seekbarContainer = null;
	public TextView timeCurrentView = null;
	public TextView timeTotalView = null;
	public SeekBar seekBar = null;
	/**
	 * Null until first set, so the first updateNavigationBarColor call always applies its color.
	 */
	public Integer navigationBarColor = null;
	public View loadingView = null;
	public Snackbar snackbar = null;

	// media info

	public MediaItem2 mediaItem = null;
	/**
	 * True from when MSG_LOAD_URI picks a saved position until the player first reaches ready,
	 * where the undo snackbar is built.
	 */
	public boolean restoringPosition = false;
	public Uri mediaUri = null;
	/**
	 * Extra HTTP headers from the media item; when non-empty, initializePlayer sets each one on
	 * every HTTP data source.
	 */
	public Map<String, String> requestHeaders = null;

	// audio focus

	public AudioManager audioManager = null;
	/**
	 * Records whether the last focus request was granted, so focus is requested once when playback
	 * starts and abandoned once when it stops.
	 */
	public boolean audioFocusHeld = false;
	public BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent == null)
				return;
			final String act = intent.getAction();
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(act))
				pause();
		}
	};

	public Player.EventListener playerListener = new Player.Listener() {

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			if (playbackState == 4) { // ended
				// Reaching the end closes the screen instead of leaving the player idle.
				finish();
				return;
			}

			if (playbackState == 2) // buffering
				showLoading();
			else if (playbackState == 3) { // ready
				hideLoading();
				// A saved position was applied: offer undo, which seeks back to 0.
				if (restoringPosition) {
					restoringPosition = false;
					snackbar = Snackbar.make(coordinatorLayout, R.string.play_pos_restored, Snackbar.LENGTH_INDEFINITE)
							.setAction(R.string.undo, new View.OnClickListener() {
								public void onClick(View view) {
									if (player != null)
										player.seekTo(0);
								}
							}).addCallback(new Snackbar.Callback() {
								@Override
								public void onDismissed(Snackbar snackbar, int event) {
									VideoPlayerActivity.this.snackbar = null;
									// Dismissal through the undo action leaves the system UI as
									// is; a timeout or any other dismissal returns to full screen.
									if (event != DISMISS_EVENT_ACTION)
										hideSystemUi();
								}

								@Override
								public void onShown(Snackbar snackbar) {
									// Auto-dismisses the snackbar 5 s after it appears.
									postMessageDelayedFlagged(MSG_HIDE_SNACKBAR, null, false, 5000);
								}
							});
					// The MSG_SHOW_CONTROLS handler shows this snackbar 150 ms later, if it is not
					// shown yet.
					postMessageDelayedFlagged(MSG_SHOW_CONTROLS, null, false, 150);
				} else if (seekbarContainer.getVisibility() == View.GONE)
					hideSystemUi();
				// A duration of zero or less, C.TIME_UNSET included, is treated as live: the
				// current time shows "--:--" and the total shows the live label.
				final long duration = player.getDuration();
				timeCurrentView.setText(duration <= 0 ? "--:--" : "00:00");
				if (duration <= 0)
					timeTotalView.setText(R.string.live);
				else
					timeTotalView.setText(TimeFormatUtils.formatDuration(getApplicationContext(), duration / 1000));
				DimensionUtils.adjustTextWidth(timeTotalView);
			}
			// playing while ready (3) or buffering (2)
			boolean playing = (playWhenReady && (playbackState == 3 || playbackState == 2));
			playPauseButton.setImageLevel(playing ? 1 : 0);
			// A refused request leaves audioFocusHeld false, so the next state change while
			// playing asks again.
			if (playing && !audioFocusHeld) {
				int result = audioManager.requestAudioFocus(audioFocusListener,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				audioFocusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			} else if (!playing && audioFocusHeld) {
				abandonAudioFocus();
			}
			// Restarts the MSG_UPDATE chain, which stops itself once isPlaying is false.
			if (seekbarContainer.getVisibility() == View.VISIBLE)
				scheduleProgressUpdate();
		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			// Reference comparison: the check runs only when the player passes a different
			// TrackGroupArray object.
			if (trackGroups != currentTrackGroups) {
				MappingTrackSelector.MappedTrackInfo mappedTrackInfo = bandwidthMeter.getCurrentMappedTrackInfo();
				if (mappedTrackInfo != null) {
					// 1: tracks present but none of them supported
					if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == 1) {
						showShortResourceToast(R.string.error_unsupported_video);
					}
					if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == 1) {
						showShortResourceToast(R.string.error_unsupported_audio);
					}
				}
				currentTrackGroups = trackGroups;
			}
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			showPlaybackError(error);
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
			// After a failure, the current position is saved so the retry in initializePlayer
			// seeks back to it.
			if (loadFailed)
				savePlaybackState();
		}
	};

	public AudioManager.OnAudioFocusChangeListener audioFocusListener
			= new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			// A transient loss pauses and a later gain resumes. A permanent loss also abandons
			// focus, so the next play requests it again.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.d("VideoPlayerActivity", "AUDIOFOCUS_LOSS_TRANSIENT");
				pause();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.d("VideoPlayerActivity", "AUDIOFOCUS_GAIN");
				play();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.d("VideoPlayerActivity", "AUDIOFOCUS_LOSS");
				abandonAudioFocus();
				pause();
			}
		}
	};

	public long pendingSeekPosition = -1;
	/**
	 * True during a drag; updateProgress then leaves the seek bar thumb where the user put it.
	 */
	public boolean userSeeking = false;
	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		// Time of the last seek actually sent, used to throttle seeks during a drag.
		public long lastSeekTime = 0;
		public boolean seekPending = false;

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && player != null) {
				// Progress runs from 0 to 1000, so progress 250 on a 120000 ms video gives 30000
				// ms.
				long ms = (player.getDuration() * progress) / 1000L;
				pendingSeekPosition = ms;
				updateProgress();
				long now = SystemClock.elapsedRealtime();
				// Seeks at most once per 250 ms. Moves in between only record the target, which
				// onStopTrackingTouch sends.
				if (now - lastSeekTime > 250) {
					lastSeekTime = now;
					player.seekTo(ms);
					pendingSeekPosition = -1;
				} else
					seekPending = true;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Zeroing lastSeekTime makes the first move seek at once. Removing MSG_HIDE and
			// MSG_UPDATE keeps the controls up and pauses the tick loop during the drag.
			lastSeekTime = 0;
			userSeeking = true;
			seekPending = false;
			pendingSeekPosition = -1;
			mainHandler.removeMessages(MSG_HIDE);
			mainHandler.removeMessages(MSG_UPDATE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Sends the last throttled target, so the player ends where the thumb was released.
			if (seekPending && pendingSeekPosition != -1)
				player.seekTo(pendingSeekPosition);
			userSeeking = false;
			// Resumes ticks and restarts the 3 s hide timer now that the drag is over.
			scheduleProgressUpdate();
			scheduleHideControls();
			pendingSeekPosition = -1;
		}
	};

	// actions

	public final void resetPlaybackState() {
		// These sentinels mean no resume point: initializePlayer will not seek, and MSG_LOAD_URI
		// may use the item's saved position because resumePosition is C.TIME_UNSET.
		autoPlay = true;
		windowIndex = C.INDEX_UNSET;
		resumePosition = C.TIME_UNSET;
	}

	public final void hideControls() {
		if (seekbarContainer.getVisibility() == View.GONE)
			return;
		final AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(seekbarContainer, View.ALPHA, 1.f, 0.f))
				.with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 1.f, 0.f));
		set.setDuration(400);
		// System bars hide as the fade starts. The views become GONE only after the 400 ms fade,
		// so the fade is seen, and the progress ticks stop then.
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				playPauseButton.setVisibility(View.GONE);
				seekbarContainer.setVisibility(View.GONE);
				mainHandler.removeMessages(MSG_UPDATE);
			}

			@Override
			public void onAnimationStart(Animator animation) {
				setSystemUiVisible(false);
			}
		});
		set.start();
	}

	/**
	 * Also cancels a pending delayed MSG_LOADING, so a short load never shows the spinner.
	 */
	public final void hideLoading() {
		mainHandler.removeMessages(MSG_LOADING);
		loadingView.setVisibility(View.GONE);
	}

	public final void hideSystemUi() {
		if ((systemUiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
			setSystemUiVisible(false);
	}

	public final void initializePlayer() {
		Intent intent = getIntent();
		Uri uri = intent.getData();

		// mediaUri survives releasePlayer only for file URIs, so this branch resolves the intent's
		// data on the first start or after a release.
		if (mediaUri == null) {
			final String scheme = uri.getScheme();
			if (ContentResolver.SCHEME_FILE.equals(scheme) || "http".equals(scheme) || "https".equals(scheme))
				mediaUri = uri;
			else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				final String path = uri.getPath();
				final String authority = uri.getAuthority();
				if (path != null && path.startsWith("/file/")) {
					final String filePath = path.substring(5);
					if (FileTypes.isMediaFile(filePath))
						mediaUri = Uri.parse("file://" + filePath);
				} else if (NGMediaStore.authority.equals(authority) || NGPodcastStore.authority.equals(authority)) {
					// Store items need a lookup first: MSG_LOAD_URI finds the real URI and
					// headers, then MSG_RELOAD calls this method again with mediaUri set.
					showLoading();
					postToBackground(MSG_LOAD_URI, uri);
					return;
				}
			}
			// Any other URI, or a /file/ path that is not a media file, is played as given.
			if (mediaUri == null)
				mediaUri = uri;
		}

		// Returns true when a storage permission request was started; onRequestPermissionsResult
		// then either re-runs this method or finishes.
		if (Util.maybeRequestReadExternalStoragePermission(this, mediaUri)) {
			hideLoading();
		} else {
			showLoading();
			// An existing player is kept; only a first call, or one after releasePlayer, builds a
			// new one.
			boolean needNewPlayer = player == null;
			if (needNewPlayer) {
				final DefaultRenderersFactory trackSelector = new DefaultRenderersFactory(this);
				trackSelector.setExtensionRendererMode(1);
				bandwidthMeter = new DefaultTrackSelector();
				currentTrackGroups = null;
				player = new SimpleExoPlayer.Builder(this.getApplicationContext(),
						trackSelector).setTrackSelector(bandwidthMeter).build();
				player.addListener(playerListener);
				mediaSource = new EventLogger(bandwidthMeter);
				// autoPlay carries the saved play/pause state into the new player.
				player.setPlayWhenReady(autoPlay);
				player.addAnalyticsListener(this.mediaSource);
				playerView.setPlayer(player);
			}
			// A source is prepared for a new player, or for an existing one after a failure;
			// otherwise the loaded source is left alone.
			if (needNewPlayer || loadFailed) {
				DataSource.Factory dataSourceFactory = this.dataSourceFactory;
				// With headers, a DefaultDataSourceFactory wraps an HTTP factory whose every
				// source gets each header. Without headers, the plain factory from onCreate is
				// used.
				if (requestHeaders != null
						&& requestHeaders.size() > 0) {
					dataSourceFactory = new DefaultDataSourceFactory(
							this.getApplicationContext(), null,
							new DataSource.Factory() {
								public DefaultHttpDataSourceFactory httpFactory = new DefaultHttpDataSourceFactory(
										"Acme MediaApp", null
								);

								@Override
								public DataSource createDataSource() {
									HttpDataSource dataSource = httpFactory.createDataSource();
									if (requestHeaders != null
											&& requestHeaders.size() > 0) {
										for (String key : requestHeaders.keySet())
											dataSource.setRequestProperty(key, requestHeaders.get(key));
									}
									return dataSource;
								}
							});
				}
				ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
						.createMediaSource(mediaUri);
				// With a saved window, the player seeks first and prepare gets resetPosition
				// false, so it keeps that position; without one, prepare starts from the default
				// position.
				final boolean haveResumePosition = windowIndex != C.INDEX_UNSET;
				if (haveResumePosition)
					player.seekTo(windowIndex, resumePosition);
				player.prepare(mediaSource, !haveResumePosition, false);
				loadFailed = false;
			}
		}
	}

	/**
	 * Refreshes the time label and seek bar, then returns the delay to the next refresh. It
	 * returns -1, which ends the loop, when not playing or with no player.
	 */
	public final long updateProgress() {
		if (player == null)
			return -1;

		final long duration = player.getDuration();
		// Clamped, so a position past the duration is never shown.
		final long position = Math.min(duration, player.getCurrentPosition());
		// next update on the full second, or just before the end
		long delayMs = 1000 - (position % 1000);
		// Example: at 4300 of 5000 ms the next full second is 700 ms away, but 5000-4300-10 = 690
		// is sooner, so 690 is used.
		final long untilEnd = duration - position - 10;
		if (untilEnd > 0 && untilEnd < delayMs)
			delayMs = untilEnd;

		if (position >= 0 && duration > 0) {
			if (timeCurrentView != null) {
				timeCurrentView.setText(TimeFormatUtils.formatDuration(getApplicationContext(), position / 1000));
				DimensionUtils.adjustTextWidth(timeCurrentView);
			}
			if (seekBar != null && !userSeeking) {
				// The seek bar scale is 0 to 1000: 4300 of 5000 ms gives 860, and anything above
				// 999 snaps to 1000.
				final float progress = position * 1000.f / duration;
				seekBar.setProgress((int) (progress > 999 ? 1000 : progress));
			}
		}

		return isPlaying() ? delayMs : -1;
	}

	/**
	 * Buffering or paused counts as not playing, which ends the progress loop.
	 */
	public final boolean isPlaying() {
		return player != null
				&& player.getPlayWhenReady()
				&& player.getPlaybackState() == 3; // ready
	}

	/**
	 * Each handled MSG_UPDATE calls this again, so updates chain until updateProgress returns -1.
	 */
	public final void scheduleProgressUpdate() {
		final long delay = updateProgress();
		if (delay != -1)
			postMessageDelayedFlagged(MSG_UPDATE, null, false, delay);
	}

	public final void savePlaybackState() {
		if (player != null) {
			// Captures the state that initializePlayer and onSaveInstanceState restore; the
			// position is floored at 0.
			autoPlay = player.getPlayWhenReady();
			windowIndex = player.getCurrentWindowIndex();
			resumePosition = Math.max(0, player.getContentPosition());
			// The media item's stored position is updated through MSG_SAVE_PLAY_POS.
			if (resumePosition != C.TIME_UNSET && mediaItem != null) {
				final Pair<MediaItem2, Long> result = new Pair<MediaItem2, Long>(mediaItem, resumePosition);
				postToBackground(MSG_SAVE_PLAY_POS, result);
			}
		}
	}

	public final void showPlaybackError(Exception e) {
		// Marking the load as failed makes the next initializePlayer prepare a fresh source; the
		// system bars are shown behind the dialog.
		loadFailed = true;
		hideLoading();
		showSystemUi();

		String errorString = null;
		if (e instanceof UnsupportedDrmException) {
			final UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
			// Below API 18 DRM is reported unsupported outright; from API 18 on, the exception's
			// reason picks the message.
			errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
					: (unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
					? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown));
		} else if (e instanceof ExoPlaybackException) {
			final ExoPlaybackException playbackException = (ExoPlaybackException) e;
			if (playbackException.type == ExoPlaybackException.TYPE_RENDERER) {
				final Exception cause = playbackException.getRendererException();
				if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
					// Special case for decoder initialization failures.
					final MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
							(MediaCodecRenderer.DecoderInitializationException) cause;
					// Without codec info, the message tells apart a decoder query failure, a
					// missing secure decoder and a missing decoder for the mime type. With codec
					// info, the named decoder failed to start.
					if (decoderInitializationException.codecInfo == null) {
						if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
							errorString = getString(R.string.error_querying_decoders);
						} else if (decoderInitializationException.secureDecoderRequired) {
							errorString = getString(R.string.error_no_secure_decoder,
									decoderInitializationException.mimeType);
						} else {
							errorString = getString(R.string.error_no_decoder,
									decoderInitializationException.mimeType);
						}
					} else {
						errorString = getString(R.string.error_instantiating_decoder,
								decoderInitializationException.codecInfo.name);
					}
				}
			}
		}
		// Anything unmatched, including the null exception posted with MSG_SHOW_ERROR, gets the
		// generic message.
		if (errorString == null)
			errorString = getString(R.string.error_playback_unknown);
		final ErrorDialogFragment dialog = new ErrorDialogFragment();
		// Not cancelable, so OK is the only way out, and it finishes the activity.
		dialog.setCancelable(false);
		dialog.setMessage(errorString).setPositiveButtonTextId(R.string.ok);
		dialog.show(getSupportFragmentManager(), "ErrorDialog");
	}

	/**
	 * play and pause call togglePlayPause only when the state differs, so repeated calls do
	 * nothing; each change also gets its control show/hide behaviour.
	 */
	public final void pause() {
		if (player == null)
			return;
		if (player.getPlayWhenReady())
			togglePlayPause();
	}

	public final void play() {
		if (player == null)
			return;
		if (!player.getPlayWhenReady())
			togglePlayPause();
	}

	public final void releasePlayer() {
		if (player != null) {
			// Saves first, because the position is read from the live player.
			savePlaybackState();
			player.release();
			player = null;
			bandwidthMeter = null;
			mediaSource = null;
			abandonAudioFocus();
		}
		// File URIs are kept for the next initializePlayer. Other URIs, their headers and item are
		// dropped, so the intent is resolved again, including the store lookup where it applies.
		if (mediaUri != null && !ContentResolver.SCHEME_FILE.equals(mediaUri.getScheme())) {
			requestHeaders = null;
			mediaUri = null;
			mediaItem = null;
		}
	}

	public final void scheduleHideControls() {
		// Hides only while playback is wanted; paused controls stay up.
		if (player != null && player.getPlayWhenReady())
			postMessageDelayedFlagged(MSG_HIDE, null, false, 3000);
	}

	public final void updateNavigationBarColor(int color) {
		if (Build.VERSION.SDK_INT < 21)
			return;
		// Skips the window call when the color is unchanged.
		if (navigationBarColor == null || navigationBarColor != color) {
			navigationBarColor = color;
			getWindow().setNavigationBarColor(navigationBarColor);
		}
	}

	public final void abandonAudioFocus() {
		if (!audioFocusHeld)
			return;
		audioManager.abandonAudioFocus(audioFocusListener);
		audioFocusHeld = false;
	}

	public final void showControls() {
		// Cancels a pending auto-hide even when the controls are already visible.
		mainHandler.removeMessages(MSG_HIDE);
		if (seekbarContainer.getVisibility() == View.VISIBLE)
			return;

		final AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(seekbarContainer, View.ALPHA, 0.f, 1.f))
				.with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 0.f, 1.f));
		set.setDuration(400);
		set.addListener(new AnimatorListenerAdapter() {
			// The views become visible and ticks restart as the fade starts, so the fade is drawn.
			@Override
			public void onAnimationStart(Animator animation) {
				showSystemUi();
				scheduleProgressUpdate();
				playPauseButton.setVisibility(View.VISIBLE);
				seekbarContainer.setVisibility(View.VISIBLE);
			}
		});
		set.start();
	}

	public final void showControlsTemporarily() {
		// Suppressed while the restore snackbar exists or a restore is pending, so the controls do
		// not cover it.
		if (snackbar == null && !restoringPosition) {
			showControls();
			scheduleHideControls();
		}
	}

	public final void showLoading() {
		// The spinner appears only after 500 ms and is queued once; hideLoading cancels it if
		// loading ends first.
		if (loadingView.getVisibility() == View.VISIBLE)
			return;
		if (mainHandler.hasMessages(MSG_LOADING))
			return;
		postMessageDelayedFlagged(MSG_LOADING, null, false, 500);
	}

	public final void showSystemUi() {
		if ((systemUiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
			setSystemUiVisible(true);
	}

	public final void setSystemUiVisible(boolean showSystemUi) {
		// Both modes keep the stable, full-screen layout flags so content does not shift. Hiding
		// also adds low profile, fullscreen and hidden navigation.
		final int flags = showSystemUi ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		rootView.setSystemUiVisibility(flags);
		systemUiFlags = flags;
	}

	public final void toggleControls() {
		// A tap while the snackbar is up only dismisses it.
		if (snackbar != null) {
			snackbar.dismiss();
			return;
		}
		if (seekbarContainer.getVisibility() == View.VISIBLE)
			hideControls();
		else
			showControlsTemporarily();
	}

	public final void togglePlayPause() {
		if (player == null)
			return;
		// Pausing shows the controls and leaves them up; resuming starts the 3 s hide timer.
		final boolean pause = player.getPlayWhenReady();
		player.setPlayWhenReady(!pause);
		if (pause)
			showControls();
		else
			scheduleHideControls();
	}

	// View.OnClickListener

	public void onClick(View view) {
		if (view.getId() == R.id.button_playpause)
			togglePlayPause();
	}

	// Activity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context ctx = this.getApplicationContext();
		// Default factory without headers; initializePlayer uses it unless the item supplies
		// headers.
		dataSourceFactory = new DefaultDataSourceFactory(ctx, "Acme MediaApp");
		// Installs the shared manager as the process-wide cookie mainHandler. It keeps cookies only
		// from the server that set them.
		if (CookieHandler.getDefault() != sharedCookieManager) {
			CookieHandler.setDefault(sharedCookieManager);
		}

		final Window window = getWindow();
		// Transparent status bar. The navigation bar is black in portrait and transparent in
		// landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			window.setStatusBarColor(0);
		updateNavigationBarColor(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? 0 : Color.BLACK);

		// full screen

		rootView = window.getDecorView();
		rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				if (isFinishing())
					return;
				// The XOR gives the flags that changed. When the navigation bar becomes visible,
				// the controls are shown temporarily; any other change makes the navigation bar
				// transparent.
				final int delta = systemUiFlags ^ visibility;
				systemUiFlags = visibility;
				if ((delta & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
						&& (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
					showControlsTemporarily();
				} else
					updateNavigationBarColor(Color.TRANSPARENT);
			}
		});
		// Bars start visible; they are hidden once playback reaches ready.
		setSystemUiVisible(true);

		final View root = findViewById(R.id.root);

		loadingView = root.findViewById(R.id.loading);

		final PlayerView playerView = root.findViewById(R.id.player_view);
		playerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Touch down toggles the controls and touch up calls performClick. Returning true
				// consumes every event, so the PlayerView's own touch handling does not run.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					toggleControls();
				else if (event.getAction() == MotionEvent.ACTION_UP)
					view.performClick();
				return true;
			}
		});
		this.playerView = playerView;

		coordinatorLayout = root.findViewById(R.id.coordinator);

		seekbarContainer = root.findViewById(R.id.seekbar_container);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			seekbarContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					// The coordinator, which hosts the snackbar, gets the right inset on both
					// sides plus the bottom inset; the seek bar container gets only the bottom
					// inset.
					int right = insets.getSystemWindowInsetRight();
					int bottom = insets.getSystemWindowInsetBottom();
					coordinatorLayout.onApplyWindowInsets(insets.replaceSystemWindowInsets(right, 0, right, bottom));

					return v.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, bottom));
				}
			});
		}
		playPauseButton = root.findViewById(R.id.button_playpause);
		playPauseButton.setOnClickListener(this);
		timeCurrentView = seekbarContainer.findViewById(R.id.time_current);
		timeTotalView = seekbarContainer.findViewById(R.id.time_total);
		SeekBar seekBar = seekbarContainer.findViewById(android.R.id.progress);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		this.seekBar = seekBar;

		// audio focus

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		final IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Unregistered in onDestroy.
		registerReceiver(noisyReceiver, filter);

		// Restores the resume state after recreation; a fresh start resets it.
		if (savedInstanceState != null) {
			autoPlay = savedInstanceState.getBoolean("auto_play");
			windowIndex = savedInstanceState.getInt("window");
			resumePosition = savedInstanceState.getLong("position");
		} else
			resetPlaybackState();

		// Logged only on a fresh start, not on recreation.
		if (savedInstanceState == null) {
			App.logEvent(ctx, "dt_video_play");
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.video_player_activity;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(noisyReceiver);
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Drops the old player and media, then swaps the intent, so the next initializePlayer
		// resolves the new data.
		releasePlayer();
		requestHeaders = null;
		mediaUri = null;
		mediaItem = null;
		resetPlaybackState();
		setIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// On API 23 and below the player lives from onResume to onPause; above that, from onStart
		// to onStop.
		if (Util.SDK_INT <= 23)
			releasePlayer();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Anything but a grant, including an empty result, closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			initializePlayer();
		else
			finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Util.SDK_INT <= 23)
			initializePlayer();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Refreshes the state from the live player before writing the three keys that onCreate
		// reads back.
		savePlaybackState();
		outState.putBoolean("auto_play", autoPlay);
		outState.putInt("window", windowIndex);
		outState.putLong("position", resumePosition);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Util.SDK_INT > 23)
			initializePlayer();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Util.SDK_INT > 23)
			releasePlayer();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// isDown is true on key release, so each press acts once; the listed keys are consumed on
		// both down and up.
		boolean isDown = event.getAction() == KeyEvent.ACTION_UP;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (isDown)
					togglePlayPause();
				handled = true;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (isDown)
					play();
				handled = true;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (isDown)
					pause();
				handled = true;
				break;
			// Stop and the keys below are consumed with no action, so they do not reach other
			// handlers.
			case KeyEvent.KEYCODE_MEDIA_STOP:
				handled = true;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_CLOSE:
			case KeyEvent.KEYCODE_MEDIA_EJECT:
			case KeyEvent.KEYCODE_MEDIA_RECORD:
			case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
			case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
				// unsupported
				handled = true;
				break;
		}
		return handled || super.dispatchKeyEvent(event);
	}

	// Messages

	@Override
	public boolean handleBillingMessage(Message msg) {
		final Context ctx = getApplicationContext();

		switch (msg.what) {
			case MSG_LOADING:
				// Arrives 500 ms after showLoading unless hideLoading removed it.
				loadingView.setVisibility(View.VISIBLE);
				return true;
			case MSG_UPDATE:
				scheduleProgressUpdate();
				return true;
			case MSG_HIDE:
				hideControls();
				return true;
			case MSG_SHOW_CONTROLS:
				// Shows the restore snackbar built in onPlayerStateChanged.
				if (snackbar != null && !snackbar.isShown())
					snackbar.show();
				return true;
			case MSG_HIDE_SNACKBAR:
				if (snackbar != null)
					snackbar.dismiss();
				return true;
			case MSG_SAVE_PLAY_POS: {
				// Writes the saved position into the media item.
				@SuppressWarnings("unchecked")
				final Pair<MediaItem2, Long> result = (Pair<MediaItem2, Long>) msg.obj;
				result.first.setPosition(result.second);
			}
			return true;
			case MSG_LOAD_URI: {
				final Uri uri = (Uri) msg.obj;
				final String uriString = uri.toString();

				// For either store's content URI, the second path segment is parsed as the item
				// id.
				if (uriString.startsWith(NGMediaStore.Media.CONTENT_URI.toString())) {
					final Long id = Long.parseLong(uri.getPathSegments().get(1));
					mediaItem = new NGMediaStore.Domain(ctx).getItem(id);
				} else if (uriString.startsWith(NGPodcastStore.Episodes.contentUri.toString())) {
					final Long id = Long.parseLong(uri.getPathSegments().get(1));
					mediaItem = new NGPodcastStore.Domain(ctx).getItem(id);
				}
				// getAnyUri supplies the playable URI and optional headers. A missing item or URI
				// posts MSG_SHOW_ERROR with no exception, which shows the generic error.
				Pair<Uri, Map<String, String>> result = mediaItem != null
						? mediaItem.getAnyUri() : null;
				if (result == null) {
					Log.e("VideoPlayerActivity", "error loading uri for video: " + uriString);
					postMessageFlagged(MSG_SHOW_ERROR, null, false);
					return true;
				}

				// Applies only when there is no resume point: items over 60 s with a saved
				// position past 10 s and more than 10 s from the end resume there. For example,
				// 30000 of 600000 ms qualifies and flags the undo snackbar.
				if (resumePosition == C.TIME_UNSET) {
					final long duration = mediaItem.getDuration();
					if (duration > 60000) {
						final long pos = mediaItem.getPosition();
						if (pos > 10000 && Math.abs(duration - pos) > 10000) {
							windowIndex = 0;
							resumePosition = pos;
							restoringPosition = true;
						}
					}
				}
				mediaUri = result.first;
				requestHeaders = result.second;
				// Re-enters initializePlayer through MSG_RELOAD now that mediaUri is set.
				postMessageFlagged(MSG_RELOAD, null, false);
			}
			return true;
			case MSG_RELOAD:
				initializePlayer();
				return true;
			case MSG_SHOW_ERROR:
				showPlaybackError((Exception) msg.obj);
				return true;
			default:
				// Other codes go to the superclass handler.
				return super.handleBillingMessage(msg);
		}
	}

	// static classes

	public static class ErrorDialogFragment extends AlertDialogFragment {
		/**
		 * OK closes the hosting activity, if the fragment is still attached to one.
		 */
		@Override
		public void onPositiveClick() {
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	}
}
