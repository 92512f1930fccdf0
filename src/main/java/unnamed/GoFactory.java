/*
 * Returns a new GoSession on every create call; instance() returns the factory held by
 * GoFactoryHolder.
 */
package unnamed;

public final class GoFactory implements ObjectSupplier {
    public static GoFactory instance() {
        return GoFactoryHolder.get();
    }

    @Override
    public final Object create() {
        return new GoSession();
    }
}
