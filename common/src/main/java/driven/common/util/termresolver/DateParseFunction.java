/*
 * A term resolver that parses date text with one reused DateFormat and returns the instant as
 * epoch milliseconds in a Long. The pattern defaults to "yyyy/MM/dd HH:mm:ss", and a null pattern
 * selects the locale's medium date-time style. Times are read in UTC unless a zone is set.
 */
package driven.common.util.termresolver;

import driven.DrivenException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateParseFunction implements TermResolver {
    /**
     * DateFormatFunction in the same package also uses this as its default pattern, so changing it
     * affects both.
     */
    protected static String defaultESFormatString = "yyyy/MM/dd HH:mm:ss";
    private String dateFormatString = defaultESFormatString;
    private DateFormat formatParser;
    private TimeZone zone;
    private Locale locale;

    public DateParseFunction(String dateFormatString) {
        this.dateFormatString = dateFormatString;
        formatParser = getDateFormat();
    }

    public DateParseFunction() {
        formatParser = getDateFormat();
    }

    @Override
    public Comparable apply(String input) {
        try {
            // DateFormat.parse reads from the start of the text and may ignore trailing
            // characters. Text it cannot read throws ParseException, which is wrapped below in
            // DrivenException with the input quoted.
            final Date d = formatParser.parse(input);
            return d.getTime();
        }
        catch(ParseException exception) {
            throw new DrivenException("could not parse date: " + input, exception);
        }
    }

    @Override
    public Collection<Comparable> values() {
        return Collections.EMPTY_SET;
    }
    public DateFormat getDateFormat() {
        DateFormat dateFormat;

        if (dateFormatString != null) {
            dateFormat = new SimpleDateFormat(dateFormatString, getLocale());
        } else {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getLocale());
        }
        dateFormat.setTimeZone(getZone());
        return dateFormat;
    }

    private Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        return Locale.getDefault();
    }

    private TimeZone getZone() {
        if (zone != null) {
            return zone;
        }
        // Using UTC here makes parsing independent of the JVM's default zone.
        return TimeZone.getTimeZone("UTC");
    }
}
