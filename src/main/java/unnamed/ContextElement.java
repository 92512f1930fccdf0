/*
 * A base coroutine context element that stores a non-null key and delegates fold, get, minusKey
 * and plus to the standard single-element defaults. get returns this element when the key matches
 * and null otherwise. minusKey yields an empty context on a match. Subclasses only supply the key.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextElement implements CoroutineContext.Element {
	private final CoroutineContext.Key<?> key;

	public ContextElement(CoroutineContext.Key<?> key) {
		Intrinsics.checkNotNullParameter(key, "key");
		this.key = key;
	}

	@Override
	public <R> R fold(R initial,
			Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
		return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
	}

	@Override
	public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
		return CoroutineContext.Element.DefaultImpls.get(this, key);
	}

	@Override
	public CoroutineContext.Key<?> getKey() {
		return key;
	}

	@Override
	public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
		return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
	}

	@Override
	public CoroutineContext plus(CoroutineContext context) {
		return CoroutineContext.Element.DefaultImpls.plus(this, context);
	}
}
