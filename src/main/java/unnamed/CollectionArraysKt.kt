package unnamed

/**
 * Empty array returned for empty collections.
 */
@JvmField
val EMPTY_ARRAY = arrayOfNulls<Any>(0)

/**
 * Iterates instead of trusting size, so a collection that grows or shrinks meanwhile still yields
 * exactly the elements iterated.
 */
fun collectionToObjectArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val it = collection.iterator()
    if (!it.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // check if there are more elements expected to be added
            if (!it.hasNext()) return result // fit
            // Grows by about half: i = 10 gives 31 ushr 1 = 15.
            var newSize = (i * 3 + 1) ushr 1
            // For very large i the product wraps, leaving newSize no larger than i; fall back to
            // the cap.
            if (newSize <= i) {
                // overflow
                if (i >= 2147483645) {
                    throw OutOfMemoryError()
                }
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) return result.copyOf(i)
    }
}

/**
 * Fills array when it is big enough, else a new array of the same component type; spare room gets
 * one null after the last element.
 */
fun collectionToArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) array[0] = null // truncate trash in first element
        return array
    }
    var result = array
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (result.size > 0) result[0] = null // truncate trash in first element
        return result
    }
    if (size > result.size) {
        result = java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // check if there are more elements expected to be added
            if (!it.hasNext()) return result // fit
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                // overflow
                if (i >= 2147483645) {
                    throw OutOfMemoryError()
                }
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) return if (result === array) (result.also { it[i] = null }) else result.copyOf(i)
    }
}
