package unnamed;

import android.content.Context;
import android.support.v4.media.RatingCompat;

/** A source of playable items and their play statistics, keyed by the domain's own ids. */
public abstract class MediaDomain {
    public final Context context;

    public MediaDomain(Context context) {
        this.context = context;
    }

    public abstract MediaItem2 getItem(Object id);

    /** Domains that keep no play statistics (radio stations) count nothing and store nothing. */
    public long getPlayCount(Object id) {
        return 0;
    }

    public boolean incrementPlayCount(Object id) {
        return false;
    }

    public boolean setBookmark(Object id, long position) {
        return false;
    }

    public boolean setLastPosition(Object id, long position) {
        return false;
    }

    public abstract boolean setRating(Object id, RatingCompat rating);
}
