/*
 * A joptsimple converter that lets an option value carry a leading "^" to mark it inverted. It
 * passes the rest of the text to a wrapped converter and returns the value and flag together as an
 * Invertible.
 */
package driven.common.util;

import joptsimple.ValueConverter;

public class InvertedConverter<T> implements ValueConverter<Invertible<T>> {
    ValueConverter<T> valueConverter;

    public InvertedConverter(ValueConverter<T> valueConverter) {
        this.valueConverter = valueConverter;
    }

    public Invertible<T> convert(String string) {
        // Only one caret is stripped: "^5" hands "5" to the inner converter with the flag set,
        // while "^^5" hands on "^5".
        boolean isInverted = string.startsWith("^");
        if (isInverted)
            string = string.substring(1);
        T value = valueConverter.convert(string);
        return new Invertible<T>(value, isInverted);
    }

    public Class<Invertible<T>> valueType() {
        // There is no class literal for Invertible<T>, so the raw class is cast to fit the generic
        // return type.
        return (Class<Invertible<T>>) Class.class.cast(Invertible.class);
    }

    public String valuePattern() {
        return null;
    }
}
