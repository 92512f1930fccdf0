package unnamed;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

/** Helpers over an item's MediaMetadataCompat. */
public final class MetadataUtils {
    private MetadataUtils() {}

    /** Skipping silence needs an item of known length; live streams have none. */
    public static boolean supportsSkipSilence(MediaMetadataCompat metadata) {
        return metadata != null && metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0;
    }

    /** A copy of the metadata's values that can be changed and sent on. */
    public static Bundle toBundle(MediaMetadataCompat metadata) {
        return metadata == null ? new Bundle() : new Bundle(metadata.getBundle());
    }

    /** Stores a number under a key of the app's own (read back with getLong). */
    public static void putValue(MediaMetadataCompat.Builder builder, String key, int value) {
        builder.putLong(key, value);
    }

    public static void putInt(MediaMetadataCompat.Builder builder, String key, int value) {
        builder.putLong(key, value);
    }
}
