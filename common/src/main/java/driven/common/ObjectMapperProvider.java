/*
 * Gives JAX-RS a Jackson ObjectMapper per type through getContext, which looks the type up in
 * mappers. The default mapper is handed to the table's constructor; it indents output and fails on
 * beans without properties. QueryResult and FacetResult share a second mapper that indents and
 * embeds type information for non-final types, so their polymorphic contents carry their class
 * names.
 */
package driven.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import driven.common.es.response.FacetResult;
import driven.common.es.response.QueryResult;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper>
  {
  final DefaultMap<Class, ObjectMapper> mappers;

  public ObjectMapperProvider()
    {
    ObjectMapper defaultMapper = new ObjectMapper();
    defaultMapper.configure( SerializationFeature.INDENT_OUTPUT, true );
    defaultMapper.configure( SerializationFeature.FAIL_ON_EMPTY_BEANS, true );

    mappers = new DefaultMap<>( defaultMapper );

    ObjectMapper scopeMapper = new ObjectMapper();
    scopeMapper.configure( SerializationFeature.INDENT_OUTPUT, true );
    scopeMapper.enableDefaultTyping( ObjectMapper.DefaultTyping.NON_FINAL );

    mappers.put( QueryResult.class, scopeMapper );
    mappers.put( FacetResult.class, scopeMapper );
    }

  @Override
  public ObjectMapper getContext( Class<?> type )
    {
    return mappers.get( type );
    }
  }
