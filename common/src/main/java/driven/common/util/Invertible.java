/*
 * Pairs a value with an inversion flag, which defaults to false when only the value is given.
 */
package driven.common.util;

public class Invertible<T> {
    T value;
    boolean isInverted = false;

    public Invertible(T value, boolean inverted) {
        this.value = value;
        this.isInverted = inverted;
    }

    public Invertible(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public boolean isInverted() {
        return isInverted;
    }

    /**
     * Package-private, so only classes in this package can flip the flag; calling it twice
     * restores the original state.
     */
    void invert() {
        isInverted = !isInverted;
    }

}
