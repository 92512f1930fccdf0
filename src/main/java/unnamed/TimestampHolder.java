/*
 * A mutable holder for one long timestamp, which is zero until assigned.
 */
package unnamed;

public final class TimestampHolder
{
    public long timestamp;
}
