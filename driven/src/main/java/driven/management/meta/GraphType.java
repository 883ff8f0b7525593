/*
 * Classifies vertices and edges of a Cascading graph. A static block records assembly and element
 * as parents of pipe and tap, inverts that into childParent, fills a symmetric edge table, and
 * maps Cascading classes loaded by name to graph types. Both TreeMultimaps order entries by
 * declaration order. Everything is built once during class initialization and only read
 * afterwards.
 */
package driven.management.meta;

import com.google.common.collect.ArrayTable;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;

import driven.management.util.ReflectUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "SpellCheckingInspection"})
public enum GraphType
  {
    cluster,

    app,

  cascade,
    flow,
      step,
        node,
          assembly, // subassembly
          element,
        pipe,
    tap,
  ;

  static final GraphType[] EMPTY = new GraphType[ 0 ];

  static final TreeMultimap<GraphType, GraphType> parentChild = TreeMultimap.create();
  static final TreeMultimap<GraphType, GraphType> childParent = TreeMultimap.create();

  // Every type is both a row and a column key; cells not set by addEdge stay null.
  static final Table<GraphType, GraphType, GraphType> edges = ArrayTable.create( Arrays.asList( GraphType.values() ), Arrays.asList( GraphType.values() ) );
  static final Map<Class, GraphType> typeMap = new LinkedHashMap<Class, GraphType>();

  static
    {
    parentChild.put( assembly, pipe );
    parentChild.putAll( element, Arrays.asList( pipe, tap ) );
    Multimaps.invertFrom( parentChild, childParent );

    addEdge( assembly, pipe, assembly );
    addEdge( assembly, tap, assembly );

    // A tap-pipe link in either direction is typed element.
    addEdge( tap, pipe, element );

    // map known Cascading classes to graph types; FlowNode may be absent on the classpath
    put( "cascading.cascade.Cascade", cascade, false );
    put( "cascading.flow.Flow", flow, false );
    put( "cascading.flow.FlowStep", step, false );
    put( "cascading.flow.FlowNode", node, true );
    put( "cascading.tap.Tap", tap, false );
    put( "cascading.pipe.SubAssembly", assembly, false );
    put( "cascading.pipe.Pipe", pipe, false );
    }

  // An optional type that cannot be loaded is skipped; otherwise only a non-null loaded class is
  // registered.
  private static void put( String type, GraphType graphType, boolean optional )
    {
    if( optional && !ReflectUtil.canLoad( type ) )
      return;

    Class typeClass = ReflectUtil.loadClass( type );

    if( typeClass != null )
      typeMap.put( typeClass, graphType );
    }

  private static void addEdge( GraphType source, GraphType target, GraphType type )
    {
    edges.put( source, target, type );
    edges.put( target, source, type );
    }

  // A type joined to itself yields that type; otherwise the table answers, so getEdgeType(pipe,
  // tap) is element, getEdgeType(pipe, assembly) is assembly and getEdgeType(flow, tap) is null.
  public static GraphType getEdgeType( GraphType source, GraphType target )
    {
    if( source == target )
      return source;

    return edges.get( source, target );
    }

  public boolean isChild( GraphType type )
    {
    return parentChild.get( this ).contains( type );
    }

  public GraphType[] getChildren()
    {
    if( parentChild.get( this ).isEmpty() )
      return EMPTY;

    // EMPTY has zero length and only supplies the element type, so a new array is returned, for
    // example [pipe, tap] for element; childless types share EMPTY.
    return parentChild.get( this ).toArray( EMPTY );
    }

  public GraphType[] getParents()
    {
    if( childParent.get( this ).isEmpty() )
      return EMPTY;

    return childParent.get( this ).toArray( EMPTY );
    }

  // True for the same type or a direct child: element.is(tap) holds, but tap.is(element) does not.
  public boolean is( GraphType inputType )
    {
    return this == inputType || isChild( inputType );
    }

  public static GraphType getType( Object object )
    {
    // The first assignable class in insertion order wins, and SubAssembly is registered ahead of
    // Pipe, so an object that is both maps to assembly; a null object throws NullPointerException,
    // and an unmatched one returns null.
    for( Map.Entry<Class, GraphType> entry : typeMap.entrySet() )
      {
      if( entry.getKey().isAssignableFrom( object.getClass() ) )
        return entry.getValue();
      }

    return null;
    }
  }
