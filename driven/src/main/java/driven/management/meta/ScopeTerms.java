/*
 * Groups the searchable scope field names into common, info and stats lists, keeps readable
 * descriptions for many of them, and derives lookup sets from the lists. Static fields and blocks
 * run in textual order, so each map is declared before the block that fills it. The sets at the
 * end are built only after every array they read has been assigned; moving them higher would make
 * them read null. The description maps are LinkedHashMaps, so entries keep their insertion order.
 */
package driven.management.meta;

import com.google.common.collect.Sets;

import driven.management.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * DataStoreDef for searchable fields in the Scope document repository.
 */
public class ScopeTerms extends Terms
  {
  /**
   * Fields returned by default: type, id, name, status and duration.
   */
  public final static String[] DEFAULT_RESULT_FIELDS = new String[]{CascadingFields.TYPE, CascadingFields.ID, CascadingFields.NAME, StatsFields.STATUS, StatsFields.DURATION};

  public final static String[] ID_ONLY_FIELDS = new String[]{CascadingFields.ID};

  public static final String[] COMMON_FIELDS = new String[]{
    CascadingFields.ID,
    CascadingFields.NAME,
    CascadingFields.TYPE,
    CascadingFields.SLICE_KIND,
  };
  /**
   * Filled below with one description per COMMON_FIELDS entry.
   */
  public static final Map<String, String> COMMON_SCOPE_DESC = new LinkedHashMap<String, String>();

  static
    {
    // These keys come from CascadingFields, so their strings are whatever
    // MetaBase.createMetaMapping returned.
    COMMON_SCOPE_DESC.put( CascadingFields.ID, "the unique driven id" );

    COMMON_SCOPE_DESC.put( CascadingFields.NAME, "the name (user-defined application name. defaults to name of job JAR if none provided - see Cascading API class AppProps.setApplicationName)" );

    // Joins every ProcessType constant with commas, cluster and undefined included.
    COMMON_SCOPE_DESC.put( CascadingFields.TYPE, "the object type. one of: " + StringUtil.join( ProcessType.values(), ',' ) );

    COMMON_SCOPE_DESC.put( CascadingFields.SLICE_KIND, "the platform slice kind: MAPPER,REDUCER (Hadoop only. set only on slice type)" );
    }

  /**
   * Only five of these keys get a description in INFO_DESC.
   */
  public static final String[] INFO_FIELDS = {
    InfoFields.PARENT_ID,
    InfoFields.PARENTS_DOT_ID,
    InfoFields.PARENTS_DOT_TYPE,
    CascadingFields.OWNER,
    InfoFields.TAGS,
    InfoFields.PARENT_PROCESS_ID, // slice only (set on Hadoop to JobID on slice type only)
    InfoFields.VERSION,
    InfoFields.PROCESS_ID, // set on step type, set to taskID on slice type
    InfoFields.STATUS_URL, // set on step type only to statusURL
    InfoFields.GRAPH,
    InfoFields.SOURCES,
    InfoFields.SINKS,
    };

  /**
   * Declared as a blank final and assigned exactly once, in the static block that follows.
   */
  public static final String[] STATS_FIELDS;

  static
    {
    // Combines status and duration with the time, duration, diagnostic and failure name arrays of
    // StatsFields through the inherited flatten helper.
    STATS_FIELDS = flatten(
      new String[]{
      StatsFields.STATUS,
      StatsFields.DURATION,
      },
      StatsFields.TIME_NAMES,
      StatsFields.DURATIONS,
      StatsFields.DIAGNOSTIC_STATS_NAMES,
      StatsFields.FAILURE_NAMES
    );
    }

  /**
   * Hadoop-specific stats are kept apart from STATS_FIELDS; the two are brought together only in
   * STATS_TERMS.
   */
  public static final String[] HADOOP_STATS_FIELDS = flatten(
    new String[]{
    StatsFields.TASK_ID,
    StatsFields.JOB_ID,
    StatsFields.TRACKER_URL,
    StatsFields.COUNTERS,
    StatsFields.TRACE,
    StatsFields.ATTEMPTS,
    StatsFields.STATE,
    },
    StatsFields.HADOOP_DIAGNOSTIC_STATS_NAMES
  );

  public static final Map<String, String> INFO_DESC = new LinkedHashMap<String, String>();


  static
    {
    INFO_DESC.put( CascadingFields.OWNER, "the owner (usually the system account name that executes the cascading job)" );
    INFO_DESC.put( InfoFields.TAGS, "user-defined object tags (for application tags see Cascading API class AppProps.addTags)" );
    INFO_DESC.put( InfoFields.PARENT_PROCESS_ID, "the parent process id (set to job id on Hadoop. defined on slice type only)" );
    INFO_DESC.put( InfoFields.PROCESS_ID, "the process id (on Hadoop, set to task ID on slice type, job ID on step type. undefined elsewhere)" );
    INFO_DESC.put( InfoFields.STATUS_URL, "the task status URL (Hadoop only - the jobtracker URL of the step job. set only on step type)" );
    }

  /**
   * Several keys may share one description; a repeated key keeps its first position and takes the
   * latest text.
   */
  public static final Map<String, String> STATS_DESC = new LinkedHashMap<String, String>();

  static
    {
    // Lists every driven Status constant, so the text follows that enum's values at class
    // initialization.
    STATS_DESC.put( StatsFields.STATUS, "the status of the current process. one of: " + StringUtil.join( driven.common.cascading.Status.values(), ',' ) );
    STATS_DESC.put( StatsFields.DURATION, "the duration of the current process, by default finishedTime-startTime" );

    STATS_DESC.put( StatsFields.PENDING_TIME, "when the process object was created" );
    STATS_DESC.put( StatsFields.START_TIME, "when the process object was started" );
    STATS_DESC.put( StatsFields.SUBMIT_TIME, "when the process object was submitted for execution" );
    STATS_DESC.put( StatsFields.RUN_TIME, "when the process object began execution" );
    STATS_DESC.put( StatsFields.FINISHED_TIME, "when the process object completed execution via success, failure or stopped" );
    STATS_DESC.put( StatsFields.STATUS_TIME, "when the current status started" );

    // Each entry of StatsFields.DURATIONS gets the same generic text.
    for( String timeName : StatsFields.DURATIONS )
      STATS_DESC.put( timeName, "status duration between each state" );

    STATS_DESC.put( StatsFields.TUPLES_READ, "number of tuples read" );
    STATS_DESC.put( StatsFields.TUPLES_WRITTEN, "number of tuples written" );
    STATS_DESC.put( StatsFields.TUPLES_TRAPPED, "number of tuples trapped" );
    STATS_DESC.put( StatsFields.TUPLES_SPILLED, "number of tuples spilled - currently from CoGroup only" );
    STATS_DESC.put( StatsFields.STEP_TUPLES_READ, "number of tuples read as input to step (Hadoop only)" );
    STATS_DESC.put( StatsFields.STEP_TUPLES_WRITTEN, "number of tuples written as output of step (Hadoop only)" );

    STATS_DESC.put( StatsFields.TASK_RETRY_COUNT, "number of execution retries due to task failure. (Hadoop only)" );

    STATS_DESC.put( StatsFields.BYTES_READ, "total data read in bytes. (in Hadoop this is HDFS bytes read + external bytes read)" );
    STATS_DESC.put( StatsFields.BYTES_WRITTEN, "total data written in bytes. (in Hadoop this is HDFS bytes written + external bytes written)" );
    STATS_DESC.put( StatsFields.MAX_MEMORY_USAGE, "estimate of max physical memory used during execution. (Hadoop only - derived from org.apache.hadoop.mapred.Task$Counter.COMMITTED_HEAP_BYTES)" );
    STATS_DESC.put( StatsFields.MAX_EXEC_TASK_COUNT, "maximum number of concurrent executing tasks. (Hadoop only - currently only available at step level)" );
    STATS_DESC.put( StatsFields.EXEC_TASK_COUNT_AVERAGE, "average number of concurrent executing tasks. (Hadoop only - currently only available at step level)" );

    STATS_DESC.put( StatsFields.FAILED_BRANCH_NAME, "name of the pipe branch that failed" );
    STATS_DESC.put( StatsFields.FAILED_PIPE_LOCATION, "line of code the failed Pipe was instantiated from" );
    STATS_DESC.put( StatsFields.FAILED_CAUSE, "exception and message causing the failure" );
    STATS_DESC.put( StatsFields.FAILED_METHOD_LOCATION, "line of code the cause was thrown" );
    }

  /**
   * Sets.newHashSet drops duplicate names, and the unmodifiable wrapper makes each set read-only
   * to callers.
   */
  public static final Set<String> COMMON_TERMS = Collections.unmodifiableSet( Sets.newHashSet( COMMON_FIELDS ) );
  public static final Set<String> INFO_TERMS = Collections.unmodifiableSet( Sets.newHashSet( INFO_FIELDS ) );
  /**
   * Stats names from both arrays feed a single set, so a name present in both appears once.
   */
  public static final Set<String> STATS_TERMS = Collections.unmodifiableSet( newHashSetOver( Sets.newHashSet( STATS_FIELDS ), Sets.newHashSet( HADOOP_STATS_FIELDS ) ) );
  /**
   * Built from the three sets above, which must already be assigned.
   */
  public static final Set<String> KNOWN_TERMS = Collections.unmodifiableSet( newHashSetOver( COMMON_TERMS, INFO_TERMS, STATS_TERMS ) );
  }
