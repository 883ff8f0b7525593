/*
 * Lists lifecycle states, each carrying the stats field that records when the state was entered.
 * DirectoryFilter reads that field to build its range query.
 */
package driven.common.datamodel.scope;

import driven.management.meta.StatsFields;

import java.util.Arrays;

public enum StatusTime
  {
    pending( StatsFields.PENDING_TIME ),
    started( StatsFields.START_TIME ),
    submitted( StatsFields.SUBMIT_TIME ),
    running( StatsFields.RUN_TIME ),
    finished( StatsFields.FINISHED_TIME );

    public static String getEnumString()
      {
      return Arrays.toString( StatusTime.values() );
      }

  public final String field;

  StatusTime( String field )
    {
    this.field = field;
    }
  }
