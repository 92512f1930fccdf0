package unnamed;

/** Hears when JobQueue starts and finishes jobs and when it runs out of work. */
public interface JobListener {
    void onJobStarted(JobQueue queue, Job job);

    void onJobFinished(JobQueue queue, Job job);

    void onQueueIdle(JobQueue queue);
}
