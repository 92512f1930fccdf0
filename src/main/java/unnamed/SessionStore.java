/*
 * Keeps one route's remote-playback session as a single open-or-closed flag plus a FIFO queue, and
 * turns queue changes into Player calls. Only the head of the queue is ever handed to the player.
 * enqueue, remove, seek, pause, resume and stop drive the player, and Callback hears when the
 * session opens or closes and when updateStatus reports the playing item. setPlayer must run
 * before anything is queued, because the playing paths call player without a null check.
 */
package unnamed;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.ArrayList;
import java.util.Map;

/**
 * The remote-playback session of one route: its id, the queue of items and the paused flag. The
 * route's Player does the work; the first queued item is the one playing.
 */
public final class SessionStore {
    public interface Callback {
        void onSessionChanged();

        void onItemChanged(MediaRequest request);
    }

    /** What a route does with the session's commands (RouteControllerBase). */
    public interface Player {
        void onPlay(MediaRequest request);

        void onPause();

        void onResume();

        boolean onSeek(MediaRequest request, long position);

        void onStop();

        void onGetStatus(MediaRequest request);
    }

    private final String name;
    private final ArrayList<MediaRequest> queue = new ArrayList<>();
    /**
     * Counts every session opened, so ids differ across sessions: a store named "r" gives "r1",
     * then "r2".
     */
    private int sessionCount;
    /**
     * Never reset when a session ends, so item ids stay unique over the store's life and the first
     * item ever queued gets "1".
     */
    private int itemCount;
    private boolean sessionValid;
    private boolean paused;
    private Callback callback;
    private Player player;

    public SessionStore(String name) {
        this.name = name;
    }

    public void setCallback(Callback callback) { this.callback = callback; }

    public void setPlayer(Player player) { this.player = player; }

    public String getSessionId() {
        return sessionValid ? name + sessionCount : null;
    }

    public boolean isActive() {
        return sessionValid && !queue.isEmpty();
    }

    /** A new session, or null while one is open. */
    public String startSession() {
        if (sessionValid) {
            // A second start while one is open is refused rather than replacing it.
            return null;
        }
        sessionCount++;
        sessionValid = true;
        paused = false;
        if (callback != null) callback.onSessionChanged();
        return getSessionId();
    }

    public boolean endSession() {
        if (!sessionValid) {
            return false;
        }
        // Stopping before the flag drops means the player gets onStop before the callback hears
        // that the session changed.
        stop();
        sessionValid = false;
        if (callback != null) callback.onSessionChanged();
        return true;
    }

    /** Adds an item, opening a session when none is open; the first item starts playing. */
    public MediaRequest enqueue(Uri uri, Map<String, String> headers, String mimeType, Bundle metadata,
                                long position, PendingIntent updateReceiver) {
        if (!sessionValid) {
            // An implicit start, so the new item carries a valid session id and not null.
            startSession();
        }
        MediaRequest item = new MediaRequest(getSessionId(), String.valueOf(++itemCount), uri, mimeType,
                metadata, headers, position, updateReceiver);
        queue.add(item);
        // A size of one means the queue was empty. The new item becomes the playing one, and later
        // items just wait.
        if (queue.size() == 1) {
            // the player starts the item in the state the session is in
            item.setStatus(paused ? MediaItemStatus.PLAYBACK_STATE_PAUSED : MediaItemStatus.PLAYBACK_STATE_PLAYING);
            player.onPlay(item);
            // In a paused session the player still gets onPlay first, then onPause, so the item
            // starts loaded but paused.
            if (paused) player.onPause();
        }
        return item;
    }

    public MediaRequest remove(String itemId) {
        MediaRequest item = findItem(itemId);
        if (item == null) {
            return null;
        }
        // The head test runs before removing, because afterwards the next item would be at index
        // 0.
        boolean current = queue.indexOf(item) == 0;
        queue.remove(item);
        if (current) {
            player.onStop();
            if (!queue.isEmpty()) {
                MediaRequest next = queue.get(0);
                next.setStatus(paused ? MediaItemStatus.PLAYBACK_STATE_PAUSED : MediaItemStatus.PLAYBACK_STATE_PLAYING);
                player.onPlay(next);
                if (paused) player.onPause();
            }
        }
        // Marked canceled last, after any promotion of the next item, whether it was playing or
        // only waiting.
        item.setStatus(MediaItemStatus.PLAYBACK_STATE_CANCELED);
        return item;
    }

    /** Only the playing item can seek; null when the player refuses. */
    public MediaRequest seek(String itemId, long position) {
        MediaRequest item = findItem(itemId);
        // Items still waiting in the queue cannot seek, and neither can unknown ids. A false from
        // onSeek also returns null.
        if (item == null || queue.indexOf(item) != 0 || !player.onSeek(item, position)) {
            return null;
        }
        return item;
    }

    public void pause() {
        paused = true;
        // The flag is kept even when the queue is empty, so the next item queued starts paused.
        if (!queue.isEmpty()) player.onPause();
    }

    public void resume() {
        paused = false;
        if (!queue.isEmpty()) player.onResume();
    }

    public void stop() {
        if (!queue.isEmpty()) player.onStop();
        queue.clear();
        // stop also clears the paused flag, so whatever is queued next plays.
        paused = false;
    }

    public MediaRequest findItem(String itemId) {
        for (MediaRequest item : queue) {
            if (item.getItemId().equals(itemId)) {
                // Looking up an item asks the player for fresh status, but only when it is the
                // playing one.
                refresh(item);
                return item;
            }
        }
        return null;
    }

    public MediaRequest getCurrentItem() {
        if (queue.isEmpty()) {
            return null;
        }
        MediaRequest item = queue.get(0);
        refresh(item);
        return item;
    }

    /** The player reported a change: the playing item's new status goes to the callback. */
    public void updateStatus() {
        MediaRequest item = getCurrentItem();
        if (item != null && callback != null) {
            callback.onItemChanged(item);
        }
    }

    public MediaSessionStatus getSessionStatus(String sessionId) {
        // A null or stale id reports invalidated. The paused flag is reported either way.
        int state = sessionId != null && sessionId.equals(getSessionId())
                ? MediaSessionStatus.SESSION_STATE_ACTIVE : MediaSessionStatus.SESSION_STATE_INVALIDATED;
        return new MediaSessionStatus.Builder(state).setQueuePaused(paused).build();
    }

    private void refresh(MediaRequest item) {
        // Waiting items keep their last status, since the player only tracks the head.
        if (queue.indexOf(item) == 0) {
            player.onGetStatus(item);
        }
    }
}
