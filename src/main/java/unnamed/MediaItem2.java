package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import com.valreVel.providers.NGMediaStore;

/** A playable item: where its bytes are, what it is, and the domain it came from. */
public class MediaItem2 {
    public Context context;
    public Uri uri;
    public NGMediaStore.SourceType type;
    public String key;
    public long size;
    public String signature;
    public String mimeType;
    public MediaMetadataCompat metadata;
    public Object id;
    public MediaDomain domain;

    public MediaItem2(Context context, Uri uri, NGMediaStore.SourceType type, String key, long size, String signature, String mimeType, MediaMetadataCompat metadata) {
        this.context = context;
        this.uri = uri;
        this.type = type;
        this.key = key;
        this.size = size;
        this.signature = signature;
        this.mimeType = mimeType;
        this.metadata = metadata;
    }

    public void setDomain(Object id, MediaDomain domain) {
        this.id = id;
        this.domain = domain;
    }
}
