/*
 * ASCII-only case helpers. Only A–Z and a–z change case or compare equal across case; every other
 * char, including non-ASCII letters, is compared or kept as is. The converters return the input
 * String itself when nothing needs changing.
 */
package unnamed;

public final class AsciiCase {
	public static int asciiLetterIndex(char c) {
		// Maps a letter of either case to 0..25: 'A' gives 0x61 - 0x61 = 0 and 'z' gives 25. For
		// anything that folds below 'a', the char cast wraps; '@' becomes 0x60 and gives 65535. So
		// every non-letter lands at 26 or above.
		return (char) ((c | 0x20) - 0x61);
	}

	public static boolean equalsIgnoreCase(CharSequence one, CharSequence another) {
		// one is read before the identity check, so it must be non-null.
		int len = one.length();
		if (one == another) {
			return true;
		}

		if (len != another.length()) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			char first = one.charAt(i);
			char second = another.charAt(i);
			if (first != second) {
				int firstIndex = asciiLetterIndex(first);
				// Two differing chars pass only if the first is a letter and both fold to the same
				// index. So 'a' vs 'A' passes, but '[' vs '{' fails because '[' folds to index 26.
				if (firstIndex >= 0x1a || firstIndex != asciiLetterIndex(second)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isLowerAscii(char c) {
		return (c >= 0x61) && (c <= 0x7a);
	}

	public static boolean isUpperAscii(char c) {
		return (c >= 0x41) && (c <= 0x5a);
	}

	public static String toLowerCase(String str) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			if (isUpperAscii(str.charAt(i))) {
				// The copy is made only at the first uppercase char, and the inner loop carries on
				// from that same index, since earlier chars need no change.
				char[] chars = str.toCharArray();
				for (; i < len; i++) {
					char current = chars[i];
					if (isUpperAscii(current)) {
						// Flipping bit 0x20 turns 'A' (0x41) into 'a' (0x61); toUpperCase uses the
						// same flip the other way.
						chars[i] = (char) (current ^ 0x20);
					}
				}

				return String.valueOf(chars);
			}
		}
		return str;
	}

	public static String toUpperCase(String str) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			if (isLowerAscii(str.charAt(i))) {
				char[] chars = str.toCharArray();
				for (; i < len; i++) {
					char current = chars[i];
					if (isLowerAscii(current)) {
						chars[i] = (char) (current ^ 0x20);
					}
				}

				return String.valueOf(chars);
			}
		}
		return str;
	}
}
