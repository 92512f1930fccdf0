/*
 * Supplies a fixed int, boxed through ValueBoxes on each getValue call.
 */
package unnamed;

public final class IntValueSupplier implements ValueProvider {
	public final int value;
	
	public IntValueSupplier(int value) {
		this.value = value;
	}
	
	@Override
	public final Object getValue() {
		return ValueBoxes.box(value);
	}
}
