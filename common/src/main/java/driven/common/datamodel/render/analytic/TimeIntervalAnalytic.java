/*
 * Counts query records per attribute value in fixed-size time buckets and renders one row per
 * bucket. A caller sets the range and bucket size with initIntervals, aligns them with
 * roundIntervals, resets the cells with initResultCellMap, adds counts and finally builds the
 * result. These steps share intervalMillis, analyticInterval, resultCellMap and keyCell, so this
 * order is needed. The base execute takes one timestamp field and one attribute field and adds one
 * count per record. Subclasses override initResultCellMap and execute to seed columns and supply
 * their own counts.
 */
package driven.common.datamodel.render.analytic;

import driven.DrivenException;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.termresolver.DateParseFunction;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.MutableDateTime;
import driven.common.util.termresolver.DateFormatFunction;
import java.util.TimeZone;

/**
 * A class that takes scope query result and produces bucketed attribute counts over time intervals
 */
public class TimeIntervalAnalytic
{
    /**
     * Ordered by bucket only, so a TreeSet holds at most one cell per bucket, and a cell with just
     * its bucket set can serve as a lookup probe.
     */
    class TimeIntervalCell implements Comparable<TimeIntervalCell> {
        public Long bucket;
        public double count;

        public int compareTo(TimeIntervalCell that) {
            return this.bucket.compareTo(that.bucket);
        }
    }

    protected final QueryResult inputResult;
    protected final ScopeQueryParameters params;

    /**
     * Bucket length in ms; roundIntervals throws while it is still 0.
     */
    long intervalMillis = 0;
    Interval analyticInterval = null;
    Map<String,TreeSet<TimeIntervalCell>> resultCellMap = null;
    /**
     * Reusable probe for TreeSet lookups; it also stands in as the zero-count cell in
     * makeTimeIntervalCellResult.
     */
    TimeIntervalCell keyCell = null;
    protected final DateParseFunction parser = new DateParseFunction();
    /**
     * Read only by roundIntervals, to shift the aligned start.
     */
    protected long userTimezoneOffsetMillis = 0;

    public TimeIntervalAnalytic(MultivaluedMap<String,String> params, QueryResult result) {
        this.inputResult = result;
        this.params = new ScopeQueryParameters(params);
    }

    public TimeIntervalAnalytic(MultivaluedMap<String,String> params, QueryResult result,
                                long userTimezoneOffset) {
        this(params, result);
        userTimezoneOffsetMillis = userTimezoneOffset;
    }

    /**
     * findBucketInterval accepts a bucket size only if the range divided by it is below this.
     */
    static final long BUCKETS_PAGE_SIZE = 100;
    // Predefine some supported time intervals
    static final long[] BUCKET_INTERVALS =
        { TimeUnit.MINUTES.toMillis(2),  TimeUnit.MINUTES.toMillis(5),
          TimeUnit.MINUTES.toMillis(10), TimeUnit.MINUTES.toMillis(30),
          TimeUnit.MINUTES.toMillis(60),
          TimeUnit.HOURS.toMillis(2), TimeUnit.HOURS.toMillis(3),
          TimeUnit.HOURS.toMillis(6), TimeUnit.HOURS.toMillis(12),
          TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(2), TimeUnit.DAYS.toMillis(7),
          TimeUnit.DAYS.toMillis(28) };

    /**
     * findBucketInterval takes the first entry that fits, so the ascending order yields the
     * smallest fitting size.
     */
    public long[] getBucketIntervals() { return BUCKET_INTERVALS; }

    /**
     * Override for non scalar time based bucketing
     */
    protected void initResultCellMap() {
        // A LinkedHashMap keeps the result's column order equal to the order in which attributes
        // are first added.
        resultCellMap = new LinkedHashMap<>();
        keyCell = new TimeIntervalCell();
    }

    protected void addTimeIntervalCell(String attribString, long timeNumber, double count) {
        // For example, with 120000 ms buckets a timestamp of 250000 lands in bucket 2.
        addBucketIntervalCell(attribString, timeNumber/intervalMillis, count);
    }

    /**
     * We want to bucket a value. Here the bucket already has any time value divided by bucket size.
     */
    protected void addBucketIntervalCell(String attribString, long bucket, double count) {
        TreeSet<TimeIntervalCell> cellSet = resultCellMap.get(attribString);
        if(cellSet == null) {
            cellSet = new TreeSet<>();
            resultCellMap.put(attribString, cellSet);
        }

        // keyCell is pre-initialized
        keyCell.bucket = bucket;

        // floor returns the cell with the largest bucket not above the probe, so the cell is
        // updated only when its bucket equals the probe's; otherwise a new cell starts with this
        // count. The Long/long comparison unboxes, so it compares values.
        TimeIntervalCell resultCell = cellSet.floor(keyCell);
        if(resultCell == null || resultCell.bucket != bucket) {
            /** insert a new interval cell */
            resultCell = new TimeIntervalCell();
            resultCell.bucket = bucket;
            resultCell.count = count;
            cellSet.add(resultCell);
        } else {
            /** update an existing interval cell */
            resultCell.count += count;
        }
    }

    protected QueryResult makeTimeIntervalCellResult() {
        QueryResult newResult = new QueryResult(inputResult.getQuery(),
                                                new LinkedHashMap());

        // keyCell stands in for buckets that have no cell, so its count must be zero here.
        keyCell.count = 0;
        // Rows step from the aligned start by whole buckets, up to but excluding the end, and each
        // row's bucket index is millis/intervalMillis.
        for(long millis = analyticInterval.getStartMillis();
            millis < analyticInterval.getEndMillis();
            millis += intervalMillis)
        {
            keyCell.bucket = millis/intervalMillis;

            /** initialize the result cell topologically
             *
             *  (topology = interval boundaries)
             */
            Map<String,Object> resultCell = new LinkedHashMap<>();
            resultCell.put("date", millis);

            for(Map.Entry<String,TreeSet<TimeIntervalCell>> entry : resultCellMap.entrySet()) {
                // contains compares by bucket only. A hit is fetched with floor, and a miss
                // reports keyCell's zero count.
                TimeIntervalCell cell = entry.getValue().contains(keyCell)
                    ? entry.getValue().floor(keyCell) : keyCell;
                resultCell.put(entry.getKey(), cell.count);
            }
            // Rows are keyed by their start time as a string and inserted in time order.
            newResult.getResult().put(Long.toString(millis), resultCell);
        }

        return(newResult);
    }

    /**
     * For example, a one-day range of 86400000 ms gives 720, 288 and 144 buckets for 2, 5 and 10
     * minutes, then 48 for 30 minutes, which is chosen. A range too long for every preset raises
     * an exception.
     */
    protected long findBucketInterval(long rangeMillis) {
        long result = 0;
        for(long testInterval : getBucketIntervals()) {
            if(rangeMillis/testInterval < BUCKETS_PAGE_SIZE) {
                result = testInterval;
                break;
            }
        }
        if(result == 0) {
            throw new DrivenException("analytic date interval range exceeds current range limit");
        }
        return(result);
    }

    void initIntervals(Interval rangeInterval)
        throws DrivenException
    {
        analyticInterval = rangeInterval;
        intervalMillis = findBucketInterval(analyticInterval.toDurationMillis());
    }

    public QueryResult execute() {
        StatusTime statusTime = params.getStatusTime();

        if(statusTime == null) {
            throw new DrivenException("time interval analytic expects 'status-time' parameter as "
                                      +"interval/binning time field.");
        }

        String[] resultFields = params.getResultFields();
        // Exactly two result fields are required, one of them the status-time field; the other
        // names the attribute being counted.
        if(resultFields.length == 2
           && (resultFields[0].equals(statusTime.field) || resultFields[1].equals(statusTime.field)))
        {
            String attributeFieldName = (resultFields[0].equals(statusTime.field))
                ? resultFields[1] : resultFields[0];

            Collection<Map<String,Object>> values = inputResult.getResult().values();
            if(params.getTillDate() == null) {
                throw new DrivenException("time interval analytic requires 'till' parameter be "
                                          +"specified.");
            }
            initIntervals(params.getDateInterval());
            roundIntervals();

            initResultCellMap();
            for(Map<String,Object> val : values) {
                Object timeObject = val.get(statusTime.field);
                // A multi-valued field is represented by its first element.
                final Number timestamp = (timeObject instanceof List)
                    ? (Number)((List)timeObject).get(0) : (Number)timeObject;

                Object attribObject = val.get(attributeFieldName);
                final String attribString = (attribObject instanceof List)
                    ? (String)((List)attribObject).get(0) : (String)attribObject;

                addTimeIntervalCell(attribString, timestamp.longValue(), 1);
            }

            return(makeTimeIntervalCellResult());
        } else {
            throw new DrivenException("time interval analytic currently only supports a single time "
                                      +"field for bucketing and a single attribute field for "
                                      +"counting.");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //  Utilities
    ///////////////////////////////////////////////////////////////////////////////
    private Instant roundSinceInstant(Instant sinceInstant) {
        // Floors to a multiple of intervalMillis: with 120000 ms buckets, 250000 becomes 240000.
        if(sinceInstant.getMillis()%intervalMillis == 0) return(sinceInstant);
        long x = sinceInstant.getMillis()/intervalMillis;
        return(new Instant(x*intervalMillis));
    }

    private static Instant findRangeEnd(long rangeStart, long oldRangeEnd, long intervalMillis) {
        long instant = rangeStart;
        // The do-while adds at least one step, so the range is never empty. For example, start
        // 240000, old end 500000 and step 120000 give 600000, a whole number of buckets after the
        // start.
        do {
            instant += intervalMillis;
        } while(instant < oldRangeEnd);
        return(new Instant(instant));
    }

    void initIntervals(Instant sinceInstant, Instant tillInstant)
        throws DrivenException
    {
        initIntervals(new Interval(sinceInstant, tillInstant));
    }

    void roundIntervals()
        throws DrivenException
    {
        if(intervalMillis == 0) {
            throw new DrivenException("analytic date interval range exceeds current range limit");
        }

        MutableDateTime mutableSince = analyticInterval.getStart().toMutableDateTime();
        // Alignment is skipped when the range is no longer than the absolute timezone offset, and
        // the start is then kept as given.
        if(analyticInterval.toDurationMillis() > Math.abs(userTimezoneOffsetMillis)) {
            mutableSince.setMillis(roundSinceInstant(analyticInterval.getStart().toInstant()));

            // For buckets of a week or more, the start moves to day 1 of its week as setDayOfWeek
            // counts days (Monday in ISO), keeping the time of day.
            if(intervalMillis >= TimeUnit.HOURS.toMillis(7*24)) {
                mutableSince.setDayOfWeek(1); /* round to beginning of week */
            }
            // When the bucket is at least as long as the offset, the start is shifted by minus the
            // offset; otherwise only the offset's remainder modulo the bucket is added. For
            // example, a 2-hour bucket with a 5-hour offset adds 1 hour, and with a 1-hour offset
            // it subtracts 1 hour.
            if(intervalMillis >= Math.abs(userTimezoneOffsetMillis)) {
                mutableSince.add(-userTimezoneOffsetMillis);
            } else if((Math.abs(userTimezoneOffsetMillis)%intervalMillis) != 0) {
                mutableSince.add(Math.abs(userTimezoneOffsetMillis)%intervalMillis);
            }
        }

        // The end is rebuilt from the shifted start, so the range covers the old end in a whole
        // number of buckets.
        Instant tillInstant = findRangeEnd(mutableSince.getMillis(),
                                           analyticInterval.getEndMillis(),
                                           intervalMillis);
        analyticInterval = new Interval(mutableSince, tillInstant);
    }

    DateFormatFunction defaultFormatter = new DateFormatFunction(TimeZone.getTimeZone("UTC"));

    // Hard limit on how many buckets the analytic can return
    static final long MAX_BUCKETS = 100l;

    /**
     * Set up analytic intervals based on total range and pick interval size (bucket size)
     * based on number of resulting buckets which cannot exceed the max.
     */
    void initIntervals() throws DrivenException{
        // The time interval analytic fails in the absence of a period at the end of a time range
        if(params.getTillDate() == null )
            throw new DrivenException("time interval analytic requires 'till' parameter be specified.");

        // Unlike findBucketInterval, this selection accepts a range that divides into exactly
        // MAX_BUCKETS buckets, and it leaves rounding and the cell map to the caller.
        analyticInterval = params.getDateInterval();

        // pick some interval size in case it isn't given
        for(long testInterval : BUCKET_INTERVALS) {
            if ((analyticInterval.toDurationMillis() / testInterval) <= MAX_BUCKETS) {
                intervalMillis = testInterval;
                break;
            }
        }

        if( intervalMillis == 0L)
            throw new DrivenException("analytic date interval range exceeds current range limit");
    }

    Instant roundTillInstant(Instant tillInstant) {
        // Rounds up to the next multiple: with 120000 ms buckets, 500000 becomes 600000, while
        // 480000 is returned unchanged.
        if(tillInstant.getMillis()%intervalMillis == 0)
            return tillInstant;

        long x = tillInstant.getMillis()/intervalMillis;
        return new Instant( (x+1)*intervalMillis);

    }
}
