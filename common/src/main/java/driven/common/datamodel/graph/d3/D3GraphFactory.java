/*
 * Converts a result map of vertices and edges into a nodes and links structure and serializes it
 * with one JsonSerialization shared by all instances. createJSON records each vertex's list
 * position under its id, and links then refer to nodes by that position instead of by id. Both the
 * vertices and edges keys must be present, since iterating a null list throws.
 */
package driven.common.datamodel.graph.d3;

import driven.common.datamodel.graph.GraphFormatFactory;
import driven.management.json.JsonSerialization;
import driven.management.meta.GraphType;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D3GraphFactory extends GraphFormatFactory
  {
  static final JsonSerialization serializer = new JsonSerialization( new ProtocolConfigProvider(), true );

  @Override
  public void writeGraph( Map<String, Object> result, GraphType renderType, PrintStream outputStream )
    {
    serializer.write( createJSON( result ), outputStream );
    }

  public Map<String, Object> createJSON( Map<String, Object> result )
    {
    List<Map<String, Object>> vertices = getList( result, "vertices" );
    List<Map<String, Object>> edges = getList( result, "edges" );

    Map<String, Integer> map = new HashMap<String, Integer>();

    Map<String, Object> json = new HashMap<String, Object>();
    List<Map<String, Object>> jsonNodes = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> jsonLinks = new ArrayList<Map<String, Object>>();

    json.put( "nodes", jsonNodes );
    json.put( "links", jsonLinks );

    for( Map<String, Object> vertex : vertices )
      {
      jsonNodes.add( vertex );
      // A later vertex with the same id overwrites the earlier index, while both vertices stay in
      // nodes.
      map.put( (String) vertex.get( "id" ), jsonNodes.size() - 1 );
      }

    for( Map<String, Object> edge : edges )
      {
      HashMap<String, Object> linkMap = new HashMap<String, Object>();
      jsonLinks.add( linkMap );

      linkMap.putAll( edge );

      // For vertices [A, B] and an edge from A to B, source is 0 and target is 1. An id with no
      // matching vertex gives null. Edges are copied, so the input maps keep only their own
      // entries, and every link gets value 1.
      linkMap.put( "source", map.get( edge.get( "sourceID" ) ) );
      linkMap.put( "target", map.get( edge.get( "targetID" ) ) );
      linkMap.put( "value", 1 );
      }

    return json;
    }
  }
