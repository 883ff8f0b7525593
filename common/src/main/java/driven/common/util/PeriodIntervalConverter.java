/*
 * A joptsimple converter that reads option text of the form "from:to" into a Pair of Joda-Time
 * Periods, each side parsed by PeriodParser.
 */
package driven.common.util;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

import org.joda.time.Period;

public class PeriodIntervalConverter implements ValueConverter<Pair<Period>> {
    public PeriodIntervalConverter() {
    }

    public Pair<Period> convert(String value) {
        // The -1 limit keeps trailing empty parts, so "x:" yields the two elements "x" and "", and
        // the empty part reaches PeriodParser instead of being dropped.
        String[] split = value.split(":", -1);
        switch (split.length) {
            case 0:  throw new ValueConversionException("interval had no values");
            // A single part gives a pair whose second period is null.
            case 1:  return new Pair<Period>(PeriodParser.convert(split[0]), null);
            case 2:  return new Pair<Period>(PeriodParser.convert(split[0]), PeriodParser.convert(split[1]));
            // Three or more parts, such as "a:b:c", are rejected with the whole input in the
            // message.
            default: throw new ValueConversionException("too many intervals: " + value);
        }
    }

    public Class<Pair<Period>> valueType() {
        return (Class) Pair.class;
    }

    public String valuePattern() {
        return "*:*";
    }
}
