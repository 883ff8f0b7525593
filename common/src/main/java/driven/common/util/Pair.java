/*
 * Holds two values of one type in final fields, read back by getLhs and getRhs; either may be
 * null.
 */
package driven.common.util;

/** Two values of one type. */
public class Pair<T> {
    private final T lhs;
    private final T rhs;

    public Pair(T lhs, T rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public T getLhs() {
        return lhs;
    }

    public T getRhs() {
        return rhs;
    }
}
