/*
 * Base for writers that render a result map of vertices and edges as text. Subclasses implement
 * the PrintStream overload of writeGraph. The File overload opens the file, delegates to it, and
 * closes the stream in a finally block even when rendering throws. The helpers read nested values
 * from the loosely typed result maps with unchecked casts.
 */
package driven.common.datamodel.graph;

import driven.management.meta.GraphType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class GraphFormatFactory
  {
  public void writeGraph( Map<String, Object> result, GraphType renderType, File file ) throws FileNotFoundException
    {
    PrintStream printStream = new PrintStream( file );

    try
      {
      writeGraph( result, renderType, printStream );
      }
    finally
      {
      printStream.close();
      }
    }

  public abstract void writeGraph( Map<String, Object> result, GraphType renderType, PrintStream outputStream );

  protected Map<String, Object> getMap( Map<String, Object> result, String name )
    {
    return (Map) result.get( name );
    }

  protected List<Map<String, Object>> getList( Map<String, Object> result, String name )
    {
    return (List) result.get( name );
    }

  protected List<String> getStringList( Map<String, Object> result, String name )
    {
    Object list = result.get( name );

    // A missing key yields an empty list rather than null; getMap and getList return null instead.
    if( list == null )
      return Collections.EMPTY_LIST;

    return (List) list;
    }

  protected String keys( String... keys )
    {
    return StringUtils.join( keys, "_" );
    }
  }
