/*
 * Relays playback requests to a remote zone and reports the zone's state back to a listener.
 * pause, stop2, play, seek and stop check the zone's state under a shared lock, record the state
 * they expect in pendingState, and post the actual zone call to a background handler thread, so
 * the caller does not wait on the zone. putExtra must run first, because it sets the zone and
 * creates that thread. notifyStateChanged collapses bursts of notifications into one main-thread
 * check, which compares the zone's state with the last one seen and tells the listener whether
 * playback completed or is ready. release detaches the zone and ends the thread, after which any
 * guarded task still queued does nothing.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.Arrays;

/**
 * AllPlayPlayer controls an allplay zone.
 */
public class AllPlayPlayer2 extends PlaybackController
{
    /**
     * Null once release detaches the zone; every queued task and state read checks it under
     * lock.
     */
    private Zone zone=null;
    /**
     * -1 means no seek is pending. Any other value is the target position, which setItemEnabled
     * reports in place of the zone's own position. It is reset when the zone reaches PLAYING or
     * after a seek call to the zone returns.
     */
    private int seekPosition=-1;
    /**
     * Monitor shared by the control methods, the guarded tasks and the state-change check;
     * getVolume and setVolume do not take it.
     */
    private Object lock=new Object();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object;
     * stateChangeRunnable and the seek reset run there.
     */
    private final Handler mainHandler=new Handler();
    /**
     * State expected from a request that has been posted but not yet reported by the zone.
     * setItemEnabled prefers it over the live state, and a real state change clears it.
     */
    private PlayerState pendingState=null;
    /**
     * Last state seen by stateChangeRunnable, kept so that only actual transitions reach the
     * listener.
     */
    private PlayerState playerState=PlayerState.STOPPED;
    /**
     * Created in putExtra and ended in release; every posted zone call runs on this thread, off
     * the caller's thread.
     */
    private HandlerThread handlerThread=null;
    private Handler playerHandler=null;
    /**
     * Posted with a 100 ms delay by stop; play cancels it, so a play request that follows
     * a stop within that window is not cut off.
     */
    private GuardedRunnable stopRunnable=new GuardedRunnable(new Runnable() {
        @Override
        public void run() {
            // The zone may already have stopped by the time the delayed task runs, so the stop
            // call is skipped.
            if (zone.getPlayerState()==PlayerState.STOPPED)
                return;
            Log.d("AllPlayPlayer", "stopAsync result: "+zone.stop());
        }
    });

    /**
     * Runs the wrapped task under the lock and skips it once zone is null, so work queued before
     * release becomes a no-op. Holding the lock blocks other callers while the zone call runs.
     */
    private class GuardedRunnable implements Runnable {
        private Runnable runnable=null;

        public GuardedRunnable(Runnable runnable) {
            this.runnable=runnable;
        }

        @Override
        public void run() {
            synchronized (lock) {
                if (zone==null)
                    return;
                runnable.run();
            }
        }
    }

    /**
     * Returns early when the zone's state equals the last one seen, so repeated notifications fire
     * the listener only once per change.
     */
    private Runnable stateChangeRunnable=new Runnable() {
        @Override
        public void run() {
            boolean completed=false;
            PlayerState playerState;
            synchronized (lock) {
                if (zone==null)
                    return;
                playerState=zone.getPlayerState();
                if (playerState==AllPlayPlayer2.this.playerState)
                    return;
                pendingState=null;
                Log.d("AllPlayPlayer", "onZonePlayerStateChanged: "+playerState);
                // Only a direct PLAYING to STOPPED change counts as completion and calls
                // onCompleted. Every other change calls onPrepared; for example, STOPPED to
                // BUFFERING calls onPrepared.
                if (AllPlayPlayer2.this.playerState==PlayerState.PLAYING && playerState==PlayerState.STOPPED)
                    completed=true;
                else if (playerState==PlayerState.PLAYING)
                    seekPosition=-1;
                AllPlayPlayer2.this.playerState=playerState;
            }
            // The listener is read into a local and called outside the lock, so the callback never
            // runs while the lock is held.
            Listener listener=AllPlayPlayer2.this.listener;
            if (listener==null)
                return;
            if (completed)
                listener.onCompleted();
            else
                listener.onPrepared();
        }
    };

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * newState is not used. Removing and then re-posting the runnable merges several quick
     * notifications into one run that reads the zone's current state.
     */
    public void notifyStateChanged(final PlayerState newState)
    {
        mainHandler.removeCallbacks(stateChangeRunnable);
        mainHandler.post(stateChangeRunnable);
    }

    @Override
    public void putExtra(String deviceName, Object obj) {
        Log.d("AllPlayPlayer", "connecting to: "+deviceName);
        synchronized (lock) {
            // obj must be a Zone, otherwise the cast throws ClassCastException.
            this.zone=(Zone) obj;
            handlerThread=new HandlerThread("AllPlayPlayer");
            handlerThread.start();
            playerHandler=new Handler(handlerThread.getLooper());
        }
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setItemEnabled(MediaRequest m, boolean enable) {
        synchronized (lock) {
            // An expected state wins over the zone's report. For example, right after pause() this
            // reports status 2 even if the zone still says PLAYING.
            PlayerState playerState=(pendingState==null ? zone.getPlayerState() : pendingState);
            // A state not listed in the switch leaves the request's status unchanged.
            switch (playerState) {
                case STOPPED:
                    m.setStatus(4);
                    break;
                case BUFFERING:
                    m.setStatus(3);
                    break;
                case PLAYING:
                    m.setStatus(1);
                    break;
                case PAUSED:
                    m.setStatus(2);
                    break;
                case TRANSITIONING:
                    m.setStatus(0);
                    break;
            }
            // Duration comes from the request's metadata extras and defaults to 0 when the key is
            // absent.
            m.setDuration(m.getExtras().getLong("android.media.metadata.DURATION", 0));
            // While a seek is pending, the target is reported so the shown position does not jump
            // back before the zone catches up.
            m.setPosition(seekPosition==-1 ? zone.getPlayerPosition() : seekPosition);
            m.setUpdateTime(SystemClock.elapsedRealtime());
        }
        if (enable && listener!=null)
            listener.onError();
    }

    @Override
    public void pause() {
        Log.d("AllPlayPlayer", "pause");
        synchronized (lock) {
            // Only a currently playing zone is paused; any other state makes this a no-op.
            if (zone.getPlayerState()!=PlayerState.PLAYING)
                return;
            // Set before posting, so setItemEnabled shows PAUSED at once.
            pendingState=PlayerState.PAUSED;
            playerHandler.post(new GuardedRunnable(new Runnable() {
                @Override
                public void run() {
                    Log.d("AllPlayPlayer", "pauseAsync result: "+zone.pause());
                }
            }));
        }
    }

    @Override
    public void addItem(MediaRequest mediaRequest) {
        throw new UnsupportedOperationException("enqueue not supported");
    }

    @Override
    public int getVolume() {
        return zone.getVolume();
    }

    @Override
    public void play(final MediaRequest mediaRequest) {
        Log.d("AllPlayPlayer", "play: item="+mediaRequest);
        synchronized (lock) {
            playerHandler.removeCallbacks(stopRunnable);
            // The long position is narrowed to int. It serves both as the start offset handed to
            // the zone and as the reported position until PLAYING.
            seekPosition=(int) mediaRequest.getPosition();
            // resetPosition is true unless the request's playback state is 1.
            final boolean resetPosition=mediaRequest.getPlaybackState()!=1;
            pendingState=PlayerState.TRANSITIONING;
            playerHandler.post(new GuardedRunnable(new Runnable() {
                @Override
                public void run() {
                    // Plays a single-item list from index 0 with no looping and linear order.
                    // seekPosition is read when the task runs, so a seek made before then changes
                    // the start offset.
                    Log.d("AllPlayPlayer", "playAsync result: "+zone.getPlaylist().playMediaItemList(
                        Arrays.asList(toMediaItem(mediaRequest)), 0,
                        seekPosition, resetPosition, LoopMode.NONE, ShuffleMode.LINEAR, null));
                }
            }));
        }
    }

    @Override
    public MediaRequest findItem(String s) {
        throw new UnsupportedOperationException("remove not supported");
    }

    @Override
    public void release(boolean appClosing) {
        Log.d("AllPlayPlayer", "release stopPlaying="+appClosing);
        synchronized (lock) {
            // The zone is kept in a local so the stop task can still reach it. Nulling the field
            // first makes every queued guarded task skip.
            final Zone zone=this.zone;
            this.zone=null;
            // A second release finds null here and returns without touching the thread.
            if (zone==null)
                return;
            // A plain Runnable is used rather than a GuardedRunnable, because the guard would see
            // the nulled field and skip the stop.
            if (appClosing && zone.getPlayerState()!=PlayerState.STOPPED) {
                playerHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        Log.d("AllPlayPlayer", "stopAsync result: "+zone.stop());
                    }
                });
            }
            // quitSafely (API 18 and above) still runs messages already due, including the stop
            // just posted, before the looper ends; quit discards all pending messages.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
                handlerThread.quitSafely();
            else
                handlerThread.quit();
            handlerThread=null;
            playerHandler=null;
        }
    }

    @Override
    public void stop2() {
        // Resumes playback only from PAUSED and expects PLAYING to follow; any other state makes
        // this a no-op.
        Log.d("AllPlayPlayer", "resume");
        synchronized (lock) {
            if (zone.getPlayerState()!=PlayerState.PAUSED)
                return;
            pendingState=PlayerState.PLAYING;
            playerHandler.post(new GuardedRunnable(new Runnable() {
                @Override
                public void run() {
                    Log.d("AllPlayPlayer", "playAsync result: "+zone.play());
                }
            }));
        }
    }

    @Override
    public void seek(final MediaRequest mediaRequest) {
        Log.d("AllPlayPlayer", "seek: item="+mediaRequest);
        synchronized (lock) {
            // Seeks are ignored unless the zone is playing.
            if (zone.getPlayerState()==PlayerState.PLAYING) {
                seekPosition=(int) mediaRequest.getPosition();
                playerHandler.post(new GuardedRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("AllPlayPlayer", "setPlayerPositionAsync result: "+zone.setPlayerPosition(seekPosition));
                        // After the zone call returns, the seek target is cleared on the main
                        // handler's thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                seekPosition=-1;
                            }
                        });
                    }
                }));
            }
        }
    }

    @Override
    public void setVolume(int progress) {
        // Clamps into the range 0 to maxVolume. For example, with a maximum of 100, an input of
        // 130 becomes 100 and -5 becomes 0.
        int maxVolume=zone.getMaxVolume();
        if (progress<0)
            progress=0;
        else if (progress>maxVolume)
            progress=maxVolume;
        zone.setVolume(progress);
    }

    @Override
    public void stop() {
        Log.d("AllPlayPlayer", "stop");
        synchronized (lock) {
            // A zone that is already stopped needs no stop call.
            if (zone.getPlayerState()==PlayerState.STOPPED)
                return;
            playerHandler.postDelayed(stopRunnable, 100);
        }
    }

    /**
     * Builds the item from the request's metadata extras: title and the URI string, then artist,
     * album and the duration narrowed to int. Missing string keys give null, and a missing
     * duration gives 0.
     */
    private MediaItem toMediaItem(MediaRequest mediaRequest) {
        Bundle b=mediaRequest.getExtras();
        MediaItem mediaItem=new MediaItem(b.getString("android.media.metadata.TITLE"),
            mediaRequest.getUri().toString());
        mediaItem.setArtist(b.getString("android.media.metadata.ARTIST"));
        mediaItem.setAlbum(b.getString("android.media.metadata.ALBUM_TITLE"));
        mediaItem.setDuration((int)b.getLong("android.media.metadata.DURATION", 0));
        return mediaItem;
    }
}
