package unnamed;

import android.util.Base64;

/** Text encodings of bytes. */
public final class ByteEncoding {
    /** URL-safe Base64 on one line, the form media signatures are stored in. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
