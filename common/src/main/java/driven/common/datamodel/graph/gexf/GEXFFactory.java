/*
 * Converts a nested result map describing process flows into a GEXF document and streams it out as
 * UTF-8 XML. createGEXF creates the attribute declarations first, then a root node for the whole
 * model, then one node per vertex and one directed edge per edge entry. The nodes map and the
 * shared id counter are instance fields filled during this pass. The order matters because parents
 * and edge endpoints are resolved by id from nodes already created.
 */
package driven.common.datamodel.graph.gexf;

import driven.common.datamodel.graph.GraphFormatFactory;
import driven.management.meta.CascadingFields;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;

import it.uniroma1.dis.wsngroup.gexf4j.core.Edge;
import it.uniroma1.dis.wsngroup.gexf4j.core.EdgeType;
import it.uniroma1.dis.wsngroup.gexf4j.core.Gexf;
import it.uniroma1.dis.wsngroup.gexf4j.core.Graph;
import it.uniroma1.dis.wsngroup.gexf4j.core.Mode;
import it.uniroma1.dis.wsngroup.gexf4j.core.Node;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.Attribute;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeClass;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeList;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeType;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.GexfImpl;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.StaxGraphWriter;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.data.AttributeListImpl;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GEXFFactory extends GraphFormatFactory
  {
  /**
   * Shared counter for node and edge attribute ids, so the two lists never reuse an id: node
   * attributes take 0 to 6 and edge attributes take 7 to 10.
   */
  int id = 0;

  AttributeList nodeAttributesList = new AttributeListImpl( AttributeClass.NODE );
  AttributeList edgeAttributesList = new AttributeListImpl( AttributeClass.EDGE );

  /**
   * Attribute definitions keyed by field name, looked up when values are attached to nodes.
   */
  Map<String, Attribute> nodeAttributes = new HashMap<String, Attribute>();
  Map<String, Attribute> edgeAttributes = new HashMap<String, Attribute>();

  // node id to node
  Map<String, Node> nodes = new HashMap<String, Node>();

  /**
   * Id of the node built from the top-level model, used as the parent of any vertex that names no
   * parent.
   */
  private String rootNodeId;

  /**
   * The renderType argument is ignored; every graph is written in the same GEXF form.
   */
  @Override
  public void writeGraph( Map<String, Object> result, GraphType renderType, PrintStream outputStream )
    {
    writeGraphML( createGEXF( result ), outputStream );
    }

  private void writeGraphML( Gexf gexf, PrintStream printStream )
    {
    StaxGraphWriter graphWriter = new StaxGraphWriter();

    try
      {
      graphWriter.writeToStream( gexf, printStream, "UTF-8" );
      }
    catch( IOException exception )
      {
      // The checked IOException is wrapped so callers of writeGraph need not declare it.
      throw new RuntimeException( "unable to write gexf", exception );
      }
    }

  public Gexf createGEXF( Map<String, Object> rootModel )
    {
    // The model's TYPE value must match a GraphType constant exactly, or valueOf throws
    // IllegalArgumentException.
    GraphType type = GraphType.valueOf( (String) rootModel.get( InfoFields.TYPE ) );

    Map<String, Object> graph = getMap( rootModel, InfoFields.GRAPH );

    Gexf gexf = new GexfImpl();
    gexf.getMetadata()
        .setLastModified( new Date() )
        .setCreator( "Concurrent, Inc." )
        .setDescription( "Process Flows" );

    Graph rootGraph = gexf.getGraph()
                          .setDefaultEdgeType( EdgeType.DIRECTED )
                          .setMode( Mode.STATIC )
                          .setTimeType( "dateTime" );

    // Must run before any node is created, since createNodeType looks up attribute definitions in
    // nodeAttributes.
    addAttributes( rootGraph );

    // The root has an empty parent list, so it needs no earlier node, and its id must be set
    // before addNodes uses it as a fallback parent.
    rootNodeId = createNodeType( rootGraph, Collections.EMPTY_LIST, rootModel, type ).getId(); // root node

    addNodes( rootGraph, graph );

    // Edges are added last because their source and target ids are resolved through the nodes map
    // filled by addNodes.
    addEdges( graph );

    return gexf;
    }

  private void addAttributes( Graph rootGraph )
    {
    rootGraph.getAttributeLists().add( nodeAttributesList );
    rootGraph.getAttributeLists().add( edgeAttributesList );

    addNodeAttribute( CascadingFields.NAME );
    addNodeAttribute( "vertexType" );
    addNodeAttribute( CascadingFields.TYPE );
    addNodeAttribute( "schemeType" );

    addNodeAttribute( keys( "trace", "className" ) );
    addNodeAttribute( keys( "trace", "methodName" ) );
    addNodeAttribute( keys( "trace", "source" ) );

    addEdgeAttribute( "edgeType" );

    addEdgeAttribute( keys( "trace", "className" ) );
    addEdgeAttribute( keys( "trace", "methodName" ) );
    addEdgeAttribute( keys( "trace", "source" ) );
    }

  private void addNodes( Graph rootGraph, Map<String, Object> graph )
    {
    // Vertices are processed in list order, so a vertex's parents must appear earlier in the list.
    List<Map<String, Object>> vertices = getList( graph, "vertices" );

    for( Map<String, Object> vertex : vertices )
      {
      GraphType type = GraphType.valueOf( (String) vertex.get( "vertexType" ) );

      List<String> parentIDs = new ArrayList<String>();

      // parentID wins over stepID. For example, a vertex with parentID "a" and stepID ["b","c"]
      // gets only "a" as its parent. stepID alone gives one parent per listed id.
      if( vertex.get( "parentID" ) != null )
        parentIDs.add( (String) vertex.get( "parentID" ) );
      else if( vertex.get( "stepID" ) != null )
        parentIDs.addAll( (List<String>) vertex.get( "stepID" ) );
      else
        parentIDs.add( rootNodeId );

      switch( type )
        {
        case step:
          addStepData( vertex, type, createNodeType( rootGraph, parentIDs, vertex, type ) );
          break;
        case tap:
          addTapData( vertex, createNodeType( rootGraph, parentIDs, vertex, type ) );
          break;
        case pipe:
          addPipeData( vertex, createNodeType( rootGraph, parentIDs, vertex, type ) );
          break;
        // Vertex types other than step, tap and pipe get no node, so they cannot serve as parents
        // or edge endpoints.
        default:
          break;
        }
      }
    }

  private void addEdges( Map<String, Object> graph )
    {
    List<Map<String, Object>> edges = getList( graph, "edges" );

    for( Map<String, Object> edge : edges )
      {
      GraphType type = GraphType.valueOf( (String) edge.get( "edgeType" ) );

      String edgeID = (String) edge.get( CascadingFields.ID );
      String sourceID = (String) edge.get( "sourceID" );
      String targetID = (String) edge.get( "targetID" );

      // Both ids must name nodes already created; sourceNode is dereferenced directly on the next
      // line.
      Node sourceNode = nodes.get( sourceID );
      Node targetNode = nodes.get( targetID );

      // The edge label is the edge type's name, and the same name is also stored as the edgeType
      // attribute.
      Edge edgeType = sourceNode.connectTo( edgeID, type.toString(), EdgeType.DIRECTED, targetNode );

      edgeType.getAttributeValues().addValue( edgeAttributes.get( "edgeType" ), type.toString() );

      switch( type )
        {
        default:
          break;
        }
      }
    }

  private void addAssemblyData( Map<String, Object> vertex, GraphType type, Node node )
    {
    }

  private void addStepData( Map<String, Object> vertex, GraphType type, Node node )
    {
    }

  private void addTapData( Map<String, Object> vertex, Node node )
    {
    }

  private void addPipeData( Map<String, Object> vertex, Node node )
    {
    }

  private Node createNodeType( Graph rootGraph, List<String> parentIDs, Map<String, Object> vertex, GraphType type )
    {
    String id = (String) vertex.get( CascadingFields.ID );
    Node nodeType = rootGraph.createNode( id );

    // The node is registered before its parents are checked, so it is in the map even if the check
    // below throws.
    nodes.put( id, nodeType );

    for( String parentID : parentIDs )
      {
      Node parentNode = nodes.get( parentID );

      // A parent id with no node yet ends the whole build with IllegalStateException.
      if( parentNode == null )
        throw new IllegalStateException( "parent is null: " + parentID );

      nodeType.getParentForList().add( parentNode );
      }

    // The label carries only the type name, so nodes of the same type share a label and differ
    // only by id.
    nodeType.setLabel( type.toString() );

    nodeType.getAttributeValues().addValue( nodeAttributes.get( "vertexType" ), type.toString() );

    // The name attribute is added only when the vertex has a non-null name.
    if( vertex.get( InfoFields.NAME ) != null )
      nodeType.getAttributeValues().addValue( nodeAttributes.get( InfoFields.NAME ), (String) vertex.get( InfoFields.NAME ) );

    return nodeType;
    }

  private void addNodeAttribute( String field )
    {
    // For example, the first call creates attribute id "0" and leaves id at 1.
    nodeAttributes.put( field, nodeAttributesList.createAttribute( Integer.toString( id++ ), AttributeType.STRING, field ) );
    }

  private void addEdgeAttribute( String field )
    {
    edgeAttributes.put( field, edgeAttributesList.createAttribute( Integer.toString( id++ ), AttributeType.STRING, field ) );
    }
  }
