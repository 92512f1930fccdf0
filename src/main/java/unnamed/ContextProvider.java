/*
 * Supplies a new RemoteUrlAndCacheKeyClientTask on each get call, built from the Context of the
 * injected source.
 */
package unnamed;

import android.content.Context;

public final class ContextProvider implements ObjectSupplier
{
    public final ObjectProvider contextSource;
    
    public ContextProvider(final ObjectProvider contextSource) {
        this.contextSource = contextSource;
    }
    
    @Override
    public final RemoteUrlAndCacheKeyClientTask get() {
        // The cast throws ClassCastException unless the source is a ContextModule.
        final Context context = ((ContextModule)this.contextSource).getContext();
        return new RemoteUrlAndCacheKeyClientTask(context);
    }
}
