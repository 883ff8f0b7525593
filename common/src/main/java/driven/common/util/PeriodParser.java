package driven.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.chrono.ISOChronology;

/** Parses periods given in ISO-8601 ("PT5M") or short ("5m", "2h", "3d", "1w") form. */
public class PeriodParser {
    /**
     * matches() needs the whole string. "m" is minutes and "ms" is milliseconds.
     */
    private static final Pattern SHORT = Pattern.compile("(\\d+)(ms|s|m|h|d|w)");

    public static Period convert(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        Matcher matcher = SHORT.matcher(value);
        if (!matcher.matches()) {
            // Any other text is parsed as ISO-8601, which throws IllegalArgumentException if
            // malformed.
            return Period.parse(value);
        }
        // Amounts beyond int range throw NumberFormatException.
        int amount = Integer.parseInt(matcher.group(1));
        switch (matcher.group(2)) {
            case "ms": return Period.millis(amount);
            case "s":  return Period.seconds(amount);
            case "m":  return Period.minutes(amount);
            case "h":  return Period.hours(amount);
            case "d":  return Period.days(amount);
            default:   return Period.weeks(amount);
        }
    }

    public static long toMillis(Period period) {
        // Uses standard lengths, e.g. "1w" is 604800000. Periods with months or years throw.
        return period.toStandardDuration().getMillis();
    }

    /** Milliseconds of one unit of the largest field set in the period, e.g. a day for "3d". */
    public static long toTypeMillis(Period period) {
        // Field types run from largest to smallest, so the first non-zero one wins: "3d" gives
        // 86400000.
        for (DurationFieldType type : period.getFieldTypes()) {
            if (period.get(type) != 0) {
                return type.getField(ISOChronology.getInstanceUTC()).getUnitMillis();
            }
        }
        // An all-zero period gives 1, never 0.
        return 1;
    }
}
