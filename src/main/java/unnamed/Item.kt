package unnamed

/** A row of a library list: the adapters tell rows apart by id. */
interface Item {
    val id: Long
}
