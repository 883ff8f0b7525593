/*
 * Tests the D3, DOT and GEXF graph writers, and ESGraphClient's handling of a flow with no graph,
 * on a three-vertex flow. Each test builds the flow document afresh through the static helpers, so
 * one test's edits never reach another. The D3 and DOT tests narrow the document to its element
 * graph first, while GEXF gets the whole document.
 */
package driven.common.datamodel.graph;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.datamodel.graph.d3.D3GraphFactory;
import driven.common.datamodel.graph.dot.DOTGraphFactory;
import driven.common.datamodel.graph.gexf.GEXFFactory;
import driven.common.es.client.cascading.ESGraphClient;
import driven.management.meta.GraphType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A flow "wordcount": source tap "input" -> pipe "parse" -> sink tap "output", written by each graph format. */
public class GraphFactoriesTest
  {
  // the flow document as the plugin stores it: the graph under "graph"
  static Map<String, Object> flowDocument()
    {
    Map<String, Object> pipe = vertex( "P1", "parse", "pipe", "Each" );
    // DOT shows this operation type beside the pipe's own type, as the DOT tests below expect.
    pipe.put( "operation", singletonMap( "type", "Function" ) );

    List<Map<String, Object>> vertices = new ArrayList<Map<String, Object>>();
    // List order sets the node indices the writers use: input is 0, parse is 1 and output is 2.
    vertices.add( tap( "T1", "input", "source" ) );
    vertices.add( pipe );
    vertices.add( tap( "T2", "output", "sink" ) );

    List<Map<String, Object>> edges = new ArrayList<Map<String, Object>>();
    // Edges are given by vertex id; the D3 and DOT writers turn them into the index pairs 0->1 and
    // 1->2.
    edges.add( edge( "E1", "T1", "P1" ) );
    edges.add( edge( "E2", "P1", "T2" ) );

    Map<String, Object> graph = new HashMap<String, Object>();
    graph.put( "vertices", vertices );
    graph.put( "edges", edges );

    Map<String, Object> flow = new HashMap<String, Object>();
    flow.put( "id", "F1" );
    flow.put( "name", "wordcount" );
    flow.put( "type", "flow" );
    flow.put( "graph", graph );
    return flow;
    }

  // the element graph of the flow, narrowed as the server does before it writes a graph
  static Map<String, Object> elementGraph()
    {
    // Narrowing picks the element graph out of the flow document before it is written.
    return ESGraphClient.narrowDocument( GraphType.element, flowDocument() );
    }

  static Map<String, Object> vertex( String id, String name, String graphType, String type )
    {
    Map<String, Object> vertex = new HashMap<String, Object>();
    vertex.put( "id", id );
    vertex.put( "name", name );
    vertex.put( "type", type );
    vertex.put( "graphType", graphType );
    vertex.put( "vertexType", graphType );
    return vertex;
    }

  static Map<String, Object> tap( String id, String name, String role )
    {
    Map<String, Object> vertex = vertex( id, name, "tap", "Hfs" );
    // The role marks source and sink taps, which DOT places in their own same-rank groups.
    vertex.put( "role", role );
    vertex.put( "schemeType", "TextLine" );
    return vertex;
    }

  static Map<String, Object> edge( String id, String sourceID, String targetID )
    {
    Map<String, Object> edge = new HashMap<String, Object>();
    edge.put( "id", id );
    edge.put( "sourceID", sourceID );
    edge.put( "targetID", targetID );
    edge.put( "graphType", GraphType.element.toString() );
    edge.put( "edgeType", GraphType.element.toString() );
    return edge;
    }

  /**
   * Writes one factory's rendering of the element graph type into memory and returns it as a
   * string.
   */
  static String write( GraphFormatFactory factory, Map<String, Object> result ) throws Exception
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush is on, and the bytes are decoded with the same UTF-8 charset they were written in.
    factory.writeGraph( result, GraphType.element, new PrintStream( bytes, true, "UTF-8" ) );
    return bytes.toString( "UTF-8" );
    }

  @Test
  public void d3WritesNodesAndLinks() throws Exception
    {
    // Jackson reads JSON numbers as Integers, which is why the link ends are compared with int
    // literals below.
    Map<String, Object> json = new ObjectMapper().readValue( write( new D3GraphFactory(), elementGraph() ), Map.class );

    List<Map<String, Object>> nodes = (List<Map<String, Object>>) json.get( "nodes" );
    List<Map<String, Object>> links = (List<Map<String, Object>>) json.get( "links" );

    assertEquals( Arrays.asList( "input", "parse", "output" ), Arrays.asList( nodes.get( 0 ).get( "name" ), nodes.get( 1 ).get( "name" ), nodes.get( 2 ).get( "name" ) ) );
    assertEquals( 2, links.size() );
    // Link ends are node indices, not vertex ids: E1 from T1 to P1 becomes source 0 and target 1.
    assertEquals( Arrays.asList( 0, 1 ), Arrays.asList( links.get( 0 ).get( "source" ), links.get( 0 ).get( "target" ) ) );
    assertEquals( Arrays.asList( 1, 2 ), Arrays.asList( links.get( 1 ).get( "source" ), links.get( 1 ).get( "target" ) ) );
    }

  @Test
  public void dotWritesNodesEdgesAndTapRanks() throws Exception
    {
    String dot = write( new DOTGraphFactory(), elementGraph() );

    assertTrue( dot, dot.startsWith( "digraph element {" ) );
    // A vertex label is {name}|{type | detail}, where the detail is the scheme for a tap and the
    // operation type for a pipe.
    assertTrue( dot, dot.contains( "0 [label = \"{input}|{Hfs | TextLine}\"" ) );
    assertTrue( dot, dot.contains( "1 [label = \"{parse}|{Each | Function}\"" ) );
    assertTrue( dot, dot.contains( "2 [label = \"{output}|{Hfs | TextLine}\"" ) );
    assertTrue( dot, dot.contains( "0 -> 1[]" ) );
    assertTrue( dot, dot.contains( "1 -> 2[]" ) );
    assertTrue( dot, dot.contains( "{ rank = same; 0; }" ) ); // the source tap
    assertTrue( dot, dot.contains( "{ rank = same; 2; }" ) ); // the sink tap
    }

  @Test
  public void dotWritesVerticesWithMissingFields() throws Exception
    {
    // elementGraph builds fresh maps on each call, so the edits below change only this test's
    // vertices.
    Map<String, Object> result = elementGraph();

    for( Map<String, Object> vertex : (List<Map<String, Object>>) result.get( "vertices" ) )
      {
      vertex.remove( "schemeType" );
      // An empty operation map has no type, just as a tap without a scheme has no detail.
      vertex.put( "operation", new HashMap<String, Object>() );
      }

    String dot = write( new DOTGraphFactory(), result );

    // With the detail missing, only the type is shown and no trailing separator is added.
    assertTrue( dot, dot.contains( "0 [label = \"{input}|{Hfs}\"" ) );
    assertTrue( dot, dot.contains( "1 [label = \"{parse}|{Each}\"" ) );
    }

  @Test
  public void flowWithoutGraphShowsItsTaps() throws Exception
    {
    Map<String, Object> source = tap( "T1", "input", "source" );
    source.put( "kind", "SOURCE" );

    Map<String, Object> flow = flowDocument();
    // The graph is emptied, so the vertices asserted below come from the sources and from the null
    // sinks.
    flow.put( "graph", new HashMap<String, Object>() );
    flow.put( "sources", Arrays.asList( source ) );
    flow.put( "sinks", null ); // a flow stored without sinks reads back so

    // The null sinks must be tolerated: only the source tap is added beside the tie vertex.
    List<Map<String, Object>> vertices = (List<Map<String, Object>>) ESGraphClient.narrowAndEnrichDocumentElement( flow ).get( "vertices" );

    assertEquals( 2, vertices.size() ); // the flow's tie vertex and its source tap
    assertEquals( "input", vertices.get( 1 ).get( "name" ) );
    }

  @Test
  public void gexfWritesNodesAndEdges() throws Exception
    {
    // The whole flow document is written here, not a narrowed graph, so the flow itself appears as
    // node F1.
    String xml = write( new GEXFFactory(), flowDocument() );
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ) );

    NodeList nodes = document.getElementsByTagName( "node" );
    Map<String, String> labels = new HashMap<String, String>();

    for( int i = 0; i < nodes.getLength(); i++ )
      labels.put( ( (Element) nodes.item( i ) ).getAttribute( "id" ), ( (Element) nodes.item( i ) ).getAttribute( "label" ) );

    // Each expected label is the vertex's graphType, and for F1 it is the flow's type.
    Map<String, String> expected = new HashMap<String, String>();
    expected.put( "F1", "flow" );
    expected.put( "T1", "tap" );
    expected.put( "P1", "pipe" );
    expected.put( "T2", "tap" );
    assertEquals( expected, labels );

    NodeList edges = document.getElementsByTagName( "edge" );
    List<String> links = new ArrayList<String>();

    for( int i = 0; i < edges.getLength(); i++ )
      links.add( ( (Element) edges.item( i ) ).getAttribute( "source" ) + "->" + ( (Element) edges.item( i ) ).getAttribute( "target" ) );

    // Edge order follows the document's edge list.
    assertEquals( Arrays.asList( "T1->P1", "P1->T2" ), links );
    }
  }
