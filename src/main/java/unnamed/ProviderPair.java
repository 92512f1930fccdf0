/*
 * Supplies a new AsyncTaskDeferredHandler on each get, combining the RequestConfig from the first
 * provider with the default display strategy.
 */
package unnamed;

public final class ProviderPair implements ObjectSupplier
{
    public final ObjectProvider firstProvider;
    public final ObjectProvider secondProvider;
    
    public ProviderPair(final ObjectProvider firstProvider, final ObjectProvider secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }
    
    @Override
    public final Object get() {
        // The first provider must yield a RequestConfig, or this cast throws.
        final RequestConfig config = (RequestConfig)this.firstProvider.get();
        final DisplayStrategy strategy = DisplayStrategies.DEFAULT;
        Checks.checkNotNull(strategy);
        return new AsyncTaskDeferredHandler(config, strategy);
    }
}
