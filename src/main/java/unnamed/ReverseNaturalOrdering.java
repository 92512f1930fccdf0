/*
 * Orders Comparable values in reverse natural order by swapping the arguments of compareTo. It is
 * a serializable singleton: reverse gives back natural order, and deserialization resolves to
 * INSTANCE.
 */
package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import java.io.Serializable;

public final class ReverseNaturalOrdering
        extends Ordering<Comparable>
        implements Serializable {
    public static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

    @Override
    public int compare(Comparable left, Comparable right) {
        Preconditions.checkNotNull(left);
        if (left == right)
            return 0;


        // Swapping the operands reverses the order. Example: compare(1, 2) returns 2.compareTo(1),
        // which is positive.
        return right.compareTo(left);
    }


    @Override
    public <S extends Comparable> Ordering<S> reverse() {
        return Ordering.natural();
    }


    /**
     * Returns the shared INSTANCE in place of a deserialized copy.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "Ordering.natural().reverse()";
    }

    private static final long serialVersionUID = 0L;
}
