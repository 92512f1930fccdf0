package unnamed;

/**
 * Turns a NameContext into a name; DEFAULT delegates to NameSource.resolve.
 */
public interface NameResolver {
  NameResolver DEFAULT = NameSource::resolve;
  String resolve(NameContext context);
}
