/*
 * Acceptor holding an ad config and a value wrapper, both fixed at construction.
 */
package unnamed;

public final class ListenerBridge implements Acceptor {
    public final AdConfig config;
    public final ValueWrapper callback;
    
    public ListenerBridge(AdConfig config, ValueWrapper callback) {
        this.config = config;
        this.callback = callback;
    }
    
    @Override
    public final void accept(Object o) {
        // The cast throws ClassCastException for any argument that is not an AdEvent.
        AdEvent event = (AdEvent)o;
    }
}
