/*
 * Wraps another io.grpc.m and forwards each overridden call to it unchanged, so subclasses can
 * override single methods while the rest still reach the delegate.
 */
package unnamed;

/**
 * A base helper with all methods delegated to another {@link io.grpc.m}.
 */
public abstract class DelegatingHelper extends io.grpc.m {
  public final io.grpc.m delegate;

  public DelegatingHelper(io.grpc.m delegate) {
    // The check fails at construction on null, so the forwarding methods never see a null
    // delegate.
    this.delegate = NullChecks.checkNotNull(delegate, "delegate can not be null");
  }

  @Override
  public void b() {
    delegate.b();
  }

  @Override
  public void c() {
    delegate.c();
  }

  @Override
  public void d(final io.grpc.m.e balancer) {
    delegate.d(balancer);
  }

  @Override
  @Deprecated
  public void e(final io.grpc.m.f balancer) {
    delegate.e(balancer);
  }

  @Override
  public String toString() {
    return ToStringHelpers.toStringHelper(this).add("delegate", delegate).toString();
  }
}
