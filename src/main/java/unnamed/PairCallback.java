/*
 * A callback that receives two values at once, of types T and U.
 */
package unnamed;

public interface PairCallback<T, U> {
    void accept(T t, U u);
}
