/*
 * Supplier that, on each get, asks both providers for their values and pairs the job handler with
 * the executor in a new ExecutorHandle.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorTaskProvider implements ObjectSupplier {

  public final ObjectProvider jobProvider;
  public final ObjectProvider executorProvider;

  public ExecutorTaskProvider(ObjectProvider jobProvider, ObjectProvider executorProvider) {
    this.jobProvider = jobProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final Object get() {
    return new ExecutorHandle((JobHandler) jobProvider.get(), (Executor) executorProvider.get());
  }
}
