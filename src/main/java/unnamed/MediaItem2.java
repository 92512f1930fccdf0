package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.util.Pair;

import java.util.Map;

import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.OneDriveClient;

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

    /** For items that fill their fields themselves. */
    public MediaItem2() {
    }

    public void setDomain(Object id, MediaDomain domain) {
        this.id = id;
        this.domain = domain;
    }

    /** Playback speed chosen for this item while it is loaded; 1 is normal speed. */
    public float speed = 1.0f;
    /** Position in ms to resume from when the item is loaded. */
    public long position = 0;

    public MediaMetadataCompat getMetadata() { return metadata; }

    public NGMediaStore.SourceType getSourceType() { return type; }

    /** The id of the item in its cloud store (Dropbox path, OneDrive or Drive file id). */
    public String getRemoteId() { return key; }

    public MediaDomain getDomain() { return domain; }

    /** The path of the local file, or null when the item has no local copy. */
    public String getFilePath() { return uri != null && "file".equals(uri.getScheme()) ? uri.getPath() : null; }

    public String getId() { return metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID); }

    public String getMimeType() { return mimeType; }

    public long getSize() { return size; }

    public long getDuration() { return metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION); }

    /** Returns true when the duration changed; the metadata is rebuilt with it. */
    public boolean setDuration(long duration) {
        if (getDuration() == duration)
            return false;
        metadata = new MediaMetadataCompat.Builder(metadata).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration).build();
        return true;
    }

    public float getSpeed() { return speed; }

    public void setSpeed(Float speed) { this.speed = speed; }

    public long getPosition() { return position; }

    public void setPosition(Long position) {
        this.position = position;
        if (domain != null)
            domain.setLastPosition(id, position);
    }

    public boolean incrementPlayCount() { return domain != null && domain.incrementPlayCount(id); }

    public boolean setRating(RatingCompat rating) {
        if (domain == null || !domain.setRating(id, rating))
            return false;
        metadata = new MediaMetadataCompat.Builder(metadata).putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating).build();
        return true;
    }

    /** The local file, or null when the item has no local copy. */
    public Pair<Uri, Map<String, String>> getLocalUri() { return uri == null ? null : new Pair<>(uri, null); }

    /**
     * The streaming address of a cloud item (its key is the drive's id or path), asked of the linked drive's
     * client; null for a local item, when the drive isn't linked or when the drive can't be reached.
     */
    public Pair<Uri, Map<String, String>> getRemoteUri() {
        if (type == null || key == null)
            return null;
        try {
            switch (type) {
                case Dropbox:
                    com.dropbox.core.v2.DbxClientV2 dropbox = SettingsUtils.getDropboxClient(context);
                    return dropbox == null ? null : new Pair<>(Uri.parse(dropbox.files().getTemporaryLink(key).getLink()), null);
                case OneDrive:
                    OneDriveClient oneDrive = SettingsUtils.getOneDriveClient(context);
                    Uri content = oneDrive == null ? null : oneDrive.getItemContentUri(key);
                    return content == null ? null : new Pair<>(content, null);
                case GoogleDrive:
                    GoogleDriveClient googleDrive = SettingsUtils.getGoogleDriveClient(context);
                    return googleDrive == null ? null : googleDrive.getDownloadUri(key);
                default:
                    return null;
            }
        } catch (Exception e) {
            android.util.Log.e("MediaItem2", "getRemoteUri error: " + key, e);
            return null;
        }
    }

    public Pair<Uri, Map<String, String>> getAnyUri() {
        Pair<Uri, Map<String, String>> local = getLocalUri();
        return local != null ? local : getRemoteUri();
    }

    public Pair<Uri, Map<String, String>> refreshUriAndHeaders() { return getRemoteUri(); }
}
