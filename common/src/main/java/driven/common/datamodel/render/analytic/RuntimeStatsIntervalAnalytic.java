/*
 * Groups run records from a query result into fixed-length time buckets and computes duration,
 * periodicity, failure and parallelism statistics for each bucket and for the whole range. The
 * constructor reads an optional bucket_size. execute then finds the earliest pending time to use
 * as the default start, lets the superclass compute and round the interval, swaps in the requested
 * size if one was given, and picks one page of buckets. Each record is added to every bucket that
 * its pending-to-finished span overlaps; unfinished records get an estimated finished time written
 * back into them. getStatsMap turns each bucket set, and the whole record collection, into a stats
 * map, and the pagination and summary getters only hold results after execute has run.
 */
package driven.common.datamodel.render.analytic;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.response.QueryResult;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.Instant;

/**
 * Buckets are only ever put into and never cleared, so calling execute twice on one instance would
 * keep bucket keys from the first call alongside the new ones.
 */
public class RuntimeStatsIntervalAnalytic extends TimeIntervalAnalytic {
    /**
     * hold the base interval (computed before applying the requested bucket size)
     */
    private long baseIntervalMillis;

    /**
     * hold the user defined interval
     */
    private long requestedIntervalMillis;

    /**
     * hold pagination data
     */
    private long pagesCount, currentPage;

    /**
     * buckets are tuple of <interval-start> to the set of stats in this interval
     */
    private TreeMap<Long, Set<Map<String, Object>>> buckets = new TreeMap<Long, Set<Map<String, Object>>>();

    /**
     * summaryStats holds the statistics over the whole scope
     */
    private Map<String, Object> summaryStats = new HashMap<String, Object>();

    /**
     * list of all the available intervals
     */
    final static long BUCKET_INTERVALS [] = new long[]{
            TimeUnit.MINUTES.toMillis(30),
            TimeUnit.MINUTES.toMillis(60),
            TimeUnit.HOURS.toMillis(12),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.DAYS.toMillis(7),
            TimeUnit.DAYS.toMillis(28)
    };

    /**
     * Returns the shared static array itself, so any caller writing into it changes the intervals
     * seen by every instance.
     */
    @Override
    public long[] getBucketIntervals() {
        return  BUCKET_INTERVALS;
    }

    public RuntimeStatsIntervalAnalytic(MultivaluedMap<String, String> params,
                                        QueryResult result,
                                        long timezoneOffset) {
        super(params, result, timezoneOffset);
        // bucket_size is taken in milliseconds; if it is missing or unparsable,
        // requestedIntervalMillis stays 0, which execute reads as "keep the computed interval",
        // and an explicit "0" behaves the same way.
        if (params.getFirst("bucket_size") != null) {
            try {
                requestedIntervalMillis = Long.valueOf(params.getFirst("bucket_size"));
            }
            catch (NumberFormatException nfe) {
                // invalid bucket size is ignored, the computed interval is used
            }
        }
    }

    /**
     * returns the summary stats
     * @return the summary stats map
     */
    public Map<String, Object> getSummaryStats() {
        return summaryStats;
    }

    /**
     * returns the pagination summary
     * @return the pagination map
     */
    public Map<String, Object> getPaginationSummary() {
        // Both values are 0 until execute has computed them.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("pages_count", pagesCount);
        result.put("current_page", currentPage);
        return result;
    }

    /**
     * return the base interval
     * @return base interval computed before applying the requested bucket size
     */
    public Long getBaseInterval() {
        // Equals the effective interval unless a non-zero bucket_size was supplied.
        return baseIntervalMillis;
    }

    /**
     * return the effective interval
     * @return bucket size
     */
    public Long getEffectiveInterval() {
        return intervalMillis;
    }

    /**
     * Keys of fields holding elapsed time between two phases; getStatsMap reads the first as the
     * pending duration and the second as the running duration.
     */
    static final String PENDING_TO_RUNNING_FIELD = "pendingTime:runTime";
    static final String RUNNING_TO_FINISHED_FIELD = "runTime:finishedTime";

    /**
     * returns the fields required by the runtime stats analytic
     * @return array of field names
     */
    public static String[] resolveScopeResultFields()
    {
        // The list covers the fields execute and getStatsMap read, including the four that execute
        // insists are present in the requested result fields.
        List<String> fields = new ArrayList<String>();
        fields.add(StatsFields.ID);
        fields.add(StatsFields.STATUS);
        fields.add(StatsFields.STATUS_TIME);
        fields.add(PENDING_TO_RUNNING_FIELD);
        fields.add(RUNNING_TO_FINISHED_FIELD);
        fields.add(StatsFields.DURATION);
        fields.add(StatsFields.EFFECTIVE_PARALLELISM);
        fields.add(StatsFields.PENDING_TIME);
        fields.add(StatsFields.START_TIME);
        fields.add(StatsFields.RUN_TIME);
        fields.add(StatsFields.FINISHED_TIME);
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Only null is replaced by the default; a non-null value that is not a Number makes the cast
     * throw ClassCastException.
     */
    static Number getNumberOrDefault(Object numberObject, Number defaultIfNull) {
        return numberObject != null ? (Number) numberObject : defaultIfNull;
    }

    @Override
    public QueryResult execute() {
        String[] resultFields = params.getResultFields();
        Set fieldSet = new TreeSet(Arrays.asList(resultFields));
        // Fails fast before any bucketing, because the bucketing and stats loops cast these fields
        // to Number without checks.
        if (!fieldSet.contains(StatsFields.PENDING_TIME) ||
                !fieldSet.contains(StatsFields.FINISHED_TIME) ||
                !fieldSet.contains(StatsFields.DURATION) ||
                !fieldSet.contains(StatsFields.STATUS))
            throw new DrivenException("runtime stats API requires 'pendingTime', 'finishedTime', 'duration', 'status' attributes.");

        // Each value is one record, a field-name-to-value map, and unfinished records are modified
        // in place further down.
        Collection<Map<String, Object>> values = (Collection<Map<String, Object>>) inputResult.getResult().values();
        long minPendingTime = Long.MAX_VALUE;
        Instant now = Instant.now();

        /*
         * cycle over all values to retrieve minPendingTime
         */
        for (Map<String, Object> val : values) {
            Object pendingTimeObject = val.get(StatsFields.PENDING_TIME);
            // A record without a pending time gets the current minimum as its default, so it can
            // never lower the minimum.
            Number pendingTime = getNumberOrDefault(pendingTimeObject, minPendingTime);
            if (pendingTime.longValue() < minPendingTime)
                minPendingTime = pendingTime.longValue();
        }

        // Without "since", the start is the earliest pending time; if no record had one
        // (minPendingTime still MAX_VALUE, for example an empty result), the start collapses to
        // now.
        Instant sinceInstant = params.hasParam("since") ? params.getSinceDate() :
                (minPendingTime != Long.MAX_VALUE ? new Instant(minPendingTime) : now);

        Instant tillInstant = params.hasParam("till") ? params.getTillDate() : now;
        initIntervals(sinceInstant, tillInstant);
        // Saves the interval chosen by initIntervals before the override; roundIntervals is called
        // afterwards, so it works with the effective size.
        baseIntervalMillis = intervalMillis;
        intervalMillis = requestedIntervalMillis != 0 ? requestedIntervalMillis : intervalMillis;
        roundIntervals();

        sinceInstant = analyticInterval.getStart().toInstant();
        tillInstant = analyticInterval.getEnd().toInstant();
        // Integer division drops a trailing partial bucket. With a 10-hour range and a 1-hour
        // interval there are 10 buckets; with a page size of 4 that gives 2 full pages, and the
        // remainder raises pagesCount to 3.
        long bucketsCount = (analyticInterval.getEndMillis() - analyticInterval.getStartMillis()) / intervalMillis;
        pagesCount = bucketsCount / BUCKETS_PAGE_SIZE;
        if (bucketsCount % BUCKETS_PAGE_SIZE != 0)
            pagesCount ++;
        if (params.hasParam("page_num")) {
            // A non-numeric value throws NumberFormatException; only a page number greater than
            // pagesCount is reset to 1.
            currentPage = Long.valueOf(params.getParams().getFirst("page_num"));
            currentPage = currentPage > pagesCount ? 1 : currentPage;
        }
        else if (params.hasParam("apps_since")) {
            // Picks the page that holds the given timestamp, counting back from the range end.
            // Example: end 100h, apps_since 90h, interval 1h gives bucket_num 10; with page size 4
            // that is 10/4 = 2, plus 1 for the remainder, so page 3, while bucket_num 8 stays on
            // page 2.
            long appSince = Long.valueOf(params.getParams().getFirst("apps_since"));
            long bucket_num = (analyticInterval.getEndMillis() - appSince) / intervalMillis;
            currentPage = bucket_num / BUCKETS_PAGE_SIZE + (bucket_num % BUCKETS_PAGE_SIZE != 0 ? 1 : 0);
        }
        else {
            currentPage = 1;
        }

        long bucketsTill = tillInstant.getMillis() - (currentPage - 1) * intervalMillis * BUCKETS_PAGE_SIZE;
        long bucketsSince = bucketsTill - intervalMillis * BUCKETS_PAGE_SIZE > sinceInstant.getMillis() ?
                bucketsTill - intervalMillis * BUCKETS_PAGE_SIZE : sinceInstant.getMillis();
        // Bucket keys are bucket start times. Each set orders records by pending time and then by
        // ID as a string, so the comparator needs a numeric pending time on every record, and a
        // record with the same pending time and ID is stored only once per bucket.
        for (long millis = bucketsSince ; millis < bucketsTill ; millis += intervalMillis) {
            buckets.put(millis, new TreeSet<Map<String, Object>>(new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    int byPendingTime = Long.compare(((Number) o1.get(StatsFields.PENDING_TIME)).longValue(), ((Number) o2.get(StatsFields.PENDING_TIME)).longValue());
                    return byPendingTime != 0 ? byPendingTime : String.valueOf(o1.get(StatsFields.ID)).compareTo(String.valueOf(o2.get(StatsFields.ID)));
                }
            }));
        }

        /**
         * Put all entries to their corresponding buckets
         */
        for (Map<String, Object> val : values) {

            // Clips the span start to the page start and skips records pending after the page end;
            // a record pending exactly at bucketsTill is kept and lands in the last bucket through
            // floorKey.
            Long from = ((Number) val.get(StatsFields.PENDING_TIME)).longValue() > bucketsSince ?
                    ((Number) val.get(StatsFields.PENDING_TIME)).longValue() : bucketsSince;
            if (from.compareTo(bucketsTill) > 0)
                continue;
            Long to;
            // A finished time of 0 marks a run that has not finished, so its end is estimated
            // instead.
            if (((Number) val.get(StatsFields.FINISHED_TIME)).longValue() != 0) {
                to = ((Number) val.get(StatsFields.FINISHED_TIME)).longValue();
            }
            else {
                Number lastUpdateTime = (Number) val.get(StatsFields.LAST_UPDATE_TIME);
                // With no usable last-update time, the end is the first non-zero value among run,
                // submit, start and pending time, in that order.
                if (lastUpdateTime == null || lastUpdateTime.longValue() == 0) {
                    Number pendingTime = getNumberOrDefault(val.get(StatsFields.PENDING_TIME), (long)0);
                    Number startedTime = getNumberOrDefault(val.get(StatsFields.START_TIME), (long)0);
                    Number submittedTime = getNumberOrDefault(val.get(StatsFields.SUBMIT_TIME), (long)0);
                    Number runningTime = getNumberOrDefault(val.get(StatsFields.RUN_TIME), (long)0);
                    to = runningTime.longValue() != 0 ?
                            runningTime.longValue() :
                            ( submittedTime.longValue() != 0 ?
                                    submittedTime.longValue() :
                                    ( startedTime.longValue() != 0 ? startedTime.longValue() : pendingTime.longValue()) );

                }
                else {
                    to = lastUpdateTime.longValue();
                }
                // The estimate is stored in the record itself, so the input result also carries it
                // after execute.
                val.put(StatsFields.FINISHED_TIME, to);
            }
            // Runs that ended before the page start touch no bucket on this page.
            if (to.compareTo(bucketsSince) < 0)
                continue;
            // Aligns from to the start of its bucket. The do-while always adds the record to at
            // least that bucket, even when to equals from. Example: 1h buckets at 0h, 1h and 2h,
            // with a record spanning 0:30 to 2:10, go into all three buckets. Past the last
            // bucket, floorEntry keeps returning that bucket, and its set ignores the repeated
            // record.
            from = buckets.floorKey(from); // step from bucket start to bucket start
            do {
                buckets.floorEntry(from).getValue().add(val);
                from = from + intervalMillis;
            }
            while (from.compareTo(to) < 0);
        }

        /**
         * summary stats calculations
         */
        summaryStats.putAll(getStatsMap(values, sinceInstant.getMillis(), tillInstant.getMillis()));
        // summaryStats was just filled from every record over the whole since..till range, not
        // only the current page.
        return makeTimeIntervalCellResult();
    }

    @Override
    protected QueryResult makeTimeIntervalCellResult() {
        // A LinkedHashMap keeps the ascending key order of the TreeMap. Each bucket's end is
        // inclusive: start 0 with a 30-minute interval ends at 1799999.
        QueryResult newResult =
                new QueryResult(inputResult.getQuery(), new LinkedHashMap<Long, Object>());
        for (Map.Entry<Long, Set<Map<String, Object>>> entry : buckets.entrySet()) {
             newResult.getResult().put(entry.getKey(),
                     getStatsMap(entry.getValue(), entry.getKey(), entry.getKey() + intervalMillis - 1));
        }
        return newResult;
    }

    /**
     * "metric" is always stored, even when null, while the other keys appear only when non-null,
     * so placeholders carry just "metric": null.
     */
    public Map<String, Object> makeMetricStatsMap(Double metric, Double stddev, Number min, Number max) {
        Map<String, Object> metricsMap = new HashMap<String, Object>();
        metricsMap.put("metric", metric);
        if (stddev!= null)
            metricsMap.put("stddev", stddev);
        if (min!= null)
            metricsMap.put("min", min);
        if (max!= null)
            metricsMap.put("max", max);
        return metricsMap;
    }

    /**
     * The three arrays are matched by index, and keys line up with the metric names that
     * getStatsMap writes.
     */
    public List<Map<String, String>> getMetrics() {
        String[] keys = {"totalDuration",
                "pendingDuration",
                "runningDuration",
                "periodicity",
                "mttf",
                "stopRatio",
                "failedRatio",
                StatsFields.EFFECTIVE_PARALLELISM};
        String[] labels = { "Total Duration",
                "Pending Duration",
                "Running Duration",
                "Periodicity",
                "Time Between Failures",
                "Stop Ratio",
                "Failed Ratio",
                "Effective Parallelism"};
        String[] format = { "milliseconds",
                "milliseconds",
                "milliseconds",
                "milliseconds",
                "milliseconds",
                "ratio",
                "ratio",
                "metric"};
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(keys.length);
        for(int i = 0; i < keys.length; i++) {
            Map<String, String> entry = new HashMap<String, String>(2);
            entry.put("key", keys[i]);
            entry.put("display", labels[i]);
            entry.put("format", format[i]);
            result.add(entry);
        }
        return result;
    }

    /**
     * Periodicity and mttf use differences between consecutive entries in iteration order, so they
     * assume ascending pending times, which the bucket sets provide.
     */
    public Map<String, Object> getStatsMap(Collection<Map<String, Object>> entries, long rangeStart, long rangeEnd) {
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("start", rangeStart);
        stats.put("end", rangeEnd);
        stats.put("totalCount", entries.size());

        // An empty collection reports totalCount 0, and every metric shares one placeholder map
        // instance.
        if (entries.isEmpty()) {
            Map<String, Object> metricsMap = new HashMap<String, Object>();
            Map<String, Object> placeholders = makeMetricStatsMap(null, null, null, null);
            metricsMap.put("totalDuration", placeholders);
            metricsMap.put("pendingDuration", placeholders);
            metricsMap.put("runningDuration", placeholders);
            metricsMap.put("periodicity", placeholders);
            metricsMap.put("mttf", placeholders);
            metricsMap.put("stopRatio", placeholders);
            metricsMap.put("failedRatio", placeholders);
            metricsMap.put(StatsFields.EFFECTIVE_PARALLELISM, placeholders);
            stats.put("metrics", metricsMap);
            return stats;
        }

        AccumulatingLongStats duration = new AccumulatingLongStats();
        AccumulatingLongStats pendingDuration = new AccumulatingLongStats();
        AccumulatingLongStats runningDuration = new AccumulatingLongStats();
        AccumulatingLongStats periodicity = new AccumulatingLongStats();
        AccumulatingLongStats mttf = new AccumulatingLongStats();
        AccumulatingDoubleStats effectiveParallelism = new AccumulatingDoubleStats();

        int failedCount = 0;
        int stoppedCount = 0;
        // -1 means "no earlier record yet". Pending times 10, 25 and 45 give periodicity entries
        // of 15 and 20.
        long prevPendingTime = -1L;
        long prevFailedTime = -1L;

        for (Map<String, Object> val : entries) {

            if (prevPendingTime != -1) {
                periodicity.processEntry((Long) val.get(StatsFields.PENDING_TIME) - prevPendingTime);
            }

            prevPendingTime = (Long) val.get(StatsFields.PENDING_TIME);

            // Time between failures is measured between the pending times of consecutive failed
            // records, so the first failure only sets the reference.
            if (Status.FAILED.name().equals(val.get(StatsFields.STATUS))) {
                if (prevFailedTime != -1)
                    mttf.processEntry((Long) val.get(StatsFields.PENDING_TIME) - prevFailedTime);

                prevFailedTime = (Long) val.get(StatsFields.PENDING_TIME);
            }

            // Zero or missing values are treated as absent, so each duration average covers only
            // the records that have the value.
            if ( val.get(PENDING_TO_RUNNING_FIELD) != null &&
                    (((Number)val.get(PENDING_TO_RUNNING_FIELD)).longValue() != 0) ) {
                pendingDuration.processEntry(((Number)val.get(PENDING_TO_RUNNING_FIELD)).longValue());
            }

            if ( val.get(RUNNING_TO_FINISHED_FIELD) != null &&
                    (((Number)val.get(RUNNING_TO_FINISHED_FIELD)).longValue() != 0) ) {
                runningDuration.processEntry(((Number)val.get(RUNNING_TO_FINISHED_FIELD)).longValue());
            }

            // Any Number is accepted here, including zero, unlike the duration fields.
            if ( val.get(StatsFields.EFFECTIVE_PARALLELISM) != null &&
                    (Number.class.isAssignableFrom(val.get(StatsFields.EFFECTIVE_PARALLELISM).getClass())) ) {
                effectiveParallelism.processEntry(((Number) val.get(StatsFields.EFFECTIVE_PARALLELISM)).doubleValue());
            }

            if ( val.get(StatsFields.DURATION) != null &&
                    (((Number)val.get(StatsFields.DURATION)).longValue() != 0) ) {
                duration.processEntry(((Number)val.get(StatsFields.DURATION)).longValue());
            }

            if (Status.FAILED.name().equals(val.get(StatsFields.STATUS))) {
                failedCount++;
            }
            if (Status.STOPPED.name().equals(val.get(StatsFields.STATUS))) {
                stoppedCount++;
            }
        }

        Map<String, Object> metricsMap = new HashMap<String, Object>();
        metricsMap.put("totalDuration",
                makeMetricStatsMap(
                        duration.getAvg(),
                        duration.getStdDev(),
                        duration.getMin(),
                        duration.getMax()));

        metricsMap.put("pendingDuration",
                makeMetricStatsMap(
                        pendingDuration.getAvg(),
                        pendingDuration.getStdDev(),
                        pendingDuration.getMin(),
                        pendingDuration.getMax()));

        metricsMap.put("runningDuration",
                makeMetricStatsMap(
                        runningDuration.getAvg(),
                        runningDuration.getStdDev(),
                        runningDuration.getMin(),
                        runningDuration.getMax()));

        metricsMap.put("periodicity",
                makeMetricStatsMap(
                        periodicity.getAvg(),
                        periodicity.getStdDev(),
                        periodicity.getMin(),
                        periodicity.getMax()));

        // Only the average and standard deviation are reported for time between failures.
        metricsMap.put("mttf",
                makeMetricStatsMap(
                        mttf.getAvg(),
                        mttf.getStdDev(),
                        null,
                        null));

        // Both ratios divide by every entry in the collection. For example, 1 stopped run out of 4
        // gives 0.25.
        metricsMap.put("stopRatio", makeMetricStatsMap((double)stoppedCount/entries.size(), null, null, null));
        metricsMap.put("failedRatio", makeMetricStatsMap((double)failedCount/entries.size(), null, null, null));

        metricsMap.put(StatsFields.EFFECTIVE_PARALLELISM,
                makeMetricStatsMap(
                        effectiveParallelism.getAvg(),
                        effectiveParallelism.getStdDev(),
                        effectiveParallelism.getMin(),
                        effectiveParallelism.getMax()));

        stats.put("metrics", metricsMap);
        return stats;
    }

    /**
     * Keeps count, sum, min and max, plus a running mean and sum of squared deviations (Welford's
     * method). Example: entries 2 and 4 give prevMean 2, then newMean 3 and sq += (4-2)·(4-3) = 2,
     * so stddev = sqrt(2/2) = 1, and avg comes from sum: 6/2 = 3.
     */
    private class AccumulatingLongStats {
        long min, max;
        long cnt, sum, prevSum;
        double newMean, prevMean, sq;
        AccumulatingLongStats() {
            min = Long.MAX_VALUE;
            max = Long.MIN_VALUE;
            sum = prevSum = cnt = 0;
            sq = 0.0;
        }
        public void processEntry(long entry) {
            cnt += 1;
            prevSum = sum;
            sum += entry;
            if (min > entry)
                min = entry;
            if (max < entry)
                max = entry;
            if (cnt == 1) {
                prevMean = (double)entry;
            }
            else {
                newMean = prevMean + ((double) entry - prevMean) / (double) cnt;
                sq += ((double)entry - prevMean) * ((double)entry - newMean);
                prevMean = newMean;
            }
        }
        public Long getMin() { return cnt > 0 ? min : null; }
        public Long getMax() { return cnt > 0 ? max : null; }
        /**
         * Population deviation (divides by cnt); a single entry yields 0.0, and no entries yield
         * null.
         */
        public Double getStdDev() { return cnt > 0 ? ((cnt > 1) ? Math.sqrt(sq / (double)cnt) : 0.0) : null; }
        public Double getAvg() { return cnt > 0 ? (double)sum / cnt : null; }
    }

    /**
     * Same online accumulation as AccumulatingLongStats, applied to double values; avg is again
     * sum divided by count.
     */
    private class AccumulatingDoubleStats {
        double min, max;
        long cnt;
        double sum, prevSum;
        double newMean, prevMean, sq;
        AccumulatingDoubleStats() {
            min = Double.MAX_VALUE;
            max = Double.MIN_VALUE;
            sum = prevSum = cnt = 0;
            sq = 0.0;
        }
        public void processEntry(double entry) {
            cnt += 1;
            prevSum = sum;
            sum += entry;
            if (min > entry)
                min = entry;
            if (max < entry)
                max = entry;
            if (cnt == 1) {
                prevMean = entry;
            }
            else {
                newMean = prevMean + (entry - prevMean) / (double) cnt;
                sq += (entry - prevMean) * ( entry - newMean);
                prevMean = newMean;
            }
        }
        public Double getMin() { return cnt > 0 ? min : null; }
        public Double getMax() { return cnt > 0 ? max : null; }
        /**
         * Null when empty, 0.0 for one entry, otherwise sqrt(sq / cnt).
         */
        public Double getStdDev() { return cnt > 0 ? ((cnt > 1) ? Math.sqrt(sq / (double)cnt) : 0.0) : null; }
        public Double getAvg() { return cnt > 0 ? sum / cnt : null; }
    }

}
