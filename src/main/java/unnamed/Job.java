package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of work for JobQueue. Jobs of one group never run at the same time; each job is its own
 * group unless a subclass says otherwise.
 */
public abstract class Job {
    public enum State { PENDING, ACTIVE, FINISHED, REMOVED }

    private static final AtomicLong nextGroupId = new AtomicLong(1);

    private final long groupId = nextGroupId.getAndIncrement();
    public volatile State state;

    public long getGroupId() {
        return groupId;
    }

    public long getTagId() {
        return 0;
    }

    public abstract void handle() throws Exception;

    public static void setState(Job job, State state) {
        job.state = state;
    }
}
