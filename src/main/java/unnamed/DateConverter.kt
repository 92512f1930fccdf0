package unnamed

import java.util.Date

/** Dates are stored as epoch milliseconds. */
object DateConverter {
    @JvmStatic fun toDate(value: Long?): Date? = value?.let { Date(it) }
    @JvmStatic fun toTimestamp(date: Date?): Long? = date?.time
}
