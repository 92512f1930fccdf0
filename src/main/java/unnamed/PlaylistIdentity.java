package unnamed;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

/** The item an AllPlay zone plays, known by its stream. */
public final class PlaylistIdentity {
    private final MediaItem item;

    public PlaylistIdentity(MediaItem item) {
        this.item = item;
    }

    public String getId() { return item.getStreamUrl(); }
}
