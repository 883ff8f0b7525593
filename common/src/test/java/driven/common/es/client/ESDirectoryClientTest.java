package driven.common.es.client;

import driven.common.es.DirectoryFilter;
import driven.common.es.ESNodeTestBase;
import driven.common.es.query.DirectoryQuery;
import driven.management.meta.TapKind;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** The directory of taps: the taps of given flows, and the taps matching a uri pattern, a kind and a tap type. */
public class ESDirectoryClientTest extends ESNodeTestBase
  {
  @Test
  public void findTapsOfFlowsAndByFilter() throws Exception
    {
    // In the returned ids, 1 is the flow, 4 the source tap and 5 the sink tap.
    String[] a = storeApp( "dir-a", 1000L ), b = storeApp( "dir-b", 1000L );
    storeApp( "other", 1000L ); // its taps match neither the flows nor the uri pattern
    ESDirectoryClient directory = new ESDirectoryClient( client );

    assertEquals( new HashSet<String>( Arrays.asList( a[ 4 ], a[ 5 ], b[ 4 ], b[ 5 ] ) ), directory.findTapChildIDsFromFlowIDs( Arrays.asList( a[ 1 ], b[ 1 ] ) ) );
    // An empty list of flows finds no taps, not all of them.
    assertTrue( directory.findTapChildIDsFromFlowIDs( Collections.<String>emptyList() ).isEmpty() );

    DirectoryQuery sinks = new DirectoryQuery( null, "hdfs://out/dir-*", null, "Hfs", null, null, null, TapKind.SINK, null, null, null, null, new String[]{"id"}, -1 );
    assertEquals( new HashSet<String>( Arrays.asList( a[ 5 ], b[ 5 ] ) ), ESClient.getIDsFromResponse( directory.executeAction( new DirectoryFilter( sinks ).createSearch( directory ) ) ) );

    // every tap, with a facet of their kinds
    DirectoryFilter all = new DirectoryFilter( DirectoryQuery.NULL );
    all.addTermFacet( "facet", "kind", false );
    // containsAll, not equals: the shared node also holds taps stored by other tests.
    assertTrue( ESClient.getIDsFromResponse( directory.executeAction( all.createSearch( directory ) ) ).containsAll( Arrays.asList( a[ 4 ], a[ 5 ], b[ 4 ], b[ 5 ] ) ) );
    assertEquals( new HashSet<String>( Arrays.asList( "SOURCE", "SINK" ) ), ( (Map) directory.getFacetsInternal( all, "kind" ).get( "facet" ) ).keySet() );
    }
  }
