package unnamed;

import java.util.HashMap;

/** Due times keyed by job group; a group without an entry is due at once. */
public class DelayTable<T> {
    private final HashMap<Long, Long> times = new HashMap<>();

    public synchronized void put(long groupId, long time) {
        times.put(groupId, time);
    }

    public synchronized long get(long groupId) {
        Long time = times.get(groupId);
        return time == null ? 0 : time;
    }
}
