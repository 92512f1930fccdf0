package unnamed

/**
 * Unsynchronized array-based implementation of queue.
 * [T] must be a reference type.
 */
open class ArrayQueue<T : Any> {
    // a holds the elements, b is the index of the first one and c the slot for the next one
    private var a = arrayOfNulls<Any?>(INITIAL_CAPACITY)
    private var b = 0
    private var c = 0

    // Appends an element at the end, growing the array when it becomes full
    fun a(element: T) {
        a[c] = element
        // The mask works only because the size stays a power of two: 16, then doubled.
        val mask = a.size - 1
        c = (c + 1) and mask
        // Growing as soon as the array fills keeps b == c meaning only "empty".
        if (c == b) b()
    }

    // Doubles the capacity, moving the elements to the start of the new array
    private fun b() {
        val currentSize = a.size
        val newList = arrayOfNulls<Any?>(currentSize shl 1)
        // Example: with size 16 and b = 5, slots 5..15 move to 0..10 and slots 0..4 move to
        // 11..15.
        a.copyInto(newList, 0, b, currentSize)
        a.copyInto(newList, currentSize - b, 0, b)
        a = newList
        b = 0
        c = currentSize
    }

    // Whether the queue is empty
    fun c(): Boolean = b == c

    // Removes and returns the first element, or null if the queue is empty
    fun d(): T? {
        if (b == c) return null
        val item = a[b]
        // Clearing the slot lets the removed element be garbage collected.
        a[b] = null
        b = (b + 1) and (a.size - 1)
        return item as T
    }
}

private const val INITIAL_CAPACITY = 16
