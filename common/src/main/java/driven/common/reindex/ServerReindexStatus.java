/*
 * Mutable snapshot of a server's reindex progress, held in public fields that
 * ReindexUtil.getCurrentStep and getNeededStep read through the getters. Every getter is marked
 * @JsonIgnore, so Jackson serializes the instance fields and leaves out these derived values.
 */
package driven.common.reindex;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class ServerReindexStatus
{
  @JsonIgnore
  public static final String GENEALOGY_JOB_NAME = "Genealogy";

  /**
   * Keyed by index name; the getters read the cascading_4, entity_4 and slice_4 keys. A key that
   * was never put yields null, which compares equal to no status.
   */
  public final Map<String, ReindexStatus> reindexStatusMap = new HashMap<>( 3 );
  /**
   * Keyed by index name or by GENEALOGY_JOB_NAME, which backs the cascading data-migration getter.
   */
  public final Map<String, ReindexStatus> dataMigrationStatusMap = new HashMap<>( 3 );
  /**
   * Starts as UNAVAILABLE rather than null, unlike the map-backed statuses.
   */
  public ReindexStatus bindingStatus = ReindexStatus.UNAVAILABLE;
  public boolean hasNewIndexes = false;
  public boolean hasPriorIndexes = false;
  public boolean restartNeeded = false;
  public Long recordsFound = 0L;
  public Long recordsProcessed = 0L;

  @JsonIgnore
  public ReindexStatus getCascadingReindexStatus()
  {
    return reindexStatusMap.get( "cascading_4" );
  }

  @JsonIgnore
  public ReindexStatus getEntityReindexStatus()
  {
    return reindexStatusMap.get( "entity_4" );
  }

  @JsonIgnore
  public ReindexStatus getCascadingDataMigrationStatus()
  {
    return dataMigrationStatusMap.get( GENEALOGY_JOB_NAME );
  }

  @JsonIgnore
  public ReindexStatus getEntityDataMigrationStatus()
  {
    return dataMigrationStatusMap.get( "entity_4" );
  }

  @JsonIgnore
  public ReindexStatus getBindingReindexStatus()
  {
    return bindingStatus;
  }

  @JsonIgnore
  public ReindexStatus getSliceReindexStatus()
  {
    return reindexStatusMap.get( "slice_4" );
  }

  @JsonIgnore
  public ReindexStatus getSliceDataMigrationStatus()
  {
    return dataMigrationStatusMap.get( "slice_4" );
  }

  @JsonIgnore
  public ReindexStatus getReindexRestartStatus()
  {
    // Turns the restart flag into a status so the step logic can compare it like the others; false
    // reads as RUNNING_CURRENT.
    if( restartNeeded )
    {
      return ReindexStatus.REINDEX_NEEDED;
    }
    else
    {
      return ReindexStatus.RUNNING_CURRENT;
    }
  }

  @Override
  @JsonIgnore
  public String toString()
  {
    return "ServerReindexStatus{" +
            "reindexStatusMap=" + reindexStatusMap +
            ", dataMigrationStatusMap=" + dataMigrationStatusMap +
            ", bindingStatus=" + bindingStatus +
            ", hasNewIndexes=" + hasNewIndexes +
            ", restartNeeded=" + restartNeeded +
            ", recordsFound=" + recordsFound +
            ", recordsProcessed=" + recordsProcessed +
            '}';
  }
}
