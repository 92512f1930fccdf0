/*
 * Wraps one WrappedValue and takes its equality and hash code from it, so two wrappers are equal
 * exactly when their wrapped values are equal.
 */
package unnamed;

public final class ValueWrapper
{
    public static final ValueWrapper DEFAULT;
    public static final Identifiable IDENTIFIABLE;
    public final WrappedValue wrapped;
    
    static {
        // DEFAULT is whatever ValueWrapperBuilder builds when no settings are applied.
        DEFAULT = new ValueWrapperBuilder().build();
        IDENTIFIABLE = DefaultIdentifiable.INSTANCE;
    }
    
    public ValueWrapper(final WrappedValue wrapped, final ValueWrapperToken token) {
        this.wrapped = wrapped;
    }
    
    public static WrappedValue wrappedOf(final ValueWrapper valueWrapper) {
        return valueWrapper.wrapped;
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValueWrapper)) {
            return false;
        }
        final ValueWrapper valueWrapper = (ValueWrapper)o;
        // A null wrapped value makes both equals and hashCode throw NullPointerException.
        return this.wrapped.equals(valueWrapper.wrapped);
    }
    
    @Override
    public final int hashCode() {
        return this.wrapped.hashCode();
    }
}
