/*
 * Parses a natural-language range with natty into a Joda interval, and fails when fewer than two
 * dates are found.
 */
package driven.natty;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.Interval;

/** Converts a natural-language range ("01/03/2014 to 01/05/2014") to the interval between its first two dates. */
public class NattyIntervalConverter implements ValueConverter<Interval> {
    private final Parser parser = new Parser();

    public Interval convert(String value) {
        List<Date> dates = new ArrayList<Date>();
        // Dates from all groups are pooled, so the two ends may come from one group or from
        // separate ones.
        for (DateGroup group : parser.parse(value)) {
            dates.addAll(group.getDates());
        }
        if (dates.size() < 2) {
            throw new ValueConversionException("no two dates found in: " + value);
        }
        // Joda's Interval rejects an end before its start, so a range written backwards fails with
        // that exception instead.
        return new Interval(dates.get(0).getTime(), dates.get(1).getTime());
    }

    public Class<Interval> valueType() {
        return Interval.class;
    }

    public String valuePattern() {
        return null;
    }
}
