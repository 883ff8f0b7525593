/*
 * Parses a natural-language date with natty for command-line options. The parser is built once per
 * converter, optionally in a given time zone.
 */
package driven.natty;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

import java.util.TimeZone;

import org.joda.time.Instant;

/** Converts a natural-language date ("last tuesday 3pm", "01/03/2014") to the first instant natty finds in it. */
public class NattyInstantConverter implements ValueConverter<Instant> {
    private final Parser parser;

    public NattyInstantConverter() {
        this.parser = new Parser();
    }

    public NattyInstantConverter(TimeZone timeZone) {
        this.parser = new Parser(timeZone);
    }

    public Instant convert(String value) {
        // Groups are scanned in order, and the first group holding any date supplies its first
        // date. Groups without dates are skipped.
        for (DateGroup group : parser.parse(value)) {
            if (!group.getDates().isEmpty()) {
                return new Instant(group.getDates().get(0).getTime());
            }
        }
        throw new ValueConversionException("no date found in: " + value);
    }

    public Class<Instant> valueType() {
        return Instant.class;
    }

    public String valuePattern() {
        // No pattern is offered for help output.
        return null;
    }
}
