package unnamed

/** Common type of the DAO interfaces, parameterised by their entity. */
interface BaseDao<T>
