package unnamed;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.util.List;

/** The tracks of an AllPlay zone's playlist as this app handed them over, and the app's ids for them (the playlist's user data). */
public class PlaybackQueue {
    private List<MediaItem> mediaItems;
    private String itemIds;

    public List<MediaItem> getMediaItems() { return mediaItems; }

    public void setMediaItems(List<MediaItem> mediaItems) { this.mediaItems = mediaItems; }

    public String getItemIds() { return itemIds; }

    public void setItemIds(String itemIds) { this.itemIds = itemIds; }

    public void clear() { itemIds = null; }
}
