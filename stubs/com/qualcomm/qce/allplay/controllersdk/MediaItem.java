// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here). A track the speakers stream.
package com.qualcomm.qce.allplay.controllersdk;

public class MediaItem {
    public final String streamUrl, title;

    public String getStreamUrl() { return streamUrl; }

    public String artist, album;
    public int duration;

    public MediaItem(String title, String streamUrl) {
        this.streamUrl = streamUrl;
        this.title = title;
    }

    public void setArtist(String artist) { this.artist = artist; }

    public void setAlbum(String album) { this.album = album; }

    public void setDuration(int duration) { this.duration = duration; }
}
