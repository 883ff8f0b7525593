/*
 * Renders a result map of vertices and edges as a Graphviz DOT digraph. writeGraph numbers the
 * vertices by list position and keeps only edges whose two endpoints are known vertices. It then
 * prints one record node per vertex and one styled, labelled line per kept edge. It ends with rank
 * = same groups that place source taps together on one rank and sink taps on another. buildLabel
 * lays out each node's name, id, type and optional trace in a table whose columns become the
 * braced groups of the record label.
 */
package driven.common.datamodel.graph.dot;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import driven.common.datamodel.graph.GraphFormatFactory;
import driven.management.info.TapRole;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;
import org.apache.commons.lang.StringUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DOTGraphFactory extends GraphFormatFactory
  {
  /**
   * When true, the vertex id becomes the first entry of the label's second column.
   */
  private boolean writeID = false;
  /**
   * When true, a node carrying a trace map gets trace: followed by the trace's class name, method
   * name and source in the label's first column.
   */
  private boolean includeTrace = false;

  static final boolean markEdgeTypes = false;

  public DOTGraphFactory()
    {
    }

  public boolean isWriteID()
    {
    return writeID;
    }

  public void setWriteID( boolean writeID )
    {
    this.writeID = writeID;
    }

  public boolean isIncludeTrace()
    {
    return includeTrace;
    }

  public void setIncludeTrace( boolean includeTrace )
    {
    this.includeTrace = includeTrace;
    }

  @Override
  public void writeGraph( Map<String, Object> result, GraphType renderType, PrintStream outputStream )
    {
    List<Map<String, Object>> vertices = getList( result, "vertices" );
    List<Map<String, Object>> edges = getList( result, "edges" );

    Map<String, Integer> map = new HashMap<String, Integer>();
    List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();

    for( Map<String, Object> vertex : vertices )
      {
      nodes.add( vertex );
      map.put( (String) vertex.get( InfoFields.ID ), nodes.size() - 1 );
      }

    for( Map<String, Object> edge : edges )
      {
      // Endpoints resolve through the index map built above. An edge naming an unknown vertex is
      // dropped here, so no line refers to a node that was never printed.
      Integer source = map.get( edge.get( "sourceID" ) );
      Integer target = map.get( edge.get( "targetID" ) );

      if( source == null || target == null )
        continue;

      HashMap<String, Object> linkMap = new HashMap<String, Object>();
      links.add( linkMap );

      linkMap.putAll( edge );

      linkMap.put( "source", source );
      linkMap.put( "target", target );
      }

    // Nodes are named by their integer position, so a node line reads like 0 [label = "...", shape
    // = record];.
    outputStream.println( "digraph " + result.get( "graphType" ) + " {" );

    for( Map<String, Object> node : nodes )
      {
      outputStream.print( map.get( node.get( "id" ) ) );

      outputStream.print( " [");
      writeLabel( outputStream, node );
      outputStream.print( ", " );

      writeShape( outputStream, node );
      outputStream.println( "];" );
      }

    for( Map<String, Object> link : links )
      {
      String graphType = (String) link.get( "graphType" );
      Integer src = (Integer) link.get( "source" );
      Integer tgt = (Integer) link.get( "target" );

      outputStream.print( src );
      outputStream.print( " -> " );
      outputStream.print( tgt );

      List<String> params = new ArrayList<String>();

      // valueOf throws for a missing or unknown graphType, so every edge must carry one.
      GraphType graph = GraphType.valueOf( graphType );

      if( graph == GraphType.tap )
        params.add( "style=dotted" );

      // In an assembly rendering, pipe edges touching a node that has a parentID are also dotted.
      // src and tgt can index nodes because both came from the index map.
      if( renderType.equals( GraphType.assembly ) && graph == GraphType.pipe && ( nodes.get( src ).containsKey( "parentID" ) || nodes.get( tgt ).containsKey( "parentID" ) ) )
        params.add( "style=dotted" );

      Integer ordinal = (Integer) link.get( "ordinal" );

      // Any non-zero ordinal draws the edge bold; a missing or zero ordinal leaves it plain.
      if( ordinal != null && ordinal != 0 )
        params.add( "style=bold" );

      Map<String, Object> resultFields = getMap( link, "resultResolved" );

      if( resultFields != null )
        {
        String names = StringUtils.join( getStringList( resultFields, "names" ), "," );
        String types = StringUtils.join( getStringList( resultFields, "types" ), "," );
        // Names [a, b] and types [String, int] give the label a,b\nString,int. The backslash-n is
        // left for DOT to read as a line break.
        String label = StringUtils.join( new String[]{names, types}, "\\n" );

        params.add( "label=\"" + label + "\"" );
        }

      // An edge with no parameters still prints an empty [] list, and its semicolon goes on the
      // next line.
      outputStream.print( "[" );
      outputStream.print( StringUtils.join( params, ", " ) );
      outputStream.println( "]" );

      outputStream.println( ";" );
      }

    // taps collects sink indices. Both sets are hash sets, so the order of nodes inside a rank
    // group is not fixed.
    Set<Integer> sources = new HashSet<Integer>();
    Set<Integer> taps = new HashSet<Integer>();

    for( Map<String, Object> node : nodes )
      {
      GraphType type = GraphType.valueOf( (String) node.get( "graphType" ) );

      if( type != GraphType.tap )
        continue;

      // role must name a TapRole; a tap with any other role joins neither group.
      TapRole tapRole = TapRole.valueOf( (String) node.get( "role" ) );

      if( tapRole == TapRole.source )
        sources.add( map.get( node.get( InfoFields.ID ) ) );
      else if( tapRole == TapRole.sink )
        taps.add( map.get( node.get( InfoFields.ID ) ) );
      }

    // A non-empty group prints as { rank = same; 3; 5; }, which puts those nodes on one rank.
    if( !sources.isEmpty() )
      {
      outputStream.print( "{ rank = same; " );

      for( Integer source : sources )
        {
        outputStream.print( source );
        outputStream.print( "; " );
        }

      outputStream.println( "}" );
      }

    if( !taps.isEmpty() )
      {
      outputStream.print( "{ rank = same; " );

      for( Integer tap : taps )
        {
        outputStream.print( tap );
        outputStream.print( "; " );
        }

      outputStream.println( "}" );
      }

    outputStream.println( "}" );
    }

  private String buildLabel( Map<String, Object> node )
    {
    // Rows and columns are kept sorted. Column 0 holds the name and the trace, and column 1 holds
    // the id, type and operation or scheme type.
    Table<Integer, Integer, String> table = TreeBasedTable.create();
    String graphType = (String) node.get( "graphType" );

    putLabel( 0, 0, table, (String) node.get( InfoFields.NAME ) );

    int row = 0;

    // row advances past each slot even when its value is null. With writeID on, the id sits in row
    // 0 and the type in row 1 of column 1; with it off, the type takes row 0.
    if( writeID )
      row = putLabel( row, 1, table, (String) node.get( InfoFields.ID ) ) + 1;

    row = putLabel( row, 1, table, (String) node.get( InfoFields.TYPE ) ) + 1;

    switch( GraphType.valueOf( graphType ) )
      {
      case pipe:
        Map<String, Object> operation = (Map<String, Object>) node.get( "operation" );

        if( operation != null )
          putLabel( row++, 1, table, (String) operation.get( InfoFields.TYPE ) );

        break;
      case tap:
        putLabel( row++, 1, table, (String) node.get( "schemeType" ) );
        break;

      default:
        break;
      }

    // With writeID on and a pipe node, rows 0 to 2 of column 1 are used, so trace: lands in row 3
    // of column 0, below the name in row 0.
    if( includeTrace && node.get( "trace" ) != null )
      {
      table.put( row++, 0, "trace:" );
      putLabel( row++, 0, table, (String) ( (Map<String, Object>) node.get( "trace" ) ).get( "className" ) );
      putLabel( row++, 0, table, (String) ( (Map<String, Object>) node.get( "trace" ) ).get( "methodName" ) );
      putLabel( row++, 0, table, (String) ( (Map<String, Object>) node.get( "trace" ) ).get( "source" ) );
      }

    // columnMap yields one row-sorted map per column, giving for example {name | trace: | cls |
    // method | src}|{id | type | op}. The braces flip the field orientation inside the DOT record.
    Map<Integer, Map<Integer, String>> map = table.columnMap();
    List<String> rows = new ArrayList<String>();

    for( Map<Integer, String> maps : map.values() )
      rows.add( "{" + StringUtils.join( maps.values(), " | " ) + "}" );

    return StringUtils.join( rows, "|" );
    }

  private int putLabel( int row, int col, Table<Integer, Integer, String> table, String value )
    {
    // Guava tables reject null values, so absent fields are skipped. The row is still returned so
    // the caller can advance past the slot.
    if( value != null )
      table.put( row, col, value );

    return row;
    }

  private void writeLabel( PrintStream outputStream, Map<String, Object> node )
    {
    outputStream.print( "label = \"" );
    outputStream.print( clean( buildLabel( node ) ) );
    outputStream.print( "\"" );
    }

  private void writeShape( PrintStream outputStream, Map<String, Object> node )
    {
    // Every node uses the record shape, which the braced and piped label syntax depends on.
    outputStream.print( "shape = record" );
    }

  private String clean( Object object )
    {
    if( object == null )
      return "";

    // Double quotes become single quotes and newlines become a literal backslash-n, so the label
    // stays inside its quoted DOT string.
    return object.toString().replaceAll( "\"", "'" ).replaceAll( "\n", "\\\\n" );
    }
  }
