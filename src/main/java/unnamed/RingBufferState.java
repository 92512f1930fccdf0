/*
 * Mutable head, tail and count indices, with capacity defaulting to 32.
 */
package unnamed;

public final class RingBufferState {
    public int head = 0;
    public int tail = 0;
    public int count = 0;
    public int capacity = 32;
}
