/*
 * Singleton that wraps the current playback Zone of the AllPlay controller SDK and exposes it as
 * player state for one PlayerListener: play requests, volume, the current item and index, and a
 * local copy of the zone's playlist. setZone installs a zone and recomputes hasPlayableItem, which
 * hasActiveZone and several getters check before touching the zone. The playlist copy is filled by
 * loadPlaylistCache, which loadPlaylistCacheAsync runs on a background thread.
 * waitForPlaylistCache blocks on cacheLock until that thread clears cacheLoading. Zone events
 * arrive through the on* methods, which update state and forward to the listener when one is set.
 */
package unnamed;

import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.PlaylistData;
import com.qualcomm.qce.allplay.controllersdk.Zone;

public class AllPlayPlayer {
    /**
     * Created lazily by getInstance under the class lock, which also guards loadThread.
     */
    public static AllPlayPlayer instance;
    public final Object zoneLock = new Object();
    /**
     * Methods copy this into a local before use, so a concurrent setZone cannot swap it between
     * the null check and the call.
     */
    public Zone zone;
    public Boolean zoneChanging = false;
    public int playingIndex = -1;
    /**
     * Set from a play request's snapshot and, in onStateChanged, from every non-buffering state;
     * read and written while synchronized on the Boolean it holds.
     */
    public Boolean paused = true;
    public PlayerState playerState = PlayerState.STOPPED;
    /**
     * Set when a state change is requested or seen; onStateChanged then ignores a repeat of the
     * same player state, and setZone clears it.
     */
    public boolean stateChangePending = false;
    /**
     * Computed by updatePlayingState; gates hasActiveZone and therefore the item getters,
     * copyPlaylistCache and onPlaylistLoaded.
     */
    public boolean hasPlayableItem = false;
    /**
     * Local copy of the zone playlist's items and ids; its own monitor guards changes to its
     * contents.
     */
    public PlaybackQueue playlistCache = new PlaybackQueue();
    /**
     * Non-null while a background cache load runs, so at most one load runs at a time.
     */
    public Thread loadThread = null;
    public final Object cacheLock = new Object();
    /**
     * True from the start of an async load until it finishes; waiters on cacheLock check it before
     * waiting.
     */
    public Boolean cacheLoading = new Boolean(false);
    public PlayerListener listener;

    // Returns the singleton instance of AllPlayPlayer
    public static AllPlayPlayer getInstance() {
        synchronized (AllPlayPlayer.class) {
            if (instance == null) {
                instance = new AllPlayPlayer();
            }
            return instance;
        }
    }

    public void setVolume(int volume) {
        Log.d("AllPlayPlayer", "setVolume(" + volume + ")");
        Zone currentZone = zone;
        // Without a zone the volume request is dropped.
        if (currentZone == null) {
            return;
        }
        currentZone.setVolume(volume);
    }

    // Sets the zone used for playback
    public synchronized void setZone(Zone newZone) {
        // Resets pending-state tracking and takes the player state from the new zone, STOPPED when
        // null, before recomputing hasPlayableItem.
        zoneChanging = false;
        zone = newZone;
        setStateChangePending(false);
        PlayerState state = (newZone != null ? newZone.getPlayerState() : PlayerState.STOPPED);
        playerState = state;
        updatePlayingState();
    }

    public void loadPlaylistCache() {
        // The cache is emptied first, so every early return below leaves it empty.
        clearPlaylistCache();
        Zone currentZone = zone;
        if (currentZone == null) {
            return;
        }
        Playlist playlist = currentZone.getPlaylist();
        if (playlist == null) {
            return;
        }
        // Only playlists owned by this controller are copied.
        if (!playlist.isMine()) {
            return;
        }
        // Fetches every item from index 0 to size in one range; any error leaves the cache empty.
        PlaylistData range = playlist.getRange(0, playlist.size());
        if (!range.error.equals(com.qualcomm.qce.allplay.controllersdk.Error.NONE)) {
            return;
        }
        // Ownership is checked again because it may have changed while the range was being
        // fetched.
        if (!playlist.isMine()) {
            return;
        }
        // Skip the update if the zone changed while the range was loading.
        boolean sameZone = currentZone.equals(zone);
        if (!sameZone) {
            return;
        }
        // Items and ids are stored under the cache monitor, so copyPlaylistCache never pairs items
        // from one load with ids from another.
        synchronized (playlistCache) {
            PlaybackQueue queue = ControllerUtils.createQueue(playlist, range.mediaItemList);
            playlistCache.setMediaItems(queue.getMediaItems());
            playlistCache.setItemIds(queue.getItemIds());
        }
    }

    public void updatePlayingState() {
        Zone currentZone = zone;
        if (currentZone == null) {
            hasPlayableItem = false;
        } else {
            Playlist playlist = currentZone.getPlaylist();
            // True only for a playlist owned by this controller that either has items and a
            // playing index of 0 or more, or is empty with no current item; e.g. size 5 with index
            // 2 gives true, size 5 with index -1 gives false.
            hasPlayableItem = ((playlist == null) || (!playlist.isMine()) || ((playlist.size() != 0) || (playlist.getCurrentItem() != null)) && ((playlist.size() <= 0) || (playlist.getIndexPlaying() < 0)) ? false : true);
        }
    }

    public void clearPlaylistCache() {
        // Clears the queue and also nulls its media item list under the cache monitor.
        synchronized (playlistCache) {
            playlistCache.clear();
            playlistCache.setMediaItems(null);
        }
    }

    public PlaylistIdentity getCurrentItem() {
        // Returns null when there is no active zone or when the zone, playlist or current item is
        // missing; the zone is read again under zoneLock after the check.
        if (!hasActiveZone()) {
            Log.d("AllPlayPlayer", "changed playlist not valid, returning current item null");
            return null;
        }
        synchronized (zoneLock) {
            Zone currentZone = zone;
            if (currentZone == null)
                return null;
            Playlist playlist = currentZone.getPlaylist();
            if (playlist == null)
                return null;
            MediaItem currentItem = playlist.getCurrentItem();
            if (currentItem == null)
                return null;
            return new PlaylistIdentity(currentItem);
        }
    }

    /**
     * Returns -1 when there is no active zone or no playlist.
     */
    public int getIndexPlaying() {
        if (!hasActiveZone()) {
            return -1;
        }
        synchronized (zoneLock) {
            Zone currentZone = this.zone;
            if (currentZone != null) {
                Playlist playlist = currentZone.getPlaylist();
                if (playlist != null) {
                    return playlist.getIndexPlaying();
                }
            }
        }
        return -1;
    }

    /**
     * Returns 0 when no zone is set; unlike the item getters, this does not require a playable
     * item.
     */
    public int getMaxVolume() {
        synchronized (zoneLock) {
            Zone currentZone = zone;
            if (currentZone != null) {
                return currentZone.getMaxVolume();
            }
            return 0;
        }
    }

    /**
     * Returns a new queue filled from the cache under the cache monitor, or null with no active
     * zone.
     */
    public PlaybackQueue copyPlaylistCache() {
        if (!hasActiveZone()) {
            return null;
        }
        PlaybackQueue copy = new PlaybackQueue();
        synchronized (playlistCache) {
            copy.setItemIds(playlistCache.getItemIds());
            copy.setMediaItems(playlistCache.getMediaItems());
            return copy;
        }
    }

    public int getVolume() {
        synchronized (zoneLock) {
            Zone currentZone = zone;
            if (currentZone != null) {
                return currentZone.getVolume();
            }
            return 0;
        }
    }

    public Zone getZone() {
        return zone;
    }

    public boolean isPaused() {
        synchronized (paused) {
            return paused;
        }
    }

    /** Whether the zone plays this app's playlist (set by updatePlayingState). */
    public boolean isPlaying() {
        return hasPlayableItem;
    }

    public boolean hasActiveZone() {
        synchronized (zoneLock) {
            return zone != null && hasPlayableItem;
        }
    }

    /**
     * Waits only when this call started the load; if a load was already running it returns at
     * once. An interrupt ends the wait early and is only logged.
     */
    public void waitForPlaylistCache(boolean notifyListener) {
        if (loadPlaylistCacheAsync(notifyListener)) {
            synchronized (cacheLock) {
                if (cacheLoading) {
                    try {
                        cacheLock.wait();
                    } catch (InterruptedException e) {
                        Log.e("AllPlayPlayer", "[loadPlaylistCache] " + e);
                    }
                }
            }
        }
    }

    public boolean loadPlaylistCacheAsync(final boolean notifyListener) {
        synchronized (AllPlayPlayer.class) {
            // A second caller gets false and no thread is started.
            if (loadThread != null) {
                Log.d("AllPlayPlayer", "[loadPlaylistCacheAsync] already loading");
                return false;
            }
            synchronized (cacheLock) {
                // cacheLoading is set before the thread starts, so a waiter that takes cacheLock
                // afterwards cannot miss the load.
                cacheLoading = true;
            }
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AllPlayPlayer.this.loadPlaylistCache();
                    synchronized (AllPlayPlayer.class) {
                        // loadThread is cleared before waiters wake, so a woken caller can start a
                        // new load at once.
                        loadThread = null;
                    }
                    synchronized (cacheLock) {
                        cacheLoading = false;
                        // Wakes every thread blocked in waitForPlaylistCache.
                        cacheLock.notifyAll();
                    }
                    if (notifyListener) {
                        // The listener is told only if requested, and onPlaylistLoaded also
                        // requires an active zone.
                        AllPlayPlayer.this.onPlaylistLoaded();
                    }
                }
            });
            loadThread.start();
            return true;
        }
    }

    public void onCurrentItemChanged() {
        Log.d("AllPlayPlayer", "onPlayerCurrentlyPlayingItemChanged()");
        // Each event handler copies listener to a local so a concurrent change cannot null it
        // between the check and the call.
        PlayerListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onCurrentItemChanged(this);
        }
    }

    public void onPlaybackInterrupted() {
        Log.d("AllPlayPlayer", "onPlayerPlayBackInterrupted()");
        PlayerListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onPlaybackInterrupted(this);
        }
    }

    public void onPlaybackError(int errorCode, ZoneOfflineReason reason, String message) {
        Log.e("AllPlayPlayer", "onPlayerPlaybackError()");
        PlayerListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onPlaybackError(this, errorCode, reason, message);
        }
    }

    public void onPlaylistLoaded() {
        PlayerListener currentListener = listener;
        if ((currentListener != null) && (hasActiveZone())) {
            currentListener.onPlaylistLoaded(this);
        }
    }

    public void onRequestError(ZoneOfflineReason reason) {
        Log.e("AllPlayPlayer", "onPlayerRequestError()");
        PlayerListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onRequestError(this, reason);
        }
    }

    public void onStateChanged() {
        PlayerState state = PlayerState.STOPPED;
        Zone currentZone = zone;
        if (currentZone != null) {
            state = currentZone.getPlayerState();
        }
        PlaybackState playbackState = ControllerUtils.toPlaybackState(state);
        Log.d("AllPlayPlayer", "onPlayerStateChanged(" + playbackState + ")");
        // Drops a repeat of the same state while a change is pending, so each distinct state
        // reaches the listener once.
        if ((stateChangePending) && (playerState == state)) {
            return;
        }
        setStateChangePending(true);
        playerState = state;
        // Buffering leaves paused unchanged; any other state sets it true unless the state is
        // playing.
        if (playbackState != PlaybackState.BUFFERING) {
            synchronized (paused) {
                paused = playbackState != PlaybackState.PLAYING;
            }
        }
        PlayerListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onStateChanged(this);
        }
    }

    public void onVolumeChanged() {
        // getVolume takes zoneLock and reports 0 without a zone.
        Log.d("AllPlayPlayer", "onPlayerVolumeChanged(" + this.getVolume() + ")");
        PlayerListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onVolumeChanged(this);
        }
    }

    public void onVolumeEnabledChanged(boolean enabled) {
        Log.d("AllPlayPlayer", "onPlayerVolumeEnabledChanged(" + enabled + ")");
        PlayerListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onVolumeEnabledChanged(this);
        }
    }

    public void play(PlaybackSnapshot snapshot) {
        Log.d("AllPlayPlayer", "play(final AllPlayStreamInfo streamInfo)");
        // A null snapshot is replaced by a default one.
        if (snapshot == null) {
            snapshot = new PlaybackSnapshot();
        }
        synchronized (zoneLock) {
            final Zone currentZone = this.zone;
            if (currentZone != null) {
                final Playlist playlist = currentZone.getPlaylist();
                // Marks a change pending and applies the requested paused flag at once, before the
                // zone reports its new state.
                setStateChangePending(true);
                synchronized (paused) {
                    paused = snapshot.isPaused();
                }
                final PlaybackSnapshot streamInfo = snapshot;
                // The SDK call runs on a new thread so the caller does not block on it; it uses
                // the zone and playlist captured here even if setZone changes the zone meanwhile,
                // and its result is only passed to ControllerUtils.logError.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentZone != null) {
                            if (playlist != null) {
                                ControllerUtils.logError(playlist.playMediaItemList(
                                        ControllerUtils.toMediaItems(streamInfo.getPlaylistCache().getMediaItems()),
                                        streamInfo.getIndexPlaying(), streamInfo.getPlayerPosition(),
                                        streamInfo.isPaused(),
                                        ControllerUtils.toLoopMode(streamInfo.getLoopMode()),
                                        ControllerUtils.toShuffleMode(streamInfo.getShuffleMode()),
                                        streamInfo.getPlaylistCache().getItemIds()));
                            }
                        }
                    }
                }).start();
            }
            return;
        }
    }

    public void setStateChangePending(boolean pending) {
        stateChangePending = pending;
    }
}
