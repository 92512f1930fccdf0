/*
 * A Runnable that passes cancellation on. When run, it cancels the held Future with interruption
 * allowed, but only if the TaskFuture was cancelled. Otherwise it does nothing.
 */
package unnamed;

import java.util.concurrent.Future;

public final class CancelOnCompletion
  implements Runnable
{
  public final Future future;
  public final TaskFuture task;
  
  public CancelOnCompletion(TaskFuture task, Future future)
  {
    this.task = task;
    this.future = future;
  }
  
  @Override
  public final void run()
  {
    TaskFuture task = this.task;
    Future future = this.future;
    if (task.isCancelled()) {
      future.cancel(true);
    }
  }
}
