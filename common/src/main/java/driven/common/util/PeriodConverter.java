/*
 * A joptsimple converter that turns option text into a Joda-Time Period by delegating to
 * PeriodParser, with no value pattern for help output.
 */
package driven.common.util;

import joptsimple.ValueConverter;

import org.joda.time.Period;

public class PeriodConverter implements ValueConverter<Period> {
    public PeriodConverter() {
    }

    public Period convert(String value) {
        return PeriodParser.convert(value);
    }

    public Class<Period> valueType() {
        return Period.class;
    }

    public String valuePattern() {
        return null;
    }
}
