/*
 * Builds ScopeQueryParameters from raw query strings and checks how they parse since, till,
 * between, status-time, duration, duration-interval and duration-period. It also checks how a
 * query combines with a parent query and which exceptions malformed values raise. Natural dates
 * without a zone are read in the JVM's default zone, so the expected values are computed with
 * localMillis in that same zone rather than written as fixed numbers.
 */
package driven.common.es.query.scope;

import com.sun.jersey.api.uri.UriComponent;

import driven.common.datamodel.scope.DurationDef;
import driven.common.datamodel.scope.DurationInterval;
import driven.common.datamodel.scope.DurationPeriod;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.management.meta.ProcessType;

import java.util.Arrays;
import java.util.TreeSet;

import joptsimple.ValueConversionException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The date and duration parameters of GET /scope/query, read as the REST handlers read them. */
public class ScopeQueryParametersTest {

    // as Jersey's UriInfo.getQueryParameters() decodes a request's query string
    static ScopeQueryParameters query(String queryString) {
        // Passing true decodes %20 into spaces, so the parser sees 01/05/2014 12:30
        // America/Cayman.
        return new ScopeQueryParameters(UriComponent.decodeQuery(queryString, true));
    }

    /**
     * The year is fixed at 2014; the JVM default zone is used.
     */
    static long localMillis(int month, int day, int hour, int minute) {
        return new DateTime(2014, month, day, hour, minute).getMillis();
    }

    @Test
    public void sinceAndTillAreEpochOrNaturalDates() {
        // since is epoch millis and till is a date with a zone id; both give Instants.
        ScopeQueryParameters query = query("type=flow&status-time=finished&since=1388743200000"
                + "&till=01/05/2014%2012:30%20America/Cayman");

        Instant since = new Instant(1388743200000L);
        Instant till = new DateTime(2014, 1, 5, 12, 30, DateTimeZone.forID("America/Cayman")).toInstant();
        assertEquals(since, query.getSinceDate());
        assertEquals(till, query.getTillDate());
        assertEquals(new Interval(since, till), query.getDateInterval());
        // With status-time=finished, the interval is over finished times, bounded by since and
        // till in millis.
        assertEquals(new StatusInterval(StatusTime.finished, since.getMillis(), till.getMillis()), query.getStatusInterval());

        // no till: an open interval, which hashes as it compares
        StatusInterval open = query("type=flow&status-time=finished&since=1388743200000").getStatusInterval();
        assertEquals(new StatusInterval(StatusTime.finished, since.getMillis(), null), open);
        assertEquals(new StatusInterval(StatusTime.finished, since.getMillis(), null).hashCode(), open.hashCode());

        // no zone given: the server's own
        assertEquals(new Instant(localMillis(1, 3, 10, 0)), query("type=flow&since=01/03/2014%2010:00").getSinceDate());
    }

    @Test
    public void betweenGivesAnIntervalAndWinsOverSinceAndTill() {
        // since=0 and till=1 are given too, yet between decides the interval.
        ScopeQueryParameters query = query("type=step&since=0&till=1"
                + "&between=01/03/2014%2010:00%20to%2001/05/2014%2012:30");

        Interval between = new Interval(localMillis(1, 3, 10, 0), localMillis(1, 5, 12, 30));
        assertEquals(between, query.getBetweenDate());
        assertEquals(between, query.getDateInterval());
        // Without status-time, the status interval is over started times.
        assertEquals(new StatusInterval(StatusTime.started, between.getStartMillis(), between.getEndMillis()), query.getStatusInterval());
    }

    @Test
    public void durationIntervalTakesShortAndIsoPeriods() {
        // PENDING is in upper case yet reads as pending; 5m is in short form and PT2H in ISO form.
        DurationInterval interval = query("type=step&duration=PENDING:finished&duration-interval=5m:PT2H").getDurationInterval();
        assertEquals(new DurationDef(StatusTime.pending, StatusTime.finished), interval.getDurationDef());
        // pending and finished give the field name pendingTimeFinishedTime.
        assertEquals("pendingTimeFinishedTime", interval.getDurationDef().getDurationField());
        assertEquals(Period.minutes(5), interval.getBegin());
        // PT2H gives 2 × 3600000 = 7200000 ms.
        assertEquals(7200000L, interval.getEndMillis());

        // one status time ends at finished; an empty side stays open; the last interval given wins
        interval = query("type=step&duration=running&duration-interval=1w&duration-interval=3d:").getDurationInterval();
        assertEquals(new DurationDef(StatusTime.running, StatusTime.finished), interval.getDurationDef());
        assertEquals(Period.days(3), interval.getBegin());
        assertNull(interval.getEnd());
        // A leading colon leaves the begin open, with 30 seconds as the end.
        assertEquals(Period.seconds(30), query("type=step&duration-interval=:30s").getDurationInterval().getEnd());

        // No duration-interval gives null rather than an open interval.
        assertNull(query("type=step").getDurationInterval());
    }

    @Test
    public void durationPeriodReadsBackFromItsStrings() {
        DurationPeriod period = query("type=step&duration=pending:finished&duration-period=1h").getDurationPeriod();
        assertEquals(new DurationPeriod(Period.hours(1), new DurationDef(StatusTime.pending, StatusTime.finished)), period);
        // toStrings and fromStrings must round-trip to an equal period.
        assertEquals(period, DurationPeriod.fromStrings(period.toStrings()));
    }

    @Test
    public void combiningWithAnIdOnlyParentKeepsToItsIds() {
        // A parent built from a type and ids alone, with no query string.
        ScopeQueryParameters flows = new ScopeQueryParameters(ProcessType.flow, Arrays.asList("F1", "F2"));
        ScopeQueryParameters steps = new ScopeQueryParameters(query("type=step&status=RUNNING"), flows);

        // The child takes the parent's ids as its scope parents and keeps its own type, step.
        assertEquals(new TreeSet<String>(Arrays.asList("F1", "F2")), steps.getScopeParentIDs());
        assertEquals(ProcessType.step, steps.getType());
    }

    @Test
    public void malformedValuesAreRefused() {
        // Each line shows one refused form: a word for a date, between without "to", an unknown
        // unit x, three parts to an interval, an unknown status time, and three status times. The
        // unknown unit and the three status times raise IllegalArgumentException; the rest raise
        // ValueConversionException.
        assertThrows(ValueConversionException.class, () -> query("type=flow&since=sometime").getSinceDate());
        assertThrows(ValueConversionException.class, () -> query("type=flow&between=01/03/2014").getDateInterval());
        assertThrows(IllegalArgumentException.class, () -> query("type=flow&duration-interval=5x").getDurationInterval());
        assertThrows(ValueConversionException.class, () -> query("type=flow&duration-interval=1m:2m:3m").getDurationInterval());
        assertThrows(ValueConversionException.class, () -> query("type=flow&duration=later").getDurationDef());
        assertThrows(IllegalArgumentException.class, () -> query("type=flow&duration=pending:started:finished").getDurationDef());
    }
}
