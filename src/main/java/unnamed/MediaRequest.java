/*
 * Holds one item of a remote-playback session: request fields fixed at construction, plus a
 * playback state, position and duration that change as the controller reports. setStatus and
 * setPosition also restamp updateTime with the elapsed-realtime clock. getStatus packs state,
 * position, duration and stamp into a MediaItemStatus for the sender.
 */
package unnamed;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaItemStatus;

import java.util.Map;

/**
 * One item of a remote-playback session: what the sender asked to play, and the playback state
 * and position that the route's controller reports for it.
 */
public final class MediaRequest {
    private final String sessionId;
    private final String itemId;
    private final Uri uri;
    private final String mimeType;
    private final Bundle metadata;
    private final Map<String, String> headers;
    private final PendingIntent updateReceiver;
    /**
     * Each item starts as pending until setStatus reports another state.
     */
    private int status = MediaItemStatus.PLAYBACK_STATE_PENDING;
    private long position;
    private long duration;
    /**
     * Elapsed realtime rather than wall-clock time, so a clock change doesn't shift the stamp; it
     * first holds the construction time.
     */
    private long updateTime = SystemClock.elapsedRealtime();

    public MediaRequest(String sessionId, String itemId, Uri uri, String mimeType, Bundle metadata,
                        Map<String, String> headers, long position, PendingIntent updateReceiver) {
        this.sessionId = sessionId;
        this.itemId = itemId;
        this.uri = uri;
        this.mimeType = mimeType;
        // A null metadata becomes an empty Bundle, so getExtras never returns null.
        this.metadata = metadata != null ? metadata : new Bundle();
        this.headers = headers;
        this.position = position;
        this.updateReceiver = updateReceiver;
    }

    public String getSessionId() { return sessionId; }
    public String getItemId() { return itemId; }
    public Uri getUri() { return uri; }
    public String getMimeType() { return mimeType; }
    public Bundle getExtras() { return metadata; }
    public Map<String, String> getHeaders() { return headers; }
    public PendingIntent getUpdateReceiver() { return updateReceiver; }
    public long getPosition() { return position; }
    public int getPlaybackState() { return status; }

    /** The playback state, one of the MediaItemStatus PLAYBACK_STATE_* values. */
    public void setStatus(int status) {
        this.status = status;
        this.updateTime = SystemClock.elapsedRealtime();
    }

    public void setPosition(long position) {
        this.position = position;
        this.updateTime = SystemClock.elapsedRealtime();
    }

    /**
     * Setting the duration leaves updateTime as it is; only state and position changes restamp it.
     */
    public void setDuration(long duration) { this.duration = duration; }

    /**
     * Replaces the stamp set by setStatus or setPosition; the next call to either overwrites it
     * again.
     */
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }

    /**
     * Builds a new MediaItemStatus on each call; duration reads 0 until setDuration is called, and
     * the timestamp is the last updateTime.
     */
    public MediaItemStatus getStatus() {
        return new MediaItemStatus.Builder(status).setContentPosition(position)
                .setContentDuration(duration).setTimestamp(updateTime).build();
    }
}
