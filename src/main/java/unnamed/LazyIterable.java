package unnamed;

import java.util.Iterator;

/** {@link Iterable} whose iterator comes from {@link IteratorSource}. */
public final class LazyIterable implements Iterable {
  @Override
  public final Iterator iterator() {
    // Calls IteratorSource.create on every call; no iterator is kept here.
    return IteratorSource.create();
  }
}
