/*
 * Maps each element of a wrapped iterator through transform, lazily, when next is called. hasNext
 * and remove go straight to the wrapped iterator, so remove deletes the last source element.
 */
package unnamed;

import com.google.common.base.Preconditions;
import java.util.Iterator;

public abstract class TransformingIterator<F, T> implements Iterator<T> {
    public final Iterator<? extends F> source;

    public abstract T transform(F f);

    public TransformingIterator(Iterator<? extends F> backingIterator) {
        source = Preconditions.checkNotNull(backingIterator);
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return source.hasNext();
    }

    @Override // java.util.Iterator
    public final T next() {
        return transform(source.next());
    }

    @Override // java.util.Iterator
    public final void remove() {
        source.remove();
    }
}
