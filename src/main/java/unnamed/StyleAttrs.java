/*
 * Four styleable attribute ids, plus the index of each within STYLEABLE_ATTRS, for reading a
 * TypedArray obtained with that array.
 */
package unnamed;

public final class StyleAttrs {
	public static final int INDEX_FIRST;

	public static final int INDEX_FOURTH;

	public static final int INDEX_SECOND;

	public static final int INDEX_THIRD;

	static {
		INDEX_FIRST = 0;
		INDEX_SECOND = 1;
		INDEX_THIRD = 2;
		INDEX_FOURTH = 3;
	}

	public static final int[] STYLEABLE_ATTRS = { 2130968777, 2130968778, 2130968779, 2130968780 };
}
