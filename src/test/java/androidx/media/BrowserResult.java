package androidx.media;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/** A browser result as the library hands one to the service; it keeps what the service sends. */
public class BrowserResult extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {
    public List<MediaBrowserCompat.MediaItem> items;
    public boolean sent;

    public BrowserResult() { super("test"); }

    @Override
    void onResultSent(List<MediaBrowserCompat.MediaItem> result) { items = result; sent = true; }
}
