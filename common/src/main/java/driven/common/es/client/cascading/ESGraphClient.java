/*
 * Reads flow documents from Elasticsearch and reshapes the graph stored in each into plain vertex
 * and edge maps. The query path fetches each requested id, narrows the graph to one graph type by
 * keeping edges that pass type, logical-flag and user-tap checks, and can then keep only vertices
 * that belong to given step IDs. Static helpers work on the same map structure. They rebuild a
 * graph from source and sink taps when a document has none, enrich vertices with tap metadata and
 * trap vertices, collapse pass-through vertices into a contracted graph, and cut out the part of a
 * graph before or after a splice vertex. Graphs are maps holding "vertices" and "edges" lists of
 * maps linked by id, "sourceID" and "targetID", and several helpers change those maps in place.
 */
package driven.common.es.client.cascading;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import driven.common.datamodel.render.SingleAppRenderer;
import driven.common.es.query.GraphQuery;
import driven.common.es.query.Request;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.graph.Edge;
import driven.management.graph.TapMeta;
import driven.management.graph.Vertex;
import driven.management.info.TapRole;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.client.Client;

/**
 * Reading a graph is instance-level because it needs the client, while all reshaping helpers are
 * static and depend only on their map arguments.
 */
public class ESGraphClient extends ESCascadingClient
  {
  private static final String HIVE_FLOW_TEXT = "Hive flow";
  /**
   * Key set to true on vertices and edges built here rather than read from the stored graph, such
   * as the tie vertex and tap edges of a graph rebuilt from taps.
   */
  private static final String FABRICATED = "fabricated";

  /**
   * The client is handed to the parent, whose getClient and indexAlias are used by the document
   * lookup below.
   */
  public ESGraphClient( Client clientNode )
    {
    super( clientNode );
    }

  /**
   * Returns one entry per requested id, mapped to the narrowed graph from getDocument. An id whose
   * lookup gives null maps to null rather than being dropped, and a repeated id is fetched again
   * but keeps only one entry.
   */
  public QueryResult getGraph( Request<GraphQuery> searchRequest )
    {
    GraphQuery query = searchRequest.getQuery();

    Collection<String> ids = query.getIDs();

    Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();

    for( String id : ids )
      result.put( id, getDocument( id, query ) );

    return new QueryResult<>( query, result );
    }

  /**
   * The default edge set is the type itself plus its child types, e.g. a type with two children
   * yields three entries; it is used when the query names no edge types.
   */
  private static Set<GraphType> getDefaultEdgeTypes( GraphType type )
    {
    Set<GraphType> edgeTypes = new HashSet<GraphType>();

    edgeTypes.add( type );
    Collections.addAll( edgeTypes, type.getChildren() );
    return edgeTypes;
    }

  /**
   * Fetches the raw document, narrows its stored graph with the query's edge types, logical filter
   * and retained terminal edge type, and, if step IDs were given, then keeps only vertices in
   * those steps.
   */
  private Map<String, Object> getDocument( String id, GraphQuery query )
    {
    Map<String, Object> document = getDocument( id );

    // A missing document returns here, so the narrowing helpers never receive null.
    if( document == null )
    return null;
    // Explicit edge types in the query win; otherwise the requested type and its children are
    // used.
    Set<GraphType> edgeTypes = query.getEdgeTypes() != null ? query.getEdgeTypes() : getDefaultEdgeTypes( query.getType() );
    Boolean logicalFilter = query.getLogicalFilter();

    // element graphs default to non-logical edges
    if( logicalFilter == null && query.getType().equals( GraphType.element ) )
      logicalFilter = Boolean.FALSE;

    // When set, edges of this type that touch non-temporary tap vertices are kept even if they
    // fail the logical and edge-type checks.
    GraphType retainTerminalEdgeType = query.getRetainTerminalEdgeType();
    Map<String, Object> result = narrowDocumentWithEdges( query.getType(), edgeTypes, logicalFilter, retainTerminalEdgeType, document );

    // Step filtering runs on the narrowed result, so it sees only vertices that survived
    // narrowing, and it keeps only tap, pipe and assembly vertices.
    if( query.getStepIds() != null )
      result = filterGraphByStepIds( result, query.getStepIds() );

    return result;
    }

  /**
   * Counts entries in the graph's vertices list. It returns 0 when the graph field is absent, null
   * or has no vertices key, and a graph stored as a list is read from its first element.
   */
  public static long getGraphVertexCount( Map<String, Object> document )
    {
    Map<String, Object> graph = getAndFlattenMap( document, InfoFields.GRAPH );

    if( graph == null || !graph.containsKey( "vertices" ) )
      return 0;

    return ( (List) graph.get( "vertices" ) ).size();
    }

  /**
   * Uses the same defaults as a query with no edge types, no retained edge type and no logical
   * flag: element graphs keep only non-logical edges, and other types ignore the logical flag.
   */
  public static Map<String, Object> narrowDocument( GraphType type, Map<String, Object> document )
    {
    return narrowDocumentWithEdges( type, getDefaultEdgeTypes( type ), type.equals( GraphType.element ) ? Boolean.FALSE : null, null, document );
    }

  /**
   * Builds a graph directly from the document's taps when no stored graph exists. It holds one
   * fabricated tie vertex plus one vertex and one edge per source and sink tap, so sources point
   * into the tie and the tie points at sinks.
   */
  private static Map<String, Object> buildTapsDoc( GraphType graphType, Map<String, Object> document )
    {
    Map<String, Object> result = new HashMap<>();
    List<Map<String, Object>> graphVertices = new ArrayList<>();
    List<Map<String, Object>> graphEdges = new ArrayList<>();
    result.put( "vertices", graphVertices );
    result.put( "edges", graphEdges );
    result.put( "graphType", graphType.toString() );
    // With neither sources nor sinks, the result holds only empty vertices and edges lists and the
    // graph type, without the root properties copied below.
    if ( getList( document, InfoFields.SOURCES ).isEmpty() && getList( document, InfoFields.SINKS ).isEmpty() ) // no taps
      return result;

    // Copy over root properties
    for( Map.Entry<String, Object> entry : document.entrySet() )
      {
      // Only scalar root fields are copied; lists and nested maps such as the graph and the tap
      // lists are skipped, so the result does not carry the raw graph.
      if( entry.getValue() instanceof Collection || entry.getValue() instanceof java.util.Map )
        continue;

      result.put( entry.getKey(), entry.getValue() );
      }

    Map<String, Object> tieTapsVertex = new HashMap<>();
    // The tie vertex id is derived from the document id, e.g. document id f1 gives
    // f1_FAKE_VERTEX_ID; the tie is typed as an element vertex with an empty role.
    String tieVertexID = document.get( InfoFields.ID ) + "_FAKE_VERTEX_ID";
    tieTapsVertex.put(InfoFields.ID, tieVertexID);
    tieTapsVertex.put( "graphType", GraphType.element.name());
    tieTapsVertex.put( "role", "");
    tieTapsVertex.put( FABRICATED, Boolean.TRUE);
    graphVertices.add(tieTapsVertex);

    // Sources and sinks share the one tie vertex and the flow's status, which every tap vertex
    // copies.
    generateVerticesAndTieEdges( getList( document, InfoFields.SOURCES ), tieVertexID,
        InfoFields.SOURCES, ( String ) document.get( StatsFields.STATUS ), graphVertices, graphEdges );
    generateVerticesAndTieEdges( getList( document, InfoFields.SINKS ), tieVertexID,
        InfoFields.SINKS, ( String ) document.get( StatsFields.STATUS ), graphVertices, graphEdges );

    return result;
    }

  /**
   * For each tap, adds a copy of its map as a fabricated tap vertex with role source or sink, plus
   * an element edge linking it to the tie vertex. tapType sets the direction: for sources the edge
   * runs from tap to tie, otherwise from tie to tap. E.g. sink tap s2 with tie f1_FAKE_VERTEX_ID
   * yields edge s2_FAKE_EDGE_ID from f1_FAKE_VERTEX_ID to s2.
   */
  private static void generateVerticesAndTieEdges( List<Map<String, Object>> taps, String tieVertexID, String tapType, String flowStatus, List<Map<String, Object>> graphVertices,
                                                   List<Map<String, Object>> graphEdges )
    {
    for( Map<String, Object> tap : taps )
      {
      // Copying keeps the added graphType, role, status and marker keys out of the document's own
      // tap maps.
      Map<String, Object> vertex = new HashMap<>( tap );
      vertex.put( "graphType", GraphType.tap.name() );
      vertex.put( "role", InfoFields.SOURCES.equals( tapType ) ? TapRole.source.name() : TapRole.sink.name() );
      vertex.put( FABRICATED, Boolean.TRUE );
      vertex.put( StatsFields.STATUS, flowStatus );
      graphVertices.add( vertex );

      Map<String, Object> sourceEdge = new HashMap<String, Object>();
      sourceEdge.put(InfoFields.ID, tap.get(InfoFields.ID) + "_FAKE_EDGE_ID");
      sourceEdge.put( "sourceID", InfoFields.SOURCES.equals( tapType ) ? tap.get(InfoFields.ID) : tieVertexID );
      sourceEdge.put( "targetID", InfoFields.SOURCES.equals( tapType ) ? tieVertexID : tap.get(InfoFields.ID) );
      sourceEdge.put( "graphType", GraphType.element.name() );
      sourceEdge.put( "resultResolved", new HashMap<Object, Object>() );
      sourceEdge.put( FABRICATED, Boolean.TRUE );
      graphEdges.add( sourceEdge );
      }
    }

  /**
   * Builds the assembly view, folding nested vertices into their top-level ancestor and keeping
   * assembly and pipe edges plus element edges that touch user taps; with no stored graph it
   * builds the taps-only graph instead. Either result is then enriched with the document's
   * sources, sinks and traps.
   */
  public static Map<String, Object> narrowAndEnrichDocumentAssembly( Map<String, Object> document )
    {
    Set<GraphType> edgeTypes = new HashSet<GraphType>( Arrays.asList( GraphType.assembly, GraphType.pipe ) );
    Map<String,Object> graph = getAndFlattenMap( document, InfoFields.GRAPH );
    Map<String,Object> flowDesc = getAndFlattenMap( document, InfoFields.FLOW_DESCRIPTOR );
    Map<String, Object> narrowedDoc = isHiveFlowWithNoGraph(graph,flowDesc) ?
        buildTapsDoc( GraphType.assembly, document ) :
        narrowDocumentWithEdges( GraphType.assembly, edgeTypes, null, GraphType.element, document );
    return enrichFlowGraph(narrowedDoc,
        getList( document, InfoFields.SOURCES ),
        getList( document, InfoFields.SINKS ),
        getList( document, InfoFields.TRAPS )
    );
    }

  /**
   * Builds the element view with element and pipe edges that are non-logical, falling back to the
   * taps-only graph when no graph is stored, then enriches it the same way as the assembly view.
   */
  public static Map<String, Object> narrowAndEnrichDocumentElement( Map<String, Object> document )
    {
    Set<GraphType> edgeTypes = new HashSet<GraphType>( Arrays.asList( GraphType.element, GraphType.pipe ) );
    Map<String,Object> graph = getAndFlattenMap( document, InfoFields.GRAPH );
    Map<String,Object> flowDesc = getAndFlattenMap( document, InfoFields.FLOW_DESCRIPTOR );
    Map<String, Object> narrowedDoc = isHiveFlowWithNoGraph(graph,flowDesc) ?
        buildTapsDoc( GraphType.element, document ) :
        narrowDocumentWithEdges( GraphType.element, edgeTypes, Boolean.FALSE, null, document );
    return enrichFlowGraph(narrowedDoc,
        getList( document, InfoFields.SOURCES ),
        getList( document, InfoFields.SINKS ),
        getList( document, InfoFields.TRAPS )
    );
    }

  /**
   * True when the stored graph is null or empty.
   */
  private static boolean isHiveFlowWithNoGraph( Map<String,Object> graph, Map<String,Object> flowDesc ) {
    return graph == null || graph.isEmpty();
    }

  /**
   * Decides whether v ends the run of vertices carrying the trap's name. It returns false as soon
   * as any forward target has no name or the same name as the trap, and true otherwise, including
   * when v has no outgoing edges. E.g. with chain a→b→c where a and b carry the trap name and c
   * does not, a returns false and b returns true, so the trap attaches once, at b.
   */
  private static boolean isLastTrapExtentVertex( Map<String, Object> trapMap, Vertex v, MultivaluedHashMap<String, String> forwardEdgeMap, Map<String, Map<String, Object>> vertexById ) {
    List<String> edgeTargets = forwardEdgeMap.containsKey(v.getId()) ? forwardEdgeMap.get(v.getId()) : new ArrayList<String>();
    for (String id : edgeTargets) {
      Map<String, Object> targetVertex = vertexById.get(id);
      if (Vertex.getName(targetVertex) == null) {
        return false;
      }
      if (Vertex.getName(targetVertex).equals(Vertex.getName(trapMap))) {
        return false;
      }
    }
    return true;
    }

  /**
   * Adds the trap map itself as a tap vertex the first time its id is seen, registering it in
   * vertexById so later calls don't add it twice. It then passes the extent vertex's step ids to
   * addStepIds and adds a trap edge from the extent vertex to the trap, so a trap reached from
   * several extents gets one vertex and several edges.
   */
  private static void addTrapVertexAndEdge( Vertex lastTrapExtent, List<Map<String, Object>> graphEdges, List<Map<String, Object>> graphVertices, Map<String, Object> trapMap, Map<String, Map<String, Object>> vertexById ) {
    if (!vertexById.containsKey(Vertex.getId(trapMap))) {
      Vertex.addGraphType(trapMap, GraphType.tap);
      graphVertices.add(trapMap);
      vertexById.put(Vertex.getId(trapMap),trapMap);
    }
    Vertex.addStepIds(trapMap, lastTrapExtent.getStepIds());
    graphEdges.add( Edge.createEdge( lastTrapExtent.getId(),
        Vertex.getId( trapMap ), "trap" ) );
    }

  /**
   * Indexes traps by their name field; traps without a name are left out, and a later trap with a
   * repeated name replaces the earlier one.
   */
  private static Map<String, Object> makeTrapNameMap( List<Map<String, Object>> trapTaps ) {
    Map<String,Object> trapNameMap = new HashMap<String,Object>();
    for (Map<String, Object> trapMap : trapTaps) {
    String name = (String)trapMap.get("name");
    if (name != null) trapNameMap.put(name,trapMap);
    }
    return trapNameMap;
    }

  /**
   * Enriches flowGraph in place and returns the same map. Vertices get tap metadata and display
   * fields from their taps or outgoing edges, then trap info, and a trap vertex plus trap edge is
   * appended after the vertex where each trap's run ends.
   */
  public static Map<String, Object> enrichFlowGraph( Map<String, Object> flowGraph, List<Map<String, Object>> sourceTaps, List<Map<String, Object>> sinkTaps, List<Map<String, Object>> trapTaps ) {
    List<Map<String, Object>> graphVertices = getList( flowGraph, "vertices" );
    List<Map<String, Object>> graphEdges = getList( flowGraph, "edges" );
    // Keyed by source id, so when a vertex has several outgoing edges only the last one in list
    // order is kept here.
    Map<String, Map<String, Object>> resultEdges = new HashMap<>();
    // Full adjacency from each source id to all its target ids, used to look ahead from a vertex
    // to its successors.
    MultivaluedHashMap<String, String> forwardEdgeMap = new MultivaluedHashMap<>();
    for( Map<String, Object> edge : graphEdges ) {
      resultEdges.put( ( String ) edge.get( "sourceID" ), edge );
      forwardEdgeMap.add( ( String ) edge.get( "sourceID" ), ( String ) edge.get( "targetID" ) );
    }

    Map<String, Map<String, Object>> vertexById = new HashMap<>();
    for( Map<String, Object> vertexMap : graphVertices)
      vertexById.put((String)vertexMap.get(InfoFields.ID),vertexMap);

    // Sources, sinks and traps are merged into one lookup; on a shared key a sink entry replaces a
    // source entry, and a trap entry replaces both.
    Map<String, TapMeta> tapMap = TapMeta.fromMapList( sourceTaps );
    tapMap.putAll( TapMeta.fromMapList( sinkTaps ) );
    tapMap.putAll( TapMeta.fromMapList( trapTaps ) );
    // Vertex wrappers are built once from the vertices present now, so trap vertices appended by
    // the second loop are not themselves enriched.
    List<Vertex> vertexList = Vertex.fromMapList( graphVertices );
    for ( Vertex v : vertexList) {
      if (v.isTap()) {
        v.addTapMeta(tapMap);
      }
      if ( v.isEdgeTap() ) {
        v.addDisplayFieldsFromTap( tapMap );
      } else {
        v.addDisplayFieldsFromEdge( resultEdges );
      }
    }
    // The second pass starts only after every vertex has been through the first. It enriches
    // display fields from successors, then attaches traps, appending to graphVertices and
    // graphEdges while iterating the separate vertexList.
    Map<String,Object> trapNameMap = makeTrapNameMap( trapTaps );
    for ( Vertex v : vertexList) {
      v.enrichDisplayFields( forwardEdgeMap, vertexById );
      Map<String,Object> trapMap = v.checkAndAddTrapInfo( trapNameMap );
      if (trapMap != null && isLastTrapExtentVertex( trapMap, v, forwardEdgeMap, vertexById) ) {
        addTrapVertexAndEdge( v, graphEdges, graphVertices, trapMap, vertexById );
      }
    }
    return flowGraph;
  }
  /**
   * Builds a contracted graph from the enriched assembly view by removing each vertex that only
   * passes data through. Such a vertex has one outgoing edge into a vertex with one incoming edge,
   * and one incoming edge from a vertex with one outgoing edge. New edges bridge the removed
   * vertices, and surviving vertex and edge maps are edited in place.
   */
  public static Map<String, Object> contractGraph( Map<String, Object> document )
    {
    Map<String, Object> assemblyGraph = narrowAndEnrichDocumentAssembly( document );
    // The raw graph is checked again because the assembly view falls back to a taps graph when it
    // is missing, and that graph is returned uncontracted.
    Map<String, Object> graph = getAndFlattenMap( document, InfoFields.GRAPH );
    if( graph == null || graph.isEmpty() )
      return assemblyGraph;

    List<Map<String, Object>> graphVertices = getList( assemblyGraph, "vertices" );
    List<Map<String, Object>> graphEdges = getList( assemblyGraph, "edges" );

    // An id stays in a single map while it has appeared exactly once on that side. On its second
    // appearance it moves to the matching multi set and never comes back, e.g. source ids a, a, a
    // leave a only in multiSourceEdgeSet.
    Map<String, Map<String, Object>> singleSourceEdgeMap = new HashMap<String, Map<String, Object>>();
    Map<String, Map<String, Object>> singleTargetEdgeMap = new HashMap<String, Map<String, Object>>();
    Set<String> multiSourceEdgeSet = new HashSet<String>();
    Set<String> multiTargetEdgeSet = new HashSet<String>();

    for( Map<String, Object> edge : graphEdges )
      {
      if( singleSourceEdgeMap.containsKey( edge.get( "sourceID" ) ) )
        {
        singleSourceEdgeMap.remove( edge.get( "sourceID" ) );
        multiSourceEdgeSet.add( ( String ) edge.get( "sourceID" ) );
        }
      else
        {
        if( !multiSourceEdgeSet.contains( edge.get( "sourceID" ) ) )
          singleSourceEdgeMap.put( ( String ) edge.get( "sourceID" ), edge );
        }

      if( singleTargetEdgeMap.containsKey( edge.get( "targetID" ) ) )
        {
        singleTargetEdgeMap.remove( edge.get( "targetID" ) );
        multiTargetEdgeSet.add( ( String ) edge.get( "targetID" ) );
        }
      else
        {
        if( !multiTargetEdgeSet.contains( edge.get( "targetID" ) ) )
          singleTargetEdgeMap.put( ( String ) edge.get( "targetID" ), edge );
        }
      }

    List<Map<String, Object>> resultVertices = new ArrayList<Map<String, Object>>();

    List<Map<String, Object>> generatedEdges = new ArrayList<Map<String, Object>>();
    Set<String> finalVertexSet = new HashSet<String>();
    // When a middle vertex is removed, its bridge replaces the single-edge entries of both
    // neighbours, so the next vertex in the chain sees the bridge as its own edge. E.g. for
    // a→b→c→d, removing b adds a→c; then c sees incoming a→c, is removed and adds a→d, and a and d
    // remain.
    for( Map<String, Object> vertex : graphVertices )
      {
      Map<String, Object> sourceEdge = singleSourceEdgeMap.get( vertex.get( InfoFields.ID ) );
      Map<String, Object> targetEdge = singleTargetEdgeMap.get( vertex.get( InfoFields.ID ) );

      // A vertex is kept unless it has exactly one outgoing edge into a single-target vertex and
      // exactly one incoming edge from a single-source vertex.
      if( sourceEdge == null || !singleTargetEdgeMap.containsKey( sourceEdge.get( "targetID" ) ) ||
          targetEdge == null || !singleSourceEdgeMap.containsKey( targetEdge.get( "sourceID" ) )
        )
        {
        // Kept vertices other than taps are relabelled as pipe, and their splice and operation
        // details are dropped.
        if( !vertex.get( "graphType" ).equals( GraphType.tap.toString() ) )
          vertex.put( "graphType", GraphType.pipe.toString() );

        vertex.remove( "spliceType" );
        vertex.remove( "operationType" );

        resultVertices.add( vertex );
        finalVertexSet.add( ( String ) vertex.get( InfoFields.ID ) );
        }
      else
        {
        Map<String, Object> newEdge = new HashMap<String, Object>();
        newEdge.put( "sourceID", targetEdge.get( "sourceID" ) );
        newEdge.put( "targetID", sourceEdge.get( "targetID" ) );

        // Only neighbours still registered as single-ended are updated, so a bridge never turns a
        // neighbour with several edges into a single-ended one.
        if( singleSourceEdgeMap.containsKey( newEdge.get( "sourceID" ) ) )
          singleSourceEdgeMap.put( ( String ) newEdge.get( "sourceID" ), newEdge );

        if( singleTargetEdgeMap.containsKey( newEdge.get( "targetID" ) ) )
          singleTargetEdgeMap.put( ( String ) newEdge.get( "targetID" ), newEdge );

        generatedEdges.add( newEdge );
        }
      }

    Map<String, Object> result = new HashMap<String, Object>();
    List<Map<String, Object>> resultEdges = new ArrayList<Map<String, Object>>();
    // Bridges come first, then the original edges. Any edge with a removed endpoint is dropped
    // below, including a bridge made obsolete by a longer one, such as a→c in the chain above.
    generatedEdges.addAll( graphEdges );
    for( Map<String, Object> edge : generatedEdges )
      {
      String sourceId = ( String ) edge.get( "sourceID" );
      String targetId = ( String ) edge.get( "targetID" );

      // Kept edges lose their spliceInputType in place, which also changes the edge maps held by
      // the assembly graph.
      if( finalVertexSet.contains( sourceId ) && finalVertexSet.contains( targetId ) )
        {
        edge.remove( "spliceInputType" );
        resultEdges.add( edge );
        }
      }

    result.put( "vertices", resultVertices );
    result.put( "edges", resultEdges );
    // The result carries only vertices, edges and the contracted graph type, not the document's
    // root fields.
    result.put( "graphType", SingleAppRenderer.APP_GRAPH_TYPE_CONTRACTED );
    return result;
    }

  /**
   * Splices out an step related sub-graph by the given splice types
   *
   * @param graph
   * @param stepTraps
   * @param spliceTypes
   * @param before
   * @return new graph
   */
  public static Map<String, Object> bisectStepGraphBySpliceTypes( Map<String, Object> graph, List<Map<String, Object>> stepTraps, Set<String> spliceTypes, boolean before )
    {
    // Only the first vertex in list order whose spliceType is in spliceTypes is used, because the
    // loop returns on it. When before is true the edges are reversed, so the walk collects
    // everything upstream of that vertex; otherwise it collects everything downstream.
    List<Map<String, Object>> graphVertices = getList( graph, "vertices" );
    List<Map<String, Object>> graphEdges = getList( graph, "edges" );

    Map<String,Object> trapNameMap = makeTrapNameMap( stepTraps );

    Map<String, Object> newResult = new HashMap<String, Object>();

    for( Map<String, Object> vertex : graphVertices )
      {
      if( !vertex.containsKey( "spliceType" ) )
        continue;

      if( !spliceTypes.contains( vertex.get( "spliceType" ) ) )
        continue;

      // Maps target to sources when before is set, and source to targets otherwise. E.g. edges a→s
      // and s→b with before true give s→[a] and b→[s], so the walk from s yields {a}.
      MultivaluedHashMap<String, String> directedEdgeMap = new MultivaluedHashMap<String, String>();

      for( Map<String, Object> edge : graphEdges )
        {
        String sourceId = ( String ) edge.get( "sourceID" );
        String targetId = ( String ) edge.get( "targetID" );

        if( before )
          directedEdgeMap.add( targetId, sourceId );
        else
          directedEdgeMap.add( sourceId, targetId );
        }

      String id = ( String ) vertex.get( InfoFields.ID );

      Set<String> retainedVertices = accumulateDirectedVertices( directedEdgeMap, id );

      // The splice vertex itself always belongs to the subgraph, so {a} above becomes {a, s}, and
      // only edges between retained vertices survive.
      retainedVertices.add( id );

      List<Map<String, Object>> newGraphVertices = filterVertices( graphVertices, retainedVertices );
      List<Map<String, Object>> newGraphEdges = filterEdgesByRetainedVertices( graphEdges, retainedVertices );
      // Adjacency and the id lookup are rebuilt from the filtered subgraph, so trap placement only
      // looks at successors inside it.
      MultivaluedHashMap<String, String> forwardEdgeMap = new MultivaluedHashMap<>();
      for( Map<String, Object> edge : newGraphEdges )
        forwardEdgeMap.add( ( String ) edge.get( "sourceID" ), ( String ) edge.get( "targetID" ) );
      Map<String, Map<String, Object>> vertexById = new HashMap<>();
      for( Map<String, Object> vertexMap : newGraphVertices )
        vertexById.put( ( String ) vertexMap.get( InfoFields.ID ), vertexMap );
      // Iterates a snapshot array because addTrapVertexAndEdge appends to newGraphVertices.
      // Iterating the list directly would fail with a ConcurrentModificationException, and trap
      // vertices added here are not scanned again.
      for( Object o : newGraphVertices.toArray() ) {
        Vertex v = new Vertex( (Map) o );
        Map<String, Object> trapMap = v.checkAndAddTrapInfo( trapNameMap );
        if (trapMap != null && isLastTrapExtentVertex( trapMap, v, forwardEdgeMap, vertexById)) {
          addTrapVertexAndEdge( v, newGraphEdges, newGraphVertices, trapMap, vertexById );
        }
      }

      newResult.put( "vertices", newGraphVertices );
      newResult.put( "edges", newGraphEdges );

      return newResult;
      }

    // With no matching splice vertex, the before half is the whole graph (new lists over the same
    // maps) and the after half is empty.
    List<Map<String, Object>> newGraphVertices = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> newGraphEdges = new ArrayList<Map<String, Object>>();

    if( before )
      {
      newGraphEdges.addAll( graphEdges );
      newGraphVertices.addAll( graphVertices );
      }

    newResult.put( "vertices", newGraphVertices );
    newResult.put( "edges", newGraphEdges );

    return newResult;
    }

  /**
   * Collects ids reachable from id through directedEdgeMap by depth-first recursion, e.g. a→[b],
   * b→[c] gives {b, c} for a and an empty set for c. Results of the recursive calls go into a
   * second set because adding to adjacents while looping over it would throw
   * ConcurrentModificationException.
   */
  static Set<String> accumulateDirectedVertices( MultivaluedHashMap<String, String> directedEdgeMap, String id )
    {
    Set<String> adjacents = new HashSet<String>();
    if( !directedEdgeMap.containsKey( id ) )
      return adjacents;

    adjacents.addAll( directedEdgeMap.get( id ) );

    Set<String> moreAdjacents = new HashSet<String>();
    for( String adjacentId : adjacents )
      moreAdjacents.addAll( accumulateDirectedVertices( directedEdgeMap, adjacentId ) );

    adjacents.addAll( moreAdjacents );

    return adjacents;
    }

  /**
   * Keeps, in original order, the edges whose source and target are both retained; the edge maps
   * themselves are shared, not copied.
   */
  static List<Map<String, Object>> filterEdgesByRetainedVertices( List<Map<String, Object>> graphEdges, Set<String> retainedVertices )
    {
    List<Map<String, Object>> resultEdges = new ArrayList<Map<String, Object>>();
    for( Map<String, Object> edge : graphEdges )
      {
      String sourceId = ( String ) edge.get( "sourceID" );
      String targetId = ( String ) edge.get( "targetID" );

      if( retainedVertices.contains( sourceId ) && retainedVertices.contains( targetId ) )
        resultEdges.add( edge );
      }

    return resultEdges;
    }

  /**
   * Keeps, in original order, the vertices whose id is in the retained set.
   */
  static List<Map<String, Object>> filterVertices( List<Map<String, Object>> graphVertices, Set<String> retainedVertices )
    {
    List<Map<String, Object>> resultVertices = new ArrayList<Map<String, Object>>();
    for( Map<String, Object> vertex : graphVertices )
      {
      String id = ( String ) vertex.get( InfoFields.ID );

      if( retainedVertices.contains( id ) )
        resultVertices.add( vertex );
      }

    return resultVertices;
    }

  /**
   * Returns a shallow copy of flowObject's root fields with vertices and edges replaced: only tap,
   * pipe and assembly vertices in at least one of stepIds stay, plus the edges between them.
   */
  public static Map<String, Object> filterGraphByStepIds( Map<String, Object> flowObject, Set<String> stepIds )
    {
    List<Map<String, Object>> graphVertices = getList( flowObject, "vertices" );
    List<Map<String, Object>> graphEdges = getList( flowObject, "edges" );

    Map<String, Object> result = new HashMap<String, Object>();

    // Copy over root properties
    for( Map.Entry<String, Object> entry : flowObject.entrySet() )
      {
      // All root fields are copied, including the old vertices and edges, which are overwritten at
      // the end.
      result.put( entry.getKey(), entry.getValue() );
      }

    Set<String> retainedVertices = new HashSet<String>();

    for( Map<String, Object> vertex : graphVertices )
      {
      String type = ( String ) vertex.get( "graphType" );

      if( !( type.equals( GraphType.tap.toString() ) || type.equals( GraphType.pipe.toString() ) || type.equals( GraphType.assembly.toString() ) ) )
        continue;

      // A vertex without a stepID field yields an empty list and so shares no step.
      List<Map<String, Object>> stepIdList = getList( vertex, "stepID" );

      Set<String> intersectionSet = new HashSet<String>( stepIds );

      // retainAll reports whether it removed anything, so the skip happens only when the
      // intersection is empty and stepIds had something to remove. E.g. stepIds {s1, s2} with
      // vertex steps [s2] leaves {s2} and the vertex stays, while steps [s3] leaves {} and it is
      // skipped. An empty stepIds set never changes, so every tap, pipe and assembly vertex is
      // kept.
      if( intersectionSet.retainAll( stepIdList ) && intersectionSet.size() == 0 )
        continue;

      retainedVertices.add( ( String ) vertex.get( InfoFields.ID ) );
      }

    List<Map<String, Object>> resultEdges = filterEdgesByRetainedVertices( graphEdges, retainedVertices );
    List<Map<String, Object>> resultVertices = filterVertices( graphVertices, retainedVertices );

    result.put( "vertices", resultVertices );
    result.put( "edges", resultEdges );

    return result;
    }

  /**
   * Narrows a stored graph to one view. Scalar root fields are copied, assembly views fold child
   * vertices into their top-level ancestors, and edges must pass filterEdges. A vertex is kept
   * only if a kept edge references it or, in assembly views, it is a top-level assembly vertex.
   */
  public static Map<String, Object> narrowDocumentWithEdges( GraphType graphType, Set<GraphType> edgeTypes, Boolean logicalFilter,
                                                             GraphType retainUserTapEdgeType, Map<String, Object> document )
    {
    // A graph stored as a list is read from its first element, and missing vertices or edges
    // become empty lists.
    Map<String, Object> graph = getAndFlattenMap( document, InfoFields.GRAPH );
    List<Map<String, Object>> graphVertices = getList( graph, "vertices" );
    List<Map<String, Object>> graphEdges = getList( graph, "edges" );

    Map<String, Object> result = new HashMap<String, Object>();
    List<Map<String, Object>> resultVertices = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> resultEdges = new ArrayList<Map<String, Object>>();

    result.put( "vertices", resultVertices );
    result.put( "edges", resultEdges );
    result.put( "graphType", graphType.toString() );

    // Copy over root properties
    for( Map.Entry<String, Object> entry : document.entrySet() )
      {
      // Same scalar-only copy as in buildTapsDoc.
      if( entry.getValue() instanceof Collection || entry.getValue() instanceof java.util.Map )
        continue;

      result.put( entry.getKey(), entry.getValue() );
      }

    // Maps id to role for every tap vertex that is not temporary, filled only when a retained edge
    // type is given. An explicit isTemp flag wins; otherwise an intermediate role counts as
    // temporary.
    Map<String, String> userTapVertices = new HashMap<String, String>();

    if( retainUserTapEdgeType != null )
      {
      for( Map<String, Object> vertex : graphVertices )
        {
        String type = ( String ) vertex.get( "graphType" );

        if( !type.equals( GraphType.tap.toString() ) )
          continue;

        String role = (String) vertex.get( "role" );

        boolean isTemp = vertex.containsKey( "isTemp" ) ? ( Boolean ) vertex.get( "isTemp" ) : role.equals( TapRole.intermediate.toString() );

        if( isTemp )
          continue;

        userTapVertices.put( ( String ) vertex.get( InfoFields.ID ), role );
        }
      }

    Set<String> referencedVertices = new HashSet<String>();
    Set<String> discardChildVertices = new HashSet<String>();

    // In assembly views, any vertex with a parent chain is dropped and its edges move to its
    // top-level ancestor, while top-level assembly vertices are kept even if no edge survives.
    if( graphType.equals( GraphType.assembly ) )
      {
      Map<String, String> parentMap = makeParentMap( graphVertices );

      for( Map<String, Object> v : graphVertices )
        {
        String id = ( String ) v.get( InfoFields.ID );

        if( parentMap.containsKey( id ) )
          discardChildVertices.add( id );
        else if( v.get( "graphType" ).equals( GraphType.assembly.toString() ) )
          referencedVertices.add( ( String ) v.get( InfoFields.ID ) );
        }

      graphEdges = remapVertexEdges( graphEdges, discardChildVertices, parentMap );
      }

    // Only edges that pass filterEdges contribute endpoints, so a vertex no kept edge touches is
    // dropped unless it was added above as a top-level assembly.
    for( Map<String, Object> edge : filterEdges( edgeTypes, graphEdges, logicalFilter, retainUserTapEdgeType, userTapVertices, discardChildVertices ) )
      {
      String sourceId = ( String ) edge.get( "sourceID" );
      referencedVertices.add( sourceId );
      String targetId = ( String ) edge.get( "targetID" );
      referencedVertices.add( targetId );

      resultEdges.add( edge );
      }

    // filterVerticesById returns a lazy view over graphVertices, so its matches are copied into
    // the result list here.
    for( Map<String, Object> vertex : filterVerticesById( referencedVertices, graphVertices ) )
      resultVertices.add( vertex );

    return result;
    }

  /**
   * Rewrites each non-tap edge onto top-level ancestors, working on copies so the document's edge
   * maps stay untouched. Edges that become self-loops are dropped, as are repeats of a
   * source-target pair, keyed as source.target. E.g. x→y with both children of P becomes P→P and
   * is dropped; x→y and x2→y2 with parents P and Q both map to P→Q, and only the first is kept.
   */
  private static List<Map<String, Object>> remapVertexEdges( List<Map<String, Object>> graphEdges, Set<String> discardChildVertices, Map<String, String> parentMap )
    {
    List<Map<String, Object>> resultEdges = new ArrayList<Map<String, Object>>();

    Set<String> uniqueEdgeSet = new HashSet<String>(); // subflows edges map to the same direct edge

    for( Map<String, Object> edge : graphEdges )
      {
      if( edge.get( "graphType" ).equals( GraphType.tap.toString() ) )
        continue;

      Map<String, Object> copyEdge = new HashMap<String, Object>();
      copyEdge.putAll( edge );

      if( discardChildVertices.contains( copyEdge.get( "sourceID" ) ) )
        copyEdge.put( "sourceID", parentMap.get( copyEdge.get( "sourceID" ) ) );

      if( discardChildVertices.contains( copyEdge.get( "targetID" ) ) )
        copyEdge.put( "targetID", parentMap.get( copyEdge.get( "targetID" ) ) );

      if( !copyEdge.get( "sourceID" ).equals( copyEdge.get( "targetID" ) )
          && !uniqueEdgeSet.contains( copyEdge.get( "sourceID" ) + "." + copyEdge.get( "targetID" ) ) )
        {
        resultEdges.add( copyEdge );
        uniqueEdgeSet.add( copyEdge.get( "sourceID" ) + "." + copyEdge.get( "targetID" ) );
        }
      }

    return resultEdges;
    }

  /**
   * Maps each vertex that has a parentID to its topmost ancestor by following parent links until
   * one has none. Each step overwrites the entry, so the last ancestor found wins, e.g. c→b and
   * b→a with a parentless give c→a and b→a.
   */
  private static Map<String, String> makeParentMap( List<Map<String, Object>> graphVertices )
    {
    Map<String, String> directParentMap = new HashMap<String, String>();

    for( Map<String, Object> vertex : graphVertices )
      {
      if( vertex.containsKey( "parentID" ) )
        directParentMap.put( ( String ) vertex.get( InfoFields.ID ), ( String ) vertex.get( "parentID" ) );
      }

    Map<String, String> parentMap = new HashMap<String, String>();

    for( String key : directParentMap.keySet() )
      {
      String val = key;

      while( ( val = directParentMap.get( val ) ) != null )
        parentMap.put( key, val );
      }

    return parentMap;
    }

  /**
   * Fetches the stored source map of the flow document with this id from the index alias, passing
   * the id itself as the routing value.
   */
  private Map<String, Object> getDocument( String id )
    {
    return getClient()
        .prepareGet( indexAlias(), "flow", id )
        .setRouting( id )
        .execute()
        .actionGet()
        .getSource();
    }

  /**
   * Lazy view of the vertices whose graphType names one of vertexTypes. A graphType string that is
   * not a GraphType constant makes Enum.valueOf throw IllegalArgumentException when the view is
   * read.
   */
  private static Collection<Map<String, Object>> filterVerticesTypes( final Set<GraphType> vertexTypes, List<Map<String, Object>> vertices )
    {
    return Collections2.filter(
        vertices,
        new Predicate<Map<String, Object>>()
        {
        @Override
        public boolean apply( Map<String, Object> input )
          {
          String name = ( String ) input.get( "graphType" );
          GraphType inputType = GraphType.valueOf( name );

          return vertexTypes.contains( inputType );
          }
        } );
    }

  /**
   * Lazy view of the vertices whose id is in retainIds; the set is read on every iteration, so
   * later changes to it show through.
   */
  private static Collection<Map<String, Object>> filterVerticesById( final Set<String> retainIds, List<Map<String, Object>> vertices )
    {
    return Collections2.filter(
        vertices,
        new Predicate<Map<String, Object>>()
        {
        @Override
        public boolean apply( Map<String, Object> input )
          {
          String id = ( String ) input.get( InfoFields.ID );

          return retainIds.contains( id );
          }
        } );
    }

  /**
   * Each edge goes through these checks in order. Edges touching a discarded child vertex are
   * dropped, and edges touching a user tap are kept if their type equals retainUserTapEdgeType.
   * Otherwise, when a logical filter is set, the edge's logicalEdge flag (false when absent) must
   * equal it, and finally its type must be in edgeTypes. E.g. a logical pipe edge with filter
   * false is dropped unless it touches a user tap and pipe is the retained type.
   */
  private static Collection<Map<String, Object>> filterEdges( final Set<GraphType> edgeTypes, List<Map<String, Object>> edges, final Boolean logicalFilter, final GraphType retainUserTapEdgeType, final Map<String, String> userTapVertices, final Set<String> discardChildVertices )
    {
    return Collections2.filter(
        edges,
        new Predicate<Map<String, Object>>()
        {
        @Override
        public boolean apply( Map<String, Object> input )
          {
          String name = ( String ) input.get( "graphType" );
          GraphType inputType = GraphType.valueOf( name );

          String sourceId = ( String ) input.get( "sourceID" );
          String targetId = ( String ) input.get( "targetID" );

          if ( discardChildVertices.contains( sourceId ) || discardChildVertices.contains( targetId ) )
            return false;

          if ( ( userTapVertices.containsKey( sourceId ) || userTapVertices.containsKey( targetId ) ) )
            {
            if ( inputType.equals( retainUserTapEdgeType ) )
              return true;
            }

          if( logicalFilter != null )
            {
            Boolean logicalEdge = input.get( "logicalEdge" ) != null ? ( Boolean ) input.get( "logicalEdge" ) : false;

            if( !logicalEdge.equals( logicalFilter ) )
              return false;
            }

          return edgeTypes.contains( inputType );
          }
        } );
    }

  /**
   * Returns an empty immutable map when the key is absent, the first element when the value is a
   * list, and the value cast to a map otherwise; a key present with a null value yields null.
   */
  protected static Map<String, Object> getAndFlattenMap( Map<String, Object> result, String name )
    {
    return !result.containsKey( name ) ? Collections.<String, Object>emptyMap() : ( ( result.get( name ) instanceof List ) ? ( Map<String, Object> ) ( ( List ) result.get( name ) ).get( 0 ) : ( Map<String, Object> ) result.get( name ) );
    }

  /**
   * Returns an empty immutable list when the map or the value is null; otherwise it returns the
   * stored list itself, so appending to it changes the source map.
   */
  protected static List<Map<String, Object>> getList( Map<String, Object> result, String name )
    {
    return result == null || result.get( name ) == null ? Collections.<Map<String, Object>>emptyList() : ( List<Map<String, Object>> ) result.get( name );
    }
  }
