package unnamed;

import android.util.Base64;

/** Text encodings of bytes. */
public final class ByteEncoding {
    /** URL-safe Base64 on one line, the form media signatures are stored in. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Base64 with the given android.util.Base64 flags. */
    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    /** The bytes as upper-case hex digits, two a byte. */
    public static String bytesToString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data)
            text.append(String.format("%02X", b & 0xff));
        return text.toString();
    }
}
