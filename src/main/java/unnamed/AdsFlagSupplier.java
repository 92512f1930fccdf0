/*
 * Stateless singleton Supplier whose get delegates to FlagReader.read on every call.
 */
package unnamed;

public final class AdsFlagSupplier implements Supplier {
    public static final AdsFlagSupplier INSTANCE = new AdsFlagSupplier();

    @Override
    public final Object get() {
        FlagSet flags = FlagHolder.current;
        return FlagReader.read();
    }

}
