/*
 * A term resolver that turns an epoch-millisecond string into formatted date text. Each
 * constructor fixes the pattern or time zone and then builds one DateFormat, which every later
 * call reuses. The pattern defaults to DateParseFunction's "yyyy/MM/dd HH:mm:ss", and a null
 * pattern selects the locale's medium date-time style. The zone falls back to the JVM default
 * rather than UTC as in DateParseFunction, so text from one reads back as the same instant in the
 * other only when the default zone is UTC.
 */
package driven.common.util.termresolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatFunction implements TermResolver {
    private String dateFormatString = DateParseFunction.defaultESFormatString;
    private DateFormat formatPrinter;
    private TimeZone zone;
    private Locale locale;

    public DateFormatFunction(String dateFormatString) {
        this.dateFormatString = dateFormatString;
        formatPrinter = getDateFormat();
    }

    public DateFormatFunction() {
        formatPrinter = getDateFormat();
    }
    public DateFormatFunction(TimeZone timeZone) {
        zone = timeZone;
        formatPrinter = getDateFormat();
    }

    @Override
    public Comparable apply(String input) {
        // Non-numeric input throws NumberFormatException, and zero is treated as no date and
        // yields an empty string.
        long date = Long.parseLong(input);
        if (date == 0)
            return "";
        return applyLong(date);
    }

    /**
     * When called directly, 0 is formatted as the epoch instead of returning empty text as apply
     * does.
     */
    public String applyLong(Long date) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(date);
        return formatPrinter.format(new Date(date));

    }

    @Override
    public Collection<Comparable> values() {
        // The output is open-ended, so no fixed values are listed.
        return Collections.EMPTY_SET;
    }

    /**
     * Because it is public, each call builds a fresh DateFormat from the current pattern, locale
     * and zone, separate from formatPrinter.
     */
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
        return TimeZone.getDefault();
    }

    protected Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"), getLocale());
    }
}
