package unnamed;

/**
 * Implementation of {@link Callbacks} that adds nothing.
 */
public final class EmptyCallbacks implements Callbacks {
}
