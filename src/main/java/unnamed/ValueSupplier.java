/*
 * Adapts a ValueSource to ObjectSupplier, calling load on every get without caching.
 */
package unnamed;

public final class ValueSupplier implements ObjectSupplier
{
  public final ValueSource delegate;
  
  public ValueSupplier(ValueSource value)
  {
    delegate = value;
  }
  
  @Override
  public final Object get()
  {
    return delegate.load();
  }
}
