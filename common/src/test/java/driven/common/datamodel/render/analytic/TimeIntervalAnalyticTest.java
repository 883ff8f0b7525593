/*
 * Feeds hand-built app rows into three interval analytics and checks the values they return per
 * time bucket. Each test builds rows with app or run, wraps them into a QueryResult with apps, and
 * builds the since, till and fields parameters with params. It then reads the result map by bucket
 * start. The plain and status-time analytics key their rows by the bucket start as a decimal
 * string and hold Double counts, while the runtime-stats analytic keys by Long and holds Integer
 * counts.
 */
package driven.common.datamodel.render.analytic;

import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.StatsFields;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** The time interval analytics over app rows as the renderers hand them on: counts and stats per time bucket. */
public class TimeIntervalAnalyticTest
  {
  /**
   * HOUR is a whole number of hours in milliseconds, so adding whole minutes to it lands on minute
   * boundaries; every timestamp below is HOUR plus some minutes.
   */
  static final long HOUR = 999997200000L, MINUTE = 60000L;

  @Test
  public void rowsOfARangeStartingBetweenBucketsCountTheirOwnBuckets()
    {
    // Started 6.5 minutes past HOUR, half a minute into the bucket that begins at minute 6.
    QueryResult apps = apps( app( "A", StatsFields.START_TIME, HOUR + 6 * MINUTE + 30000, StatsFields.STATUS, "SUCCESSFUL" ) );
    MultivaluedHashMap<String, String> params = params( HOUR + 5 * MINUTE, HOUR + 65 * MINUTE, StatsFields.START_TIME, StatsFields.STATUS );

    Map<String, Map<String, Object>> rows = new TimeIntervalAnalytic( params, apps ).execute().getResult();
    // The range starts at minute 5, yet the row is keyed at minute 6, so the buckets are aligned
    // on even minutes rather than on since.
    assertEquals( 1.0, rows.get( Long.toString( HOUR + 6 * MINUTE ) ).get( "SUCCESSFUL" ) ); // two minute buckets
    }

  @Test
  public void statusTimeCountsEachBucketUnderTheStatusOfItsTime()
    {
    QueryResult apps = apps( app( "A", StatsFields.STATUS, "SUCCESSFUL", StatsFields.PENDING_TIME, HOUR + MINUTE, StatsFields.START_TIME, HOUR + 11 * MINUTE,
      StatsFields.SUBMIT_TIME, HOUR + 21 * MINUTE, StatsFields.RUN_TIME, HOUR + 31 * MINUTE, StatsFields.FINISHED_TIME, HOUR + 41 * MINUTE ) );
    // resolveScopeResultFields supplies the fields this analytic reads, so no field list is
    // written out here.
    MultivaluedHashMap<String, String> params = params( HOUR, HOUR + 60 * MINUTE, StatusTimeIntervalAnalytic.resolveScopeResultFields() );

    Map<String, Map<String, Object>> rows = new StatusTimeIntervalAnalytic( params, apps, 0 ).execute().getResult();
    // Each status holds for ten minutes: pending from minute 1, started at 11, submitted at 21,
    // running at 31, finished at 41.
    String[] statusAt = {"PENDING", "STARTED", "SUBMITTED", "RUNNING"};
    for( int i = 0; i < statusAt.length; i++ )
      {
      // Reads the buckets at minutes 4, 14, 24 and 34, three minutes after each change; for
      // example, i = 1 reads minute 14, where the app is STARTED.
      Map<String, Object> row = rows.get( Long.toString( HOUR + ( 4 + 10 * i ) * MINUTE ) );
      for( String status : statusAt )
        assertEquals( status + " at " + i, status.equals( statusAt[ i ] ) ? 1.0 : 0.0, row.get( status ) );
      }
    }

  @Test
  public void runtimeStatsCountEveryRunInEachBucketItSpans()
    {
    // Each run spans its pending to finished minutes: A from 10 to 20, B from 10 to 25, C from 50
    // to 70.
    QueryResult apps = apps( run( "A", 10, 20 ), run( "B", 10, 25 ), run( "C", 50, 70 ) );
    MultivaluedHashMap<String, String> params = params( HOUR, HOUR + 600 * MINUTE, RuntimeStatsIntervalAnalytic.resolveScopeResultFields() );

    Map buckets = new RuntimeStatsIntervalAnalytic( params, apps, 0 ).execute().getResult(); // half hour buckets
    // Here the keys are Long bucket starts and the counts are Integer, unlike in the other two
    // analytics.
    assertEquals( 2, ( (Map) buckets.get( HOUR ) ).get( "totalCount" ) ); // A and B, pending at the same time
    // Minutes 30 to 60 hold only C, which becomes pending at 50.
    assertEquals( 1, ( (Map) buckets.get( HOUR + 30 * MINUTE ) ).get( "totalCount" ) );
    assertEquals( 1, ( (Map) buckets.get( HOUR + 60 * MINUTE ) ).get( "totalCount" ) ); // C, still running
    }

  /**
   * Builds a SUCCESSFUL app pending at pendingMinute and finished at finishedMinute past HOUR,
   * with DURATION set to the gap in milliseconds; for example, 10 to 25 gives 15 * 60000 = 900000.
   */
  static Map<String, Object> run( String id, long pendingMinute, long finishedMinute )
    {
    return app( id, StatsFields.STATUS, "SUCCESSFUL", StatsFields.PENDING_TIME, HOUR + pendingMinute * MINUTE, StatsFields.FINISHED_TIME, HOUR + finishedMinute * MINUTE,
      StatsFields.DURATION, ( finishedMinute - pendingMinute ) * MINUTE );
    }

  /**
   * Fields are read as alternating name and value pairs; an odd count throws
   * ArrayIndexOutOfBoundsException on the missing value, and a repeated name keeps its last value.
   */
  static Map<String, Object> app( String id, Object... fields )
    {
    Map<String, Object> app = new HashMap<String, Object>();
    app.put( StatsFields.ID, id );
    for( int i = 0; i < fields.length; i += 2 )
      app.put( (String) fields[ i ], fields[ i + 1 ] );
    return app;
    }

  @SafeVarargs
  static QueryResult apps( Map<String, Object>... apps )
    {
    // A LinkedHashMap keeps the rows in argument order, keyed by ID, so two apps with the same ID
    // leave only the later one.
    Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
    for( Map<String, Object> app : apps )
      result.put( (String) app.get( StatsFields.ID ), app );
    return new QueryResult( null, result );
    }

  static MultivaluedHashMap<String, String> params( long since, long till, String... fields )
    {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<String, String>();
    // since and till go in as decimal millisecond strings, and each field becomes one more value
    // under the single fields key.
    params.add( "since", Long.toString( since ) );
    params.add( "till", Long.toString( till ) );
    for( String field : fields )
      params.add( "fields", field );
    return params;
    }
  }
