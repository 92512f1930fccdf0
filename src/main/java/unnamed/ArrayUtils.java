package unnamed;

/**
 * ArrayUtils contains some methods that you can call to find out
 * the most efficient increments by which to grow arrays.
 */
public class ArrayUtils {
	public static final int[] EMPTY_INTS = new int[0];
	public static final long[] EMPTY_LONGS = new long[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * Rounds need up to the next 2^i minus 12, starting at i = 4. For example, 100 gives 116 (128
	 * - 12). A need too large for any step is returned unchanged.
	 */
	public static int idealByteArraySize(int need) {
		for (int i = 4; i < 32; i++)
			if (need <= (1 << i) - 12)
				return (1 << i) - 12;

		return need;
	}

	public static int idealIntArraySize(int need) {
		return idealByteArraySize(need * 4) / 4;
	}


	public static int idealLongArraySize(int need) {
		return idealByteArraySize(need * 8) / 8;
	}

	/**
	 * The first size entries must be sorted ascending. When value is absent, returns
	 * ~insertionPoint, so searching 4 in {1,3,5} gives ~2 = -3.
	 */
	public static int binarySearchInts(int[] array, int size, int value) {
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			final int midVal = array[mid];

			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;  // value found
			}
		}
		return ~lo;  // value not present
	}

	public static int binarySearchLongs(long[] array, int size, long value) {
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			final long midVal = array[mid];

			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;  // value found
			}
		}
		return ~lo;  // value not present
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
