/*
 * Converts AllPlay SDK values to the app's and back: player states become playback states, loop
 * and shuffle enums become small ints and return, errors become zone-offline reasons, and a
 * playlist with its items becomes a queue. The class has no fields, and each method depends only
 * on its arguments.
 */
package unnamed;

import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;

import java.util.ArrayList;
import java.util.List;

/** Conversions between the AllPlay SDK's values and the app's. */
public final class ControllerUtils {
    /**
     * The items go into the queue as passed, and the item ids come from the playlist's user data.
     */
    public static PlaybackQueue createQueue(Playlist playlist, List<MediaItem> items) {
        PlaybackQueue queue = new PlaybackQueue();
        queue.setMediaItems(items);
        queue.setItemIds(playlist.getUserData());
        return queue;
    }

    /**
     * BUFFERING and TRANSITIONING both count as buffering, and every other state maps to STOPPED;
     * a null state throws NullPointerException from the switch.
     */
    public static PlaybackState toPlaybackState(PlayerState state) {
        switch (state) {
            case PLAYING: return PlaybackState.PLAYING;
            case PAUSED: return PlaybackState.PAUSED;
            case BUFFERING:
            case TRANSITIONING: return PlaybackState.BUFFERING;
            default: return PlaybackState.STOPPED;
        }
    }

    /**
     * A null list gives an empty list; otherwise the result is a new list, so adding to or
     * removing from it leaves the caller's list alone.
     */
    public static List<MediaItem> toMediaItems(List<MediaItem> items) {
        return items != null ? new ArrayList<>(items) : new ArrayList<MediaItem>();
    }

    /**
     * ONE maps to 1, ALL to 2, and anything else, null included, to 0. toLoopMode maps these back,
     * sending unknown ints to NONE.
     */
    public static int convertLoopMode(LoopMode mode) {
        return mode == LoopMode.ONE ? 1 : mode == LoopMode.ALL ? 2 : 0;
    }

    public static LoopMode toLoopMode(int mode) {
        return mode == 1 ? LoopMode.ONE : mode == 2 ? LoopMode.ALL : LoopMode.NONE;
    }

    public static int convertShuffleMode(ShuffleMode mode) {
        return mode == ShuffleMode.SHUFFLE ? 1 : 0;
    }

    public static ShuffleMode toShuffleMode(int mode) {
        return mode == 1 ? ShuffleMode.SHUFFLE : ShuffleMode.LINEAR;
    }

    /**
     * Only REQUEST_FAILED keeps its meaning; every other error, NONE included, becomes
     * PLAYBACK_ERROR.
     */
    public static ZoneOfflineReason convertError(Error error) {
        return error == Error.REQUEST_FAILED ? ZoneOfflineReason.REQUEST_FAILED : ZoneOfflineReason.PLAYBACK_ERROR;
    }

    public static void logError(Error error) {
        if (error != Error.NONE) Log.e("AllPlayController", "request failed: " + error);
    }
}
