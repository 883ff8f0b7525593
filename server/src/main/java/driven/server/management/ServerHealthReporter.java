/*
 * Judges server health from the search cluster. It checks that the two versioned indexes exist and
 * that a count search over two current_ names succeeds, each bounded by the system-status timeout.
 * isHealthy() needs both checks to pass. Every check turns an exception into false or null,
 * logging one info line and the stack trace only at debug.
 */
package driven.server.management;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.server.DrivenServerProps;
import driven.server.es.ESStatusService;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.IndicesAdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHealthReporter
  {
  static final Logger LOG = LoggerFactory.getLogger( ServerHealthReporter.class );

  protected DrivenServerProps drivenServerProps;
  protected ESStatusService esStatusService;
  protected ESClientProvider client;

  @Inject
  public ServerHealthReporter( ESClientProvider client, DrivenServerProps drivenServerProps, ESStatusService esStatusService )
    {
    this.drivenServerProps = drivenServerProps;
    this.esStatusService = esStatusService;
    this.client = client;
    }

  public boolean isHealthy()
    {
    // Short-circuits, so the query check is skipped when an index is missing.
    return canReadIndexes() && canRunQueries();
    }

  protected ClusterHealthStatus getClusterHealthStatus()
    {
    try
      {
      // Not used by isHealthy(); callers get null on any failure.
      return esStatusService.getStatus();
      }
    catch( Exception exception )
      {
      LOG.info( "failed to get Elasticsearch Status" );
      LOG.debug( "", exception );
      return null;
      }
    }

  public boolean canReadIndexes()
    {
    IndicesAdminClient indicesAdmin = client.get().admin().indices();

    try
      {
      // When the timeout expires, actionGet throws, which lands in the catch and yields false.
      IndicesExistsResponse cascadingExists = indicesAdmin.prepareExists( "cascading_4" ).execute().actionGet( drivenServerProps.getSystemStatusTimeout() );

      if( !cascadingExists.isExists() )
        return false;

      // Checked only after cascading_4 is known to exist.
      IndicesExistsResponse entityExists = indicesAdmin.prepareExists( "entity_4" ).execute().actionGet( drivenServerProps.getSystemStatusTimeout() );

      if( !entityExists.isExists() )
        return false;

      return true;
      }
    catch( Exception exception )
      {
      LOG.info( "failed to read index" );
      LOG.debug( "", exception );
      return false;
      }
    }

  public boolean canRunQueries()
    {
    try
      {
      // A COUNT search returns hit totals without documents, so success only shows both names
      // resolve and the cluster answers in time.
      client.get().prepareSearch( "current_cascading", "current_entity" )
        .setSearchType( SearchType.COUNT )
        .execute().actionGet( drivenServerProps.getSystemStatusTimeout() );
      return true;
      }
    catch( Exception exception )
      {
      // Same message as canReadIndexes, so the info log alone doesn't show which check failed.
      LOG.info( "failed to read index" );
      LOG.debug( "", exception );
      return false;
      }
    }

  }
