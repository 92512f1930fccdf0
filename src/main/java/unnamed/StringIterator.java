/*
 * Iterates the values of a StringSet, taking their iterator once at construction.
 */
package unnamed;

import java.util.Iterator;

public final class StringIterator
		implements Iterator {

	public final Iterator<String> delegate;

	public final StringSet outer;

	public StringIterator(StringSet stringSet) {
		outer = stringSet;
		delegate = StringSet.getValues(stringSet).iterator();
	}

	@Override
	public final boolean hasNext() {
		return delegate.hasNext();
	}

	@Override
	public final Object next() {
		return delegate.next();
	}

	@Override
	public final void remove() {
		// Removal is refused, so the set cannot be changed through this iterator.
		throw new UnsupportedOperationException();
	}
}
