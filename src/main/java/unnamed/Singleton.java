package unnamed;

/**
 * Provides a shared Identifiable instance through the static instance field.
 */
public final class Singleton implements Identifiable{

    public static final Singleton instance = new Singleton();

}
