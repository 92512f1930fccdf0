/*
 * Three receiver kinds. allValues returns a new array in declaration order on every call.
 */
package unnamed;

public enum ReceiverType
{
	INITIAL,
	RECEIVER,
	OTHER;

ReceiverType() {

}

	public static final ReceiverType[] allValues() {
		return new ReceiverType[]{INITIAL, RECEIVER, OTHER};
	}
}
