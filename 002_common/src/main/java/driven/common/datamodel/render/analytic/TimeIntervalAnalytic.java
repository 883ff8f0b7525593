package driven.common.datamodel.render.analytic;

import driven.DrivenException;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.termresolver.DateFormatFunction;
import driven.common.util.termresolver.DateParseFunction;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.Instant;
import org.joda.time.Interval;

/**
 * A class that takes scope query result and produces bucketed attribute counts over time intervals
 */
public class TimeIntervalAnalytic
{
    final protected QueryResult inputResult;
    final protected ScopeQueryParameters params;

    public TimeIntervalAnalytic(MultivaluedMap<String, String> params, QueryResult result) {
        inputResult = result;
        this.params = new ScopeQueryParameters(params);
    }
    DateFormatFunction defaultFormatter = new DateFormatFunction(TimeZone.getTimeZone("UTC"));


    protected final DateParseFunction parser = new DateParseFunction();


    class TimeIntervalCell implements Comparable<TimeIntervalCell>
    {
        public Long bucket; // Note this can be any kind of bucket not just time
        public double count;

        @Override
        public int compareTo(TimeIntervalCell that) {
            return bucket.compareTo(that.bucket);
        }
    }

    Map<String, TreeSet<TimeIntervalCell>> resultCellMap = null;
    TimeIntervalCell keyCell = null;

    /**
     * Override for non scalar time based bucketing
     */
    protected void initResultCellMap() {
        resultCellMap = new LinkedHashMap<>();
        keyCell = new TimeIntervalCell();
    }
    protected void addTimeIntervalCell( String attribString, long timeNumber, double count) {
        addBucketIntervalCell(attribString, timeNumber/intervalMillis, count);
    }

    /**
     * We want to bucket a value. Here the bucket already has any time value divided by bucket size.
     */
    protected void addBucketIntervalCell( String attribString, long bucket, double count) {
        TreeSet<TimeIntervalCell> cellSet = resultCellMap.get(attribString);
        if(cellSet == null) {
            cellSet = new TreeSet<>();
            resultCellMap.put(attribString, cellSet);
        }

        keyCell.bucket = bucket;
        TimeIntervalCell resultCell = cellSet.floor(keyCell);
        if( resultCell != null && resultCell.bucket == bucket) {
            resultCell.count += count;
        } else {
            resultCell = new TimeIntervalCell();
            resultCell.bucket = bucket;
            resultCell.count = count;
            cellSet.add(resultCell);
        }
    }

    protected QueryResult makeTimeIntervalCellResult() {
        QueryResult newResult = new QueryResult(inputResult.getQuery(), new LinkedHashMap());
        keyCell.count = 0;
        for(long millis = analyticInterval.getStartMillis(); millis < analyticInterval.getEndMillis(); millis+= intervalMillis) {
            keyCell.bucket = millis/intervalMillis;

            Map<String, Object> resultCell = new LinkedHashMap<>();
            resultCell.put("date", millis);

            for(Map.Entry<String, TreeSet<TimeIntervalCell>> entry : resultCellMap.entrySet()) {
                TimeIntervalCell cell = entry.getValue().contains(keyCell) ? entry.getValue().floor(keyCell) : keyCell;
                resultCell.put(entry.getKey(), cell.count);
            }

            newResult.getResult().put(Long.toString(millis), resultCell);
        }
        return newResult;
    }

    long intervalMillis = 0;
    Interval analyticInterval = null;

    // Predefine some supported time intervals
    static final long[] BUCKET_INTERVALS =
        new long[] {
            TimeUnit.MINUTES.toMillis(2), TimeUnit.MINUTES.toMillis(5), TimeUnit.MINUTES.toMillis(10), TimeUnit.MINUTES.toMillis(30),
            TimeUnit.MINUTES.toMillis(60), TimeUnit.HOURS.toMillis(2), TimeUnit.HOURS.toMillis(3),
            TimeUnit.HOURS.toMillis(6), TimeUnit.HOURS.toMillis(12), TimeUnit.HOURS.toMillis(24), TimeUnit.HOURS.toMillis(48),
            TimeUnit.HOURS.toMillis(168)};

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

    /** Round down to a bucket boundary
     */
    Instant roundSinceInstant(Instant sinceInstant) {
        if( sinceInstant.getMillis() % intervalMillis == 0 )
            return sinceInstant;

        long x = sinceInstant.getMillis() / intervalMillis;
        return new Instant( x * intervalMillis);
    }

    Instant roundTillInstant(Instant tillInstant) {
        if(tillInstant.getMillis()%intervalMillis == 0)
            return tillInstant;

        long x = tillInstant.getMillis()/intervalMillis;
        return new Instant( (x+1)*intervalMillis);

    }

    void initIntervals(Instant sinceInstant, Instant tillInstant) throws DrivenException {
        analyticInterval = new Interval(sinceInstant, tillInstant);
        // pick some interval size in case it isn't given
        for (long testInterval : BUCKET_INTERVALS) {
            if ((analyticInterval.toDurationMillis() / testInterval) < MAX_BUCKETS) {
                intervalMillis = testInterval;
                break;
            }
        }

        if (intervalMillis == 0)
            throw new DrivenException("analytic date interval range exceeds current range limit");

        // fix up interval to nice buckets
        sinceInstant = roundSinceInstant(sinceInstant);
        tillInstant = roundTillInstant(tillInstant);
        analyticInterval = new Interval(sinceInstant, tillInstant);
    }

    public QueryResult execute() {
        // We need status-time and our analytic scope to build
        // the result query correctly.
        StatusTime statusTime = params.getStatusTime();
        if(statusTime == null)
            throw new DrivenException("time interval analytic expects 'status-time' parameter as interval/binning time field.");

        // We must have a single bucketed field and a single attribute field for histogramming
        String[] resultFields = params.getResultFields();
        if((resultFields.length != 2) || !(resultFields[0].equals(statusTime.field) ||
            resultFields[1].equals(statusTime.field)))
            throw new DrivenException("time interval analytic currently only supports a single time " +
                "field for bucketing and a single attribute field for counting.");


        // get the attribute field name
        String attributeFieldName = resultFields[0].equals(statusTime.field) ?
            resultFields[1] :
            resultFields[0];

        // Now we scan the response!
        Collection<Map<String, Object>> values = inputResult.getResult().values();

        // Set up our intervals and number of buckets
        initIntervals();
        initResultCellMap();

        // For each value extract bucket time and bucketise, count kept per client defined time interval.
        for(Map<String, Object> val : values) {
            // The bucketed time is a java number
            Object timeObject = val.get(statusTime.field);
            Number timestamp = (Number) (timeObject instanceof List ? ((List)timeObject).get(0) : timeObject );

            // assuming our word is a keyword type and unanalyzed! Lack of analyzer helps here.
            Object attribObject =  val.get(attributeFieldName);
            String attribString = (String) (attribObject instanceof List ? ((List)attribObject).get(0) : attribObject );
            addTimeIntervalCell(attribString, timestamp.longValue(), 1.0);
        }


        return makeTimeIntervalCellResult();
    }
}
