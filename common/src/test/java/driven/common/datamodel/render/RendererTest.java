/*
 * Stores small apps into a test Elasticsearch node through the bulk upsert client, then renders
 * them through RenderContext. The tests check slice sampling and zero timing for a step part
 * without slices, app listing in a runtime stats window, and a flow with no sinks. Documents are
 * built as JSON strings with fresh ids from newId, so tests never see each other's data.
 */
package driven.common.datamodel.render;

import driven.common.es.ESNodeTestBase;
import driven.common.es.client.cascading.ESCascadingBulkClient;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.rest.PutItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** The flow and runtime stats views over apps stored as the plugin's ingestion stores them. */
public class RendererTest extends ESNodeTestBase
  {
  /**
   * The user every render runs as.
   */
  static final User ADMIN = new User( "admin", "admin", null, null, true, false, null, null, null, null );

  @Test
  public void flowSamplesItsSlicesAndTimesAStepPartWithoutSlicesAsZero() throws Exception
    {
    // The GroupBy vertex id is derived from the flow id, so it is unique on each run.
    String app = newId(), flow = newId(), step = newId(), groupBy = "G" + flow;
    // Tags every vertex with the step's id.
    String inStep = "\"stepID\":[\"" + step + "\"],";
    // Source tap in, GroupBy group and sink tap out, joined by two pipe edges that carry the field
    // line.
    String graph = "{\"vertices\":[{" + inStep + "\"id\":\"S" + flow + "\",\"name\":\"in\",\"role\":\"source\",\"graphType\":\"tap\"},{" + inStep + "\"id\":\"" + groupBy
      + "\",\"name\":\"group\",\"type\":\"GroupBy\",\"spliceType\":\"GroupBy\",\"graphType\":\"pipe\"},{" + inStep + "\"id\":\"K" + flow
      + "\",\"name\":\"out\",\"role\":\"sink\",\"graphType\":\"tap\"}],\"edges\":[{\"sourceID\":\"S" + flow + "\",\"targetID\":\"" + groupBy + "\",\"graphType\":\"pipe\",\"resultResolved\":{\"names\":[\"line\"]}},"
      + "{\"sourceID\":\"" + groupBy + "\",\"targetID\":\"K" + flow + "\",\"graphType\":\"pipe\",\"resultResolved\":{\"names\":[\"line\"]}}]}";
    List<PutItem> items = new ArrayList<PutItem>();
    items.add( put( app, "app", app, "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"sampled\",\"status\":\"RUNNING\",\"startTime\":1000,\"finishedTime\":0}" ) );
    items.add( put( app, "flow", flow, "{\"id\":\"" + flow + "\",\"type\":\"flow\",\"name\":\"sampled-flow\",\"status\":\"RUNNING\",\"parents\":[" + parent( "app", app )
      + "],\"sources\":[],\"sinks\":[],\"traps\":[],\"graph\":" + graph + "}" ) );
    // countMappers is 32, the slice count the sampling comment below refers to, though only two
    // slices are stored.
    items.add( put( app, "step", step, "{\"id\":\"" + step + "\",\"type\":\"step\",\"name\":\"sampled-step\",\"status\":\"RUNNING\",\"countMappers\":32,\"parents\":["
      + parent( "flow", flow ) + "," + parent( "app", app ) + "]}" ) );
    // The two slices' ids start with 0 and F, so they fall under different id prefixes and
    // sampling can keep one and drop the other.
    for( String slice : new String[]{"0" + newId().substring( 1 ), "F" + newId().substring( 1 )} )
      items.add( put( app, "slice", slice, "{\"id\":\"" + slice + "\",\"type\":\"slice\",\"kind\":\"MAPPER\",\"status\":\"SUCCESSFUL\",\"runTime\":2000,\"finishedTime\":3000,\"parents\":["
        + parent( "step", step ) + "," + parent( "flow", flow ) + "," + parent( "app", app ) + "]}" ) );
    store( items );

    // A threshold of 1 turns sampling on. The first step's nodes hold the mapper part, with its
    // slices, first and the reducer part second.
    List<Map<String, Object>> nodes = (List<Map<String, Object>>) ( (List<Map<String, Object>>) render( RenderType.flow, 1L, "flowId", flow ).get( "steps" ) ).get( 0 ).get( "nodes" );
    List<Map<String, Object>> sampled = (List<Map<String, Object>>) nodes.get( 0 ).get( "slices" );
    assertEquals( 1, sampled.size() ); // 32 slices over a threshold of 1 keep the ids of one prefix of sixteen
    assertTrue( ( (String) sampled.get( 0 ).get( "id" ) ).startsWith( "0" ) );
    // No reducer slices are stored, so this part is named after the step and timed as zero.
    assertEquals( "reducers_sampled-step", nodes.get( 1 ).get( "name" ) );
    assertEquals( 0L, ( (Number) nodes.get( 1 ).get( "duration" ) ).longValue() );
    }

  @Test
  public void runtimeStatsListsTheRangesAppsWhenTheAppsPageLiesBeforeTheRange() throws Exception
    {
    // since is an instant in epoch milliseconds, and hour is one hour in milliseconds.
    long since = 1000000000000L, hour = 3600000L;
    String app = newId(), step = newId();
    // Both the app and the step ran from 10 to 20 minutes after since, wholly inside the one-hour
    // window.
    String times = ",\"status\":\"SUCCESSFUL\",\"pendingTime\":" + ( since + 600000 ) + ",\"startTime\":" + ( since + 600000 ) + ",\"finishedTime\":" + ( since + 1200000 )
      + ",\"lastUpdateTime\":" + ( since + 1200000 ) + "}";
    store( Arrays.asList( put( app, "app", app, "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"ranged\"" + times ),
      put( app, "step", step, "{\"id\":\"" + step + "\",\"type\":\"step\",\"name\":\"ranged-step\",\"parents\":[" + parent( "app", app ) + "]" + times ) ) );

    // apps_since lies 1000 hours before the window, so the apps page starts well before the range,
    // and the app must still be listed exactly once.
    Map<String, Object> view = render( RenderType.runtime_stats, 0L, "since", Long.toString( since ), "till", Long.toString( since + hour ),
      "apps_since", Long.toString( since - 1000 * hour ) );
    Collection<Map<String, Object>> apps = (Collection<Map<String, Object>>) ( (Map<String, Object>) view.get( "apps" ) ).get( "result" );
    assertEquals( 1, apps.size() );
    assertEquals( app, apps.iterator().next().get( "id" ) );
    }

  @Test
  public void singleAppWithAFlowWithoutSinks() throws Exception
    {
    String app = newId(), flow = newId();
    store( Arrays.asList( put( app, "app", app, "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"sinkless\",\"status\":\"SUCCESSFUL\"}" ),
      put( app, "flow", flow, "{\"id\":\"" + flow + "\",\"type\":\"flow\",\"name\":\"sinkless-flow\",\"status\":\"SUCCESSFUL\",\"parents\":[" + parent( "app", app )
        + "],\"sources\":[{\"id\":\"S" + flow + "\",\"name\":\"in\",\"kind\":\"SOURCE\"}]}" ) ) );

    // Rendering must not fail on the missing sinks, and the flow graphs are keyed by flow id.
    Map<String, Object> flows = (Map<String, Object>) ( (Map<String, Object>) render( RenderType.single_app, 0L, "appId", app, "graphType", "element" ).get( "flowGraphs" ) ).get( "flows" );
    assertEquals( Collections.singleton( flow ), flows.keySet() );
    }

  static Map<String, Object> render( RenderType type, long sampleThreshold, String... params ) throws Exception
    {
    Team team = new EntityManager( client ).getDefaultTeam();
    MultivaluedHashMap<String, String> query = new MultivaluedHashMap<String, String>();
    // params are name and value pairs; an odd count throws on the missing value.
    for( int i = 0; i < params.length; i += 2 )
      query.add( params[ i ], params[ i + 1 ] );
    RenderContext context = new RenderContext( type, ADMIN, Collections.singletonMap( team.getId(), team ), null, sampleThreshold );
    // Runs the renderer against the test node through a scope client.
    return context.makeRenderer( query ).execute( new ESScopeClient( client ) );
    }

  static String parent( String type, String id )
    {
    return "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}";
    }

  static PutItem put( String app, String scopeType, String key, String value )
    {
    return PutItem.create( null, app, 1, scopeType, key, null, scopeType, System.currentTimeMillis(), value );
    }

  static void store( List<PutItem> items ) throws Exception
    {
    // Fails the test if any item in the bulk request failed, because bulk responses report item
    // failures without throwing.
    assertFalse( new ESCascadingBulkClient( client ).put( items ).hasFailures() );
    // Refreshing makes the stored documents visible to search before anything is rendered.
    refresh();
    }
  }
