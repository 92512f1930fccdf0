/*
 * Static helpers that format integer values into text and copy a byte slice behind a fixed
 * four-byte prefix.
 */
package unnamed;

import com.google.android.exoplayer2.util.Util;

public final class PacketUtils {

    public static final int DEFAULT_VALUE = 0;
    public static final byte[] PREFIX_BYTES;
    public static final String[] EMPTY_STRINGS;

    static {
        PREFIX_BYTES = new byte[]{0, 0, 0, 1};
        EMPTY_STRINGS = new String[]{"", "", "", ""};
    }

    public static String formatTriple(int j, int j1, int j2) {
        return String.format("", new Object[]{Integer.valueOf(j), Integer.valueOf(j1), Integer.valueOf(j2)});
    }
    /**
     * i indexes the four-entry EMPTY_STRINGS array, so it must be 0 to 3, and values must hold at
     * least six elements because the scan starts at values[5].
     */
    public static String buildMessage(int i, boolean high, int j, int k, int[] values, int l) {
        StringBuilder builder = new StringBuilder(Util.formatInvariant("", EMPTY_STRINGS[i], Integer.valueOf(j), Integer.valueOf(k), Character.valueOf(true!=high?'L':'H'), Integer.valueOf(l)));
        // skip trailing zero values (at most six are written)
        int count = 6;
        // Example: values {4, 0, 7, 0, 0, 0} stops at index 2, so count is 3 and three values are
        // appended; six zeros give count 0.
        while (count > 0) {
            if (values[count - 1] != 0) {
                break;
            }
            count = count - 1;
        }
        for (int index = 0; index < count; index++) {
            builder.append(String.format("", new Object[]{Integer.valueOf(values[index])}));
        }
        return builder.toString();
    }
    public static byte[] prefixWithHeader(byte[] bytes, int offset, int length) {
        // The result is length + 4 bytes long; offset + length must not exceed bytes.length, or
        // arraycopy throws.
        byte[] result = new byte[length+4];
        System.arraycopy(PREFIX_BYTES, 0, result, 0, PREFIX_BYTES.length);
        System.arraycopy(bytes, offset, result, 4, length);
        return result;
    }
}
