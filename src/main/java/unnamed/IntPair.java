/*
 * Mutable pair of public ints with getters; subclasses build on it.
 */
package unnamed;

public abstract class IntPair {
	public int second;
	public int first;
	
	public int getFirst() {
		return first;
	}
	
	public int getSecond() {
		return second;
	}
}
