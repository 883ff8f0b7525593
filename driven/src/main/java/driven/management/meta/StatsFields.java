/*
 * Declares the names of the stats fields, each built by passing a field name and the scope meta
 * classes it applies to through MetaBase.createMetaMapping, plus arrays that group those names.
 * The group arrays hold the mapped values, not the raw names. DURATIONS is derived once in the
 * static block from TIME_NAMES. Java runs static initializers in textual order, so every constant
 * an array refers to is already assigned when that array and the block are built.
 */
package driven.management.meta;

import driven.management.scope.AppMeta;
import driven.management.scope.CascadeMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.ScopeMeta;
import driven.management.scope.ScopeStatsMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

/**
 * Defines the stats fields we're interested in, along with groupings of them for
 * reuse in queries and otherwise.
 */
public class StatsFields extends CascadingFields {

    /**
     * A plain literal type label, not passed through createMetaMapping.
     */
    public static final String TYPE_STATS = "Stats";
    // timestamps
    public static final String FINISHED = MetaBase.createMetaMapping("finished", ScopeMeta.class);
    /**
     * The timestamps from here to FINISHED_TIME are mapped against ScopeMeta alone and make up
     * TIME_NAMES; FINISHED above is not part of that group.
     */
    public static final String PENDING_TIME = MetaBase.createMetaMapping("pendingTime", ScopeMeta.class);
    public static final String START_TIME = MetaBase.createMetaMapping("startTime", ScopeMeta.class);
    public static final String SUBMIT_TIME = MetaBase.createMetaMapping("submitTime", ScopeMeta.class);
    public static final String RUN_TIME = MetaBase.createMetaMapping("runTime", ScopeMeta.class);
    public static final String FINISHED_TIME = MetaBase.createMetaMapping("finishedTime", ScopeMeta.class);


    /**
     * A single mapped field, distinct from the DURATIONS pairs derived at the end of the class,
     * and not included in any group array.
     */
    public static String DURATION = MetaBase.createMetaMapping("duration", ScopeMeta.class);

    // different process progress states (eg, JobState)
    public static String STATUS = MetaBase.createMetaMapping("status", ScopeMeta.class);
    public static String STATUS_TIME = MetaBase.createMetaMapping("statusTime", ScopeMeta.class);

    //steplisteners value
    public static String LAST_UPDATE_TIME = MetaBase.createMetaMapping("lastUpdateTime", StepMeta.class);

    public static final String THROWABLE = MetaBase.createMetaMapping("throwable", ScopeMeta.class);
    /**
     * createMetaMapping accepts several scope classes, so one field name here applies to both
     * AppMeta and CascadeMeta.
     */
    public static final String CHILD_COUNT = MetaBase.createMetaMapping("childCount", AppMeta.class, CascadeMeta.class);
    public static final String COUNTERS = MetaBase.createMetaMapping("counters", AppMeta.class, FlowMeta.class,
            StepMeta.class, SliceMeta.class);
    /**
     * Mapped only for app and flow scopes, a narrower set than COUNTERS, which also covers steps
     * and slices.
     */
    public static final String COUNTERS_COUNTS = MetaBase.createMetaMapping("countersCounts", AppMeta.class, FlowMeta.class);
    /**
     * Left as a raw literal rather than a mapped name.
     */
    public static final String COUNTER = "counter";
    /**
     * The byte and tuple counters through TUPLES_SPILLED are mapped against ScopeStatsMeta, and
     * all six appear in DIAGNOSTIC_STATS_NAMES.
     */
    public static final String BYTES_READ = MetaBase.createMetaMapping("bytesRead", ScopeStatsMeta.class);
    public static final String BYTES_WRITTEN = MetaBase.createMetaMapping("bytesWritten", ScopeStatsMeta.class);
    public static final String TUPLES_READ = MetaBase.createMetaMapping("tuplesRead", ScopeStatsMeta.class);
    public static final String TUPLES_WRITTEN = MetaBase.createMetaMapping("tuplesWritten", ScopeStatsMeta.class);
    public static final String TUPLES_TRAPPED = MetaBase.createMetaMapping("tuplesTrapped", ScopeStatsMeta.class);
    public static final String TUPLES_SPILLED = MetaBase.createMetaMapping("tuplesSpilled", ScopeStatsMeta.class);
    /**
     * FAILURE INFO
     */
    //error message trace
    public static final String TRACE = MetaBase.createMetaMapping("trace", SliceMeta.class);
    // Tez task diagnostics
    public static final String DIAGNOSTICS = MetaBase.createMetaMapping("diagnostics", SliceMeta.class);
    // the name of the branch of an app that failed first
    public static final String FAILED_BRANCH_NAME = MetaBase.createMetaMapping("failedBranchName", SliceMeta.class);
    // location of the pipe that failed
    public static final String FAILED_PIPE_LOCATION = MetaBase.createMetaMapping("failedPipeLocation", SliceMeta.class);
    // the human readable error message of a failure
    public static final String FAILED_CAUSE = MetaBase.createMetaMapping("failedCause", AppMeta.class, SliceMeta.class);
    // the method location of a failure
    public static final String FAILED_METHOD_LOCATION =
            MetaBase.createMetaMapping("failedMethodLocation", SliceMeta.class);

    // scheduled task internals
    public static final String TASK_ID = MetaBase.createMetaMapping("taskID", SliceMeta.class);
    public static final String JOB_ID = MetaBase.createMetaMapping("jobID", SliceMeta.class);

    // progress float, 0-1
    public static final String PROGRESS = MetaBase.createMetaMapping("progress", SliceMeta.class);
    public static final String STATE = MetaBase.createMetaMapping("state", SliceMeta.class);
    public static final String ATTEMPT_ID = MetaBase.createMetaMapping("attemptID", SliceMeta.class);
    public static final String TASK_STATUS = MetaBase.createMetaMapping("taskStatus", SliceMeta.class);
    public static final String TRACKER_URL = MetaBase.createMetaMapping("trackerURL", SliceMeta.class);

    public static final String MAP_PROGRESS = MetaBase.createMetaMapping("mapProgress", StepMeta.class);
    public static final String REDUCE_PROGRESS = MetaBase.createMetaMapping("reduceProgress", StepMeta.class);
    //hadoop job level
    public static final String COUNT_MAPPERS = MetaBase.createMetaMapping("countMappers", ScopeStatsMeta.class);
    public static final String COUNT_REDUCERS = MetaBase.createMetaMapping("countReducers", ScopeStatsMeta.class);
    public static final String COUNT_SPLITS = MetaBase.createMetaMapping("countSplits", ScopeStatsMeta.class);
    public static final String COUNT_PARTITIONS = MetaBase.createMetaMapping("countPartitions", ScopeStatsMeta.class);
    /**
     * The only field in this job-level group mapped to AppMeta instead of ScopeStatsMeta, and it
     * is not listed in HADOOP_DIAGNOSTIC_STATS_NAMES.
     */
    public static final String EFFECTIVE_PARALLELISM = MetaBase.createMetaMapping("effectiveParallelism", AppMeta.class);
    public static final String TASK_RETRY_COUNT = MetaBase.createMetaMapping("taskRetryCount", ScopeStatsMeta.class);

    /**
     * Step-level tuple counts, separate from the ScopeStatsMeta TUPLES_READ and TUPLES_WRITTEN;
     * both kinds go into DIAGNOSTIC_STATS_NAMES.
     */
    public static final String STEP_TUPLES_READ = MetaBase.createMetaMapping("stepTuplesRead", StepMeta.class);
    public static final String STEP_TUPLES_WRITTEN = MetaBase.createMetaMapping("stepTuplesWritten", StepMeta.class);

    /**
     * Mapped for both step and slice scopes, unlike the two task-count fields that follow, which
     * are step-only.
     */
    public static final String MAX_MEMORY_USAGE = MetaBase.createMetaMapping("maxMemoryUsage", StepMeta.class, SliceMeta.class);
    public static final String MAX_EXEC_TASK_COUNT = MetaBase.createMetaMapping("maxExecTaskCount", StepMeta.class);
    public static final String EXEC_TASK_COUNT_AVERAGE = MetaBase.createMetaMapping("execTaskCountAverage", StepMeta.class);

    public static final String ATTEMPTS = MetaBase.createMetaMapping("attempts", SliceMeta.class);

    /**
     * The order here sets the order of each pair in DURATIONS: a name always comes before every
     * name listed after it.
     */
    public static final String[] TIME_NAMES = {PENDING_TIME, START_TIME, SUBMIT_TIME, RUN_TIME, FINISHED_TIME};

    /**
     * Nine entries mixing the step-level LAST_UPDATE_TIME and step tuple counts with the
     * ScopeStatsMeta byte and tuple counters.
     */
    public static final String[] DIAGNOSTIC_STATS_NAMES = {
            LAST_UPDATE_TIME, BYTES_READ, BYTES_WRITTEN, TUPLES_READ, TUPLES_WRITTEN, TUPLES_TRAPPED,
            TUPLES_SPILLED, STEP_TUPLES_READ, STEP_TUPLES_WRITTEN
    };

    /**
     * Six entries; COUNT_SPLITS and COUNT_PARTITIONS are declared above but are not part of this
     * group.
     */
    public static final String[] HADOOP_DIAGNOSTIC_STATS_NAMES = new String[]{
            MAX_MEMORY_USAGE, MAX_EXEC_TASK_COUNT, EXEC_TASK_COUNT_AVERAGE, COUNT_MAPPERS, COUNT_REDUCERS,
            TASK_RETRY_COUNT};

    /**
     * Combines the slice-level failure fields with THROWABLE, which is mapped against ScopeMeta.
     */
    public static final String[] FAILURE_NAMES = new String[]{
            FAILED_BRANCH_NAME, FAILED_PIPE_LOCATION, FAILED_CAUSE, FAILED_METHOD_LOCATION, THROWABLE
    };

    // one "first:second" entry for every ordered pair of time names
    public static final String[] DURATIONS;

    static {
        // n(n-1)/2 with n = 5 gives 10 slots, exactly the number of pairs with i < j, so count
        // ends at 10 and fills the array.
        DURATIONS = new String[TIME_NAMES.length * (TIME_NAMES.length - 1) / 2];
        int count = 0;
        for (int i = 0; i < TIME_NAMES.length; i++) {
            // Starting j at i + 1 keeps a name from pairing with itself and emits each pair once:
            // i = 0 yields four entries from PENDING_TIME:START_TIME to
            // PENDING_TIME:FINISHED_TIME, while i = 3 yields only RUN_TIME:FINISHED_TIME.
            for (int j = i + 1; j < TIME_NAMES.length; j++) {
                DURATIONS[count++] = TIME_NAMES[i] + ":" + TIME_NAMES[j];
            }
        }
    }
}
