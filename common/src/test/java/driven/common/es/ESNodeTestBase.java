/*
 * Starts one embedded Elasticsearch node for the whole JVM and hands its client and indices to
 * subclasses through static fields. startNode runs before each subclass, but only the first call
 * builds the node, creates the entity, cascading and slice indices, and registers a shutdown hook
 * that closes the node. Every later call returns at once. storeApp and storeWideApp write a small
 * app graph and then refresh, so tests can search what they stored right away.
 */
package driven.common.es;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.cascading.ESCascadingBulkClient;
import driven.common.es.index.Index;
import driven.common.es.index.cascading.CascadingIndex;
import driven.common.es.index.entity.EntityIndex;
import driven.common.es.index.slice.SliceIndex;
import driven.management.rest.PutItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.BeforeClass;

/**
 * One embedded ES node per JVM for the library tests, started with ESServer's settings on a temp directory (http off,
 * its own cluster, local transport) and not registered in the static ESClientFactory, so a webapp in the same JVM keeps its own.
 */
public abstract class ESNodeTestBase
  {
  /**
   * Null until the first startNode completes; it also serves as the sign that the node is up.
   */
  protected static Client client;
  protected static EntityIndex entityIndex;
  protected static CascadingIndex cascadingIndex;
  protected static final ObjectMapper JSON = new ObjectMapper();

  @BeforeClass
  public static synchronized void startNode() throws Exception
    {
    // Every subclass runs this, and the static fields are shared, so only the first call in the
    // JVM builds the node; synchronized keeps two classes from starting two nodes at once.
    if( client != null )
      return;

    final File home = Files.createTempDirectory( "driven-library-es" ).toFile();
    final Node node = NodeBuilder.nodeBuilder().local( true ).settings( ImmutableSettings.settingsBuilder()
      .put( "cluster.name", "driven-library-test-" + UUID.randomUUID() )
      .put( "http.enabled", false )
      .put( "action.auto_create_index", "false" )
      .put( "script.disable_dynamic", "false" )
      .put( "script.default_lang", "groovy" )
      .put( "discovery.zen.ping.multicast.enabled", "false" )
      .put( "path.home", home.getPath() ) ).node();

    // The node outlives every test class, so it is closed and its temp home deleted only when the
    // JVM exits.
    Runtime.getRuntime().addShutdownHook( new Thread()
      {
      public void run()
        {
        node.close();
        FileUtils.deleteQuietly( home );
        }
      } );

    client = node.client();
    entityIndex = create( new EntityIndex( client ) );
    cascadingIndex = create( new CascadingIndex( client ) );
    // The slice index gets no field, but it must exist, because storeApp writes a slice and
    // indices are not created on demand.
    create( new SliceIndex( client ) );
    }

  static <I extends Index> I create( I index ) throws Exception
    {
    // One shard and no replicas, since a lone node cannot place replicas; waitForStatus then
    // blocks until the index is usable, before anything is written to it.
    index.setIndexNumShards( 1 );
    index.setIndexNumReplicas( 0 );
    index.doIndexCreation();
    index.waitForStatus();
    return index;
    }

  protected static void refresh() throws Exception
    {
    // Makes every write so far visible to search; tests call it before they query what they
    // stored.
    client.admin().indices().prepareRefresh().execute().actionGet();
    }

  protected static String newId()
    {
    // A random UUID without its dashes, upper-cased: 32 hex characters.
    return UUID.randomUUID().toString().replace( "-", "" ).toUpperCase();
    }

  /**
   * Stores one app as the plugin's ingestion does (PutItems through ESCascadingBulkClient): the app, a flow, its step,
   * a slice and the flow's source and sink taps, all started at 'start'. Returns [app, flow, step, slice, source tap, sink tap].
   */
  protected static String[] storeApp( String name, long start ) throws Exception
    {
    // Ids of the app, flow, step, slice and the two taps, returned in this order so tests can
    // index the array by position.
    String app = newId(), flow = newId(), step = newId(), slice = newId(), source = newId(), sink = newId();
    // Shared JSON tail for the four scoped documents; each finishes one second after start.
    String times = ",\"owner\":\"tester\",\"status\":\"SUCCESSFUL\",\"startTime\":" + start + ",\"finishedTime\":" + ( start + 1000 ) + ",\"submitTime\":0";
    String toApp = "{\"type\":\"app\",\"id\":\"" + app + "\"}", toFlow = "{\"type\":\"flow\",\"id\":\"" + flow + "\"}";
    List<PutItem> items = new ArrayList<PutItem>();
    items.add( item( app, "app", app, "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"" + name + "\",\"pluginVersion\":\"2.2.6-wip-1\"" + times + "}" ) );
    items.add( item( app, "flow", flow, "{\"id\":\"" + flow + "\",\"type\":\"flow\",\"name\":\"" + name + "-flow\",\"parents\":[" + toApp + "]" + times + "}" ) );
    items.add( item( app, "step", step, "{\"id\":\"" + step + "\",\"type\":\"step\",\"parents\":[" + toFlow + "," + toApp + "]" + times + "}" ) );
    // Each parents list runs from the nearest parent out to the app: the slice names its step,
    // then its flow, then the app.
    items.add( item( app, "slice", slice, "{\"id\":\"" + slice + "\",\"type\":\"slice\",\"kind\":\"MAPPER\",\"parents\":[{\"type\":\"step\",\"id\":\"" + step + "\"}," + toFlow + "," + toApp + "]" + times + "}" ) );
    items.add( item( app, "tap", source, tap( source, flow, "SOURCE", "hdfs://in/" + name ) ) );
    items.add( item( app, "tap", sink, tap( sink, flow, "SINK", "hdfs://out/" + name ) ) );

    // Any failed item in the bulk put throws, so a test never runs against a partly stored graph.
    if( new ESCascadingBulkClient( client ).put( items ).hasFailures() )
      throw new IllegalStateException( "bulk put failed" );

    refresh();
    return new String[]{app, flow, step, slice, source, sink};
    }

  /** Stores an app as storeApp does, with 1024 more flows: more than one terms query takes. Returns what storeApp returns. */
  protected static String[] storeWideApp() throws Exception
    {
    String[] ids = storeApp( "wide", 1000000L );
    // The extra flows skip the bulk client and go straight to the current_cascading index, each
    // routed by its own id and parented to the stored app.
    BulkRequestBuilder bulk = client.prepareBulk();
    for( int i = 0; i < 1024; i++ )
      {
      String flow = newId();
      bulk.add( client.prepareIndex( "current_cascading", "flow", flow ).setRouting( flow )
        .setSource( "{\"id\":\"" + flow + "\",\"type\":\"flow\",\"status\":\"SUCCESSFUL\",\"parents\":[{\"type\":\"app\",\"id\":\"" + ids[ 0 ] + "\"}]}" ) );
      }
    if( bulk.get().hasFailures() )
      throw new IllegalStateException( "bulk put failed" );

    refresh();
    return ids;
    }

  static String tap( String id, String flow, String kind, String uri )
    {
    // The tap's name is its kind in lower case (SINK gives "sink"), and its parentID is the flow.
    return "{\"id\":\"" + id + "\",\"type\":\"tap\",\"name\":\"" + kind.toLowerCase() + "\",\"kind\":\"" + kind + "\",\"uri\":\"" + uri + "\",\"parentID\":\"" + flow + "\",\"tapType\":\"Hfs\"}";
    }

  static PutItem item( String app, String scopeType, String key, String value )
    {
    // Every item is stamped with the current time, and scopeType is passed in two argument
    // positions.
    return PutItem.create( null, app, 1, scopeType, key, null, scopeType, System.currentTimeMillis(), value );
    }
  }
