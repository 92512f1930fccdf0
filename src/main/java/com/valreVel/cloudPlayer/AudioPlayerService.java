/*
 * Runs the app's background audio playback as a media browser service. A MediaSessionCompat and
 * its SessionCallback take transport commands from controllers, notification buttons and media
 * keys; an ExoPlayer plays locally, or a RemotePlaybackClient plays on a routed device.
 * mainHandler applies player and item changes, while workerHandler, on a HandlerThread, does
 * provider, artwork and file work and posts results back as MSG_ messages; shared fields are
 * guarded by playLock. A queue change flows through requestCurrentItemLoad, WORK_GET_CURRENT_ITEM,
 * MSG_SET_CURRENT_ITEM, setCurrentItem and startPlayer, and player callbacks feed setPlayState,
 * which refreshes wake locks, audio focus, session state, widgets and the notification. An
 * embedded HTTP server serves media and artwork to devices that cannot fetch the item's own URI.
 */
package com.valreVel.cloudPlayer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.DTMediaSource;
import com.valreVel.providers.MediaQueries;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.cast.CastDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.OkHttpClient;

import unnamed.AirTunesProvider;
import unnamed.AllPlayController;
import unnamed.AllPlayProvider;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.BasePlayer;
import unnamed.BrowserExtras;
import androidx.media.MediaBrowserServiceCompat;
import androidx.core.app.BundleCompat;
import unnamed.CacheEvictor;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import okhttp3.ConnectionPool;
import unnamed.DebugFlags;
import unnamed.EpisodeQuery;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import unnamed.IoUtils;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.MediaIdUtils;
import unnamed.MediaItem2;
import com.google.android.exoplayer2.source.MediaSource;
import unnamed.MetadataUtils;
import androidx.core.app.NotificationCompat;
import unnamed.PlatinumMediaRouteProvider;
import unnamed.PlaybackBrowser;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.PlaybackParameters;
import unnamed.PlaybackRegistry;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import androidx.mediarouter.media.RemotePlaybackClient;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import unnamed.RouteLog;
import unnamed.SearchQuery;
import unnamed.SessionExtras;
import androidx.mediarouter.media.MediaSessionStatus;
import unnamed.StorageLocator;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class AudioPlayerService extends MediaBrowserServiceCompat
{
	/**
	 * Small icon shared by the playback notification, the foreground placeholder built in
	 * onStartCommand and the RemoteViews fallback when no artwork bitmap is available; the classic
	 * flavour picks a different drawable.
	 */
	public static final int NOTIFICATION_ICON = App.isClassic ? R.drawable.notify_audioplayerservice_classic
			: R.drawable.notify_audioplayerservice;

	// session actions, mapped one to one onto the RCC transport flags below
	public static final long[] COMPAT_ACTIONS = { 2L, 4L, 512L, 128L, 1L, 32L, 16L, 256L, 64L, 8L };
	/**
	 * Indexes pair with COMPAT_ACTIONS: updateRemoteControl ORs RCC_ACTIONS[i] into the transport
	 * flags whenever bit COMPAT_ACTIONS[i] is set in the session actions, so the entry at index 7
	 * (0) adds nothing. Both arrays must keep the same length and order.
	 */
	public static final int[] RCC_ACTIONS = { 16, 4, 8, 512, 32, 128, 1, 0, 64, 2 };

	// session playback states, mapped one to one onto the RCC play states below
	public static final int[] COMPAT_STATES = { 6, 1, 2, 3, 7 };
	/**
	 * Paired by index with COMPAT_STATES: updateRemoteControl finds the session state there and
	 * uses the value at the same index here, so state 6 at index 0 becomes 8. A state that is not
	 * in COMPAT_STATES is logged and not forwarded.
	 */
	public static final int[] RCC_STATES = { 8, 1, 2, 3, 9 };

	/**
	 * String keys copied to the RemoteControlClient by writeRemoteMetadata, paired by index with
	 * RCC_METADATA_KEYS. A missing album artist falls back to the artist, and any other missing
	 * value is written as an empty string.
	 */
	public static final String[] METADATA_KEYS = { "android.media.metadata.TITLE", "android.media.metadata.ARTIST",
			"android.media.metadata.ALBUM", "android.media.metadata.ALBUM_ARTIST", "android.media.metadata.AUTHOR",
			"android.media.metadata.COMPILATION", "android.media.metadata.COMPOSER", "android.media.metadata.DATE",
			"android.media.metadata.GENRE", "android.media.metadata.WRITER" };
	public static final int[] RCC_METADATA_KEYS = { 7, 2, 1, 13, 3, 15, 4, 5, 6, 11 };
	/**
	 * Numeric keys paired by index with RCC_NUMERIC_KEYS; unlike the string keys, an entry is only
	 * written when the metadata contains the key.
	 */
	public static final String[] NUMERIC_METADATA_KEYS = { "android.media.metadata.TRACK_NUMBER", "android.media.metadata.DISC_NUMBER",
			"android.media.metadata.DURATION", "android.media.metadata.YEAR" };
	public static final int[] RCC_NUMERIC_KEYS = { 0, 14, 9, 8 };

	/**
	 * Handles onGetRoot, onLoadChildren and onSearch; created at the start of onCreate.
	 */
	public PlaybackBrowser playbackBrowser;

	/**
	 * Returned by onBind for any intent other than the media browser action, and handed to session
	 * clients by the GetBinder command.
	 */
	public final IBinder binder = new LocalBinder();

	// basic Android service resources (created in onCreate, released in onDestroy)
	public PowerManager.WakeLock wakeLock = null;
	/**
	 * Stays null during local playback: setMediaRoute creates it when a remote route is selected
	 * and releases and nulls it on return to local, so updateWakeLocks only holds it while routing
	 * to a device.
	 */
	public WifiManager.WifiLock wifiLock = null;

	/**
	 * mainHandler runs mainCallback on the thread that called onCreate, and workerHandler runs
	 * workerCallback on handlerThread. onDestroy nulls all three, so nothing may post to them
	 * after that.
	 */
	public Handler mainHandler = null;
	public HandlerThread handlerThread = null;
	public Handler workerHandler = null;

	/**
	 * Last id given to onStartCommand; onUnbind stops the service with it, so a newer start
	 * request keeps the service running.
	 */
	public int startId = -1;

	// use this lock for synchronization
	public Object playLock = new Object();
	/**
	 * True between a granted requestAudioFocus and a granted abandonAudioFocus; noisyReceiver is
	 * registered and unregistered in the same two places, so this flag also tracks that
	 * registration.
	 */
	public boolean focusHeld = false;

	public AudioManager audioManager = null;
	public MediaSessionCompat mediaSession = null;

	public SimpleExoPlayer player = null;
	/**
	 * Filled by the renderers factory in startPlayer each time a sink is built and cleared when a
	 * new player is created; controlReceiver walks it to push a changed config. Callers hold
	 * playLock before this list's monitor, never the reverse.
	 */
	public ArrayList<SuperSoundProcessor> superSoundProcessors = new ArrayList<>();
	/**
	 * Holds the current item's source at index 0 and, for gapless playback, at most one next-item
	 * source after it; setNextItem and applyNextItem keep that shape.
	 */
	public ConcatenatingMediaSource mediaSourceQueue = null;
	public PlaybackParameters playbackParams = PlaybackParameters.DEFAULT;
	/**
	 * Used by createMediaSource for non-HTTP URIs; HTTP URIs get a HeaderDataSourceFactory
	 * carrying the item's headers.
	 */
	public DataSource.Factory upstreamFactory = null;
	public OkHttpClient okHttpClient = null;
	/**
	 * Its byte limit comes from the streaming cache setting in megabytes, and createMediaSource
	 * only caches when that limit is at least 5 MiB.
	 */
	public CacheEvictor cacheEvictor = null;
	/**
	 * Stays null when creation fails in onCreate; streams then play without the cache.
	 */
	public SimpleCache simpleCache = null;

	/**
	 * Set only below API 21, from the session; every RemoteControlClient update is skipped while
	 * it is null.
	 */
	public RemoteControlClient remoteControlClient = null;
	public PlaybackRegistry mediaRouter = null;

	/**
	 * Makes onDestroy unregister controlReceiver only when onCreate registered it.
	 */
	public boolean receiversRegistered = false;
	/**
	 * Mime types that createMediaSource hands to DTMediaSource instead of the progressive source.
	 */
	public ArrayList<String> proxyMimeTypes = null;

	/**
	 * True when the wearable companion package is installed; updateMetadataFromItem then attaches
	 * lockscreen artwork at once instead of waiting for the screen to turn on.
	 */
	public boolean isWearable = false;

	// ================================================================================
	//	Media Keys, incoming intents
	// ================================================================================

	public BroadcastReceiver controlReceiver = new BroadcastReceiver() 
	{
		// Handles intents from three sources: start intents passed in by onStartCommand
		// (notification buttons, widgets, the sleep alarm), local broadcasts for widget updates
		// and settings, and the screen and headset system broadcasts registered in onCreate.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent == null)
			{
				RouteLog.log(TAG, "IntentReceiver: null intent");
				return;
			}

			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_BUTTON.equals(action))
			{
				// Below API 21 media buttons are ignored while the phone is ringing or in a call,
				// so a headset press then does not toggle playback.
				if (Build.VERSION.SDK_INT < 21)
				{
					TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
					{
						RouteLog.log(TAG, "call state not idle, ignoring media button event");
						return;
					}
				}

				// Passes the whole intent so onMediaButtonEvent can read the key event and apply
				// its double-press rule.
				sessionCallback.onMediaButtonEvent(intent);

			} else if (PREVIOUS_ACTION.equals(action))
				sessionCallback.onSkipToPrevious();
			else if (PLAY_ACTION.equals(action))
			{
				sessionCallback.onPlay();
				// When no queue exists yet, the worker then starts a default search play;
				// WORK_PLAY_DEFAULT does nothing if a queue is set or a MSG_SET_PLAY_QUEUE is
				// still pending.
				workerHandler.sendEmptyMessage(WORK_PLAY_DEFAULT);
			} else if (PAUSE_ACTION.equals(action))
				sessionCallback.onPause();
			else if (NEXT_ACTION.equals(action))
				sessionCallback.onSkipToNext();
			else if (TOGGLE_REPEAT_ACTION.equals(action))
				sessionCallback.toggleRepeat(null);
			else if (TOGGLE_SHUFFLE_ACTION.equals(action))
				sessionCallback.toggleShuffle(null);
			else if (TOGGLE_FAVORITE_ACTION.equals(action))
				sessionCallback.toggleFavorite(null);
			else if (LAUNCH_ACTION.equals(action))
			{
				App app = (App)getApplication();
				Intent i = app.getRestartIntent();
				// The restart intent is tagged with the same action that the lock player activity
				// below is opened with.
				i.setAction("com.valreVel.cloudPlayer.PUI");
				context.startActivity(i);
			} else if (CLEAR_ACTION.equals(action))
			{
				// the CLEAR action pauses the player if it is playing,
				// or removes the notification if it is paused
				synchronized (playLock)
				{
					// Every state but Paused takes this path. Setting notificationUpdatePending
					// makes the next updateNotification remove the notification, because
					// takeNotificationUpdate treats a pending flag as removal.
					if (playState != PlayState.Paused)
					{
						notificationUpdatePending = true;
						sessionCallback.onPause();
					} else
					{
						// Already paused: drop the notification now and forget the builder so the
						// next update builds a fresh one.
						stopForeground(true);
						notificationBuilder = null;
					}
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action))
			{
				synchronized (playLock)
				{
					// lockArtworkNeeded was set by updateMetadataFromItem when artwork was
					// deferred; the worker loads it and MSG_LOCKSCREEN_ARTWORK attaches it if the
					// item is still current.
					if (lockArtworkNeeded)
					{
						workerHandler.removeMessages(WORK_LOAD_LOCKSCREEN_ARTWORK);
						workerHandler.sendMessage(workerHandler.obtainMessage(WORK_LOAD_LOCKSCREEN_ARTWORK, currentItem));
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				// Opens the lock player only while playback is the target state and the lock
				// player setting is on.
				if (isPlaying() && SettingsUtils.isLockPlayer(context))
				{
					Intent i = new Intent(context, LockPlayerActivity.class);
					i.setAction("com.valreVel.cloudPlayer.PUI");
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action))
			{
				// isInitialStickyBroadcast is true for the headset state replayed when the
				// receiver is registered, so registering in onCreate never starts playback by
				// itself.
				if (!isInitialStickyBroadcast() && SettingsUtils.isHeadsetAutoplay(context))
				{
					Class<?> cls = ((App)getApplication()).getCurrentActivityClass();
					// No autoplay while the video player is the current activity.
					if (VideoPlayerActivity.class.equals(cls))
						return;

					// Acts only on the extra state 1 and only when AudioManager reports a wired
					// headset; unplugging is handled by noisyReceiver instead.
					if (intent.getIntExtra("state", -1) == 1 && audioManager != null && audioManager.isWiredHeadsetOn())
					{
						if (!isPlaying())
							sessionCallback.onPlay();
					}
				}
			} else if (SuperSoundConfigChanged.equals(action))
			{
				// Takes playLock and then the list monitor, the same order startPlayer uses when
				// it clears the list, so the two paths cannot wait on each other.
				synchronized (playLock)
				{
					synchronized (superSoundProcessors)
					{
						for (SuperSoundProcessor superSoundProcessor : superSoundProcessors)
							superSoundProcessor.j(SettingsUtils.getSuperSoundConfig(context));
					}
				}
			} else if (StreamingCacheSizeChanged.equals(action))
			{
				synchronized (playLock)
				{
					// The setting is in megabytes: 100 becomes 104857600 bytes for the evictor.
					long streamingCache = SettingsUtils.getStreamingCache(context);
					cacheEvictor.setMaxBytes(streamingCache * 1024L * 1024L);
				}
			} else if (UPDATE_REQUEST_ACTION.equals(action))
			{
				// Everything is read under playLock in one go, and the widget push runs on the
				// worker, so widget work never runs while holding the lock.
				PlaybackStateCompat playbackState;
				MediaMetadataCompat metadata;
				Integer repeatMode;
				Boolean shuffleEnabled;

				synchronized (playLock)
				{
					playbackState = buildPlaybackState();

					metadata = (currentItem != null) ? currentItem.item.getMetadata() : null;

					repeatMode = null;
					shuffleEnabled = null;
					if (playQueue != null)
					{
						repeatMode = playQueue.getRepeatMode();
						shuffleEnabled = playQueue.isShuffleEnabled();
					}
				}

				BaseWidgetProvider.PlaybackWidgetState widgetState = new BaseWidgetProvider.PlaybackWidgetState(playbackState, metadata, repeatMode, shuffleEnabled);
				workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGETS, widgetState));
			} else if (SLEEP_TIMER_ACTION.equals(action))
			{
				RouteLog.log(TAG, action);
				// Fired by the alarm set in the SetSleepTimer command: pause, then clear the alarm
				// and its notification.
				sessionCallback.onPause();
				cancelSleepTimer(context);
			}else if (SLEEP_TIMER_CANCEL_ACTION.equals(action))
				cancelSleepTimer(context);
		}
	};

	/**
	 * Rebuilds the PendingIntent that SetSleepTimer scheduled, with the same component, action and
	 * request code 0, so AlarmManager matches and cancels it; the timer notification is removed
	 * too. With no timer set, both cancels simply find nothing.
	 */
	public static void cancelSleepTimer(Context context)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AudioPlayerService.class);
		intent.setAction(SLEEP_TIMER_ACTION);
		PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
		alarmManager.cancel(pending);

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(SleepTimerNotificationId);
	}

	/**
	 * One instance serves the media session and is also called directly by controlReceiver, the
	 * focus listener and noisyReceiver.
	 */
	public SessionCallback sessionCallback = new SessionCallback();

	// ================================================================================
	//	play state
	// ================================================================================

	public enum PlayState 
	{
		None, // the initial state
		Preparing, // the remote uri is being retrieved
		Buffering,
		/**
		 * Prepared but not playing; buildPlaybackState reports it to the session as STATE_STOPPED.
		 */
		Ready,
		Paused, 
		Playing, 
		/**
		 * Set at the end of the queue; setPlayState then clears the play targets and bookmarks the
		 * position.
		 */
		Stopped, 
		/**
		 * Set by handlePlaybackError and permission failures; onPlay in this state reloads the
		 * current item.
		 */
		Error
	}

	/**
	 * Written only inside setPlayState, under playLock.
	 */
	public volatile PlayState playState = PlayState.None;
	/**
	 * Whether the service was last put in the foreground for playback; setPlayState compares it
	 * with isPlaying to decide when to rebuild or leave the foreground notification.
	 */
	public volatile boolean foregroundActive = false;
	/**
	 * Id of the item last announced to the scrobbler: a different current id triggers a
	 * metachanged broadcast, and playback complete clears it.
	 */
	public volatile String lastMetadataId = null;
	/**
	 * Cached scrobbler receiver, looked up again when null or when its package is no longer
	 * installed.
	 */
	public volatile ComponentName lastFmComponent = null;

	// ================================================================================
	//	Audio Focus
	// ================================================================================

	public boolean duckingFocus = false; // was told to duck (volume lowered to 50%)
	/**
	 * Cleared by AUDIOFOCUS_LOSS and noisyReceiver so those pauses never resume on their own;
	 * abandonAudioFocus refuses to give up focus while it is true, which keeps the listener
	 * registered for the AUDIOFOCUS_GAIN that resumes playback.
	 */
	public boolean pausedByFocusLoss = false; // we lost focus and paused playback

	public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
	{
		// Every branch runs under playLock because it reads and writes the focus flags; the
		// session callbacks it calls take the same lock again, which Java monitors allow.
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			synchronized (playLock)
			{
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
				{
					RouteLog.log(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

					// Lower the volume, keep playing
					if (isPlaying())
					{
						// Ducking only lowers the volume when the setting is on and a local player
						// exists; duckingFocus records it so AUDIOFOCUS_GAIN restores full volume.
						if (SettingsUtils.isRespectAudioDucking(getApplicationContext()))
						{
							if (player != null)
							{
								player.setVolume(0.5f);
								duckingFocus = true;
							}
						} else
							RouteLog.log(TAG, "ignoring AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (respect off)");
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				{
					RouteLog.log(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
					// paused by a call or an alarm, will get back AUDIOFOCUS_GAIN after
					if (isPlaying())
					{
						// With the setting off, playback continues through the transient loss.
						if (SettingsUtils.isRespectAudioFocus(getApplicationContext()))
						{
							pausedByFocusLoss = true;
							sessionCallback.onPause();
						} else
							RouteLog.log(TAG, "ignoring AUDIOFOCUS_LOSS_TRANSIENT (respect off)");
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
				{
					// Focus back, 
					// - If paused, then resume
					// - If ducking, raise volume back
					RouteLog.log(TAG, "AUDIOFOCUS_GAIN mPausedByAudioFocusLoss=" + pausedByFocusLoss + ", mDuckingAudioFocus=" + duckingFocus);

					if (pausedByFocusLoss)
					{
						pausedByFocusLoss = false;
						sessionCallback.onPlay();
					} else if (duckingFocus)
					{
						duckingFocus = false;
						if (player != null)
							player.setVolume(1.0f);
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					RouteLog.log(TAG, "AUDIOFOCUS_LOSS");
					// Lost focus for an unbounded amount of time: pause playback and release focus
					pausedByFocusLoss = false; // don't resume automatically!
					if (isPlaying())
						sessionCallback.onPause();
					// pausedByFocusLoss was cleared above, so this abandon is not blocked and
					// noisyReceiver is unregistered.
					abandonAudioFocus();
				}
			}
		}
	};

	// headphones removed
	public BroadcastReceiver noisyReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent == null)
				return;

			String action = intent.getAction();
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
			{
				RouteLog.log(TAG, "ACTION_AUDIO_BECOMING_NOISY");
				// Only local playback pauses on this event; a remote player keeps going.
				if (remotePlayer != null)
					return;
				if (isPlaying())
					sessionCallback.onPause();
				pausedByFocusLoss = false; // don't resume automatically!
			}
		}
	};

	// ================================================================================
	//	Playback state
	// ================================================================================

	public volatile PlayQueue playQueue = null;
	public volatile boolean playWhenReady = false; // the target state for the player's playWhenReady
	public volatile boolean playPending = false;

	public volatile long resumePosition = -1;

	public volatile long progressStartTime = -1;
	public volatile long progressPauseTime = -1;

	public volatile MediaServer mediaServer = null;
	private volatile String servedMediaPath = null;
	private volatile String servedArtworkPath = null;
	public volatile boolean castActive = false;
	public volatile MediaRouter.RouteInfo remoteRoute = null;
	public volatile RemotePlaybackClient remotePlayer = null;
	public volatile String remoteItemId = null;
	public Thread castThread = null;

	/**
	 * True when the route accepts the given action in the remote playback category.
	 */
	public static boolean hasRouteCategory(MediaRouter.RouteInfo info, String action)
	{
		return info.supportsControlAction(CATEGORY_REMOTE_PLAYBACK, action);
	}

	/**
	 * All six actions are required; setMediaRoute treats a route missing any of them like the
	 * default route and keeps playing locally.
	 */
	public static boolean supportsRemotePlayback(MediaRouter.RouteInfo info)
	{
		return hasRouteCategory(info, ACTION_PLAY) && 
			hasRouteCategory(info, ACTION_SEEK) && 
			hasRouteCategory(info, ACTION_GET_STATUS) && 
			hasRouteCategory(info, ACTION_PAUSE) && 
			hasRouteCategory(info, ACTION_RESUME) && 
			hasRouteCategory(info, ACTION_STOP);
	}

	/**
	 * Status from the remote route; only updates for remoteItemId, the item this service last
	 * started, are acted on, so late updates for a replaced item are dropped.
	 */
	public RemotePlaybackClient.StatusCallback remoteCallback = new RemotePlaybackClient.StatusCallback()
	{
		@Override
		public void onItemStatusChanged(Bundle extras, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus)
		{
			RouteLog.log(TAG, "STATUS CALLBACK onItemStatusChanged itemStatus=" + itemStatus);
			if (!itemId.equals(remoteItemId))
			{
				RouteLog.log(TAG, "UNKNOWN ITEM ID");
				return;
			}

			synchronized (playLock)
			{
				long startTime = System.currentTimeMillis();
				switch (itemStatus.getPlaybackState())
				{
					case 0:// pending
						setPlayState(PlayState.Preparing);
						break;
					case 1:// playing
						// Remote progress is not polled: progressStartTime is set to now minus the
						// reported position and getCurrentPosition adds elapsed wall time.
						// Example: position 30000 reported at time 100000 gives a start of 70000,
						// so at 105000 the position reads 35000.
						progressStartTime = startTime - itemStatus.getContentPosition();
						progressPauseTime = -1;
						resumePosition = -1;
						playWhenReady = true;
						setPlayState(PlayState.Playing, true);
						break;
					case 2:// paused
						progressStartTime = startTime - itemStatus.getContentPosition();
						// Pausing keeps the start time and freezes the clock at progressPauseTime,
						// so getCurrentPosition returns the reported position until the next
						// status.
						progressPauseTime = startTime;
						playWhenReady = false;
						setPlayState(PlayState.Paused);
						break;
					case 3:// buffering
						setPlayState(PlayState.Buffering);
						break;
					case 4:// finished
						progressStartTime = -1;
						progressPauseTime = -1;
						// The finished item's play count is queued before the queue moves on,
						// while currentItem still points at it.
						incrementCurrentItemPlayCount();
						if (playQueue.getRepeatMode() == 1)
							playCurrentItem();
						else
							playQueue.playNext(true);
						break;
					// Falls through into the next case, so both statuses clear remoteItemId; this
					// one first keeps a paused position in resumePosition, which
					// playOnRemotePlayer later uses as the start time.
					case 6:
						if (playState == PlayState.Paused)
							resumePosition = getCurrentPosition();
					case 5:
						remoteItemId = null;
						break;
					case 7:// error
						handlePlaybackError();
						break;
					default:
						RouteLog.log(TAG, "unhandled onItemStatusChanged: " + itemStatus.getPlaybackState());
						break;
				}
			}
		}

		@Override
		public void onSessionChanged(String sessionId)
		{
			RouteLog.log(TAG, "STATUS CALLBACK onSessionChanged sessionId=" + sessionId);
		}

		@Override
		public void onSessionStatusChanged(Bundle extras, String sessionId, MediaSessionStatus sessionStatus)
		{
			RouteLog.log(TAG, "STATUS CALLBACK onSessionStatusChanged sessionStatus=" + sessionStatus);

			int state = sessionStatus.getSessionState();
			if (state == 1 || state == 2)
			{
				// session ended or invalidated, drop it
				remotePlayer.setSessionId(null);
				remoteItemId = null;
			}
		}
	};

	/**
	 * Pause and resume results are only logged; the state change itself arrives through
	 * remoteCallback.
	 */
	private RemotePlaybackClient.SessionActionCallback pauseCallback = new RemotePlaybackClient.SessionActionCallback()
	{
		@Override
		public void onResult(Bundle extras, String sessionId, MediaSessionStatus sessionStatus)
		{
			RouteLog.log(TAG, "PAUSE onResult: sessionStatus=" + sessionStatus);
		}
	};

	private RemotePlaybackClient.SessionActionCallback resumeCallback = new RemotePlaybackClient.SessionActionCallback()
	{
		@Override
		public void onResult(Bundle extras, String sessionId, MediaSessionStatus sessionStatus)
		{
			RouteLog.log(TAG, "RESUME onResult: sessionStatus=" + sessionStatus);
		}
	};

	public Toast toast = null;

	/**
	 * Set by setCurrentItem and applyNextItem and cleared when the state becomes None. Messages
	 * carrying a PlaybackItem compare it with this field by identity to drop results for an item
	 * that is no longer current.
	 */
	public volatile PlaybackItem currentItem = null;
	/**
	 * Set when the queue is restored at startup so setCurrentItem resumes the saved position even
	 * for items shorter than the bookmark threshold; setCurrentItem clears it again.
	 */
	public volatile boolean restoringPosition = false;
	public volatile boolean lockArtworkNeeded = false;
	/**
	 * The gapless item already appended to mediaSourceQueue, or null; setCurrentItem and
	 * onPositionDiscontinuity use it to switch items without building a new player.
	 */
	public volatile PlaybackItem nextItem = null;

	/**
	 * Last built notification; the worker posts it, and onStartCommand reuses it for its
	 * startForeground call.
	 */
	public volatile Notification notification = null;
	/**
	 * When true, the next updateNotification removes the notification instead of rebuilding it;
	 * takeNotificationUpdate clears it.
	 */
	public volatile boolean notificationUpdatePending = false;
	/**
	 * Kept between updates below API 24; from 24 a fresh builder is made for every update.
	 */
	public volatile Notification.Builder notificationBuilder = null;

	/**
	 * Queue callbacks, delivered on mainHandler as registered in setPlayQueueInternal.
	 */
	public PlayQueue.PlayQueueListener playQueueListener = new PlayQueue.PlayQueueListener()
	{
		@Override
		public void onCurrentItemChanged(int reason, boolean notify)
		{
			RouteLog.log(TAG, "onCurrentItemChanged reason=" + reason);
			synchronized (playLock)
			{
				// 6 is the reason onPositionDiscontinuity passes to advance after a gapless
				// switch; for that reason the player already plays the new item, so only the queue
				// save runs.
				if (reason != 6)
				{
					// Bookmarks the outgoing item before the load replaces currentItem.
					saveCurrentItemPosition();
					// notify becomes playPending, so onPlayerStateChanged starts playback once the
					// new item is ready even if playWhenReady was false.
					playPending = notify;

					// Other reasons drop the prepared next item; with reason 2 it is kept so
					// setCurrentItem can reuse it if it matches the new current item.
					if (reason != 2)
						nextItem = null;

					resumePosition = -1;
					requestCurrentItemLoad();
				}
				scheduleStateUpdate();
			}
		}

		@Override
		public void onQueueChanged()
		{
			RouteLog.log(TAG, "onQueueChanged");

			synchronized (playLock)
			{
				// the next item may have changed, reload it
				if (nextItem != null)
					workerHandler.sendEmptyMessage(WORK_GET_NEXT_ITEM);

				scheduleStateUpdate();
			}
		}

		@Override
		public void onEndOfQueue()
		{
			RouteLog.log(TAG, "onEndOfQueue");
			synchronized (playLock)
			{
				// Stopped makes setPlayState clear the play targets, bookmark the position and
				// schedule a queue save.
				setPlayState(PlayState.Stopped);
			}
		}

		@Override
		public void onQueueBecameEmpty()
		{
			RouteLog.log(TAG, "onQueueBecameEmpty");
			synchronized (playLock)
			{
				// A null queue ends in setPlayState(None), which forgets the items and, through
				// refreshNotification, removes the notification.
				setPlayQueueInternal(null, Boolean.FALSE, true);
			}
		}
	};

	/**
	 * Consecutive failures skipped by handlePlaybackError; setPlayState resets it whenever the
	 * state becomes Playing, so at most MAX_RETRY items in a row are skipped.
	 */
	public int retryCount = 0;

	// ================================================================================
	//	Player callbacks
	// ================================================================================

	public Player.EventListener playbackListener = new Player.Listener()
	{
		@Override
		public void onLoadingChanged(boolean isLoading)
		{
		}

		@Override
		public void onPositionDiscontinuity(int reason)
		{
			RouteLog.log(TAG, "onPositionDiscontinuity reason=" + reason);
			synchronized (playLock)
			{
				// period transition: the player moved on to the queued next item
				if (reason == 0)
				{
					// Window 0 is still the current item; reaching a later window with a prepared
					// nextItem means the gapless source has started. The play count is queued
					// before applyNextItem so it goes to the finished item, not the new one.
					if (player.getCurrentWindowIndex() != 0 && nextItem != null)
					{
						playQueue.advance(6, true);
						incrementCurrentItemPlayCount();
						applyNextItem();
					} else
						updatePlaybackState();
				}
			}
		}

		@Override
		public void onPlayerError(ExoPlaybackException error)
		{
			synchronized (playLock)
			{
				RouteLog.exception(TAG, "onPlayerError", error);

				if (player == null)
					return;

				// handle permission errors on Marshmallow+
				boolean handlePermissionError = false;

				// Permission failures are recognised from the error text; only when storage read
				// permission is actually missing on API 23+ is the error reported instead of
				// skipping to the next item.
				String errorString = error.toString();
				if (errorString.contains("EACCES") || errorString.contains("Permission denied"))
				{
					if (Build.VERSION.SDK_INT >= 23)
					{
						if (getApplicationContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != 0)
							handlePermissionError = true;
					}
				}

				if (!handlePermissionError)
					handlePlaybackError();
				else
				{
					boolean oldPendingState = isPlaying();
					setPlayState(PlayState.Error);
					// Session clients are asked to request the permission only when playback was
					// wanted.
					if (oldPendingState)
						mediaSession.sendSessionEvent(REQUEST_PERMISSION, null);
				}
			}
		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
		{
			RouteLog.log(TAG, "onShuffleModeEnabledChanged shuffleModeEnabled=" + shuffleModeEnabled);
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
		{
			RouteLog.log(TAG, "onPlayerStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + stateName(playbackState));

			// The service's copy of playWhenReady is updated before taking the lock, so isPlaying
			// follows the player even while another thread holds playLock.
			boolean playWhenReadyChanged = AudioPlayerService.this.playWhenReady != playWhenReady;
			if (playWhenReadyChanged)
			{
				RouteLog.log(TAG, "playWhenReady changed from " + AudioPlayerService.this.playWhenReady + " to " + playWhenReady);
				AudioPlayerService.this.playWhenReady = playWhenReady;
			}

			synchronized (playLock)
			{
				switch (playbackState)
				{
					case 2:// buffering
						setPlayState(PlayState.Buffering);
						break;
					case 3:// ready
						// Ready with a pending play: start the player; its next state callback
						// then arrives with playWhenReady true and sets Playing.
						if (!AudioPlayerService.this.playWhenReady && playPending)
							player.setPlayWhenReady(true);
						else if (AudioPlayerService.this.playWhenReady || playState != PlayState.Paused)
						{
							setPlayState(AudioPlayerService.this.playWhenReady ?
									PlayState.Playing : 
									(playState == PlayState.Playing) ?
									PlayState.Paused :
									PlayState.Ready);
						}
						playPending = false;

						// Playing schedules the gapless load of the next item; anything else
						// cancels a delayed one.
						if (AudioPlayerService.this.playWhenReady)
							scheduleNextItemLoad();
						else
							workerHandler.removeMessages(WORK_GET_NEXT_ITEM);
						break;
					case 4:// ended
						if (isPlaying())
						{
							incrementCurrentItemPlayCount();
							// Repeat-one rewinds the same source in place; otherwise the queue
							// advances and its listener loads the next item.
							if (playQueue.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE)
								player.seekTo(0L);
							else
								playQueue.playNext(true);
						} else
						{
							RouteLog.log(TAG, "unexpected STATE_ENDED as playWhenReady=false");
						}
						break;
				}
			}
		}

		@Override
		public void onTimelineChanged(Timeline timeline, int reason)
		{
			if (timeline == null)
				return;

			RouteLog.log(TAG, "onTimelineChanged windowCount=" + timeline.getWindowCount() + ", periodCount=" + timeline.getPeriodCount());

			synchronized (playLock)
			{
				// compare the current and next durations with the ones reported by the player
				PlaybackItem[] pair = new PlaybackItem[] { currentItem, nextItem };

				int count = timeline.getWindowCount();
				for (int i = 0; i < count; ++i)
				{
					Timeline.Window window = new Timeline.Window();
					timeline.getWindow(i, window);
					RouteLog.log(TAG, String.format("onTimelineChanged window %d { defaultPositionUs=%d, durationUs=%d }",
								i, window.getDefaultPositionUs(), window.getDurationUs()));

					// With a single window of known length while playing, the gapless load can now
					// be timed; scheduleNextItemLoad returns at once if a next item already
					// exists.
					if (count == 1 && window.getDurationUs() != TIME_UNSET && playState == PlayState.Playing)
						scheduleNextItemLoad();

					if (i < 2 && pair[i] != null)
					{
						long realDuration = window.getDurationUs();
						// The player reports microseconds and items store milliseconds: 215000000
						// us against a stored 214000 ms differs, so the worker stores 215000 and,
						// if that changed the item, MSG_RATING_CHANGED refreshes metadata, state
						// and notification.
						if (realDuration != TIME_UNSET && pair[i].item.getDuration() != realDuration / 1000)
						{
							Pair<PlaybackItem, Long> info = new Pair<>(pair[i], realDuration);
							workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_DURATION, info));
						}
					}
				}
			}

			// Periods are only logged.
			int count = timeline.getPeriodCount();
			for (int i = 0; i < count; ++i)
			{
				Timeline.Period period = new Timeline.Period();
				timeline.getPeriod(i, period);
				RouteLog.log(TAG, String.format("onTimelineChanged period %d { durationUs=%d, positionInWindowUs=%d }",
							i, period.getDurationUs(), period.getPositionInWindowUs()));
			}
		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
		{
		}

		// Used only for log text.
		public final String stateName(int state)
		{
			switch (state)
			{
				case 1:
					return "IDLE";
				case 2:
					return "BUFFERING";
				case 3:
					return "READY";
				case 4:
					return "ENDED";
				default:
					return "UNKNOWN";
			}
		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
		{
			RouteLog.log(TAG, "onPlaybackParametersChanged: speed=" + playbackParameters.speed);
			// Kept so buildPlaybackState reports the speed; syncPlaybackParams compares against it
			// too.
			playbackParams = playbackParameters;
			updatePlaybackState();
		}

		@Override
		public void onRepeatModeChanged(int repeatMode)
		{
			RouteLog.log(TAG, "onRepeatModeChanged repeatMode=" + repeatMode);
		}
	};

	// ================================================================================
	//	Message handlers
	// ================================================================================

	public Handler.Callback mainCallback = new Handler.Callback()
	{
		// Runs on the main thread; cases that touch playback state take playLock. Unknown codes
		// return false, and any exception is logged and also returns false, so one failing message
		// does not stop later ones.
		@Override
		public boolean handleMessage(Message msg)
		{
			getApplicationContext();
			try
			{
				switch (msg.what)
				{
					case MSG_SET_CURRENT_ITEM:
					{
						PlaybackItem item = (PlaybackItem)msg.obj;
						// A null item comes from WORK_GET_CURRENT_ITEM when the queue had no
						// current item; it is handled as a playback error, which may skip forward.
						if (item.item == null)
						{
							handlePlaybackError();
							break;
						}
						long startTime = System.currentTimeMillis();
						setCurrentItem(item);
						RouteLog.log(TAG, "setCurrentItem took " + (System.currentTimeMillis() - startTime) + "ms");
					}
					break;
					case MSG_UPDATE_REMOTE_CONTROL:
						updateRemoteControl((PlaybackStateCompat)msg.obj);
						break;
					case MSG_NOTIFICATION_ARTWORK:
					{
						synchronized (playLock)
						{
							Object[] args = (Object[])msg.obj;
							ArtworkCache.CachedBitmapDrawable art = (ArtworkCache.CachedBitmapDrawable)args[1];
							// Artwork for an item that is no longer current is handed back instead
							// of shown. Passing true for artworkLoaded keeps updateNotification
							// from requesting the same load again when the result was null.
							if (args[0] == currentItem)
								updateNotification(true, art);
							else if (art != null)
								art.setLoaded(false);
						}
					}
					break;
					case MSG_LOCKSCREEN_ARTWORK:
					{
						synchronized (playLock)
						{
							Pair info = (Pair)msg.obj;
							// The bitmap is the worker's own copy; if the item changed meanwhile
							// nothing else holds it, so it is recycled here.
							if (mediaSession != null && info.first == currentItem)
							{
								MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(currentItem.item.getMetadata());
								builder.putBitmap("android.media.metadata.ART", (Bitmap)info.second);
								try
								{
									updateMediaMetadata(builder.build(), false);
								} catch (OutOfMemoryError e)
								{
									RouteLog.exception(TAG, "oom updating lockscreen artwork", e);
								}
							} else
								((Bitmap)info.second).recycle();
						}
					}
					break;
					case MSG_RCC_ARTWORK:
					{
						Object[] args = (Object[])msg.obj;
						applyArtworkToRcc((PlaybackItem)args[0], (ArtworkCache.CachedBitmapDrawable)args[1]);
					}
					break;
					case MSG_PLAY_ON_REMOTE:
						playOnRemotePlayer((Pair<Uri, Map<String, String>>)msg.obj);
						break;
					case MSG_SET_PLAY_QUEUE:
						// arg1 1 forces play (TRUE); any other value passes null, which leaves
						// playWhenReady unchanged. arg2 1 schedules a queue save. playQueueFrom
						// sets both, while the startup restore sets neither.
						setPlayQueueInternal((PlayQueue)msg.obj, (msg.arg1 == 1) ? Boolean.TRUE : null, msg.arg2 == 1);
						break;
					case MSG_RATING_CHANGED:
					{
						synchronized (playLock)
						{
							// Also posted after duration changes; metadata is reloaded only if the
							// item is still current.
							if (currentItem == msg.obj)
							{
								setMetadata(currentItem.item.getMetadata());
								updatePlaybackState();
								refreshNotification();
							}
						}
					}
					break;
					case MSG_REMOTE_URI:
					{
						Pair pair = (Pair)msg.obj;

						synchronized (playLock)
						{
							// A URI resolved for an item that has since been replaced is ignored;
							// a null URI becomes a playback error.
							if (currentItem == pair.first)
							{
								if (pair.second == null)
									handlePlaybackError();
								else
									startPlayer((Pair<Uri, Map<String, String>>)pair.second);
							}
						}
					}
					break;
					case MSG_SET_NEXT_ITEM:
					{
						Object[] args = (Object[])msg.obj;
						long startTime = System.currentTimeMillis();
						setNextItem((PlaybackItem)args[0], (Pair<Uri, Map<String, String>>)args[1]);
						RouteLog.log(TAG, "setNextItem took " + (System.currentTimeMillis() - startTime) + "ms");
					}
					break;
					default:
						return false;
				}
			} catch (Exception e)
			{
				RouteLog.exception(TAG, "handleMessage(main) error for what=" + msg.what, e);
				return false;
			}

			return true;
		}
	};

	public Handler.Callback workerCallback = new Handler.Callback()
	{
		// Runs on handlerThread and does the blocking provider, file and artwork work. Shared
		// fields are read under playLock only briefly, and results go back to mainHandler.
		// Exceptions are logged and the message reports false.
		@Override
		public boolean handleMessage(Message msg)
		{
			Context context = getApplicationContext();
			try
			{
				switch (msg.what)
				{
					case WORK_RESTORE_PLAY_QUEUE:
					{
						PlayQueue queue = PlayQueue.load(context);
						if (queue != null)
						{
							queue.attach(context);
							// A restored queue without a current item is deleted so the next start
							// does not try to restore it again.
							if (queue.getCurrentItem() == null)
							{
								RouteLog.error(TAG, "aborting play queue restore as currentItem is null");
								PlayQueue.delete(context);
								break;
							}

							// restoringPosition lets setCurrentItem resume the bookmark; the
							// pending default play is cancelled and any queued set-queue message
							// is replaced by the restored queue.
							restoringPosition = true;
							workerHandler.removeMessages(WORK_PLAY_DEFAULT);
							mainHandler.removeMessages(MSG_SET_PLAY_QUEUE);
							mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SET_PLAY_QUEUE, queue));
						}
					}
					break;
					case WORK_SAVE_PLAY_QUEUE:
					{
						PlayQueue queue;
						synchronized (playLock)
						{
							queue = playQueue;
						}
						// With no queue the saved state is deleted, so clearing the queue also
						// holds across a restart.
						if (queue == null)
							PlayQueue.delete(context);
						else
							queue.save();
					}
					break;
					case WORK_GET_CURRENT_ITEM:
					{
						PlaybackItem item = new PlaybackItem();

						MediaItem2 mediaItem;
						synchronized (playLock)
						{
							// Only the item reference is read under the lock; its speed and
							// position are fetched afterwards, outside it.
							mediaItem = playQueue.getCurrentItem();
							item.item = mediaItem;
						}

						if (mediaItem == null)
							RouteLog.error(TAG, "getCurrentItem returned null");
						else
						{
							item.speed = mediaItem.getSpeed();
							item.position = item.item.getPosition();
						}

						// Only the newest current item is delivered; a null item is sent as well,
						// so the main handler reports the error.
						mainHandler.removeMessages(MSG_SET_CURRENT_ITEM);
						mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SET_CURRENT_ITEM, item));
					}
					break;
					case WORK_LOAD_NOTIFICATION_ARTWORK:
					{
						PlaybackItem item = (PlaybackItem)msg.obj;
						// The load may block; the main handler checks the item is still current
						// before using the result.
						ArtworkCache.CachedBitmapDrawable art = ArtworkCache.peekInstance().loadArtwork(item.item, 0);
						mainHandler.sendMessage(mainHandler.obtainMessage(MSG_NOTIFICATION_ARTWORK, new Object[] { item, art }));
					}
					break;
					case WORK_LOAD_LOCKSCREEN_ARTWORK:
					{
						PlaybackItem item = (PlaybackItem)msg.obj;
						ArtworkCache.CachedBitmapDrawable art = ArtworkCache.peekInstance().loadArtwork(item.item, 1);
						if (art != null)
						{
							Bitmap artwork = null;
							Bitmap source = art.getBitmap();
							try
							{
								// The cached bitmap is copied and the entry handed back with
								// setLoaded(false), so the session gets a bitmap of its own; that
								// copy is what MSG_LOCKSCREEN_ARTWORK recycles when stale.
								artwork = source.copy(source.getConfig(), false);
							} catch (Error e)
							{
								RouteLog.exception(TAG, "bmp copy error", e);
							}
							if (artwork != null)
								mainHandler.sendMessage(mainHandler.obtainMessage(MSG_LOCKSCREEN_ARTWORK, new Pair<>(item, artwork)));
							art.setLoaded(false);
						}
					}
					break;
					case WORK_LOAD_RCC_ARTWORK:
					{
						PlaybackItem item = (PlaybackItem)msg.obj;
						ArtworkCache.CachedBitmapDrawable art = ArtworkCache.peekInstance().loadArtwork(item.item, 1);
						mainHandler.sendMessage(mainHandler.obtainMessage(MSG_RCC_ARTWORK, new Object[] { item, art }));
					}
					break;
					case WORK_POST_NOTIFICATION:
					{
						long start = System.currentTimeMillis();
						// arg1 1, set while playing, posts through startForeground, otherwise as a
						// plain notification; the artwork used for the build is handed back only
						// after posting.
						if (msg.arg1 == 1)
						{
							startForeground(SERVICE_ID, notification);
							RouteLog.log(TAG, "startForeground took " + (System.currentTimeMillis() - start) + "ms");
						} else
						{
							NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.notify(SERVICE_ID, notification);
							RouteLog.log(TAG, "notify took " + (System.currentTimeMillis() - start) + "ms");
						}
						Object art = msg.obj;
						if (art instanceof ArtworkCache.CachedBitmapDrawable)
							((ArtworkCache.CachedBitmapDrawable)art).setLoaded(false);
					}
					break;
					case WORK_GET_PLAYBACK_URI:
					{
						MediaItem2 mediaItem;
						synchronized (playLock)
						{
							mediaItem = playQueue.getCurrentItem();
						}

						if (mediaItem == null)
						{
							RouteLog.error(TAG, "getCurrentItem returned null");
							break;
						}

						// The local URI is preferred; the remote one may need a network lookup,
						// which is why this runs here. The result re-enters playOnRemotePlayer
						// through MSG_PLAY_ON_REMOTE.
						Pair<Uri, Map<String, String>> uri = mediaItem.getLocalUri();
						if (uri == null)
							uri = mediaItem.getRemoteUri();
						if (uri == null)
						{
							RouteLog.log(TAG, "getUri returned null");
							break;
						}

						mainHandler.removeMessages(MSG_PLAY_ON_REMOTE);
						mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PLAY_ON_REMOTE, uri));
					}
					break;
					case WORK_UPDATE_PLAYCOUNT:
					{
						MediaItem2 playedItem = (MediaItem2)msg.obj;
						playedItem.incrementPlayCount();

						Bundle params = new Bundle();
						long duration = playedItem.getDuration();
						// The analytics value is in seconds: 215000 ms gives 215, and an unknown
						// or zero duration gives 0.
						params.putLong(Analytics_ITEM_VALUE, duration > 0 ? duration / 1000 : 0);

						App.logEventWithParams(context, Analytics_PLAYED, params);
					}
					break;
					case WORK_UPDATE_BOOKMARK:
					{
						Pair args = (Pair)msg.obj;
						((MediaItem2)args.first).setPosition((Long)args.second);
					}
					break;
					case WORK_UPDATE_RATING:
					{
						Pair<PlaybackItem, RatingCompat> pair = (Pair<PlaybackItem, RatingCompat>)msg.obj;
						// Rating analytics are logged only when setRating reports a change, and
						// only for a star rating that is set or a heart that is on.
						if (pair.first.item.setRating(pair.second))
						{
							mainHandler.removeMessages(MSG_RATING_CHANGED);
							mainHandler.sendMessage(mainHandler.obtainMessage(MSG_RATING_CHANGED, pair.first));

							try
							{
								RatingCompat rating = pair.second;
								switch (rating.getRatingStyle())
								{
									case RatingCompat.RATING_5_STARS:
										if (rating.isRated())
										{
											Bundle params1 = new Bundle();
											params1.putLong(Analytics_ITEM_VALUE, (long)rating.getStarRating());
											App.logEventWithParams(context, Analytics_RATE, params1);
										}
										break;
									case RatingCompat.RATING_HEART:
										if (rating.hasHeart())
											App.logEvent(context, Analytics_FAVORITE);
										break;
								}
							}catch(Exception e)
							{
								RouteLog.exception(TAG, "answers error", e);
							}
						}
					}
					break;
					case WORK_UPDATE_WIDGETS:
						BaseWidgetProvider.pushWidgetState(context, (BaseWidgetProvider.PlaybackWidgetState)msg.obj);
						break;
					case WORK_GET_REMOTE_URI:
					{
						PlaybackItem item = (PlaybackItem)msg.obj;

						long startTime = System.currentTimeMillis();
						// getRemoteUri may block, hence the timing log; a null result is still
						// delivered so the main handler raises the error.
						Pair<Uri, Map<String, String>> uri = item.item.getRemoteUri();
						RouteLog.log(TAG, "getRemoteUri took " + (System.currentTimeMillis() - startTime) + "ms");

						if (uri == null)
							RouteLog.error(TAG, "getRemoteUri returned null");

						mainHandler.removeMessages(MSG_REMOTE_URI);
						mainHandler.sendMessage(mainHandler.obtainMessage(MSG_REMOTE_URI, new Pair<>(item, uri)));
					}
					break;
					case WORK_PLAY_FROM_MEDIA_ID:
						playFromMediaId((String)msg.obj);
						break;
					case WORK_PLAY_FROM_SEARCH:
						playFromSearch((SearchQuery)msg.obj);
						break;
					case WORK_UPDATE_DURATION:
					{
						Pair<PlaybackItem, Long> args = (Pair<PlaybackItem, Long>)msg.obj;
						// Player durations arrive in microseconds and are stored as milliseconds.
						if (args.first.item.setDuration(args.second / 1000L))
						{
							mainHandler.removeMessages(MSG_RATING_CHANGED);
							mainHandler.sendMessage(mainHandler.obtainMessage(MSG_RATING_CHANGED, args.first));
						}
					}
					break;
					case WORK_UPDATE_SPEED:
					{
						Pair<MediaItem2, Float> info = (Pair<MediaItem2, Float>)msg.obj;
						info.first.setSpeed(info.second);
					}
					break;
					case WORK_GET_NEXT_ITEM:
					{
						PlaybackItem next = new PlaybackItem();

						synchronized (playLock)
						{
							next.item = playQueue.getNextItem();
							// The break inside the synchronized block leaves the switch: that same
							// item is already prepared as the next one, so nothing is reloaded.
							if (nextItem != null && nextItem.item == next.item)
								break;
						}

						if (next.item == null)
						{
							RouteLog.error(TAG, "getNextItem returned null");
							break;
						}

						next.speed = next.item.getSpeed();
						next.position = next.item.getPosition();

						// Any URI, local or remote, is accepted for the gapless item.
						Pair<Uri, Map<String, String>> uri = next.item.getAnyUri();
						if (uri == null)
						{
							RouteLog.error(TAG, "getAnyUri for nextItem returned null");
							break;
						}

						mainHandler.removeMessages(MSG_SET_NEXT_ITEM);
						mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SET_NEXT_ITEM, new Object[] { next, uri }));
					}
					break;
					case WORK_PLAY_DEFAULT:
					{
						synchronized (playLock)
						{
							// Only when no queue exists and none is on its way; then whatever
							// MediaQueries.search returns for a query with no text and no extras
							// is played from its first entry.
							if (playQueue != null || mainHandler.hasMessages(MSG_SET_PLAY_QUEUE))
								break;
						}

						playFromSearch(new SearchQuery(null, null));
					}
					break;
					default:
						return false;
				}
			} catch (Exception e)
			{
				RouteLog.exception(TAG, "handleMessage(back) error for what=" + msg.what, e);
				return false;
			}
			return true;
		}
	};

	/**
	 * Returns the receiver of the first of three scrobbler packages found installed, checked in a
	 * fixed order, or null when none is.
	 */
	public static ComponentName findScrobblerComponent(Context context)
	{
		if (DebugFlags.isPackageInstalled(context, "fm.last.android"))
			return new ComponentName("fm.last.android", "fm.last.android.scrobbler.AndroidMusicIntentReceiver");

		if (DebugFlags.isPackageInstalled(context, "com.adam.aslfms"))
			return new ComponentName("com.adam.aslfms", "com.adam.aslfms.receiver.AndroidMusicReceiver");

		if (DebugFlags.isPackageInstalled(context, "fr.outadev.lastfm.scrobb"))
			return new ComponentName("fr.outadev.lastfm.scrobb", "fr.outadev.lastfm.scrobb.scrobbler.AndroidMusicIntentReceiver");

		return null;
	}

	public static InetAddress getWifiAddress(Context context)
	{
		try
		{
			WifiInfo wifiInfo = getWifiInfo(context);
			if (wifiInfo == null)
				return null;

			int ip = wifiInfo.getIpAddress();
			if (ip == 0)
				return null;

			// WifiInfo packs the IPv4 address into an int with the first octet in the low byte, so
			// 0x0100A8C0 becomes the bytes C0 A8 00 01, that is 192.168.0.1. A zero address
			// returns null.
			byte[] ipByteArray = new byte[] { (byte)(ip & 0xff), (byte)(ip >> 8 & 0xff), (byte)(ip >> 16 & 0xff), (byte)(ip >> 24 & 0xff) };

			return InetAddress.getByAddress(ipByteArray);
		} catch (Exception ex)
		{
			RouteLog.exception(TAG, "getWifiAddress", ex);
			return null;
		}
	}

	public static WifiInfo getWifiInfo(Context context)
	{
		try
		{
			return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		} catch (Exception e)
		{
			RouteLog.exception(TAG, "getWifiInfo", e);
			return null;
		}
	}

	/**
	 * Returns the foreground flag of the first running service entry with this class name, and
	 * false when the service is not running.
	 */
	public static boolean isServiceForeground(Context context, Class<?> serviceClass)
	{
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(info.service.getClassName()))
				return info.foreground;
		}
		return false;
	}

	public void setPlayQueue(PlayQueue queue, boolean play)
	{
		// The boolean autoboxes to a non-null Boolean, so playWhenReady is always overwritten, and
		// the new queue is saved.
		setPlayQueueInternal(queue, play, true);
	}

	public final void setPlayState(PlayState playState)
	{
		setPlayState(playState, false);
	}

	/**
	 * Every state change goes through here, and everything that mirrors the state is refreshed
	 * from it. With allowDuplicates false a repeated state is only logged; true, used for remote
	 * Playing statuses, reruns all updates but skips the scrobbler broadcast.
	 */
	public final void setPlayState(PlayState newState, boolean allowDuplicates)
	{
		long lockStartTime = System.currentTimeMillis();
		synchronized (playLock)
		{
			long lockElapsed = System.currentTimeMillis() - lockStartTime;
			if (lockElapsed > 5)
				RouteLog.log(TAG, "setPlayState lockTime=" + lockElapsed + "ms");
			long startTime = System.currentTimeMillis();

			if (playState == newState && !allowDuplicates)
				RouteLog.log(TAG, "PlayState already set to: " + playState);
			else
			{
				PlayState oldState = playState;
				playState = newState;

				RouteLog.log(TAG, "PlayState changed " + oldState + " -> " + playState);
				// None is the fully stopped state: besides clearing the play targets it forgets
				// the current and next items and any deferred lockscreen artwork.
				boolean wasStopped = (playState == PlayState.None);
				if (wasStopped ||
						(playState == PlayState.Stopped) || 
						(playState == PlayState.Error))
				{
					playWhenReady = false;
					playPending = false;

					if (wasStopped)
					{
						lockArtworkNeeded = false;
						nextItem = null;
						currentItem = null;	
					}
				}

				long updateAudioTime = System.currentTimeMillis();
				updateWakeLocks();
				RouteLog.log(TAG, "setPlayState updateAudioFocus took " + (System.currentTimeMillis() - updateAudioTime) + "ms");

				updateAudioTime = System.currentTimeMillis();
				PlaybackStateCompat playbackState = buildPlaybackState();

				pushPlaybackState(playbackState);
				RouteLog.log(TAG, "setPlayState PS took " + (System.currentTimeMillis() - updateAudioTime) + "ms");
				startTime = System.currentTimeMillis();

				// update remote control client state (only used below 21)
				if (remoteControlClient != null)
				{
					// when buffering, add a slight delay before updating
					mainHandler.removeMessages(MSG_UPDATE_REMOTE_CONTROL);
					// The pending message is removed first, so a buffering state that is replaced
					// within 200 ms never reaches the RemoteControlClient.
					if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING)
						mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_UPDATE_REMOTE_CONTROL, playbackState), 200);
					else
						updateRemoteControl(playbackState);
				}
				RouteLog.log(TAG, "setPlayState PS RC took " + (System.currentTimeMillis() - startTime) + "ms");

				boolean isPlaying = isPlaying();
				// The foreground state is revisited when the playing flag flips or the state
				// becomes None. Leaving playback calls stopForeground(false), which keeps the
				// notification; refreshNotification then rebuilds or removes it.
				if (foregroundActive != isPlaying || wasStopped)
				{
					if (foregroundActive && !isPlaying && !wasStopped)
						stopForeground(false);

					foregroundActive = isPlaying;
					refreshNotification();
				}

				if (!allowDuplicates)
					notifyLastFm(oldState);

				// Paused and Stopped bookmark the position and schedule the delayed queue save.
				if ((playState == PlayState.Paused) || (playState == PlayState.Stopped))
				{
					saveCurrentItemPosition();
					scheduleStateUpdate();
				} else if (playState == PlayState.Playing)
					retryCount = 0; // reset retry count on any successful playback
			}

			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > 5)
				RouteLog.log(TAG, "setPlayState took " + elapsed + "ms");
		}
	}

	/**
	 * Converts a session state for the RemoteControlClient used below API 21: the state through
	 * COMPAT_STATES and RCC_STATES, the actions through COMPAT_ACTIONS and RCC_ACTIONS. STATE_NONE
	 * is never forwarded.
	 */
	public final void updateRemoteControl(PlaybackStateCompat playbackState)
	{
		int state = playbackState.getState();
		if (state == PlaybackStateCompat.STATE_NONE)
			return;

		int convertedState = -1;
		for (int i = 0; i < COMPAT_STATES.length; ++i)
		{
			if (COMPAT_STATES[i] == state)
			{
				convertedState = RCC_STATES[i];
				break;
			}
		}

		if (convertedState == -1)
		{
			RouteLog.error(TAG, "setPlaybackStateOnRemoteControlClient could map rccState: " + playbackState);
			return;
		}

		int transportFlags = 0;
		// API 18 and above also get position and speed and advertise position updates; older
		// versions get the state only.
		if (Build.VERSION.SDK_INT >= 18)
		{
			remoteControlClient.setPlaybackState(
					convertedState,
					playbackState.getPosition(), 
					playbackState.getPlaybackSpeed());

			transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
		} else
			remoteControlClient.setPlaybackState(convertedState);

		// convert actions
		long actions = playbackState.getActions();
		for (int i = 0; i < COMPAT_ACTIONS.length; ++i)
		{
			if ((COMPAT_ACTIONS[i] & actions) != 0)
				transportFlags |= RCC_ACTIONS[i];
		}
		remoteControlClient.setTransportControlFlags(transportFlags);
	}

	// returns true when the notification should be removed
	public final boolean takeNotificationUpdate()
	{
		// The notification is kept only when no removal is pending, the state is not Error and
		// playback is wanted or paused. A removal clears the pending flag, so one CLEAR removes
		// one notification.
		synchronized (playLock)
		{
			boolean keepNotification = (!notificationUpdatePending &&
					playState != PlayState.Error &&
					(isPlaying() || playState == PlayState.Paused));
			if (!keepNotification)
			{
				notificationUpdatePending = false;
				return true;
			}
			return false;
		}
	}

	public final void refreshNotification()
	{
		updateNotification(false, null);
	}

	/**
	 * Needs currentItem and player to be non-null. Skip silence is on only when the metadata
	 * supports it and the setting is on; speed comes from currentItem.speed with pitch fixed at
	 * 1.0. Returns false when the player already has those parameters.
	 */
	public final boolean syncPlaybackParams()
	{
		synchronized (playLock)
		{
			MediaMetadataCompat metadata = currentItem.item.getMetadata();
			boolean enableSkipSilence = MetadataUtils.supportsSkipSilence(metadata) && SettingsUtils.isSkipSilence(getApplicationContext());

			player.setSkipSilenceEnabled(enableSkipSilence);

			if (playbackParams.speed != currentItem.speed)
				playbackParams = new PlaybackParameters(currentItem.speed, 1.0f);

			PlaybackParameters p = player.getPlaybackParameters();
			if (p != null && p.equals(playbackParams))
				return false;

			player.setPlaybackParameters(playbackParams);
		}
		return true;
	}

	/**
	 * Rebuilds and posts the notification, or removes it when takeNotificationUpdate says so.
	 * Artwork is the passed-in art, else the cached copy; when the item has artwork that is not
	 * cached, the build waits for the worker's load, which comes back through
	 * MSG_NOTIFICATION_ARTWORK with artworkLoaded true. Posting itself runs on the worker.
	 */
	public final void updateNotification(boolean artworkLoaded, ArtworkCache.CachedBitmapDrawable art)
	{
		BitmapDrawable drawable = art;
		synchronized (playLock)
		{
			Context context = getApplicationContext();
			boolean removeNotification = takeNotificationUpdate();
			if (!removeNotification)
			{
				System.currentTimeMillis();
				boolean hasArtwork = ArtworkCache.peekInstance().hasArtwork(currentItem.item);
				if (art == null && hasArtwork && !artworkLoaded)
				{
					long start = System.currentTimeMillis();
					drawable = ArtworkCache.peekInstance().getCachedArtwork(currentItem.item, 0);
					RouteLog.log(TAG, "getCachedArtwork took " + (System.currentTimeMillis() - start) + "ms");
					if (drawable == null)
					{
						// load the artwork in the background, the notification is updated afterwards
						workerHandler.removeMessages(WORK_LOAD_NOTIFICATION_ARTWORK);
						workerHandler.sendMessage(workerHandler.obtainMessage(WORK_LOAD_NOTIFICATION_ARTWORK, currentItem));
						return;
					}
				}

				// Below API 24 the builder and its intents are reused; from 24 every update starts
				// a new builder, since the actions below are added with addAction each time.
				if (notificationBuilder == null || Build.VERSION.SDK_INT >= 24)
				{
					notificationBuilder = new Notification.Builder(context);
					notificationBuilder.setOnlyAlertOnce(true);
					notificationBuilder.setSmallIcon(NOTIFICATION_ICON);
					int sdk = Build.VERSION.SDK_INT;
					if (sdk >= 17)
						notificationBuilder.setShowWhen(false);
					if (sdk >= 21)
					{
						notificationBuilder.setCategory("transport");
						notificationBuilder.setVisibility(1);
					}
					if (sdk >= 26)
						notificationBuilder.setChannelId(CHANNEL_ID);

					Intent launchIntent = new Intent(context, AudioPlayerService.class);
					launchIntent.setAction(LAUNCH_ACTION);
					notificationBuilder.setContentIntent(PendingIntent.getService(context, 0, launchIntent, 0));

					Intent clearIntent = new Intent(context, AudioPlayerService.class);
					clearIntent.setAction(CLEAR_ACTION);
					notificationBuilder.setDeleteIntent(PendingIntent.getService(context, 0, clearIntent, 0));
				}

				boolean isPlaying = isPlaying();
				notificationBuilder.setOngoing(isPlaying);

				MediaMetadataCompat metadata = currentItem.item.getMetadata();
				String title = metadata.getString("android.media.metadata.TITLE");
				String artist = metadata.getString("android.media.metadata.ARTIST");
				String album = metadata.getString("android.media.metadata.ALBUM");
				String artistText = TextUtils.isEmpty(artist) ? context.getString(R.string.unknown_artist) : artist;
				int sdk = Build.VERSION.SDK_INT;
				// Below 24 an empty album shows a placeholder; from 24 the subtext is left as the
				// raw value.
				String albumText = sdk < 24 && TextUtils.isEmpty(album) ? context.getString(R.string.unknown_album) : album;

				Bitmap bitmap = (drawable != null) ? drawable.getBitmap() : null;

				if (sdk >= 24)
				{
					Notification.MediaStyle style = new Notification.MediaStyle();
					style.setMediaSession((MediaSession.Token)mediaSession.getSessionToken().getToken());
					notificationBuilder.setStyle(style);
					notificationBuilder.setContentTitle(title);
					notificationBuilder.setContentText(artistText);
					notificationBuilder.setSubText(albumText);

					Icon icon = null;
					if (bitmap != null)
						icon = Icon.createWithBitmap(bitmap);
					// Without artwork the default image is used up to API 32; above that no large
					// icon is set.
					Icon largeIcon = (icon == null && sdk <= 32)
							? Icon.createWithResource(context, R.drawable.default_album_artwork_2x) : icon;
					notificationBuilder.setLargeIcon(largeIcon);

					LinkedHashMap<String, AbstractMap.SimpleEntry<Integer, String>> actions = new LinkedHashMap<>();

					// Each index records a button's position for the compact view. Example: with
					// both skips available, previous is 0, play/pause 1 and next 2; without
					// previous, play/pause is 0 and next 1. Favorite always comes last and is
					// never in the compact view.
					int previousIndex = -1;
					if (playQueue.canSkipPrevious())
					{
						previousIndex = actions.size();
						actions.put(PREVIOUS_ACTION, new AbstractMap.SimpleEntry<>(R.drawable.notify_previous, "Previous"));
					}

					int playPauseIndex = actions.size();
					if (isPlaying)
						actions.put(PAUSE_ACTION, new AbstractMap.SimpleEntry<>(R.drawable.notify_pause, "Pause"));
					else
						actions.put(PLAY_ACTION, new AbstractMap.SimpleEntry<>(R.drawable.notify_play, "Play"));

					int nextIndex = -1;
					if (playQueue.canSkipNext())
					{
						nextIndex = actions.size();
						actions.put(NEXT_ACTION, new AbstractMap.SimpleEntry<>(R.drawable.notify_next, "Next"));
					}

					Boolean favorite = getFavoriteState();
					if (favorite != null)
						actions.put(TOGGLE_FAVORITE_ACTION, new AbstractMap.SimpleEntry<>(favorite.booleanValue()
								? R.drawable.notify_favorite : R.drawable.notify_favorite_border, "Favorite"));

					for (String action : actions.keySet())
					{
						AbstractMap.SimpleEntry<Integer, String> entry = actions.get(action);
						int iconRes = entry.getKey();
						String label = entry.getValue();
						Intent intent = new Intent(context, AudioPlayerService.class);
						intent.setAction(action);
						PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
						notificationBuilder.addAction(new Notification.Action.Builder(iconRes, label, pendingIntent).build());
					}

					// All three buttons when both skips exist; play/pause alone when there is no
					// next; otherwise play/pause and next. With a previous but no next, only
					// play/pause is shown.
					if (previousIndex != -1 && nextIndex != -1)
						style.setShowActionsInCompactView(previousIndex, playPauseIndex, nextIndex);
					else if (nextIndex == -1)
						style.setShowActionsInCompactView(playPauseIndex);
					else
						style.setShowActionsInCompactView(playPauseIndex, nextIndex);

					notification = notificationBuilder.build();
				} else
				{
					// Below 24 the content is custom RemoteViews, created fresh and bound with the
					// same texts and bitmap.
					notification = notificationBuilder.build();
					notification.contentView = createRemoteViews(R.layout.notification_player);
					notification.bigContentView = createRemoteViews(R.layout.notification_player_big);
					bindRemoteViews(notification.contentView, R.layout.notification_player, bitmap, title, artistText, albumText);
					bindRemoteViews(notification.bigContentView, R.layout.notification_player_big, bitmap, title, artistText, albumText);
				}

				// arg1 tells the worker whether to use startForeground; the drawable travels along
				// so the worker hands it back after posting.
				workerHandler.sendMessage(workerHandler.obtainMessage(WORK_POST_NOTIFICATION, isPlaying ? 1 : 0, 0, drawable));
				return;
			}

			if (art != null)
				art.setLoaded(false);
			// Removal path: any passed artwork is handed back, the notification is removed with
			// the foreground state, and the builder is dropped.
			stopForeground(true);
			notificationBuilder = null;
		}
	}

	/**
	 * Shown only while one of the app's activities is current.
	 */
	public final void showToast(int resId)
	{
		App app = (App)getApplication();
		if (app.getCurrentActivityClass() == null)
			return;

		Context context = getApplicationContext();

		// prevent toast from getting stuck on screen
		if (toast != null)
			toast.cancel();

		toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Wires the previous and next buttons to this service; the clear button exists only in the big
	 * layout, and play/pause is bound later in bindRemoteViews because it depends on the state.
	 */
	public final RemoteViews createRemoteViews(int layoutId)
	{
		Context context = getApplicationContext();
		RemoteViews views = new RemoteViews(getPackageName(), layoutId);

		Intent previousIntent = new Intent(context, AudioPlayerService.class);
		previousIntent.setAction(PREVIOUS_ACTION);
		views.setOnClickPendingIntent(R.id.previous, PendingIntent.getService(context, 0, previousIntent, 0));

		Intent nextIntent = new Intent(context, AudioPlayerService.class);
		nextIntent.setAction(NEXT_ACTION);
		views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, nextIntent, 0));

		if (layoutId == R.layout.notification_player_big)
		{
			Intent clearIntent = new Intent(context, AudioPlayerService.class);
			clearIntent.setAction(CLEAR_ACTION);
			views.setOnClickPendingIntent(R.id.clear, PendingIntent.getService(context, 0, clearIntent, 0));
		}
		return views;
	}

	/**
	 * Cast routes get the app id plus relaunch, logging and stop-on-end options; other routes
	 * start a session with no extras. When the session starts, the current item plays if playback
	 * is still wanted.
	 */
	public final void startCastSession()
	{
		Bundle bundle = null;
		if (castActive)
		{
			bundle = new Bundle();
			bundle.putString("com.google.android.gms.cast.EXTRA_CAST_APPLICATION_ID", CAST_APPLICATION_ID);
			bundle.putBoolean("com.google.android.gms.cast.EXTRA_CAST_RELAUNCH_APPLICATION", true);
			bundle.putBoolean("com.google.android.gms.cast.EXTRA_DEBUG_LOGGING_ENABLED", true);
			bundle.putBoolean("com.google.android.gms.cast.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS", true);
		}

		remotePlayer.startSession(bundle, new RemotePlaybackClient.SessionActionCallback()
		{
			@Override
			public void onResult(Bundle extras, String sessionId, MediaSessionStatus sessionStatus)
			{
				RouteLog.log(TAG, "START SESSION onResult sessionId=" + sessionId);
				synchronized (playLock)
				{
					if (playWhenReady)
						playCurrentItem();
				}
			}
		});
	}

	/**
	 * True when any control filter of the current route accepts the scheme; playOnRemotePlayer
	 * uses this to decide whether the device can fetch a URI itself.
	 */
	public final boolean hasSchemeFilter(String scheme)
	{
		for (IntentFilter filter : remoteRoute.getControlFilters())
		{
			if (filter.hasDataScheme(scheme))
				return true;
		}
		return false;
	}

	/**
	 * Pushes the current item's metadata to the session, widgets, RemoteControlClient and
	 * notification. When not on a wearable and the screen is off or unlocked, only
	 * lockArtworkNeeded is set and ACTION_SCREEN_ON loads the art later; otherwise the cached art
	 * is copied into the metadata now, or the worker is asked to load it.
	 */
	public final void updateMetadataFromItem()
	{
		Context context = getApplicationContext();

		synchronized (playLock)
		{
			MediaMetadataCompat newMetadata = currentItem.item.getMetadata();
			if (mediaSession != null)
			{
				boolean hasArtwork = ArtworkCache.peekInstance().hasArtwork(currentItem.item);
				if (!isWearable && 
						(!DebugFlags.isScreenOn(context) || !DebugFlags.isKeyguardLocked(context)))
					lockArtworkNeeded = hasArtwork;
				else
				{
					lockArtworkNeeded = false;
					if (hasArtwork)
					{
						ArtworkCache.CachedBitmapDrawable art = ArtworkCache.peekInstance().getCachedArtwork(currentItem.item, 1);
						if (art != null)
						{
							Bitmap source = art.getBitmap();
							Bitmap artwork;

							try
							{
								artwork = source.copy(source.getConfig(), false);
							} catch (Error e)
							{
								RouteLog.warning(TAG, "bmp copy error", e);
								artwork = null;
							}

							if (artwork != null)
							{
								MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(newMetadata);
								builder.putBitmap("android.media.metadata.ART", artwork);
								newMetadata = builder.build();
							}

							art.setLoaded(false);
						} else
						{
							workerHandler.removeMessages(WORK_LOAD_LOCKSCREEN_ARTWORK);
							workerHandler.sendMessage(workerHandler.obtainMessage(WORK_LOAD_LOCKSCREEN_ARTWORK, currentItem));
						}
					}
				}
			}

			setMetadata(newMetadata);
			if (remoteControlClient != null)
				writeRemoteMetadata(currentItem);

			refreshNotification();
		}
	}

	public MediaItem2 getCurrentMediaItem()
	{
		synchronized (playLock)
		{
			return (currentItem != null) ? currentItem.item : null;
		}
	}

	/**
	 * Wake lock, and wifi lock when one exists, are held in Preparing, Buffering and Playing and
	 * released in None, Ready, Paused, Stopped and Error. Audio focus is requested only when
	 * Playing locally, and the early return keeps Playing away from the abandon and release steps.
	 */
	public final void updateWakeLocks()
	{
		synchronized (playLock)
		{
			if (playState == PlayState.Preparing || 
					playState == PlayState.Buffering || 
					playState == PlayState.Playing)
			{
				if (!wakeLock.isHeld())
					wakeLock.acquire();
				if (wifiLock != null && !wifiLock.isHeld())
					wifiLock.acquire();
			}

			if (playState == PlayState.Playing)
			{
				// audio focus is only needed for local playback
				if (remotePlayer == null)
					requestAudioFocus();
				return;
			}

			// Paused gives up focus only on API 21 and above; below that it is kept while paused.
			if (playState == PlayState.Stopped || 
					(Build.VERSION.SDK_INT >= 21 &&
					 playState == PlayState.Paused) ||
					playState == PlayState.Error ||
					playState == PlayState.None)
				abandonAudioFocus();

			// Focus still held when a remote player takes over is given up.
			if (focusHeld && remotePlayer != null)
				abandonAudioFocus();

			if (playState == PlayState.None ||
					playState == PlayState.Ready ||
					playState == PlayState.Paused ||
					playState == PlayState.Stopped || 
					playState == PlayState.Error)
			{
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
				if (wakeLock.isHeld())
					wakeLock.release();
			}
		}
	}

	/**
	 * Position in milliseconds: a pending resumePosition (seek target or restore point) wins;
	 * remote playback uses the progress clock set from status updates; local asks the player; 0
	 * when there is nothing to ask.
	 */
	public final long getCurrentPosition()
	{
		long lockStartTime = System.currentTimeMillis();
		synchronized (playLock)
		{
			long lockElapsed = System.currentTimeMillis() - lockStartTime;
			if (lockElapsed > 5)
				RouteLog.log(TAG, "getCurrentPosition lockTime=" + lockElapsed + "ms");

			if (resumePosition != -1)
				return resumePosition;

			if (remotePlayer != null)
			{
				if (progressStartTime == -1)
					return 0;
				long now = (progressPauseTime != -1) ? progressPauseTime : System.currentTimeMillis();
				return now - progressStartTime;
			}

			if (player == null)
				return 0;

			return player.getCurrentPosition();
		}
	}

	/**
	 * Fills a notification layout: artwork or the small icon, the three texts, skip button
	 * visibility and the play/pause button with its matching intent.
	 */
	public final void bindRemoteViews(RemoteViews views, int layoutId, Bitmap bitmap, String title, String artist, String album)
	{
		Context context = getApplicationContext();
		if (bitmap != null)
			views.setImageViewBitmap(R.id.icon, bitmap);
		else
			views.setImageViewResource(R.id.icon, NOTIFICATION_ICON);

		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.artist, artist);
		views.setTextViewText(R.id.album, album);

		if (layoutId == R.layout.notification_player_big)
		{
			// The two layouts use different visibility values for unavailable skip buttons.
			views.setViewVisibility(R.id.previous, playQueue.canSkipPrevious() ? 0 : 4);
			views.setViewVisibility(R.id.next, playQueue.canSkipNext() ? 0 : 4);
		} else
		{
			views.setViewVisibility(R.id.previous, playQueue.canSkipPrevious() ? 0 : 8);
			views.setViewVisibility(R.id.next, playQueue.canSkipNext() ? 0 : 8);
		}

		Intent intent = new Intent(context, AudioPlayerService.class);
		if (isPlaying())
		{
			views.setImageViewResource(R.id.play_pause, R.drawable.notify_pause);
			intent.setAction(PAUSE_ACTION);
		} else
		{
			views.setImageViewResource(R.id.play_pause, R.drawable.notify_play);
			intent.setAction(PLAY_ACTION);
		}
		views.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(context, 0, intent, 0));
	}

	/**
	 * The local player's duration when known, otherwise the metadata duration, and 0 with no
	 * current item.
	 */
	public final long getDuration()
	{
		synchronized (playLock)
		{
			if (remotePlayer == null && player != null)
			{
				long dur = player.getDuration();
				if (dur != TIME_UNSET)
					return dur;
			}

			long duration = (currentItem != null) ? currentItem.item.getMetadata().getLong("android.media.metadata.DURATION") : 0;
			return duration;
		}
	}

	/**
	 * The target state, not what the player is doing: true from the moment play is asked for
	 * (playPending) until a pause, including while buffering or before any player exists.
	 */
	public final boolean isPlaying()
	{
		return (playWhenReady || playPending);
	}

	/**
	 * Builds the session state. A position is reported except in None and Error (-1) and in
	 * Stopped, where only a pending resumePosition is reported. Speed is non-zero only when
	 * Playing.
	 */
	public final PlaybackStateCompat buildPlaybackState()
	{
		synchronized (playLock)
		{
			PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
			long position = getCurrentPosition();

			switch (playState)
			{
				case None:
					builder.setState(PlaybackStateCompat.STATE_NONE, -1, 0.f);
					break;
				case Preparing:
					builder.setState(PlaybackStateCompat.STATE_BUFFERING, position, 0.f);
					break;
				case Buffering:
					builder.setState(PlaybackStateCompat.STATE_BUFFERING, position, 0.f);
					break;
				case Ready:
					builder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0.f);
					break;
				case Playing:
					builder.setState(PlaybackStateCompat.STATE_PLAYING, position, playbackParams.speed);
					break;
				case Paused:
					builder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0.f);
					break;
				case Stopped:
					long updatePosition = (resumePosition != -1) ? resumePosition : -1;
					builder.setState(PlaybackStateCompat.STATE_STOPPED, updatePosition, 0.f);
					break;
				case Error:
					builder.setState(PlaybackStateCompat.STATE_ERROR, -1, 0.f);
					break;
				default:
					throw new IllegalStateException("unhandled state: " + playState);
			}

			// pause, play, set rating, play/pause and play from search
			long actions = 2694;

			// With a next item, the base 2694 is replaced by 2726 (2694 plus 32); that value is
			// assigned rather than ORed, so it has to stay before the previous-skip bit is added.
			// Seeking is added below only for items with a positive duration.
			if (playQueue != null)
			{
				// adds skip to next
				if (playQueue.canSkipNext())
					actions = 2726;

				// skip to previous
				if (playQueue.canSkipPrevious())
					actions |= 0x10;
			}

			// seek to
			builder.setActions(currentItem != null && currentItem.item.getMetadata().getLong("android.media.metadata.DURATION") > 0 ? actions | 0x100 : actions);

			if (playQueue != null)
			{
				// Podcast tracks get the replay and forward buttons, handled by onCustomAction.
				if (currentItem != null && currentItem.item instanceof NGPodcastStore.PodcastTrack)
				{
					builder.addCustomAction(Replay10, "Replay 10s", R.drawable.ic_replay_10_black_36dp);
					builder.addCustomAction(Forward30, "Forward 30s", R.drawable.ic_forward_30_black_36dp);
				}

				Boolean favorite = getFavoriteState();
				if (favorite != null)
					builder.addCustomAction(ToggleFavorite, "Favorite", favorite.booleanValue() ? R.drawable.ic_favorite_white_36dp : R.drawable.ic_favorite_border_white_36dp);

				if (playQueue.supportsShuffle())
					builder.addCustomAction(ToggleShuffle, "Shuffle", playQueue.isShuffleEnabled() ? R.drawable.ic_shuffle_circle_white_36dp : R.drawable.ic_shuffle_white_36dp);
			}

			Bundle extras = new Bundle();
			// Lets session clients read the current speed and whether skip silence is on.
			extras.putFloat(Speed, playbackParams.speed);
			extras.putBoolean(SkipSilence, player != null && player.getSkipSilenceEnabled());
			builder.setExtras(extras);

			return builder.build();
		}
	}

	/**
	 * Builds the player source for an item: proxied formats go to DTMediaSource, everything else
	 * to a progressive source reading through the default factory, an HTTP factory carrying the
	 * item's headers, or the cache in front of it.
	 */
	public final MediaSource createMediaSource(Context context, MediaItem2 item, Pair<Uri, Map<String, String>> uri)
	{
		// some formats (e.g. wma/dts) are not supported by the player and are proxied

		MediaMetadataCompat metadata = item.getMetadata();

		NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.Unknown;
		if (metadata.containsKey("android.media.metadata.CODEC_AUDIO"))
		{
			long codecVal = metadata.getLong("android.media.metadata.CODEC_AUDIO");
			// The codec is stored in the metadata as an index into AudioCodec.values().
			codec = NGMediaStore.AudioCodec.values()[(int)codecVal];
		}

		String mimeType = item.getMimeType();

		String title = metadata.getString("android.media.metadata.TITLE");
		String artist = metadata.getString("android.media.metadata.ARTIST");
		RouteLog.log(TAG, String.format("title=[%s] artist=[%s] mimeType=%s audioCodec=%s",
				(title != null) ? title : "",
				(artist != null) ? artist : "",
				mimeType,
				codec));

		boolean isStreaming;
		MediaSource mediaSource;
		// Listed mime types and DTS audio go to DTMediaSource with the raw URI and headers.
		if (proxyMimeTypes.contains(mimeType) || codec == NGMediaStore.AudioCodec.Dts)
			mediaSource = new DTMediaSource(context, uri.first, uri.second);
		else
		{
			// prepare media source, add to cache if it is HTTP
			DataSource.Factory factory;
			// Both http and https match this prefix.
			isStreaming = uri.first.getScheme().startsWith("http");
			if (!isStreaming)
				factory = upstreamFactory;
			else
				factory = new HeaderDataSourceFactory(this, item, uri);

			// 5 MiB is 5242880 bytes; with a 4 MB setting (4194304 bytes) streams bypass the
			// cache.
			final long cacheThreshold = 5 * 1024 * 1024;
			if (isStreaming && simpleCache != null && cacheEvictor.getMaxBytes() >= cacheThreshold)
				factory = new CacheDataSourceFactory(simpleCache, factory);

			DefaultExtractorsFactory sourceFactory = new DefaultExtractorsFactory();
			sourceFactory.setMp3ExtractorFlags(1);

			// The cache key is the item id, so cached data is found by item rather than by URL.
			mediaSource = new ProgressiveMediaSource.Factory(factory, sourceFactory)
				.setCustomCacheKey(item.getId())
				.createMediaSource(uri.first);
		}

		return mediaSource;
	}

	public PlayQueue getPlayQueue()
	{
		synchronized (playLock)
		{
			return playQueue;
		}
	}

	/**
	 * Queues the play-count increment and analytics for the current item on the worker.
	 */
	public final void incrementCurrentItemPlayCount()
	{
		synchronized (playLock)
		{
			if (currentItem == null)
			{
				RouteLog.log(TAG, "incrementCurrentItemPlayCount: current item is null");
				return;
			}

			workerHandler.removeMessages(WORK_UPDATE_PLAYCOUNT);
			workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_PLAYCOUNT, currentItem.item));
		}
	}

	/**
	 * null when there is no item, no rating or another rating style; a 5-star rating counts as
	 * favorite only at exactly 5.
	 */
	public final Boolean getFavoriteState()
	{
		synchronized (playLock)
		{
			if (currentItem == null)
				return null;

			RatingCompat rating = currentItem.item.getMetadata().getRating(METADATA_KEY_USER_RATING);
			if (rating == null)
				return null;

			switch (rating.getRatingStyle())
			{
				case RatingCompat.RATING_5_STARS:
					return (rating.getStarRating() == 5);
				case RatingCompat.RATING_HEART:
					return rating.hasHeart();
			}

			return null;
		}
	}

	/**
	 * Cancels pending gapless work and any earlier current-item load before asking for a new one,
	 * so results for an older item are not applied after the switch.
	 */
	public final void requestCurrentItemLoad()
	{
		mainHandler.removeMessages(MSG_SET_NEXT_ITEM);
		workerHandler.removeMessages(WORK_GET_NEXT_ITEM);
		workerHandler.removeMessages(WORK_GET_CURRENT_ITEM);
		workerHandler.sendEmptyMessage(WORK_GET_CURRENT_ITEM);
	}

	/**
	 * Schedules the gapless next-item load one minute before the end. Example: duration 240000 at
	 * position 30000 leaves 210000, so the load runs in 150000 ms; 40000 remaining loads at once;
	 * under 5000 remaining nothing is scheduled.
	 */
	public final void scheduleNextItemLoad()
	{
		if (!SettingsUtils.isGaplessPlayback(getApplicationContext()))
			return;

		synchronized (playLock)
		{
			if (nextItem != null)
				return;

			long duration = player.getDuration();
			if (duration == TIME_UNSET)
				return;

			long remainingTime = duration - player.getCurrentPosition();
			if (remainingTime < 5000)
				return;

			// load the next item one minute before the end of the current one
			final long delay = 60 * 1000;
			if (remainingTime > delay)
				remainingTime -= delay;
			else
				remainingTime = 0;

			RouteLog.log(TAG, "loading nextItem in " + remainingTime + "ms");
			workerHandler.removeMessages(WORK_GET_NEXT_ITEM);
			workerHandler.sendEmptyMessageDelayed(WORK_GET_NEXT_ITEM, remainingTime);
		}
	}

	/**
	 * Broadcasts scrobbler intents when the setting is on: metachanged for a new item id,
	 * playstatechanged on entering Playing or going from Playing to Paused, and playbackcomplete
	 * from Playing to Stopped or None, followed by a playstatechanged with the same extras.
	 */
	public final void notifyLastFm(PlayState oldState)
	{
		Context context = getApplicationContext();

		if (!SettingsUtils.isLastFmScrobble(context))
			return;

		Intent i = null;
		if (currentItem != null && !currentItem.item.getId().equals(lastMetadataId))
		{
			i = new Intent("com.android.music.metachanged");
			lastMetadataId = currentItem.item.getId();
		} else if (oldState == PlayState.Playing)
		{
			if (playState == PlayState.Paused)
				i = new Intent("com.android.music.playstatechanged");
			else
			{
				if (playState == PlayState.Stopped || playState == PlayState.None)
				{
					i = new Intent("com.android.music.playbackcomplete");
					lastMetadataId = null;
				}
			}
		} else if (playState == PlayState.Playing)
			i = new Intent("com.android.music.playstatechanged");

		if (i != null)
		{
			// A null current item still sends the intent, only without track extras.
			if (lastFmComponent == null || !DebugFlags.isPackageInstalled(context, lastFmComponent.getPackageName()))
				lastFmComponent = findScrobblerComponent(context);
			if (lastFmComponent != null)
			{
				RouteLog.log(TAG, "Notify Last.fm: " + i.getAction());
				if (currentItem != null)
				{
					MediaMetadataCompat metadata = currentItem.item.getMetadata();

					String title = metadata.getString("android.media.metadata.TITLE");
					String artist = metadata.getString("android.media.metadata.ARTIST");
					String album = metadata.getString("android.media.metadata.ALBUM");
					long duration = metadata.getLong("android.media.metadata.DURATION");

					i.putExtra("artist", artist);
					i.putExtra("album", album);
					i.putExtra("track", title);
					i.putExtra("duration", duration);
				}

				i.putExtra("playing", playState == PlayState.Playing);
				i.setComponent(lastFmComponent);
				sendBroadcast(i);
				if ("com.android.music.playbackcomplete".equals(i.getAction()))
				{
					i.setAction("com.android.music.playstatechanged");
					sendBroadcast(i);
				}
			}
		}
	}

	/**
	 * Media ids carry a category hierarchy and an item id. Radio and podcasts build their own
	 * queues; folders, songs and the other categories resolve a list of ids and start at the
	 * item's index, or at 0 when it is not in the list. Example: an album with ids 5, 7, 9 and
	 * item 7 starts at index 1.
	 */
	public void playFromMediaId(String mediaId)
	{
		Context context = getApplicationContext();

		String[] ids = MediaIdUtils.getHierarchy(mediaId);
		String mediaIdStr = MediaIdUtils.extractMediaId(mediaId);
		if (ids == null || ids.length == 0 || mediaIdStr == null)
		{
			RouteLog.error(TAG, "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
			return;
		}

		if (RADIO_ROOT.equals(ids[0]))
		{
			playQueueFrom(new RadioTimeHelper.RadioPlayQueue(mediaIdStr));
			return;
		}

		if (PODCASTS_ROOT.equals(ids[0]))
		{
			playQueueFrom(new ArrayPlayQueue(Arrays.asList(Long.valueOf(mediaIdStr)), 0, NGPodcastStore.Domain.class));
			return;
		}

		ArrayList<Long> mediaIds = null;
		if (FOLDERS_ROOT.equals(ids[0]))
		{
			String[] selectionArgs;
			String where;
			// A folder id in the hierarchy selects that folder; without one, items that have no
			// folder are played.
			if (ids.length == 2)
			{
				selectionArgs = new String[] { ids[1] };
				where = "FolderId=?";
			} else
			{
				where = "FolderId IS NULL";
				selectionArgs = null;
			}

			mediaIds = EpisodeQuery.queryIds(
					context,
					NGMediaStore.Media.CONTENT_URI,
					"_id",
					where,
					selectionArgs,
					NGMediaStore.Media.DEFAULT_SORT_ORDER);
		} else if (SONGS_ROOT.equals(ids[0]))
		{
			// single item
			mediaIds = new ArrayList<Long>();
			mediaIds.add(Long.valueOf(mediaIdStr));
		} else
		{
			// The remaining categories need exactly a category and one id.
			if (ids.length != 2)
			{
				RouteLog.error(TAG, "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
				return;
			}

			if (PLAYLISTS_ROOT.equals(ids[0]))
				mediaIds = MediaQueries.getPlaylistMediaIds(context, Long.valueOf(ids[1]));
			else if (GENRES_ROOT.equals(ids[0]))
				mediaIds = MediaQueries.getGenreMediaIds(context, Long.valueOf(ids[1]));
			else if (ALBUMS_ROOT.equals(ids[0]))
				mediaIds = MediaQueries.getAlbumMediaIds(context, Long.valueOf(ids[1]));
			else if (ARTISTS_ROOT.equals(ids[0]))
				mediaIds = MediaQueries.getArtistMediaIds(context, Long.valueOf(ids[1]));
		}

		if (mediaIds == null || mediaIds.size() == 0)
		{
			RouteLog.error(TAG, "onPlayFromMediaIdAsync no mediaIds");
			return;
		}

		int pos = mediaIds.indexOf(Long.valueOf(mediaIdStr));
		if (pos == -1)
		{
			RouteLog.error(TAG, "onPlayFromMediaIdAsync pos -1");
			pos = 0;
		}

		playList(mediaIds, pos);
	}

	/**
	 * Plays all matches from the first; a search without results changes nothing.
	 */
	public void playFromSearch(SearchQuery search)
	{
		Context context = getApplicationContext();

		ArrayList<Long> results = MediaQueries.search(context, search);
		if (results == null || results.size() == 0)
		{
			RouteLog.log(TAG, "unable to find any media for search query");
			return;
		}

		playList(results, 0);
	}

	/**
	 * Marks the Error state, which clears the play targets. If playback was wanted and a next item
	 * exists, it sets playWhenReady and skips, up to MAX_RETRY times in a row: with retryCount at
	 * 10 the state stays Error.
	 */
	public final void handlePlaybackError()
	{
		boolean oldPlayPendingState = isPlaying();
		setPlayState(PlayState.Error);
		if (oldPlayPendingState && playQueue.canSkipNext() && (retryCount < MAX_RETRY))
		{
			// skip to the next item
			playWhenReady = true;
			retryCount += 1;
			playQueue.skipToNext();
		}
	}

	public final void playCurrentItem()
	{
		playOnRemotePlayer(null);
	}

	/**
	 * Plays the current item on the remote player. Without session management, or with a session,
	 * a URI is needed; a null one is fetched on the worker and comes back through
	 * MSG_PLAY_ON_REMOTE. Otherwise a session is started in Buffering, and its result calls back
	 * here.
	 */
	public final void playOnRemotePlayer(Pair<Uri, Map<String, String>> uri)
	{
		synchronized (playLock)
		{
			remoteItemId = null;
			progressStartTime = -1;
			progressPauseTime = -1;

			if (!remotePlayer.isSessionManagementSupported() || remotePlayer.hasSession())
			{
				// playback on the remote player requires a uri, load it first
				if (uri == null)
				{
					workerHandler.removeMessages(WORK_GET_PLAYBACK_URI);
					workerHandler.sendEmptyMessage(WORK_GET_PLAYBACK_URI);
					return;
				}

				Uri target = uri.first;
				// If the device cannot fetch the media or artwork scheme, that part is served by
				// the local MediaServer instead.
				boolean uriCompatible = hasSchemeFilter(target.getScheme());
				Bundle metadata = MetadataUtils.toBundle(currentItem.item.getMetadata());
				metadata.putLong(EXTRA_SIZE, currentItem.item.getSize());
				String artUri = metadata.getString("android.media.metadata.ARTWORK_URI");
				boolean artUriCompatible = (artUri == null || hasSchemeFilter(Uri.parse(artUri).getScheme()));
				if (!uriCompatible || !artUriCompatible)
				{
					// serve the media and/or artwork through the local media server
					InetAddress address = getWifiAddress(getApplicationContext());
					if (address == null)
					{
						RouteLog.error(TAG, "no IP address");
						return;
					}

					// enable server if not already started
					if (mediaServer == null)
					{
						// Tries ports 8080 to 8095 in turn; a BindException moves on to the next
						// port, while any other error stops trying.
						int serverPort = 8080;
						for (int i = 0; i < 16; ++i)
						{
							int tempPort = serverPort + i;
							mediaServer = new MediaServer(tempPort);
							try
							{
								mediaServer.start();
								break;
							} catch (BindException e)
							{
								RouteLog.log(TAG, "port " + tempPort + " not available for media server");
							} catch (Exception e)
							{
								RouteLog.exception(TAG, "error starting media server", e);
								break;
							}
						}
					}

					String localServerUri = String.format(Locale.US, "http://%s:%d/", address.getHostAddress(), mediaServer.getListeningPort());
					// A fresh random path per call, so requests for an earlier item's path get 404
					// from serve.
					servedMediaPath = uriCompatible ? null : "media/" + UUID.randomUUID();
					servedArtworkPath = artUriCompatible ? null : "artwork/" + UUID.randomUUID();
					if (!uriCompatible)
						target = Uri.parse(localServerUri + servedMediaPath);
					if (!artUriCompatible)
						metadata.putString("android.media.metadata.ARTWORK_URI", localServerUri + servedArtworkPath);
				}

				RouteLog.log(TAG, "playCurrentItemOnRemotePlayer sessionId=" + remotePlayer.getSessionId());

				Bundle headers = null;
				// The item's HTTP headers are passed to the device under EXTRA_HTTP_HEADERS.
				if (uri.second != null && uri.second.size() > 0)
				{
					headers = new Bundle();
					Bundle fields = new Bundle();
					for (String key : uri.second.keySet())
					{
						String value = uri.second.get(key);
						RouteLog.log(TAG, "header " + key);
						fields.putString(key, value);
					}
					headers.putBundle(EXTRA_HTTP_HEADERS, fields);
				}

				// A pending resumePosition (seek, bookmark or route switch) becomes the start
				// position; otherwise the item starts at 0.
				long startTime = resumePosition != -1 ? resumePosition : 0;
				String mimeType = currentItem.item.getMimeType();
				if (mimeType == null)
					mimeType = "application/octet-stream";

				// radio streams on Cast devices need a path ending in ";"
				if (playQueue instanceof RadioTimeHelper.RadioPlayQueue &&
						remoteRoute.getProvider().getComponentName().getClassName().endsWith(".CastMediaRouteProviderService"))
				{
					String path = target.getPath();
					if (TextUtils.isEmpty(path) || "/".equals(path))
					{
						String targetStr = target.toString();
						if (!targetStr.endsWith("/"))
							targetStr += "/";
						targetStr += ";";
						target = Uri.parse(targetStr);
					}
				}

				remotePlayer.play(target, mimeType, metadata, startTime, headers, new RemotePlaybackClient.ItemActionCallback()
				{
					@Override
					public void onError(String error, int code, Bundle extras)
					{
						RouteLog.error(TAG, "PLAY onError: code=" + code + ", error=" + error);
					}

					@Override
					public void onResult(Bundle extras, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus)
					{
						RouteLog.log(TAG, "PLAY onResult itemId=" + itemId + ", itemStatus=" + itemStatus);
						synchronized (playLock)
						{
							// Recording the item id lets remoteCallback accept statuses for this
							// item.
							remoteItemId = itemId;
							if (itemStatus.getPlaybackState() == 3)
								setPlayState(PlayState.Buffering);
						}
					}
				});
				return;
			}

			RouteLog.log(TAG, "playCurrentItemOnRemotePlayer START SESSION");
			setPlayState(PlayState.Buffering);
			startCastSession();
		}
	}

	@Override
	public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
	{
		return playbackBrowser.onGetRoot(clientPackageName, clientUid, rootHints);
	}

	public final void releasePlayer()
	{
		releasePlayer(true);
	}

	@Override
	public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
	{
		playbackBrowser.onLoadChildren(getApplication(), parentId, result);
	}

	/**
	 * Releases the local player and cancels queued gapless work; passing false keeps the previous
	 * playback parameters.
	 */
	public final void releasePlayer(boolean resetPlaybackParams)
	{
		mainHandler.removeMessages(MSG_SET_NEXT_ITEM);
		workerHandler.removeMessages(WORK_GET_NEXT_ITEM);

		SimpleExoPlayer oldPlayer = player;
		// onPlayerError returns early when player is null, so clearing the field before release
		// keeps errors from the released player from being handled.
		player = null;

		if (oldPlayer != null)
			oldPlayer.release();
		mediaSourceQueue = null;
		nextItem = null;
		if (resetPlaybackParams)
			playbackParams = PlaybackParameters.DEFAULT;
	}

	/**
	 * Ends the session where the route manages sessions, releases the client, forgets the route
	 * and stops the keep-alive thread.
	 */
	public final void releaseRemoteSession()
	{
		if (remotePlayer != null)
		{
			if (remotePlayer.isSessionManagementSupported() && remotePlayer.hasSession())
				remotePlayer.endSession(null, null);

			remotePlayer.release();

			remotePlayer = null;
			remoteItemId = null;
			remoteRoute = null;
		}

		if (castThread != null)
		{
			castThread.interrupt();
			castThread = null;
		}
	}

	/**
	 * Requests music focus once; on success noisyReceiver is registered, and it stays registered
	 * until the focus is abandoned.
	 */
	public final void requestAudioFocus()
	{
		synchronized (playLock)
		{
			if (focusHeld)
				return;

			if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				RouteLog.log(TAG, "ACQUIRED AUDIO FOCUS");

				IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				registerReceiver(noisyReceiver, becomingNoisyFilter);

				focusHeld = true;
			} else
				RouteLog.log(TAG, "requestAudioFocus failed");
		}
	}

	@Override
	public void onSearch(String query, Bundle extras, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
	{
		playbackBrowser.onSearch(query, extras, result);
	}

	/**
	 * Bookmarks the current position on the worker; skipped in Error and without a current item,
	 * and only the newest pending bookmark is written.
	 */
	public final void saveCurrentItemPosition()
	{
		synchronized (playLock)
		{
			if (currentItem == null)
				RouteLog.log(TAG, "saveCurrentItemPlayPosition: current item is null");
			else if (playState != PlayState.Error)
			{
				Long position = getCurrentPosition();
				Pair<MediaItem2, Long> info = new Pair<>(currentItem.item, position);
				workerHandler.removeMessages(WORK_UPDATE_BOOKMARK);
				workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_BOOKMARK, info));
			}
		}
	}

	// saves the play queue after a short delay
	public final void scheduleStateUpdate()
	{
		// Each call restarts the 2-second delay, so a burst of changes produces one save.
		workerHandler.removeMessages(WORK_SAVE_PLAY_QUEUE);
		workerHandler.sendEmptyMessageDelayed(WORK_SAVE_PLAY_QUEUE, 2000);
	}

	/**
	 * Replaces any pending queue change; arg1 and arg2 of 1 make the new queue play and be saved.
	 */
	public final void playQueueFrom(PlayQueue queue)
	{
		mainHandler.removeMessages(MSG_SET_PLAY_QUEUE);
		Message msg = mainHandler.obtainMessage(MSG_SET_PLAY_QUEUE, queue);
		msg.arg1 = 1;
		msg.arg2 = 1;
		mainHandler.sendMessage(msg);
	}

	public final void playList(ArrayList<Long> items, int pos)
	{
		playQueueFrom(new ArrayPlayQueue(items, pos, NGMediaStore.Domain.class));
	}

	/**
	 * Applies loaded artwork to the RemoteControlClient only if the item is still current;
	 * otherwise the cache entry is just handed back.
	 */
	public final void applyArtworkToRcc(PlaybackItem item, ArtworkCache.CachedBitmapDrawable art)
	{
		synchronized (playLock)
		{
			if (currentItem != item)
			{
				if (art != null)
					art.setLoaded(false);
				return;
			}

			Bitmap artwork = null;
			if (art != null)
			{
				artwork = art.getBitmap();
				try
				{
					artwork = artwork.copy(artwork.getConfig(), false);
				} catch (Error e)
				{
					RouteLog.exception(TAG, "bitmap copy error", e);
				}
				art.setLoaded(false);
			}

			RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(false);
			editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);

			try
			{
				editor.apply();
			} catch (OutOfMemoryError error)
			{
				RouteLog.exception(TAG, "error applying artwork to rcc", error);
			}
		}
	}

	/**
	 * The media browser action is answered by the base class; any other bind gets the LocalBinder.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		if ("android.media.browse.MediaBrowserService".equals(intent.getAction()))
			return super.onBind(intent);
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Context context = getApplicationContext();
		playbackBrowser = new PlaybackBrowser(context);
		// The service's peekInstance calls need the cache made first.
		ArtworkCache.getInstance(context);
		isWearable = DebugFlags.isPackageInstalled(context, "com.google.android.wearable.app");
		// A non-null mainHandler means the previous instance's teardown did not run, and the
		// service refuses to start over it.
		if (mainHandler != null)
			throw new IllegalStateException("onDestroy not called");

		// Starts without foreground status or notification.
		stopForeground(true);

		proxyMimeTypes = new ArrayList<>(Arrays.asList("audio/x-many", "audio/x-ms-wma", "audio/dsd", "audio/wav",
				"audio/aiff", "audio/mod"));

		mainHandler = new Handler(mainCallback);
		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		workerHandler = new Handler(handlerThread.getLooper(), workerCallback);

		// Not reference counted: one release undoes any number of acquires, which matches the
		// isHeld checks in updateWakeLocks.
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(1, TAG);
		wakeLock.setReferenceCounted(false);

		mediaRouter = PlaybackRegistry.getInstance(context);
		AirTunesProvider.initialize(context);
		PlatinumMediaRouteProvider.initialize(context);
		AllPlayProvider.initialize(context);
		if (SettingsUtils.isAllPlaySupported(context)) AllPlayController.start(context);

		// remove the airplay provider of the separate airplay app
		if (DebugFlags.isPackageInstalled(context, "airplay.android"))
		{
			for (MediaRouter.ProviderInfo provider : mediaRouter.getProviders())
			{
				if ("airplay.android".equals(provider.getPackageName()))
				{
					mediaRouter.removeProvider(provider.getProviderInstance());
					break;
				}
			}
		}

		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		TimeUnit unit = TimeUnit.SECONDS;
		// 10-second timeouts, and a pool that keeps no idle connections.
		builder.connectTimeout(10L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS));
		okHttpClient = builder.build();

		upstreamFactory = new DefaultDataSourceFactory(context, USER_AGENT);
		cacheEvictor = new CacheEvictor(SettingsUtils.getStreamingCache(context) * 1024 * 1024);
		try
		{
			simpleCache = new SimpleCache(new File(StorageLocator.getCacheDirectory(context), "media_cache"), cacheEvictor);
		} catch (Exception e)
		{
			RouteLog.exception(TAG, "error creating cache", e);
		}

		ComponentName mediaButtonReceiver = new ComponentName(context, MediaButtonReceiver.class);
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mediaButtonReceiver);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

		// The session must exist before setSessionToken and updatePlaybackState, which both use
		// it.
		mediaSession = new MediaSessionCompat(context, TAG, mediaButtonReceiver, null);
		setSessionToken(mediaSession.getSessionToken());
		mediaSession.setMediaButtonReceiver(mediaPendingIntent);
		mediaSession.setCallback(sessionCallback);
		mediaSession.setFlags(3);
		mediaSession.setRatingType(5);
		Bundle extras = new Bundle();
		BrowserExtras.apply(extras, false, true, true);
		SessionExtras.apply(extras, true, true);
		mediaSession.setExtras(extras);
		mediaSession.setActive(true);

		if (Build.VERSION.SDK_INT < 21)
			remoteControlClient = (RemoteControlClient)mediaSession.getRemoteControlClient();

		updatePlaybackState();

		// Queued only after the handlers and session exist; the restored queue arrives as
		// MSG_SET_PLAY_QUEUE.
		workerHandler.sendEmptyMessage(WORK_RESTORE_PLAY_QUEUE);

		if (!receiversRegistered)
		{
			// The same receiver handles both lists: local broadcasts for widget updates and
			// settings, and system broadcasts for the screen and headset.
			IntentFilter localFilter = new IntentFilter();
			localFilter.addAction(UPDATE_REQUEST_ACTION);
			localFilter.addAction(SuperSoundConfigChanged);
			localFilter.addAction(StreamingCacheSizeChanged);
			LocalBroadcastManager.getInstance(context).registerReceiver(controlReceiver, localFilter);

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(controlReceiver, filter);

			receiversRegistered = true;
		}
	}

	@Override
	public void onDestroy()
	{
		RouteLog.log(TAG, "onDestroy: " + this);
		Context context = getApplicationContext();

		if (receiversRegistered)
		{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(controlReceiver);
			unregisterReceiver(controlReceiver);
			receiversRegistered = false;
		}

		mediaRouter.setRouteListener(null);

		remoteControlClient = null;
		mediaSession.release();
		mediaSession = null;

		if (playQueue != null)
		{
			playQueue.setListener(null, null);
			playQueue = null;
		}

		releasePlayer();
		releaseRemoteSession();
		if (mediaServer != null)
		{
			mediaServer.stop();
			mediaServer = null;
		}
		// Cleared first so the abandon below is not blocked.
		pausedByFocusLoss = false;
		abandonAudioFocus();

		audioManager = null;
		mediaRouter = null;

		// release the cache off the main thread
		final SimpleCache cache = simpleCache;
		simpleCache = null;
		if (cache != null)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						cache.release();
					} catch (Exception e)
					{
					}
				}
			}.start();
		}

		// quitSafely lets messages already due run before the thread ends, dropping delayed ones.
		if (Build.VERSION.SDK_INT >= 18)
			handlerThread.quitSafely();
		else
			handlerThread.quit();
		handlerThread = null;
		workerHandler = null;
		mainHandler = null;

		if (wifiLock != null)
		{
			if (wifiLock.isHeld())
				wifiLock.release();
			wifiLock = null;
		}

		if (wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;

		startId = -1;

		super.onDestroy();
	}

	/**
	 * On API 26 and above a service started in the foreground must call startForeground; CLEAR
	 * intents are left out. An existing notification is posted and kept with
	 * stopForeground(false); otherwise a placeholder is posted and removed at once. Every intent
	 * then goes through controlReceiver, including the null intent of a sticky restart, which it
	 * logs and ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Context context = getApplicationContext();
		if (Build.VERSION.SDK_INT >= 26)
		{
			if (!DebugFlags.isDebugEnabled(context) && intent != null)
				intent.getAction();

			// a service started in the foreground must call startForeground
			if ((intent == null || !CLEAR_ACTION.equals(intent.getAction()))
					&& !isServiceForeground(context, getClass()))
			{
				synchronized (playLock)
				{
					if (notificationBuilder != null && notification != null)
					{
						startForeground(SERVICE_ID, notification);
						stopForeground(false);
					} else
					{
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
						builder.setSmallIcon(NOTIFICATION_ICON).setPriority(1).setCategory("transport").setOngoing(true).setShowWhen(false).setOnlyAlertOnce(true);
						startForeground(SERVICE_ID, builder.build());
						stopForeground(true);
					}
				}
			}
		}

		this.startId = startId;
		controlReceiver.onReceive(context, intent);
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// For the browser binding, true asks for onRebind; other unbinds stop the service unless
		// playback is wanted.
		if ("android.media.browse.MediaBrowserService".equals(intent.getAction()))
			return true;

		if (!isPlaying())
			stopSelf(startId);
		return true;
	}

	/**
	 * Loads an item delivered by WORK_GET_CURRENT_ITEM. A matching gapless item is taken over
	 * directly; otherwise the bookmark may be restored, metadata pushed, and playback started from
	 * the local URI or after a remote URI lookup.
	 */
	public final void setCurrentItem(PlaybackItem item)
	{
		Context context = getApplicationContext();

		synchronized (playLock)
		{
			// check if the item is already queued in the player as the next item
			if (player != null && nextItem != null && nextItem.item == item.item && mediaSourceQueue.getSize() > 1)
			{
				// The item is already queued after the current source: applyNextItem makes it
				// current and drops the first source from mediaSourceQueue instead of preparing a
				// new player, and the pending resume position is discarded.
				resumePosition = -1;
				applyNextItem();
				return;
			}

			currentItem = item;
			nextItem = null;

			// Example: position 120000 with a 10-minute threshold (600000 ms) and duration 1800000
			// passes both checks, so playback resumes at 120000. The same item at 610000 long
			// would only resume while the queue is being restored.
			if (currentItem.position > 5000 && SettingsUtils.isBookmarking(context))
			{
				long duration = currentItem.item.getDuration();
				if ((duration > SettingsUtils.getBookmarkThreshold(context) * 60000 || restoringPosition) &&
						duration - currentItem.position > 5000) // make sure the remaining time is >5s, or don't restore
				{
					resumePosition = currentItem.position;
					RouteLog.log(TAG, "restoring playPosition=" + currentItem.position + ", duration=" + duration);
				}
			}

			restoringPosition = false;

			updateMetadataFromItem();

			Pair<Uri, Map<String, String>> uri = currentItem.item.getLocalUri();
			// && binds tighter than ||, so this proceeds when the local URI is not HTTP or when
			// data use is allowed. A local file with data off plays; an item with no local URI and
			// data off shows a toast and becomes an error.
			if (uri != null && !uri.first.getScheme().startsWith("http") || SettingsUtils.canUseData(context))
			{
				if (uri != null)
					startPlayer(uri);
				else
				{
					RouteLog.log(TAG, "cloud item, need to get remote uri");
					// false keeps the playback parameters while the URI is fetched.
					releasePlayer(false);
					setPlayState(PlayState.Preparing);
					workerHandler.removeMessages(WORK_GET_REMOTE_URI);
					workerHandler.sendMessage(workerHandler.obtainMessage(WORK_GET_REMOTE_URI, currentItem));
				}
			} else
			{
				showToast(R.string.data_use_skipped);

				releasePlayer();
				handlePlaybackError();
			}
		}
	}

	/**
	 * Remote: a pending play becomes playWhenReady and the URI is handed to the device. Local: the
	 * source is built, a player created when none exists or the old one stopped, parameters
	 * synced, a new ConcatenatingMediaSource with only this source prepared, and the start
	 * position applied.
	 */
	public final void startPlayer(Pair<Uri, Map<String, String>> uri)
	{
		Context context = getApplicationContext();

		synchronized (playLock)
		{
			if (remotePlayer != null)
			{
				if (playPending)
				{
					playWhenReady = true;
					playPending = false;
				}

				if (playWhenReady)
					playOnRemotePlayer(uri);
			} else 
			{
				MediaSource mediaSource = createMediaSource(context, currentItem.item, uri);

				// ensure a player exists
				BasePlayer existingPlayer = player;
				boolean newPlayer = (existingPlayer == null);
				if (newPlayer)
				{
					synchronized (superSoundProcessors)
					{
						superSoundProcessors.clear();
					}

					DefaultRenderersFactory factory = new DefaultRenderersFactory(context) 
					{
						@Override
						public AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) 
						{
							// Without SuperSound support the library's default sink is used;
							// otherwise each sink gets its own processor with the current config,
							// recorded in the list so controlReceiver can update it later.
							if (!SuperSoundProcessor.g())
								return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams, enableOffload);

							SuperSoundProcessor superSoundProcessor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(context));
							synchronized (superSoundProcessors)
							{
								superSoundProcessors.add(superSoundProcessor);
							}

							return new DefaultAudioSink(
									AudioCapabilities.getCapabilities(context),
									new DefaultAudioSink.DefaultAudioProcessorChain(superSoundProcessor),
									enableFloatOutput,
									enableAudioTrackPlaybackParams,
									enableOffload ? 1 : 0);
						}
					};

					DefaultTrackSelector selector = new DefaultTrackSelector();
					factory.setExtensionRendererMode(2);
					factory.setMediaCodecSelector(MediaCodecUtil::getDecoderInfos);

					player = new SimpleExoPlayer.Builder(context, factory)
						.setTrackSelector(selector)
						.build();
					player.addAnalyticsListener(new EventLogger(selector));

					player.addListener(playbackListener);
					player.setPlayWhenReady(playWhenReady);
					// The player's own repeat only mirrors repeat-one; other modes are handled by
					// the queue.
					player.setRepeatMode((playQueue.getRepeatMode() != 1) ? 0 : 1);
				} else
				{
					existingPlayer.stop();
				}

				syncPlaybackParams();

				// load up the media source
				mediaSourceQueue = new ConcatenatingMediaSource();
				mediaSourceQueue.addMediaSource(mediaSource);
				player.setMediaSource(mediaSourceQueue);
				player.prepare();

				// A restore or seek target is applied once and cleared; otherwise a reused player
				// is rewound to 0.
				if (resumePosition != -1)
				{
					player.seekTo((int)resumePosition);
					resumePosition = -1;
				} else
				{
					if (!newPlayer)
						player.seekTo(0L);
				}
			}
		}
	}

	/**
	 * Does nothing when focus is not held or playback was paused by a transient loss, so the
	 * listener stays registered to receive the gain that resumes playback.
	 */
	public final void abandonAudioFocus()
	{
		synchronized (playLock)
		{
			if (!focusHeld || pausedByFocusLoss)
				return;

			if (audioManager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				RouteLog.log(TAG, "ABANDONED AUDIO FOCUS");

				unregisterReceiver(noisyReceiver);

				focusHeld = false;
			} else
				RouteLog.log(TAG, "abandonAudioFocus failed");
		}
	}

	public void setMediaRoute(MediaRouter.RouteInfo route)
	{
		synchronized (playLock)
		{
			// null, the default route or a route missing any required action all mean local
			// playback.
			boolean unsupported = (route == null || route.isDefault() || !supportsRemotePlayback(route));

			// Acts only when something changes: leaving a remote route, or picking a supported
			// route other than the current one. Selecting the default route while already local
			// does nothing.
			if ((remoteRoute != null || !unsupported) && (route == null || !route.equals(remoteRoute)))
			{
				RouteLog.log(TAG, "setMediaRoute: " + route);

				// Keeps the position so the new output resumes where the old one was.
				if (playState == PlayState.Playing || playState == PlayState.Paused)
					resumePosition = getCurrentPosition();

				releaseRemoteSession();
				Bundle params = null;
				// The session is handed to the router only for remote routes.
				mediaRouter.setMediaSession(unsupported ? null : mediaSession);
				if (unsupported)
				{
					// back to local playback
					if (wifiLock != null)
					{
						if (wifiLock.isHeld())
							wifiLock.release();
						wifiLock = null;
					}

					if (mediaServer != null)
					{
						mediaServer.stop();
						mediaServer = null;
					}

					// Back to local: the current item is loaded again for the local player.
					if (playQueue != null)
						requestCurrentItemLoad();
					return;
				}

				releasePlayer();
				remoteRoute = route;

				Context context = getApplicationContext();

				remotePlayer = new RemotePlaybackClient(context, route);
				remotePlayer.setStatusCallback(remoteCallback);

				ComponentName component = route.getProvider().getComponentName();
				// Cast routes are recognised by the provider service's class name; this flag also
				// selects the Cast options in startCastSession.
				castActive = component.getClassName().endsWith(".CastMediaRouteProviderService");
				if (castActive)
				{
					CastDevice device = CastDevice.getFromBundle(route.getExtras());
					if (device != null)
					{
						// keep the connection to the Cast device alive
						castThread = new Thread(new KeepAliveSender(device.getInetAddress(), device.getServicePort()));
						castThread.start();

						String model = device.getModelName();
						if (!TextUtils.isEmpty(model))
						{
							params = new Bundle();
							params.putString(Analytics_MODEL, model);
						}

						App.logEventWithParams(context, Analytics_ROUTE_CAST, params);
					} else
						RouteLog.error(TAG, "null CastDevice");
				} else if (component.equals(new ComponentName(context, AirTunesProvider.class)))
				{
					Bundle routeInfo = route.getExtras();
					if (routeInfo != null && routeInfo.containsKey(Analytics_MODEL))
					{
						params = new Bundle();
						params.putString(Analytics_MODEL, routeInfo.getString(Analytics_MODEL));
					}

					App.logEventWithParams(context, Analytics_ROUTE_AIRPLAY, params);
				} else if (component.equals(new ComponentName(context, AllPlayProvider.class)))
				{
					App.logEvent(context, Analytics_ROUTE_ALLPLAY);
				} else if (component.equals(
							new ComponentName(context, PlatinumMediaRouteProvider.class)))
				{
					App.logEvent(context, Analytics_ROUTE_DLNA);
				}

				// Created once for remote routes, high-performance and not reference counted, then
				// managed by updateWakeLocks.
				if (wifiLock == null)
				{
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
					wifiLock.setReferenceCounted(false);
				}

				// When playback is wanted it starts now; otherwise a session is opened early on
				// routes that manage sessions.
				if (playWhenReady)
					playCurrentItem();
				else
				{
					if (remotePlayer.isSessionManagementSupported())
						startCastSession();
				}
			}
		}
	}

	public final void setMetadata(MediaMetadataCompat metadata)
	{
		updateMediaMetadata(metadata, true);
	}

	/**
	 * Sets session metadata under playLock; a NoSuchMethodError from it is logged instead of
	 * thrown. The widget push runs on the worker, outside the lock.
	 */
	public final void updateMediaMetadata(MediaMetadataCompat metadata, boolean updateWidgets)
	{
		synchronized (playLock)
		{
			try
			{
				mediaSession.setMetadata(metadata);
			} catch (NoSuchMethodError e)
			{
				RouteLog.exception(TAG, "error calling setMetadata", e);
			}
		}

		if (updateWidgets)
		{
			BaseWidgetProvider.PlaybackWidgetState art = new BaseWidgetProvider.PlaybackWidgetState(metadata);
			workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGETS, art));
		}
	}

	public final void updatePlaybackState()
	{
		synchronized (playLock)
		{
			PlaybackStateCompat state = buildPlaybackState();
			pushPlaybackState(state);
		}
	}

	/**
	 * Sends a built state to the session and queues a widget update carrying repeat and shuffle,
	 * which are null without a queue.
	 */
	public final void pushPlaybackState(PlaybackStateCompat state)
	{
		Integer repeatMode = null;
		Boolean shuffleEnabled = null;
		synchronized (playLock)
		{
			mediaSession.setPlaybackState(state);

			if (playQueue != null)
			{
				repeatMode = playQueue.getRepeatMode();
				shuffleEnabled = playQueue.isShuffleEnabled();
			}
		}

		BaseWidgetProvider.PlaybackWidgetState widgetState = new BaseWidgetProvider.PlaybackWidgetState(state, repeatMode, shuffleEnabled);
		workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGETS, widgetState));
	}

	/**
	 * Writes metadata and artwork to the RemoteControlClient. Cached art is copied and its entry
	 * handed back; uncached art is loaded on the worker and applied later by applyArtworkToRcc; an
	 * item without art clears the bitmap.
	 */
	public final void writeRemoteMetadata(PlaybackItem item)
	{
		MediaMetadataCompat metadata = item.item.getMetadata();

		RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
		for (int i = 0; i < METADATA_KEYS.length; ++i)
		{
			String key = METADATA_KEYS[i];
			String value = metadata.getString(key);
			if (value == null && "android.media.metadata.ALBUM_ARTIST".equals(key))
				value = metadata.getString("android.media.metadata.ARTIST");
			if (value == null)
				value = "";
			editor.putString(RCC_METADATA_KEYS[i], value);
		}
		for (int i = 0; i < NUMERIC_METADATA_KEYS.length; ++i)
		{
			if (metadata.containsKey(NUMERIC_METADATA_KEYS[i]))
			{
				long value = metadata.getLong(NUMERIC_METADATA_KEYS[i]);
				editor.putLong(RCC_NUMERIC_KEYS[i], value);
			}
		}

		if (ArtworkCache.peekInstance().hasArtwork(item.item))
		{
			ArtworkCache.CachedBitmapDrawable art = ArtworkCache.peekInstance().getCachedArtwork(item.item, 1);
			if (art != null)
			{
				Bitmap artwork = art.getBitmap();
				try
				{
					artwork = artwork.copy(artwork.getConfig(), false);
				} catch (Error error)
				{
					RouteLog.exception(TAG, "bitmap copy error", error);
				} finally
				{
					art.setLoaded(false);
				}

				try
				{
					editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
				} catch (Error error)
				{
					RouteLog.exception(TAG, "putBitmap error", error);
				}
			} else
			{
				workerHandler.removeMessages(WORK_LOAD_RCC_ARTWORK);
				workerHandler.sendMessage(workerHandler.obtainMessage(WORK_LOAD_RCC_ARTWORK, item));
			}
		} else
			editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null);
		editor.apply();
	}

	/**
	 * Prepares the gapless item: only when it differs from the current nextItem, after trimming
	 * mediaSourceQueue back to the current source so at most one next source follows.
	 */
	public final void setNextItem(PlaybackItem item, Pair<Uri, Map<String, String>> uri)
	{
		Context context = getApplicationContext();

		synchronized (playLock)
		{
			if (nextItem == null || nextItem.item != item.item)
			{
				nextItem = item;
				MediaSource mediaSource = createMediaSource(context, nextItem.item, uri);

				// ensure there are no pending next items
				while (mediaSourceQueue.getSize() > 1)
					mediaSourceQueue.removeMediaSource(1);

				mediaSourceQueue.addMediaSource(mediaSource);
				return;
			}

			RouteLog.error(TAG, "setNextItem: already set");
		}
	}

	/**
	 * Bookmarks the old item, promotes nextItem, drops the finished source and refreshes metadata
	 * and state. The current state is passed to notifyLastFm as the old one, so only the new-item
	 * broadcast can fire.
	 */
	public final void applyNextItem()
	{
		synchronized (playLock)
		{
			saveCurrentItemPosition();
			currentItem = nextItem;
			nextItem = null;

			// drop the finished item from the queue
			while (mediaSourceQueue.getSize() > 1)
				mediaSourceQueue.removeMediaSource(0);

			updateMetadataFromItem();
			updatePlaybackState();
			notifyLastFm(playState);
		}
	}

	/**
	 * Swaps the queue: the old one loses its listener, the new one is attached and keeps the
	 * earlier repeat and shuffle where allowed, and the player is released. A null backupPlayState
	 * leaves playWhenReady alone; a null queue stops any remote item, clears metadata and sets
	 * None.
	 */
	public final void setPlayQueueInternal(PlayQueue queue, Boolean backupPlayState, boolean saveQueue)
	{
		long lockStartTime = System.currentTimeMillis();
		synchronized (playLock)
		{
			long lockElapsed = System.currentTimeMillis() - lockStartTime;
			if (lockElapsed > 5)
				RouteLog.log(TAG, "setPlayQueue lockTime=" + lockElapsed + "ms");

			long startTime = System.currentTimeMillis();

			if (playState == PlayState.Playing)
				saveCurrentItemPosition();

			PlayQueue oldQueue = playQueue;
			if (oldQueue != null)
				oldQueue.setListener(null, null);
			playQueue = queue;

			if (playQueue != null)
			{
				playQueue.attach(getApplicationContext());
				playQueue.setListener(mainHandler, playQueueListener);

				// preserve the repeat mode and shuffle state of the previous queue
				if (oldQueue != null)
				{
					// Repeat is carried over only when both queues support it, the old mode was
					// changed from its default and the new queue still has its default.
					if (playQueue.supportsRepeat() && oldQueue.supportsRepeat() &&
							!oldQueue.hasDefaultRepeatMode() && playQueue.hasDefaultRepeatMode())
						playQueue.setRepeatMode(oldQueue.getRepeatMode());

					// Shuffle is carried over when the setting is on, both queues support it and
					// the new queue still has its default.
					if (SettingsUtils.isRememberShuffle(getApplicationContext()) && 
							playQueue.supportsShuffle() && oldQueue.supportsShuffle() &&
							playQueue.hasDefaultShuffle())
						playQueue.setShuffleEnabled(oldQueue.isShuffleEnabled());
				}
			}

			releasePlayer();
			mediaSession.sendSessionEvent("PlayQueueChanged", null);

			if (saveQueue)
				scheduleStateUpdate();

			if (playQueue != null)
			{
				if (backupPlayState != null)
					playWhenReady = backupPlayState;
				requestCurrentItemLoad();
			} else
			{
				if (remotePlayer != null && remotePlayer.hasSession())
					remotePlayer.stop(null, null);

				setMetadata(null);
				setPlayState(PlayState.None);
			}

			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > 5)
				RouteLog.log(TAG, "setPlayQueue took " + elapsed + "ms");
		}
	}

	/**
	 * Snapshot passed between threads: the item with the speed and bookmark read on the worker.
	 * Messages compare it by identity with currentItem to drop stale results.
	 */
	public static class PlaybackItem
	{
		public MediaItem2 item;
		public float speed;
		public long position;
	}

	// ================================================================================
	// 	MediaSessionCompat.Callback
	// ================================================================================

	public class SessionCallback extends MediaSessionCompat.Callback
	{
		/**
		 * Time of the last handled play/pause press, 0 before the first.
		 */
		public long lastMediaButtonTime = 0;

		/**
		 * More than 5 seconds into an item, previous restarts it; otherwise it skips back.
		 * Example: at 3000 ms the queue goes to the previous item.
		 */
		@Override
		public void onSkipToPrevious()
		{
			RouteLog.log(TAG, "onSkipToPrevious");
			synchronized (playLock)
			{
				if (playQueue == null)
					return;

				if (!playQueue.canSkipPrevious())
					return;

				switch (playState)
				{
					case Ready:
					case Playing:
					case Paused:
						// restart the item if it has played for more than 5 seconds
						if (getCurrentPosition() > 5000)
						{
							if (remotePlayer != null)
							{
								onSeekTo(0);
								break;
							}
							// playPending makes the restarted item play once ready.
							if (!playWhenReady)
								playPending = true;
							player.seekTo(0L);
							break;
						}
					default:
						playQueue.skipToPrevious();
						break;
				}
			}
		}

		@Override
		public void onSkipToQueueItem(long id)
		{
			RouteLog.log(TAG, "onSkipToQueueItem: " + id);
		}

		@Override
		public void onStop()
		{
			RouteLog.log(TAG, "onStop: pausing...");
			onPause();
		}

		public void togglePlayPause()
		{
			if (isPlaying())
				onPause();
			else
				onPlay();
		}

		/**
		 * Position is clamped at 0, and a target past the duration is ignored. Example: at 4000
		 * ms, Replay10 seeks to 0; at 290000 of 300000, Forward30 does nothing.
		 */
		public final void seekRelative(long delta)
		{
			synchronized (playLock)
			{
				long pos = getCurrentPosition();
				pos += delta;
				if (pos < 0)
					pos = 0;
				else if (pos > getDuration())
					return;

				onSeekTo(pos);
			}
		}

		/**
		 * Five-star ratings toggle between exactly 5 and unrated, so 3 stars becomes 5; hearts
		 * flip. The change goes through onSetRating to the worker.
		 */
		public void toggleFavorite(ResultReceiver cb)
		{
			synchronized (playLock)
			{
				if (currentItem == null)
				{
					RouteLog.log(TAG, "onToggleFavorite: current item is null");
					return;
				}

				RatingCompat rating = currentItem.item.getMetadata().getRating(METADATA_KEY_USER_RATING);
				if (rating == null)
				{
					RouteLog.log(TAG, "onToggleFavorite: null rating");
					return;
				}

				switch (rating.getRatingStyle())
				{
					case RatingCompat.RATING_5_STARS:
						// toggle between 0 or 5 star
						if (rating.isRated() && rating.getStarRating() == 5)
							rating = RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
						else
							rating = RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, 5.f);
						onSetRating(rating);
						break;
					case RatingCompat.RATING_HEART:
						// toggle between heart or not
						rating = RatingCompat.newHeartRating(!rating.hasHeart());
						onSetRating(rating);
						break;
					default:
						RouteLog.log(TAG, "onToggleFavorite: unsupported rating=" + rating);
						break;
				}
			}
		}

		/**
		 * Cycles none to all, all or group to one, one to none, and sends the new mode back
		 * through cb when given.
		 */
		public void toggleRepeat(ResultReceiver cb)
		{
			synchronized (playLock)
			{
				if (playQueue == null || !playQueue.supportsRepeat())
					return;

				int newRepeatMode = playQueue.getRepeatMode();
				switch (newRepeatMode)
				{
					case PlaybackStateCompat.REPEAT_MODE_NONE:
						newRepeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
						break;
					case PlaybackStateCompat.REPEAT_MODE_ONE:
						newRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
						break;
					case PlaybackStateCompat.REPEAT_MODE_ALL:
					case PlaybackStateCompat.REPEAT_MODE_GROUP:
						newRepeatMode = PlaybackStateCompat.REPEAT_MODE_ONE;
						break;
					default:
						RouteLog.log(TAG, "unhandled repeat mode: " + newRepeatMode);
						break;
				}

				onSetRepeatMode(newRepeatMode);
				if (cb != null)
				{
					Bundle extras = new Bundle();
					extras.putInt("repeat_mode", newRepeatMode);
					cb.send(0, extras);
				}
			}
		}

		public void toggleShuffle(ResultReceiver cb)
		{
			synchronized (playLock)
			{
				if (playQueue == null || !playQueue.supportsShuffle())
					return;

				boolean shuffleEnabled = !playQueue.isShuffleEnabled();
				onSetShuffleMode(shuffleEnabled ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);
				if (cb != null)
				{
					Bundle extras = new Bundle();
					extras.putBoolean("flag", shuffleEnabled);
					cb.send(0, extras);
				}
			}
		}

		/**
		 * Flips the stored setting and the live player together; nothing happens without a player.
		 */
		public void toggleSkipSilence(ResultReceiver cb)
		{
			Context context = getApplicationContext();

			synchronized (playLock)
			{
				if (player == null)
					return;

				boolean skipSilence = !SettingsUtils.isSkipSilence(context);
				SettingsUtils.setSkipSilence(context, skipSilence);
				player.setSkipSilenceEnabled(skipSilence);

				if (cb != null)
				{
					Bundle extras = new Bundle();
					extras.putBoolean(SkipSilence, skipSilence);
					cb.send(0, extras);
				}
			}
		}

		/**
		 * Needs a started remote item. On success the progress clock is reset from the reported
		 * position; on error the seek target is dropped so the state shows the old position.
		 */
		public final void seekRemote(long pos)
		{
			synchronized (playLock)
			{
				if (remoteItemId == null)
					return;

				remotePlayer.seek(remoteItemId, pos, null, new RemotePlaybackClient.ItemActionCallback()
				{
					@Override
					public void onError(String error, int code, Bundle extras)
					{
						RouteLog.error(TAG, "SEEK onError: code=" + code + ", error=" + error);
						synchronized (playLock)
						{
							resumePosition = -1;
							updatePlaybackState();
						}
					}

					@Override
					public void onResult(Bundle extras, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus)
					{
						RouteLog.log(TAG, "SEEK onResult itemId=" + itemId + ", itemStatus=" + itemStatus);
						synchronized (playLock)
						{
							long timeNow = System.currentTimeMillis();
							progressStartTime = timeNow - itemStatus.getContentPosition();
							if (itemStatus.getPlaybackState() == 1)
								progressPauseTime = -1;
							else
								progressPauseTime = timeNow;
							resumePosition = -1;
						}
					}
				});
			}
		}

		/**
		 * Custom commands from session clients; GetBinder hands out the same LocalBinder as
		 * onBind.
		 */
		@Override
		public void onCommand(String command, Bundle args, ResultReceiver cb)
		{
			Context context = getApplicationContext();

			RouteLog.log(TAG, "onCommand: " + command);

			if (GetBinder.equals(command))
			{
				if (cb != null)
				{
					Bundle extras = new Bundle();
					BundleCompat.putBinder(extras, "Binder", binder);
					cb.send(0, extras);
				}
			} else if (ToggleShuffle.equals(command))
				toggleShuffle(cb);
			else if (ToggleRepeat.equals(command))
				toggleRepeat(cb);
			else if (ToggleFavorite.equals(command))
				toggleFavorite(cb);
			else if (ToggleSkipSilence.equals(command))
				toggleSkipSilence(cb);
			else if (Replay10.equals(command))
				seekRelative(-10 * 1000);
			else if (Forward30.equals(command))
				seekRelative(30 * 1000);
			else if (SetSpeed.equals(command))
			{
				// Defaults to 1.0 when missing; accepted speeds are 0.5 to 2.0 inclusive.
				float speed = args.getFloat(Speed, 1f);

				// only a limited range of values is supported
				if (speed < 0.5f || speed > 2.f)
				{
					RouteLog.log(TAG, "onCommand(SetSpeed): " + speed + " not supported");
					return;
				}

				synchronized (playLock)
				{
					if (player == null)
						return;

					// The same speed again changes nothing.
					if (currentItem.speed == speed)
						return;

					currentItem.speed = speed;
					syncPlaybackParams();

					// store the speed once the user has picked a final value
					workerHandler.removeMessages(WORK_UPDATE_SPEED);
					Pair<MediaItem2, Float> info = new Pair<>(currentItem.item, speed);
					workerHandler.sendMessageDelayed(workerHandler.obtainMessage(WORK_UPDATE_SPEED, info), 2000);
				}

			} else if (SetSleepTimer.equals(command))
			{
				int minutes = args.getInt("Minutes");
				if (minutes <= 0)
				{
					RouteLog.error(TAG, "onCommand(SetSleepTimer): invalid minutes=" + minutes);
					return;
				}

				Calendar currentDate = Calendar.getInstance();
				// Example: 90 minutes gives 5400000 ms.
				long delayMillis = minutes * 60 * 1000;
				long executeMillis = SystemClock.elapsedRealtime() + delayMillis;

				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				final PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, AudioPlayerService.class).setAction(SLEEP_TIMER_ACTION), 0);
				// From API 19 set may be deferred, so setExact is used there.
				if (Build.VERSION.SDK_INT < 19)
					alarmManager.set(AlarmManager.ELAPSED_REALTIME, executeMillis, pendingIntent);
				else
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, executeMillis, pendingIntent);

				Calendar set = Calendar.getInstance();
				long setMillis = currentDate.getTimeInMillis() + delayMillis;
				set.setTimeInMillis(setMillis);

				// The date is shown only when the timer ends on another calendar day, as 90
				// minutes from 23:00 does.
				boolean dateChanged = (currentDate.get(Calendar.DATE) != set.get(Calendar.DATE));

				int formatFlags = (dateChanged ? DateUtils.FORMAT_SHOW_DATE : 0) | DateUtils.FORMAT_SHOW_TIME;
				String timeStr = DateUtils.formatDateTime(context, setMillis, formatFlags);

				final Intent activityIntent = new Intent(context, AudioPlayerService.class).setAction(SLEEP_TIMER_CANCEL_ACTION);
				// Tapping the notification sends SLEEP_TIMER_CANCEL_ACTION to this service, which
				// cancels the alarm.
				final PendingIntent pendingActivityIntent = PendingIntent.getService(context, 0, activityIntent, 0);

				final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
				builder.setPriority(1)
					.setSmallIcon(R.drawable.notify_sleep_timer)
					.setContentText(context.getString(R.string.sleep_timer_set, timeStr))
					.setContentTitle(context.getString(R.string.cancel_sleep_timer))
					.setSubText(context.getString(R.string.sleep_timer))
					.setContentIntent(pendingActivityIntent)
					.setAutoCancel(true)
					.setShowWhen(false)
					.setOnlyAlertOnce(true);

				notificationManager.notify(SleepTimerNotificationId,
						builder.build());

				if (cb != null)
				{
					Bundle extras = new Bundle();
					extras.putString("TimeStr", timeStr);
					cb.send(0, extras);
				}
			}
		}

		/**
		 * Handles the custom actions added in buildPlaybackState; the vendor AVRCP action is only
		 * logged.
		 */
		@Override
		public void onCustomAction(String action, Bundle extras)
		{
			RouteLog.log(TAG, "onCustomAction: " + action);

			if (Replay10.equals(action))
				seekRelative(-10 * 1000);
			else if (Forward30.equals(action))
				seekRelative(30 * 1000);
			else if (ToggleShuffle.equals(action))
				toggleShuffle(null);
			else if (ToggleFavorite.equals(action))
				toggleFavorite(null);
			else if ("com.samsung.android.bt.AVRCP".equals(action) && extras != null)
			{
				if (extras.containsKey("repeat"))
				{
					int repeat = extras.getInt("repeat");
					RouteLog.log(TAG, "Samsung repeat=" + repeat);
				}
				if (extras.containsKey("shuffle"))
				{
					int shuffle = extras.getInt("shuffle");
					RouteLog.log(TAG, "Samsung shuffle=" + shuffle);
				}
			}
		}

		@Override
		public void onFastForward()
		{
			RouteLog.log(TAG, "onFastForward");
			throw new UnsupportedOperationException("not implemented");
		}

		/**
		 * Only ACTION_DOWN of the headset hook or play/pause keys is handled here; other keys go
		 * to the base class. A second press within 500 ms skips to the next item instead of
		 * toggling.
		 */
		@Override
		public boolean onMediaButtonEvent(Intent intent)
		{
			KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (keyEvent == null)
			{
				RouteLog.error(TAG, "onMediaButtonEvent: no key event...");
				return false;
			}

			RouteLog.log(TAG, "onMediaButtonEvent: " + keyEvent);
			int keyCode = keyEvent.getKeyCode();
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
				return false;

			if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
				return super.onMediaButtonEvent(intent);

			// a double press skips to the next item
			if (lastMediaButtonTime != 0 && System.currentTimeMillis() - lastMediaButtonTime < 500)
				onSkipToNext();
			else
				togglePlayPause();

			lastMediaButtonTime = System.currentTimeMillis();
			return true;
		}

		/**
		 * Pauses in any playing-type state; Paused, Stopped and Error are left alone. Remote with
		 * a started item sends a pause; remote without one and local without a player only clear
		 * playWhenReady; otherwise the player is paused and its callback updates the state.
		 */
		@Override
		public void onPause()
		{
			RouteLog.log(TAG, "onPause");
			synchronized (playLock)
			{
				switch (playState)
				{
					case None:
					case Preparing:
					case Buffering:
					case Ready:
					case Playing:
						// update playWhenReady so that the notification doesn't show the
						// play button until the player has completed its async processing

						if (remotePlayer != null)
						{
							if (remoteItemId != null)
							{
								remotePlayer.pause(null, pauseCallback);
								break;
							}
							playWhenReady = false;
						} else
						{
							if (player == null)
								playWhenReady = false;
							else
								player.setPlayWhenReady(false);
						}
						break;
					default:
						break;
				}
			}
		}

		/**
		 * None through Paused resume or start on whichever output is active. Stopped restarts at
		 * resumePosition or 0, and Error marks a pending play and reloads the current item.
		 */
		@Override
		public void onPlay()
		{
			RouteLog.log(TAG, "onPlay mPlayState=" + playState);
			synchronized (playLock)
			{
				switch (playState)
				{
					case None:
					case Preparing:
					case Buffering:
					case Ready:
					case Paused:
						if (remotePlayer != null)
						{
							if (remoteItemId != null)
							{
								RouteLog.log(TAG, "mRemotePlayer resume");
								remotePlayer.resume(null, resumeCallback);
							} else
							{
								playWhenReady = true;
								if (currentItem != null)
									playCurrentItem();
							}
						} else
						{
							if (player == null)
								playWhenReady = true;
							else
								player.setPlayWhenReady(true);
						}
						break;
					case Stopped:
						if (remotePlayer != null)
						{
							playWhenReady = true;
							playCurrentItem();
						} else
						{
							if (player == null)
								playWhenReady = true;
							else
							{
								long resumeAtMillis = (resumePosition != -1) ? resumePosition : 0;
								player.seekTo((int)resumeAtMillis);
								resumePosition = -1;
							}
						}
						break;
					case Error:
						playPending = true;
						requestCurrentItemLoad();
						break;
					default:
						break;
				}
			}
		}

		/**
		 * Handed to the worker because resolving the id queries the content providers.
		 */
		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras)
		{
			RouteLog.log(TAG, "onPlayFromMediaId: " + mediaId + ", extras=" + extras);
			workerHandler.sendMessage(workerHandler.obtainMessage(WORK_PLAY_FROM_MEDIA_ID, mediaId));
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras)
		{
			SearchQuery search = new SearchQuery(query, extras);
			RouteLog.log(TAG, "onPlayFromSearch: " + search);
			workerHandler.sendMessage(workerHandler.obtainMessage(WORK_PLAY_FROM_SEARCH, search));
		}

		@Override
		public void onRewind()
		{
			RouteLog.log(TAG, "onRewind");
			throw new UnsupportedOperationException("not implemented");
		}

		/**
		 * resumePosition is set first so getCurrentPosition reports the target at once. Locally it
		 * is cleared after the seek; remotely when the seek answers. In Stopped it stays set and
		 * onPlay starts from it.
		 */
		@Override
		public void onSeekTo(long pos)
		{
			RouteLog.log(TAG, "onSeekTo: " + pos);

			synchronized (playLock)
			{
				// show the new position right away
				resumePosition = pos;
				updatePlaybackState();

				if (playState != PlayState.Stopped)
				{
					if (remotePlayer != null)
						seekRemote(pos);
					else
					{
						if (player != null)
						{
							player.seekTo((int)pos);
							resumePosition = -1;
						}
					}
				}
			}
		}

		@Override
		public void onSetRating(RatingCompat rating)
		{
			RouteLog.log(TAG, "onSetRating: " + rating);
			synchronized (playLock)
			{
				if (currentItem == null)
					RouteLog.log(TAG, "onSetRating: current item is null");
				else
				{
					Pair<PlaybackItem, RatingCompat> info = new Pair<>(currentItem, rating);

					workerHandler.removeMessages(WORK_UPDATE_RATING);
					workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_RATING, info));
				}
			}
		}

		/**
		 * Group repeat is stored as repeat-all; the player itself only loops for repeat-one.
		 */
		@Override
		public void onSetRepeatMode(int repeatMode)
		{
			RouteLog.log(TAG, "onSetRepeatMode: " + repeatMode);

			if (playQueue == null || !playQueue.supportsRepeat())
				return;

			if (repeatMode == PlaybackStateCompat.REPEAT_MODE_GROUP)
				repeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
			playQueue.setRepeatMode(repeatMode);
			mediaSession.setRepeatMode(repeatMode);
			if (player != null)
				player.setRepeatMode((repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) ? 1 : 0);

			BaseWidgetProvider.PlaybackWidgetState state = new BaseWidgetProvider.PlaybackWidgetState(Integer.valueOf(repeatMode));
			workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGETS, state));
		}

		/**
		 * Shuffle is on for both all and group modes, and the session is told all or none.
		 */
		@Override
		public void onSetShuffleMode(int shuffleMode)
		{
			RouteLog.log(TAG, "onSetShuffleMode: " + shuffleMode);

			if (playQueue == null || !playQueue.supportsShuffle())
				return;

			boolean shuffleEnabled = (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL || shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_GROUP);
			playQueue.setShuffleEnabled(shuffleEnabled);
			mediaSession.setShuffleMode(shuffleEnabled ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);
			updatePlaybackState();

			BaseWidgetProvider.PlaybackWidgetState state = new BaseWidgetProvider.PlaybackWidgetState(Boolean.valueOf(shuffleEnabled));
			workerHandler.sendMessage(workerHandler.obtainMessage(WORK_UPDATE_WIDGETS, state));
		}

		@Override
		public void onSkipToNext()
		{
			RouteLog.log(TAG, "onSkipToNext");
			synchronized (playLock)
			{
				if (playQueue == null)
					return;

				if (!playQueue.canSkipNext())
					return;

				playQueue.skipToNext();
			}
		}
	}

	/**
	 * Gives bound in-process clients the service instance itself.
	 */
	public class LocalBinder extends Binder 
	{
		public AudioPlayerService getService()
		{
			return AudioPlayerService.this;
		}
	}

	// serves the current item and its artwork to remote players that can't read the original uri
	public class MediaServer extends NanoHTTPD
	{
		public MediaServer(int port)
		{
			super(port);
		}

		/**
		 * Answers only the two current random paths, read once into locals; everything else gets
		 * 404.
		 */
		@Override
		public Response serve(IHTTPSession session)
		{
			Map<String, String> header = session.getHeaders();
			String request = session.getUri();
			String mediaPath = servedMediaPath;
			String artworkPath = servedArtworkPath;

			if (request == null)
				return notFound();

			if (mediaPath != null && request.equals("/" + mediaPath))
			{
				MediaItem2 item;
				synchronized (playLock)
				{
					item = currentItem.item;
				}

				String mimeType;
				Pair<Uri, Map<String, String>> uri = item.getLocalUri();
				if (uri == null)
					uri = item.getRemoteUri();
				mimeType = item.getMimeType();
				if (uri != null)
				{
					if (mimeType == null)
						mimeType = "application/octet-stream";

					String scheme = uri.first.getScheme();
					// Files are served directly with range support; HTTP URIs are proxied; any
					// other scheme gets 404.
					if ("file".equals(scheme))
						return serveFile(header, new File(uri.first.getPath()), mimeType);

					if (scheme.startsWith("http"))
						return serveRemote(header, uri, mimeType);
				}
			} else if (artworkPath != null && request.equals("/" + artworkPath))
			{
				String uri = null;
				MediaMetadataCompat metadata;
				synchronized (playLock)
				{
					metadata = currentItem.item.getMetadata();
				}
				uri = metadata.getString("android.media.metadata.ART_URI");
				if (TextUtils.isEmpty(uri))
					uri = metadata.getString("android.media.metadata.ALBUM_ART_URI");
				if (!TextUtils.isEmpty(uri))
				{
					String filename = null;
					String filePrefix = NGMediaStore.fileUri;
					if (uri.startsWith(filePrefix))
						filename = uri.substring(filePrefix.length());
					else
					{
						String filePrefix2 = "file://";
						if (uri.startsWith(filePrefix2))
							filename = uri.substring(filePrefix2.length());
					}
					if (filename != null)
						return serveFile(header, new File(filename), "image/jpeg");
				}
			}

			return notFound();
		}

		/**
		 * Picks a client id from the Server, User-Agent and two other request headers, first
		 * matching rule winning and 0 when none match, and adds the DLNA streaming headers with
		 * the profile for that id.
		 */
		public final void addDlnaHeaders(Response response, Map<String, String> header, String mimeType)
		{
			String server = header.get("server");
			String userAgent = header.get("user-agent");
			String airplay = header.get("x-av-client-info");
			String client = header.get("friendlyname.dlna.org");

			int clientId = 0;
			if ((userAgent != null && (userAgent.indexOf("XBox") != -1 || userAgent.indexOf("Xenon") != -1)) ||
					(server != null && server.indexOf("Xbox") != -1))
				clientId = 1;
			else if ((client != null && client.indexOf("XBOX-ONE") != -1))
				clientId = 2;
			else if (userAgent != null && userAgent.indexOf("Sonos") != -1)
				clientId = 3;
			else if ((userAgent != null && userAgent.indexOf("PLAYSTATION 3") != -1) ||
					(airplay != null && airplay.indexOf("PLAYSTATION 3") != -1))
				clientId = 4;

			response.addHeader("transferMode.dlna.org", "Streaming");
			response.addHeader("contentFeatures.dlna.org", PlatinumMediaRouteProvider.getDlnaProfile(clientId, mimeType));
		}

		/**
		 * The length comes from available(), which serveFile and serveRemote override to give the
		 * body size.
		 */
		public final Response newStreamResponse(Response.IStatus status, String mimeType, InputStream inputStream)
		{
			Response response = newFixedLengthResponse(status, mimeType, inputStream, availableBytes(inputStream));
			response.addHeader("Accept-Ranges", "bytes");
			return response;
		}

		/** The body length NanoHTTPD sends as Content-Length; -1 (chunked) when the stream can't tell. */
		public static long availableBytes(InputStream inputStream)
		{
			try
			{
				return inputStream.available();
			} catch (IOException e)
			{
				return -1;
			}
		}

		public final Response newTextResponse(Response.IStatus status, String mimeType, String message)
		{
			Response response = newFixedLengthResponse(status, mimeType, message);
			response.addHeader("Accept-Ranges", "bytes");
			return response;
		}

		public final Response forbidden(String s)
		{
			return newTextResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
		}

		public final Response notFound()
		{
			return newTextResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
		}

		/**
		 * The ETag is a hash of path, modification time and length. A Range header gets 206 or
		 * 416; without one, a matching If-None-Match gets 304 and anything else the whole file.
		 */
		public final Response serveFile(Map<String, String> header, File file, String mimeType)
		{
			Response response;
			try
			{
				String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
				long startFrom = 0;
				long endAt = -1;
				String range = header.get("range");
				if (range != null)
				{
					if (range.startsWith("bytes="))
					{
						range = range.substring("bytes=".length());
						int minus = range.indexOf('-');

						// The dash must come after at least one digit, so bytes=-500 is not parsed
						// and starts at 0. For bytes=100- the start parses but the end does not
						// and stays -1, so on a 1000-byte file the reply is bytes 100-999/1000
						// with 900 bytes.
						if (minus > 0)
						{
							try
							{
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							} catch (NumberFormatException ignored)
							{
							}
						}
					}
				}
				long fileLen = file.length();
				if ((range != null) && (startFrom >= 0))
				{
					// A start at or past the end gets 416 with an empty body.
					if (startFrom >= fileLen)
					{
						response = newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
						response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
						response.addHeader("ETag", etag);
					} else
					{
						if (endAt < 0)
							endAt = fileLen - 1;
						long newLen = endAt - startFrom + 1;
						if (newLen < 0)
							newLen = 0;

						final long dataLen = newLen;
						// available() returns the range length, so exactly that many bytes are
						// sent after the skip.
						FileInputStream fis = new FileInputStream(file)
						{
							@Override
							public int available() throws IOException
							{
								return (int)dataLen;
							}
						};
						fis.skip(startFrom);

						response = newStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis);
						response.addHeader("Content-Length", "" + dataLen);
						response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
						response.addHeader("ETag", etag);
						addDlnaHeaders(response, header, mimeType);
					}
				} else
				{
					if (etag.equals(header.get("if-none-match")))
					{
						response = newTextResponse(Response.Status.NOT_MODIFIED, mimeType, "");
					} else
					{
						response = newStreamResponse(Response.Status.OK, mimeType, new FileInputStream(file));
						response.addHeader("Content-Length", "" + fileLen);
						response.addHeader("ETag", etag);
						addDlnaHeaders(response, header, mimeType);
					}
				}
			} catch (IOException ioe)
			{
				response = forbidden("Reading file failed.");
			}

			return response;
		}

		/**
		 * Proxies a remote HTTP item to the renderer with the item's headers and passes its
		 * status, body and selected headers through.
		 */
		public final Response serveRemote(Map<String, String> header, Pair<Uri, Map<String, String>> info, String mimeType)
		{
			HttpURLConnection conn = null;
			try
			{
				URL url = new URL(info.first.toString());
				final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				conn = connection;
				Map<String, String> copyHeader = header;

				for (String key : copyHeader.keySet())
				{
					// Only Range and If-None-Match come from the renderer; the item's own headers
					// are set afterwards and win on a shared name.
					if (key.equalsIgnoreCase("Range") ||
							key.equalsIgnoreCase("If-None-Match"))
						connection.setRequestProperty(key, copyHeader.get(key));
				}

				if (info.second != null)
				{
					for (String key : info.second.keySet())
						connection.setRequestProperty(key, info.second.get(key));
				}

				connection.setConnectTimeout(8000);
				connection.setReadTimeout(8000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();

				int responseCode = connection.getResponseCode();
				final String statusString = connection.getResponseMessage();
				Response.IStatus status = new Response.IStatus()
				{
					@Override
					public String getDescription()
					{
						return statusString;
					}

					@Override
					public int getRequestStatus()
					{
						return responseCode;
					}
				};
				final int contentLength = connection.getContentLength();

				final InputStream is;
				// A 2xx status streams the body, any other the error body, with the upstream
				// status code and message passed through.
				if (responseCode / 100 == 2)
					is = connection.getInputStream();
				else
					is = connection.getErrorStream();

				// Reports the upstream Content-Length as the body size, -1 when unknown.
				FilterInputStream inputStream = new FilterInputStream(is)
				{
					@Override
					public int available() throws IOException
					{
						return contentLength;
					}
				};

				// The upstream stream and connection are closed once sending ends, whether it
				// succeeds or fails.
				Response response = new Response(status, mimeType, inputStream, contentLength)
				{
					@Override
					public void send(OutputStream outputStream)
					{
						try
						{
							super.send(outputStream);
						} finally
						{
							IoUtils.closeQuietly(is);
							connection.disconnect();
						}
					}
				};
				Map<String, List<String>> headerFields = connection.getHeaderFields();
				for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
				{
					String headerName = entry.getKey();
					// The status line appears under a null key, which the emptiness check skips;
					// for the four copied headers only the first value is used.
					if (!TextUtils.isEmpty(headerName))
					{
						if (headerName.equalsIgnoreCase("Content-Length") ||
								headerName.equalsIgnoreCase("Content-Type") ||
								headerName.equalsIgnoreCase("Content-Range") ||
								headerName.equalsIgnoreCase("ETag"))
						{
							List<String> values = entry.getValue();
							String headerValue = values.get(0);
							response.addHeader(headerName, headerValue);
						}
					}
				}

				return response;
			} catch (Exception e)
			{
				RouteLog.exception(TAG, "serveUri error", e);
				if (conn != null)
					conn.disconnect();
			}

			return notFound();
		}
	}

	/**
	 * Sends small UDP datagrams to a Cast device until its thread is interrupted by
	 * releaseRemoteSession.
	 */
	public static class KeepAliveSender implements Runnable
	{
		public InetAddress address;
		public int port;

		public KeepAliveSender(InetAddress address, int port)
		{
			this.address = address;
			this.port = port;
			// Ports below 1 are replaced with a fixed default.
			if (port < 1)
				this.port = 8009;
		}

		@Override
		public void run()
		{
			final DatagramSocket socket;
			final InetSocketAddress destAddress;
			try
			{
				socket = new DatagramSocket();
				destAddress = new InetSocketAddress(address, port);
			} catch (Exception ex)
			{
				RouteLog.exception(TAG,"socket error", ex);
				return;
			}

			byte[] buffer = "KEEP-ALIVE".getBytes();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			packet.setSocketAddress(destAddress);

			Thread thread = Thread.currentThread();

			while (!thread.isInterrupted())
			{
				try
				{
					socket.send(packet);
				} catch (Exception e)
				{
					RouteLog.exception(TAG,"send error", e);
				}

				try
				{
					Thread.sleep(8);
				} catch (InterruptedException e)
				{
					// Catching the interrupt clears the flag, so it is set again for the loop
					// condition to see.
					thread.interrupt();
				}
			}
			socket.close();
		}
	}

	// ================================================================================
	//	Constants
	// ================================================================================

	private static final String TAG = "AudioPlayerService";

	/**
	 * Equals Long.MIN_VALUE + 1, the value the player reports for an unknown duration.
	 */
	private static final long TIME_UNSET = -9223372036854775807L;

	/**
	 * Limit on consecutive items skipped after errors.
	 */
	private static final int MAX_RETRY = 10;

	private static final String USER_AGENT = "ExampleAudioPlayer";
	private static final String CAST_APPLICATION_ID = "CAST_APP_ID_PLACEHOLDER";

	/**
	 * Command and custom action names shared by onCommand and onCustomAction; Speed and
	 * SkipSilence also serve as extras keys in playback states and replies.
	 */
	private static final String GetBinder = "GetBinder";
	private static final String Replay10 = "Replay10";
	private static final String Forward30 = "Forward30";
	private static final String ToggleShuffle = "ToggleShuffle";
	private static final String ToggleFavorite = "ToggleFavorite";

	private static final String ToggleRepeat = "ToggleRepeat";
	private static final String ToggleSkipSilence = "ToggleSkipSilence";
	private static final String SkipSilence = "SkipSilence";
	private static final String Speed = "Speed";
	private static final String SetSpeed = "SetSpeed";

	private static final String SetSleepTimer = "SetSleepTimer";

	private static final String REQUEST_PERMISSION = "PermissionRequest";

	/**
	 * Public so other parts of the app can broadcast it locally to get widget state pushed.
	 */
	public static final String UPDATE_REQUEST_ACTION = "com.valreVel.action.UPDATE_REQUEST";
	private static final String PREVIOUS_ACTION = "com.valreVel.player.previous";
	private static final String PLAY_ACTION = "com.valreVel.player.play";
	private static final String PAUSE_ACTION = "com.valreVel.player.pause";
	private static final String NEXT_ACTION = "com.valreVel.player.next";
	private static final String TOGGLE_REPEAT_ACTION = "com.valreVel.player.toggle_repeat";
	private static final String TOGGLE_SHUFFLE_ACTION = "com.valreVel.player.toggle_shuffle";
	private static final String TOGGLE_FAVORITE_ACTION = "com.valreVel.player.toggle_favorite";
	private static final String LAUNCH_ACTION = "com.valreVel.player.launch";
	private static final String CLEAR_ACTION = "com.valreVel.player.clear";

	/**
	 * Separate from SERVICE_ID so the timer notification lives apart from the playback one.
	 */
	private static final int SleepTimerNotificationId = 23821984;
	private static final String SLEEP_TIMER_ACTION = "com.valreVel.player.sleep_timer_expired";
	private static final String SLEEP_TIMER_CANCEL_ACTION = "com.valreVel.player.cancel_sleep_timer";

	private static final String SuperSoundConfigChanged = "SuperSoundConfigChanged";
	private static final String StreamingCacheSizeChanged = "StreamingCacheSizeChanged";

	// messages handled by mainHandler
	private static final int MSG_SET_CURRENT_ITEM = 1;
	private static final int MSG_UPDATE_REMOTE_CONTROL = 2;
	private static final int MSG_NOTIFICATION_ARTWORK = 3;
	private static final int MSG_LOCKSCREEN_ARTWORK = 4;
	private static final int MSG_RCC_ARTWORK = 5;
	private static final int MSG_PLAY_ON_REMOTE = 6;
	private static final int MSG_SET_PLAY_QUEUE = 7;
	private static final int MSG_RATING_CHANGED = 8;
	private static final int MSG_REMOTE_URI = 9;
	private static final int MSG_SET_NEXT_ITEM = 10;

	// messages handled by workerHandler
	private static final int WORK_RESTORE_PLAY_QUEUE = 1;
	/**
	 * These share values with the MSG_ codes, which is fine because each set goes to its own
	 * handler and removeMessages on one never touches the other.
	 */
	private static final int WORK_SAVE_PLAY_QUEUE = 2;
	private static final int WORK_GET_CURRENT_ITEM = 3;
	private static final int WORK_LOAD_NOTIFICATION_ARTWORK = 4;
	private static final int WORK_LOAD_LOCKSCREEN_ARTWORK = 5;
	private static final int WORK_LOAD_RCC_ARTWORK = 6;
	private static final int WORK_POST_NOTIFICATION = 7;
	private static final int WORK_GET_PLAYBACK_URI = 8;
	private static final int WORK_UPDATE_PLAYCOUNT = 9;
	private static final int WORK_UPDATE_BOOKMARK = 10;
	private static final int WORK_UPDATE_RATING = 11;
	private static final int WORK_UPDATE_WIDGETS = 12;
	private static final int WORK_GET_REMOTE_URI = 13;
	private static final int WORK_PLAY_FROM_MEDIA_ID = 15;
	private static final int WORK_PLAY_FROM_SEARCH = 16;
	private static final int WORK_UPDATE_DURATION = 17;
	private static final int WORK_UPDATE_SPEED = 18;
	private static final int WORK_GET_NEXT_ITEM = 19;
	private static final int WORK_PLAY_DEFAULT = 20;

	/**
	 * Compared with the first hierarchy element in playFromMediaId.
	 */
	private static final String RADIO_ROOT = "__RADIO__";
	private static final String FOLDERS_ROOT = "__FOLDERS__";
	private static final String SONGS_ROOT = "__SONGS__";
	private static final String ALBUMS_ROOT = "__BY_ALBUM__";
	private static final String ARTISTS_ROOT = "__BY_ARTIST__";
	private static final String GENRES_ROOT = "__BY_GENRE__";
	private static final String PLAYLISTS_ROOT = "__BY_PLAYLIST__";
	private static final String PODCASTS_ROOT = "__PODCASTS__";

	/**
	 * Used for both startForeground and notify, so both update the same notification.
	 */
	private static final int SERVICE_ID = 43894823;

	private static final String Analytics_PLAYED = "dt_song_played";

	private static final String Analytics_ROUTE_CAST = "dt_route_cast";
	private static final String Analytics_ROUTE_AIRPLAY = "dt_route_airplay";
	private static final String Analytics_ROUTE_ALLPLAY = "dt_route_allplay";
	private static final String Analytics_ROUTE_DLNA = "dt_route_dlna";

	private static final String Analytics_RATE = "dt_rate";
	private static final String Analytics_FAVORITE = "dt_favorite";
	private static final String Analytics_ITEM_VALUE = "value";

	private static final String Analytics_MODEL = "model";

	private static final String EXTRA_SIZE = "Size";

	private static final String EXTRA_HTTP_HEADERS = "android.media.intent.extra.HTTP_HEADERS";

	private static final String CHANNEL_ID = "playback";

	/**
	 * The remote playback actions supportsRemotePlayback requires of a route.
	 */
	private static final String ACTION_PLAY = "android.media.intent.action.PLAY";
	private static final String ACTION_SEEK = "android.media.intent.action.SEEK";
	private static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";
	private static final String ACTION_STOP = "android.media.intent.action.STOP";
	private static final String ACTION_RESUME = "android.media.intent.action.RESUME";
	private static final String ACTION_GET_STATUS = "android.media.intent.action.GET_STATUS";

	private static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

	/**
	 * Rating key read by getFavoriteState and toggleFavorite.
	 */
	private static final String METADATA_KEY_USER_RATING = "android.media.metadata.USER_RATING";

	/** The player service's component, for broadcasts addressed to it (Settings re-sends a stop to it). */
	public static ComponentName getServiceComponent(Context context) {
		return new ComponentName(context, AudioPlayerService.class);
	}
}
