/*
 * Turns the pending, started, submitted, running and finished timestamps of job or task records
 * into per-bucket status counts over a time range. execute checks the parameters and takes the
 * range from the since/till parameters, or else from the earliest pending time and the current
 * time. It caps the range at 100 weeks and lets the base class pick and align the bucket size. For
 * each record it walks the chain of statuses and marks every bucket each status spans, then adds
 * the record's reported status at its finish time. It then counts one per bucket for the status
 * that the comparator orders last, and the base class renders one row per bucket.
 */
package driven.common.datamodel.render.analytic;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.response.QueryResult;
import driven.common.util.StatusOrderStringComparator;
import driven.management.meta.StatsFields;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.Instant;

/**
 * A class that takes scope query result and produces bucketed status counts over time intervals
 */
public class StatusTimeIntervalAnalytic extends TimeIntervalAnalytic {

    /**
     * The offset is kept by the base class and used only when roundIntervals aligns the bucket
     * boundaries.
     */
    public StatusTimeIntervalAnalytic(MultivaluedMap<String,String> params, QueryResult result,
                                      long timezoneOffset)
    {
        super(params, result, timezoneOffset);
    }

    /**
     * Field names the scope query should return. execute rejects the request unless the five time
     * fields are among the result fields, and it also reads the status and, when present, a
     * last-update time from each record.
     */
    public static String[] resolveScopeResultFields() {
        return new String[] {StatsFields.ID, StatsFields.STATUS, StatsFields.PENDING_TIME,
            StatsFields.START_TIME, StatsFields.SUBMIT_TIME, StatsFields.RUN_TIME,
            StatsFields.FINISHED_TIME};
    }

    /**
     * Compare status strings on status order
     */
    final StatusOrderStringComparator statusStringComp = new StatusOrderStringComparator();

    /**
     * Returns a set ordered by statusStringComp that holds val, or an empty set when val is null,
     * so bucket sets can be merged with addAll and resolved with last().
     */
    private TreeSet<String> makeStatusStringOrderSet(String val) {
        final TreeSet<String> ret = new TreeSet<>(statusStringComp);
        if(val != null) ret.add(val);
        return ret;
    }

    /**
     * Bucket an interval of time given a state timestamp
     */
    private Map<Long,TreeSet<String>> processStatusInterval(String status, long fromTime,
                                                            long startTime, long toTime,
                                                            long stopTime)
    {
        // The status spans fromTime to toTime, clipped to the analytic range startTime..stopTime.
        // A toTime of -1 (no later status known) makes the stop negative, so no bucket is
        // produced.
        final long intervalStopTime = Math.min(stopTime, toTime);
        final long intervalStartTime = Math.max(startTime, fromTime);
        final Map<Long,TreeSet<String>> ret = new HashMap<>();
        if(intervalStopTime == 0) return ret;
        // The loop runs while x <= stop and marks one bucket per step, indexed x/intervalMillis.
        // For example, with 120000 ms buckets, start 240000 and stop 500000 mark buckets 2, 3 and
        // 4. The stop time is included, so a bucket where one status ends and the next begins
        // holds both.
        for(long x=intervalStartTime; x<intervalStopTime+1; x+=intervalMillis) {
            ret.put(x/intervalMillis, makeStatusStringOrderSet(status));
        }
        return ret;
    }

    /** return contribution of a status ending time
     */
    private Map<Long,TreeSet<String>> processStatusTime(String status, long time,
                                                        long startTime,
                                                        long stopTime)
    {
        final Map<Long,TreeSet<String>> ret = new HashMap<>();
        // The record's reported status is credited only to the bucket of its finish time, and only
        // when that time is non-zero and lies inside the range, bounds included.
        if((time == 0) || (time < startTime || time > stopTime)) return ret;
        ret.put(time/intervalMillis, makeStatusStringOrderSet(status));
        return ret;
    }

    /**
     * In place merge of contents of maps such that each item in bucket has status strings merged.
     */
    public static Map<Long,TreeSet<String>> mergeIntervalValueMaps(
            Map<Long,TreeSet<String>> mergeFrom,
            Map<Long,TreeSet<String>> mergeTo)
    {
        // Sets for buckets that mergeTo lacks are placed into it as they are, not copied, so they
        // become shared with mergeFrom. The callers in execute do not use mergeFrom again
        // afterwards.
        for(Map.Entry<Long,TreeSet<String>> e : mergeFrom.entrySet()) {
            if(mergeTo.containsKey(e.getKey())) {
                mergeTo.get(e.getKey()).addAll(e.getValue());
            } else {
                mergeTo.put(e.getKey(), e.getValue());
            }
        }
        return mergeTo;
    }

    /**
     * Given a job/task states at certain times count the
     * least mature status in each bucket.
     */
    private void addBucketValuesToIntervalCells(Map<Long,TreeSet<String>> bucketValues)
    {
        // Each record adds one count per bucket it touched, to the status that statusStringComp
        // places last in that bucket's set, so a record is counted once per bucket even when
        // several statuses meet there.
        for(Map.Entry<Long,TreeSet<String>> e : bucketValues.entrySet()) {
            addBucketIntervalCell(e.getValue().last(), e.getKey(), 1.0);
        }
    }


    @Override
    protected void initResultCellMap() {
        super.initResultCellMap();
        // Registers the four chain statuses in this insertion order so each output row carries
        // them, with zero counts where nothing was added. Any other status string met later, such
        // as a reported one, gets its own column after these.
        resultCellMap.put(Status.PENDING.toString(), new TreeSet<TimeIntervalCell>());
        resultCellMap.put(Status.STARTED.toString(), new TreeSet<TimeIntervalCell>());
        resultCellMap.put(Status.SUBMITTED.toString(), new TreeSet<TimeIntervalCell>());
        resultCellMap.put(Status.RUNNING.toString(), new TreeSet<TimeIntervalCell>());
    }

    Status getNextStatusTimeStatus(Status statusFrom,
                                   Number pendingTime, Number startedTime, Number submittedTime,
                                   Number runningTime, Number finishedTime)
    {
        // Cases fall through with no break. Starting from statusFrom, the first later phase with a
        // non-zero time wins and phases without a time are skipped; for example, from PENDING with
        // started 0 and submitted 5000 the result is SUBMITTED. RUNNING and any other status match
        // no case and give null, which ends the walk in execute.
        switch(statusFrom) {
        case PENDING: {
            if(startedTime.longValue() != 0) return Status.STARTED;
        }
        case STARTED: {
            if(submittedTime.longValue() != 0) return Status.SUBMITTED;
        }
        case SUBMITTED: {
            if(runningTime.longValue() != 0) return Status.RUNNING;
        }
        }
        return null;
    }

    Number getNextStatusTime(Status statusFrom,
                             Number pendingTime, Number startedTime, Number submittedTime,
                             Number runningTime, Number finishedTime)
    {
        // Same fall-through as getNextStatusTimeStatus, but RUNNING also yields the finished time,
        // so the last phase of the chain gets an end. -1 means no later time is known.
        switch(statusFrom) {
        case PENDING: {
            if(startedTime.longValue() != 0) return startedTime;
        }
        case STARTED: {
            if(submittedTime.longValue() != 0) return submittedTime;
        }
        case SUBMITTED: {
            if(runningTime.longValue() != 0) return runningTime;
        }
        case RUNNING: {
            if(finishedTime.longValue() != 0) return finishedTime;
        }
        }
        return -1;
    }

    /**
     * A non-null value that is not a Number throws ClassCastException here.
     */
    static Number getNumberOrDefault(Object numberObject, Number defaultIfNull) {
        return (numberObject != null) ? (Number)numberObject : defaultIfNull;
    }


    @Override
    public QueryResult execute() {
        StatusTime statusTime = params.getStatusTime();
        // Only the 'started' status time is accepted.
        if(statusTime == null || !statusTime.field.equals(StatusTime.started.field)) {
            throw new DrivenException("status time interval analytic expects 'status-time' parameter "
                                      +"of 'started'.");
        }
        String[] resultFields = params.getResultFields();

        final Set fieldSet = new TreeSet<>(Arrays.asList(resultFields));
        // All five phase timestamps must be requested, and this is checked before any record is
        // read.
        if(!fieldSet.contains(StatsFields.PENDING_TIME)
           || !fieldSet.contains(StatsFields.START_TIME)
           || !fieldSet.contains(StatsFields.SUBMIT_TIME)
           || !fieldSet.contains(StatsFields.RUN_TIME)
           || !fieldSet.contains(StatsFields.FINISHED_TIME))
        {
            throw new DrivenException("status time interval analytic requires 'pendingTime', "
                                      +"'startTime', 'submitTime', 'runTime' and 'finishedTime' "
                                      +"attributes.");
        }

        Collection<Map<String,Object>> values = inputResult.getResult().values();

        // First pass: the earliest pending time over all records becomes the default range start.
        // Records without one leave the minimum unchanged, and with no pending times at all the
        // start falls back to now.
        long minPendingTime = Long.MAX_VALUE;
        final Instant now = Instant.now();
        Instant sinceInstant = null;
        Instant tillInstant = null;
        for(Map<String,Object> val : values) {
            final Object pendingTimeObject = val.get(StatsFields.PENDING_TIME);
            final Number pendingTime = getNumberOrDefault(pendingTimeObject, minPendingTime);
            if(pendingTime.longValue() < minPendingTime) minPendingTime = pendingTime.longValue();
        }
        if(params.hasParam("since")) {
            sinceInstant = params.getSinceDate();
        } else {
            sinceInstant = (minPendingTime != Long.MAX_VALUE) ? new Instant(minPendingTime) : now;
        }
        if(params.hasParam("till")) {
            tillInstant = params.getTillDate();
        } else {
            tillInstant = now;
        }
        // cap out the analytic to 100 weeks.
        final Instant minus100weeks = new Instant(tillInstant.getMillis()
                                                  - TimeUnit.DAYS.toMillis(7*100) + 1);
        // The cap is 700 days less 1 ms, so the range divided by a 7-day bucket is 99 and
        // findBucketInterval can still choose weekly buckets. A full 700 days would give 100 and
        // force 28-day buckets.
        if(sinceInstant.isBefore(minus100weeks)) { sinceInstant = minus100weeks; }

        // The bucket size is chosen from the raw range; roundIntervals then aligns the start and
        // extends the end to whole buckets.
        initIntervals(sinceInstant, tillInstant);
        roundIntervals();

        // The clipping below uses the rounded bounds, so phase spans can fill the first and last
        // buckets.
        sinceInstant = analyticInterval.getStart().toInstant();
        tillInstant = analyticInterval.getEnd().toInstant();

        initResultCellMap();

        // If updated within the last hour, treat the finished time as the till time; otherwise
        // use the last update time.
        final long cutoff = System.currentTimeMillis()-TimeUnit.HOURS.toMillis(1);

        for(Map<String,Object> val : values) {
            final Object pendingTimeObject = val.get(StatsFields.PENDING_TIME);
            // A missing or zero pending time is taken as the range start, so the pending phase is
            // counted from the first bucket.
            final Number pendingTime =
                (getNumberOrDefault(pendingTimeObject, (long)0).longValue() == 0)
                ? sinceInstant.getMillis()
                : getNumberOrDefault(pendingTimeObject, (long)0);
            final Object startedTimeObject = val.get(StatsFields.START_TIME);
            final Number startedTime = getNumberOrDefault(startedTimeObject, (long)0);
            final Object submittedTimeObject = val.get(StatsFields.SUBMIT_TIME);
            final Number submittedTime = getNumberOrDefault(submittedTimeObject, (long)0);
            final Object runningTimeObject = val.get(StatsFields.RUN_TIME);
            final Number runningTime = getNumberOrDefault(runningTimeObject, (long)0);
            final Object finishedTimeObject = val.get(StatsFields.FINISHED_TIME);
            Number finishedTime = getNumberOrDefault(finishedTimeObject, (long)0);
            // An unfinished record still needs an end for its last phase. A last update within the
            // past hour counts as still active and runs to the range end, and an older one ends at
            // that update. With no update time, the latest non-zero phase time is used, which
            // gives the last phase a zero-length span.
            if(finishedTime.longValue() == 0) {
                final Number lastUpdateTime =  (Number)val.get(StatsFields.LAST_UPDATE_TIME);
                if(lastUpdateTime != null && lastUpdateTime.longValue()!=0) {
                    if(lastUpdateTime.longValue() > cutoff) {
                        finishedTime = tillInstant.getMillis();
                    } else {
                        finishedTime = lastUpdateTime;
                    }
                } else {
                    finishedTime = runningTime.longValue() != 0 ? runningTime
                        : submittedTime.longValue() != 0 ? submittedTime
                        : startedTime.longValue() != 0 ? startedTime
                        : pendingTime;
                }
            }

            Number statusStartTime = pendingTime;
            Map<Long,TreeSet<String>> finalBucketValues = null;
            // Walks from PENDING through the phases that have non-zero times. Each phase spans
            // from its own start to the next known time, and the next phase starts where this one
            // ended.
            for(Status status = Status.PENDING; status != null;
                status = getNextStatusTimeStatus(status, pendingTime,
                                                 startedTime, submittedTime,
                                                 runningTime, finishedTime))
            {
                final Map<Long,TreeSet<String>> bucketValues
                    = processStatusInterval(status.toString(),
                                            statusStartTime.longValue(),
                                            sinceInstant.getMillis(),
                                            getNextStatusTime(status, pendingTime,
                                                              startedTime, submittedTime,
                                                              runningTime, finishedTime)
                                            .longValue(),
                                            tillInstant.getMillis());
                // The first phase's map becomes the accumulator, and later phases' sets are merged
                // into it bucket by bucket.
                if(finalBucketValues == null) {
                    finalBucketValues = bucketValues;
                } else {
                    finalBucketValues = mergeIntervalValueMaps(bucketValues, finalBucketValues);
                }
                statusStartTime = getNextStatusTime(status, pendingTime, startedTime, submittedTime,
                                                    runningTime, finishedTime);
            }

            final Map<Long,TreeSet<String>> finishedBucketValues
                = processStatusTime((String)val.get(StatsFields.STATUS), finishedTime.longValue(),
                                    sinceInstant.getMillis(), tillInstant.getMillis());
            // finalBucketValues is non-null here because the loop always runs at least once, for
            // PENDING.
            finalBucketValues = mergeIntervalValueMaps(finishedBucketValues, finalBucketValues);
            addBucketValuesToIntervalCells(finalBucketValues);
        }

        // One row per bucket of the rounded range, with one count per status column.
        return makeTimeIntervalCellResult();
    }

    /**
     * Without an offset the base class keeps 0, so rounding applies no timezone shift.
     */
    public StatusTimeIntervalAnalytic(MultivaluedMap<String, String> params, QueryResult result) {
        super(params, result);
    }
}
