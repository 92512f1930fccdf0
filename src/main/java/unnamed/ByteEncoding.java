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

    /** The MD5 digest as lower-case hex, or null where the digest is not available. */
    public static String md5(byte[] data) {
        try {
            return bytesToString(java.security.MessageDigest.getInstance("MD5").digest(data)).toLowerCase(java.util.Locale.US);
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The app's hidden keys are not decoded in this build: this refuses, and the searches that need them fail as offline. */
    public static byte[] decrypt(byte[] key, byte[] data) {
        throw new UnsupportedOperationException("hidden values are not decoded");
    }
}
