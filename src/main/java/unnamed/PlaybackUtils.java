package unnamed;

import android.support.v4.media.MediaMetadataCompat;

import com.valreVel.providers.NGPodcastStore;

/** What the player screen reads from the metadata of the playing item. */
public final class PlaybackUtils {
    private PlaybackUtils() {}

    /** A podcast episode: NGPodcastStore gives its items the media id "authority:episodeId". */
    public static boolean isPodcast(MediaMetadataCompat metadata) {
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        return mediaId != null && mediaId.startsWith(NGPodcastStore.authority + ":");
    }
}
