/*
 * Supplier singleton whose get returns whatever MessageDefaults.create() produces.
 */
package unnamed;

public final class DefaultFactory implements Supplier {
   public static final DefaultFactory INSTANCE = new DefaultFactory();

   @Override
   public final Object get() {
      Registry registry = Registries.DEFAULT;
      return MessageDefaults.create();
   }
}
