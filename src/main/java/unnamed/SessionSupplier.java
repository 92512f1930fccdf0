/*
 * On each get, reads an ExecutorConfig from the injected factory and wraps it in a new
 * ExecutorHandle with DisplayStrategies.DEFAULT.
 */
package unnamed;

public final class SessionSupplier implements ObjectSupplier {
   public final SourceModule sourceProvider;
   public final ObjectProvider factory;

   public SessionSupplier(SourceModule sourceProvider, ObjectProvider factory) {
      this.sourceProvider = sourceProvider;
      this.factory = factory;
   }

   @Override
   public final Object get() {
      ExecutorConfig config = (ExecutorConfig)this.factory.get();
      return new ExecutorHandle(config, DisplayStrategies.DEFAULT);
   }
}
