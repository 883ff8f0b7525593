/*
 * Lets a command-line option take an enum constant written in any letter case. When no constant
 * matches, it either fails or yields null.
 */
package driven.common.util;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

import java.util.Arrays;

/** Converts a string to the enum constant of the same name, ignoring case. */
public class EnumInsensitiveConverter<T extends Enum<T>> implements ValueConverter<T> {
    private final Class<T> type;
    private final boolean nullIfUnknown;

    public EnumInsensitiveConverter(Class<T> type, boolean nullIfUnknown) {
        this.type = type;
        this.nullIfUnknown = nullIfUnknown;
    }

    public T convert(String value) {
        // A linear scan in declaration order, so the first constant that matches ignoring case
        // wins. A null value matches no constant.
        for (T constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        if (nullIfUnknown) {
            return null;
        }
        throw new ValueConversionException("'" + value + "' is not one of " + valuePattern());
    }

    public Class<T> valueType() {
        return type;
    }

    public String valuePattern() {
        // Lists the constants' string forms, such as [DEBUG, INFO], and the same text appears in
        // the error message.
        return Arrays.toString(type.getEnumConstants());
    }
}
