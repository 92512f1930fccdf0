/*
 * Builds a new ExecutorHandle on every create call, pairing the current RequestConfig2 from
 * configProvider with the default display strategy from DisplayStrategies.
 */
package unnamed;

public final class RequestHandlerFactory implements ObjectSupplier {
    public final ObjectProvider configProvider;
    public final ObjectProvider schedulerSupplier;

    public RequestHandlerFactory(final ObjectProvider configProvider, final ObjectProvider schedulerSupplier) {
        this.configProvider = configProvider;
        this.schedulerSupplier = schedulerSupplier;
    }

    @Override
    public final Object create() {
        // The cast expects configProvider to give a RequestConfig2; any other type throws
        // ClassCastException here.
        final RequestConfig2 config = (RequestConfig2)this.configProvider.get();
        final DisplayStrategy strategy = DisplayStrategies.defaultStrategy;
        Checks.checkNotNull(strategy);

        return new ExecutorHandle(config, strategy);
    }
}
