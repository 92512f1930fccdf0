/*
 * Tests whether a requirement matches and lists the Unit continuations for a value of type F.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class Resolver<F> {
	public abstract boolean matches(final F requirement);

	public abstract Continuation<Unit>[] getRequirements(F f);
}
