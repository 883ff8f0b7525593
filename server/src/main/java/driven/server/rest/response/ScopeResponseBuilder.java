package driven.server.rest.response;

import driven.common.es.response.QueryResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Builds the responses of scope queries: one document, or a list of documents with the total number of hits.
 */
public class ScopeResponseBuilder
  {
  public ScopeResponseBuilder( MultivaluedMap<String, String> queryParameters )
    {
    }

  public Response buildObjectResponse( QueryResult result )
    {
    return Response.ok( result.getSingleResultObject() ).build();
    }

  public Response buildListResponse( QueryResult result )
    {
    // LinkedHashMap keeps "total" ahead of "result" in the JSON output.
    Map<String, Object> list = new LinkedHashMap<String, Object>();
    list.put( "total", result.getTotalHits() );
    // The hit values are copied into a list so they serialise as a JSON array.
    list.put( "result", new ArrayList<Object>( result.getResult().values() ) );
    return Response.ok( list ).build();
    }
  }
