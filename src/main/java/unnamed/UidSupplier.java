/*
 * Shared supplier returning Clock.now() cast to int, which keeps only the low 32 bits.
 */
package unnamed;

public final class UidSupplier implements Supplier {
    public static final UidSupplier INSTANCE = new UidSupplier();
    
    @Override
    public final Object get() {
        Flag flag = Flags.flag;
        return (int) Clock.now();
    }
}
