// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here). A track the speakers stream.
package com.qualcomm.qce.allplay.controllersdk;

public class MediaItem {
    public final String streamUrl, title;

    public String getStreamUrl() { return streamUrl; }

    public MediaItem(String streamUrl, String title) {
        this.streamUrl = streamUrl;
        this.title = title;
    }
}
