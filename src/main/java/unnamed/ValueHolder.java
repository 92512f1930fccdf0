/*
 * Abstract holder whose toString prints getValue's own toString result.
 */
package unnamed;

public abstract class ValueHolder {
	public abstract Object getValue();

	@Override
	public String toString() {
		return getValue().toString();
	}
}
