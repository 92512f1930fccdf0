/*
 * Acceptor that casts each accepted object to Session and sets that session's config to the value
 * held by the Config given at construction.
 */
package unnamed;

public final class MetadataConsumer implements Acceptor {
    public final Config config;

    public MetadataConsumer(Config config) {
        this.config = config;
    }

    @Override
    public final void accept(final Object session) {
        int defaultValue = SessionDefaults.VALUE;
        ((Session) session).setConfig(config.value);
    }
}
