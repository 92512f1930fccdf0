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

    public abstract long getPlayCount(Object id);

    public abstract boolean incrementPlayCount(Object id);

    public abstract boolean setBookmark(Object id, long position);

    public abstract boolean setLastPosition(Object id, long position);

    public abstract boolean setRating(Object id, RatingCompat rating);
}
