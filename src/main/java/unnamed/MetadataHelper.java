package unnamed;

import android.support.v4.media.MediaMetadataCompat;

/** Metadata builder helpers. */
public final class MetadataHelper {
    /** Metadata keys hold longs; an int goes in as one. */
    public static void putInt(MediaMetadataCompat.Builder builder, String key, int value) {
        builder.putLong(key, value);
    }
}
