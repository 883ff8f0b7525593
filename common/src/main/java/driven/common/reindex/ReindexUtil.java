/*
 * Works out where a server stands in a multi-stage index upgrade. updateExistingStatus looks at
 * one Index: whether its current and prior versions exist, and whether it carries a
 * ReindexCompleted or data-transformation message. It records creation, reindex and
 * data-transformation statuses in an IndexStatusManager, and isAllCurrent reads those statuses
 * back. Separately, a ServerReindexStatus snapshot is turned into a step: getCurrentStep reports a
 * job already in progress, getNeededStep picks the next job to start, and getStepServerPath maps a
 * start step to its server path.
 */
package driven.common.reindex;

import com.google.common.collect.Lists;

import driven.common.es.index.Index;
import driven.common.es.mapping.TypeMapping;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.ReindexCompleted;
import driven.common.es.status.reindex.ReindexDataTransformationDone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static driven.common.reindex.ReindexUtil.ReindexStep.*;

public class ReindexUtil
{
  static final Logger LOG = LoggerFactory.getLogger( ReindexUtil.class );
  /**
   * Names run from the unsuffixed one through _1 to _4. The array size passed to toArray matches
   * the element count, so the resulting array has no null slots.
   */
  public static final String[] CASCADING_INDEX_HISTORY = Lists.newArrayList( "cascading", "cascading_1", "cascading_2", "cascading_3", "cascading_4" ).toArray( new String[ 5 ] );
  public static final String[] ENTITY_INDEX_HISTORY = Lists.newArrayList( "entity", "entity_1", "entity_2", "entity_3", "entity_4" ).toArray( new String[ 5 ] );
  public static final String[] SLICE_INDEX_HISTORY = Lists.newArrayList( "slice_3", "slice_4" ).toArray( new String[ 2 ] );

  public static final String Q_PARAM_START_DATE = "startDate";
  public static final String Q_PARAM_INDEX_DAYS = "indexDays";

  /**
   * Most steps come in pairs: a start step, which getNeededStep can return and getStepServerPath
   * maps to a path, and a matching _RUNNING step that getCurrentStep reports while that job is
   * IN_PROGRESS. INVALID_STATE covers status combinations the step logic rejects, and unknown
   * names.
   */
  public enum ReindexStep
  {
    REINDEX_NEEDED,
    CREATE_NEW_INDEX,
    ENTITY,
    ENTITY_RUNNING,
    CASCADING,
    CASCADING_RUNNING,
    SLICE,
    SLICE_RUNNING,
    BINDING,
    BINDING_RUNNING,
    ENTITY_DATA,
    ENTITY_DATA_RUNNING,
    CASCADING_DATA,
    CASCADING_DATA_RUNNING,
    RESTART_NEEDED,
    RUNNING_CURRENT,
    DELETE_OLD_INDEXES,
    INVALID_STATE;

    public static ReindexStep fromString( String stepName )
    {
      try
      {
        // Enum.valueOf throws IllegalArgumentException for an unknown name, which is logged and
        // mapped to INVALID_STATE. A null name makes it throw NullPointerException instead, and
        // that is not caught here.
        return valueOf( stepName );
      }
      catch( IllegalArgumentException exception )
      {
        LOG.error( "invalid ReindexStep {}", stepName, exception );
        return INVALID_STATE;
      }
    }
  }

  /**
   * Checks in-progress jobs in a fixed priority, so when several are IN_PROGRESS the first match
   * wins: cascading reindex, Genealogy data migration, slice, entity, then binding. An in-progress
   * slice or entity data migration maps to INVALID_STATE. A pending restart is reported only after
   * every IN_PROGRESS check fails, and null means nothing is running and no restart is pending.
   */
  public static ReindexStep getCurrentStep( ServerReindexStatus serverReindexStatus )
  {
    if( serverReindexStatus.getCascadingReindexStatus() == ReindexStatus.IN_PROGRESS )
    {
      return CASCADING_RUNNING;
    }
    else if( serverReindexStatus.getCascadingDataMigrationStatus() == ReindexStatus.IN_PROGRESS )
    {
      return CASCADING_DATA_RUNNING;
    }
    else if( serverReindexStatus.getSliceReindexStatus() == ReindexStatus.IN_PROGRESS )
    {
      return SLICE_RUNNING;
    }
    else if( serverReindexStatus.getSliceDataMigrationStatus() == ReindexStatus.IN_PROGRESS )
    {
      return INVALID_STATE;
    }
    else if( serverReindexStatus.getEntityReindexStatus() == ReindexStatus.IN_PROGRESS )
    {
      return ENTITY_RUNNING;
    }
    else if( serverReindexStatus.getEntityDataMigrationStatus() == ReindexStatus.IN_PROGRESS )
    {
      return INVALID_STATE;
    }
    else if( serverReindexStatus.getBindingReindexStatus() == ReindexStatus.IN_PROGRESS )
    {
      return BINDING_RUNNING;
    }
    else if( serverReindexStatus.getReindexRestartStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      return ReindexStep.RESTART_NEEDED;
    }
    else
    {
      return null;
    }
  }

  /**
   * Picks the next job to start, in order: create indexes, entity, cascading, slice, binding,
   * Genealogy data migration, then restart. A missing map entry is null and equals no status. For
   * example, an absent entity_4 data-migration entry skips every REINDEX_NEEDED test, fails the
   * all-current test below, and gives INVALID_STATE.
   */
  public static ReindexStep getNeededStep( ServerReindexStatus serverReindexStatus )
  {
    if( !serverReindexStatus.hasNewIndexes )
    {
      return CREATE_NEW_INDEX;
    }
    else if( serverReindexStatus.getEntityReindexStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      return ENTITY;
    }
    else if( serverReindexStatus.getCascadingReindexStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      return CASCADING;
    }
    else if( serverReindexStatus.getSliceReindexStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      return SLICE;
    }
    else if( serverReindexStatus.getBindingReindexStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      return BINDING;
    }
    else if( serverReindexStatus.getEntityDataMigrationStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      // A needed entity data migration has no start step, so it is reported as INVALID_STATE.
      return INVALID_STATE;
    }
    else if( serverReindexStatus.getCascadingDataMigrationStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      return ReindexStep.CASCADING_DATA;
    }
    else if( serverReindexStatus.getReindexRestartStatus() == ReindexStatus.REINDEX_NEEDED )
    {
      return ReindexStep.RESTART_NEEDED;
    }
    else if( serverReindexStatus.getCascadingReindexStatus() == ReindexStatus.RUNNING_CURRENT &&
      serverReindexStatus.getCascadingDataMigrationStatus() == ReindexStatus.RUNNING_CURRENT &&
      serverReindexStatus.getEntityDataMigrationStatus() == ReindexStatus.RUNNING_CURRENT &&
      serverReindexStatus.getEntityReindexStatus() == ReindexStatus.RUNNING_CURRENT &&
      serverReindexStatus.getBindingReindexStatus() == ReindexStatus.RUNNING_CURRENT )
    {
      if( serverReindexStatus.hasPriorIndexes )
      {
        return DELETE_OLD_INDEXES;
      }
      else
      {
        return RUNNING_CURRENT;
      }
    }
    else
    {
      return ReindexStep.INVALID_STATE;
    }
  }

  /**
   * Only the six start steps have a path; every other step yields null. A null argument makes the
   * enum switch throw NullPointerException.
   */
  public static String getStepServerPath( ReindexStep reindexStep )
  {
    String retVal;
    switch( reindexStep )
    {
      case CREATE_NEW_INDEX:
        retVal = "/reindex/createNewIndexes";
        break;
      case ENTITY:
        retVal = "/reindex/start/entity_4";
        break;
      case CASCADING:
        retVal = "/reindex/start/cascading_4";
        break;
      case SLICE:
        retVal = "/reindex/start/slice_4";
        break;
      case BINDING:
        retVal = "/reindex/start/Binding";
        break;
      case CASCADING_DATA:
        retVal = "/reindex/start/Genealogy";
        break;
      default:
        retVal = null;
    }
    return retVal;
  }

  /**
   * Sorts the index into four cases: both a prior and the current version exist; only a prior one
   * exists; only the current one exists; or neither exists. The prior-only case always records
   * creation pending and a reindex needed. The current-only case marks creation done and sets the
   * reindex status only when a ReindexCompleted message is present.
   */
  public static void updateExistingStatus( Index index, IndexStatusManager indexStatusManager )
  {
    String indexName = index.indexName();
    if( ReindexUtil.hasMultipleVersions( index ) )
    {
      indexStatusManager.setIndexCreationStatus( index, true );
      if( ReindexUtil.canCreateIndex( index ) )
      {
        if( !ReindexUtil.hasUpgradeCompleteMessage( index ) )
        {
          LOG.info( "reindex needed from {} to {}", ReindexUtil.getPreviousActiveIndexName( index ), indexName );
          indexStatusManager.setReindexStatus( index, ReindexStatus.REINDEX_NEEDED );
        }
        else
        {
          LOG.info( "{} has {} message", index.indexName(), ReindexCompleted.class.getSimpleName() );
          indexStatusManager.setReindexStatus( index, ReindexStatus.RUNNING_CURRENT );
        }
        if( index.hasDataTransformationStep() )
        {
          if( index.hasDataTransformationCompleteMessage() )
          {
            LOG.info( "{} has {} message", index.indexName(), ReindexDataTransformationDone.class.getSimpleName() );
            indexStatusManager.setDataTransformationStatus( index, ReindexStatus.RUNNING_CURRENT );
          }
          else
          {
            LOG.info( "data change needed in {}", indexName );
            indexStatusManager.setDataTransformationStatus( index, ReindexStatus.REINDEX_NEEDED );
          }

        }
        else
        {
          indexStatusManager.setDataTransformationStatus( index.indexName(), ReindexStatus.RUNNING_CURRENT );
          LOG.info( "{} does not require a data transformation step", indexName );
        }
      }
      else if( ReindexUtil.hasUpgradeCompleteMessage( index ) )
      {
        LOG.info( "index found: '{}'. status unavailable until online check complete", indexName );
        indexStatusManager.setReindexStatus( index, ReindexStatus.REINDEX_PERFORMED );
      }
      else if( !ReindexUtil.isAllCurrent( indexStatusManager ) )
      {
        LOG.info( "index found: '{}'. status unavailable until online check complete", indexName );
        indexStatusManager.setReindexStatus( index, ReindexStatus.UNAVAILABLE );
      }
      else
      {
        LOG.info( "current index needs online check. marking '{}' as status unavailable until check complete", indexName );
        indexStatusManager.setReindexStatus( index, ReindexStatus.UNAVAILABLE );
      }
    }
    else if( ReindexUtil.needsNewIndexCreatedForReindex( index ) )
    {
      LOG.info( "index creation and reindex needed to updated from {} to {}",
                ReindexUtil.getPreviousActiveIndexName( index ), indexName );
      indexStatusManager.setIndexCreationStatus( index, false );
      indexStatusManager.setReindexStatus( index, ReindexStatus.REINDEX_NEEDED );
      if( index.hasDataTransformationStep() )
      {
        indexStatusManager.setDataTransformationStatus( index, ReindexStatus.REINDEX_NEEDED );
      }
      else
      {
        indexStatusManager.setDataTransformationStatus( indexName, ReindexStatus.RUNNING_CURRENT );
      }
    }
    else if( index.indexExists() )
    {
      indexStatusManager.setIndexCreationStatus( index, true );
      // Without a completion message the reindex status is left as it was.
      if( ReindexUtil.hasUpgradeCompleteMessage( index ) )
      {
        indexStatusManager.setReindexStatus( index, ReindexStatus.RUNNING_CURRENT );
      }
    }
    else
    {
      if( index.indexExists() )
      {
        throw new RuntimeException( "invalid state for index:" + indexName );
      }
      else
      {
        indexStatusManager.setIndexCreationStatus( index, false );
      }
    }
  }

  /**
   * True exactly when no prior version of the index exists, whether or not the current one exists.
   */
  public static boolean canCreateIndex( Index index )
  {
    return isNewInstall( index ) || !ReindexUtil.hasOldIndex( index );
  }

  public static String getPreviousActiveIndexName( Index index )
  {
    String previousIndex = null;
    String[] names = index.getAllPriorIndexNames();
    //we are looking in reverse order to the active index
    for( int i = names.length - 1; i >= 0; i-- )
    {
      if( index.indexExists( names[ i ] ) )
      {
        previousIndex = names[ i ];
        break;
      }
    }
    return previousIndex;
  }

  /**
   * False when no prior version exists. Otherwise it stays true until the current index exists and
   * carries a ReindexCompleted message, because hasUpgradeCompleteMessage is false for a missing
   * index.
   */
  public static Boolean needsESReindex( Index index )
  {
    if( !ReindexUtil.hasOldIndex( index ) )
    {
      return false;
    }

    return !ReindexUtil.hasUpgradeCompleteMessage( index );
  }


  /**
   * A missing index fails at once. Otherwise every defined mapping must be present, and an empty
   * defined list gives true.
   */
  public static boolean hasAllTypeMappings( Index index )
  {
    if( !index.indexExists() )
    {
      return false;
    }

    for( TypeMapping typeMapping : index.getDefinedTypeMappings() )
    {
      if( !index.hasMapping( typeMapping ) )
      {
        return false;
      }
    }

    return true;
  }

  public static Boolean hasAllIndexes( IndexStatusManager indexStatusManager )
  {
    // Short-circuits at the first of the three _4 indexes not marked created.
    return indexStatusManager.getIndexCreationStatus( "entity_4" ) &&
            indexStatusManager.getIndexCreationStatus( "cascading_4" ) &&
            indexStatusManager.getIndexCreationStatus( "slice_4" );
  }

// utility methods to check to see what kind of index values exist

  private static boolean hasMultipleVersions( Index index )
  {
    return ReindexUtil.hasOldIndex( index ) && index.indexExists();
  }

  private static boolean needsNewIndexCreatedForReindex( Index index )
  {
    return ReindexUtil.hasOldIndex( index ) && !index.indexExists();
  }

  private static boolean isNewInstall( Index index )
  {
    return !ReindexUtil.hasOldIndex( index ) && !index.indexExists();
  }

  /**
   * && binds tighter than ||, so this reads: exists && (no prior version || (both versions &&
   * completed)). For example, with a prior and the current version present but no ReindexCompleted
   * message, mappings cannot be updated.
   */
  public static boolean canUpdateTypeMappings( Index index )
  {
    return index.indexExists() &&
            ( !ReindexUtil.hasOldIndex( index ) || ReindexUtil.hasMultipleVersions( index ) &&
                    ReindexUtil.hasUpgradeCompleteMessage( index ) );
  }

  public static boolean hasUpgradeCompleteMessage( Index index )
  {
    //if the index doesn't exists, it is not considered as having an upgrade message
    if( !index.indexExists() )
    {
      return false;
    }

    return index.hasReindexStatusMessage( ReindexCompleted.class );
  }

  /**
   * Any single existing prior name is enough; the count is only compared with zero.
   */
  public static boolean hasOldIndex( Index index )
  {
    int oldIndexFound = 0;
    for( String oldIndexName : index.getAllPriorIndexNames() )
    {
      if( index.indexExists( oldIndexName ) )
      {
        oldIndexFound++;
      }
    }

    return oldIndexFound != 0;
  }

  private static boolean isReindexNeeded( IndexStatusManager indexStatusManager )
  {
    // True if any one of the three _4 indexes is not RUNNING_CURRENT.
    return ( ReindexStatus.RUNNING_CURRENT != indexStatusManager.getReindexStatus( "cascading_4" ) ||
            ReindexStatus.RUNNING_CURRENT != indexStatusManager.getReindexStatus( "entity_4" ) ||
            ReindexStatus.RUNNING_CURRENT != indexStatusManager.getReindexStatus( "slice_4" ) );
  }

  private static boolean isDataTransformationNeeded( IndexStatusManager indexStatusManager )
  {
    // Only the Genealogy job's transformation status is consulted.
    return ( ReindexStatus.RUNNING_CURRENT != indexStatusManager.getDataTransformationStatus( ServerReindexStatus.GENEALOGY_JOB_NAME ) );
  }

  /**
   * Requires, in order: all three indexes created, all three reindexed, binding current, and the
   * Genealogy transformation current. The first failure returns false.
   */
  public static boolean isAllCurrent( IndexStatusManager indexStatusManager )
  {
    if( !hasAllIndexes( indexStatusManager ) )
    {
      return false;
    }
    else if( isReindexNeeded( indexStatusManager ) )
    {
      return false;
    }
    else if( indexStatusManager.getBindingReindexStatus() != ReindexStatus.RUNNING_CURRENT )
    {
      return false;
    }
    else if( isDataTransformationNeeded( indexStatusManager ) )
    {
      return false;
    }
    return true;
  }
}
