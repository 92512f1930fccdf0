// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here). A range of a zone's playlist.
package com.qualcomm.qce.allplay.controllersdk;

import java.util.List;

public class PlaylistData {
    public final Error error;
    public final List<MediaItem> mediaItemList;

    public PlaylistData(Error error, List<MediaItem> mediaItemList) {
        this.error = error;
        this.mediaItemList = mediaItemList;
    }
}
