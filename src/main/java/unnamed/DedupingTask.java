/*
 * Shares one in-flight task between requests with equal non-null keys. The constructor starts
 * production at once, and tryReuse hands the same future to at most one later caller. On success
 * the result is recorded, then cached if nobody reused the future, or wrapped with the request for
 * the sharer. Success and failure both block further reuse, and the object's monitor keeps
 * tryReuse and completion from interleaving.
 */
package unnamed;

public final class DedupingTask {
  public final TaskFuture future;
  public final TaskRequest request;
  public boolean reused = false;
  public boolean failed = false;

  public final synchronized TaskFuture tryReuse(TaskRequest request2) {
    if (this.failed || this.reused) {
      return null;
    }

    // Keys are compared with equals, and a null key on either side never matches.
    if (this.request.getKey() == null || request2.getKey() == null || !this.request.getKey()
        .equals(request2.getKey())) {
      return null;
    }

    this.reused = true;
    return this.future;
  }

  public final synchronized void addListener(InitCallback transformer) {
    TaskFutures.addCallback(TaskFutures.transform(this.future, ResultTransform.INSTANCE, this.request.getExecutor()), transformer, this.request.getExecutor());
  }

  public DedupingTask(TaskResultCache taskCache, TaskProducer taskProducer, TaskRequest adRequest) {
    this.request = adRequest;
    this.future = TaskFutures.catching(TaskFutures.transform(taskProducer.produce(adRequest), given -> {
      TaskResult result = (TaskResult) given;
      synchronized (this) {
        failed = true;
        taskProducer.record(result);

        // Nobody reused this task, so the result goes to the cache
        if (!reused) {
          taskCache.put(adRequest.getKey(), result);
          return TaskFutures.immediate(null);
        }

        return TaskFutures.immediate(new SharedResult(result, adRequest));
      }
    }, adRequest.getExecutor()), Exception.class, given -> {
      synchronized (this) {
        failed = true;
        throw (Exception) given;
      }
    }, adRequest.getExecutor());
  }
}
