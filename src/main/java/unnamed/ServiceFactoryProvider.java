/*
 * Builds a new ExecutorHandle on each get call by pairing the host from firstFactory with the
 * default display strategy.
 */
package unnamed;

public final class ServiceFactoryProvider
            implements ObjectSupplier {
        public final ObjectProvider firstFactory;
        public final ObjectProvider secondFactory;

        public ServiceFactoryProvider(ObjectProvider firstFactory, ObjectProvider secondFactory) {
            this.firstFactory = firstFactory;
            this.secondFactory = secondFactory;
        }

        @Override
        public final Object get() {
            // The cast throws ClassCastException if firstFactory supplies anything but a
            // ServiceHost.
            ServiceHost host = ((ServiceHost)this.firstFactory.get());
            DisplayStrategy strategy = DisplayStrategies.DEFAULT;
            Checks.checkNotNull(strategy);
            return new ExecutorHandle(host, strategy);
        }
    }
