/*
 * Provides an admin-only free-text search. The query parameter is run as an Elasticsearch
 * query-string query against the current_cascading index, limited to five document types. Each hit
 * is flattened into a map of selected stored fields, and the list of maps is returned as JSON.
 */
package driven.server.rest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "search" )
@Produces( MediaType.APPLICATION_JSON )
@RequestScoped
public class SearchExample
  {
  static final Logger LOG = LoggerFactory.getLogger( SearchExample.class );

  final ESClientProvider provider;
  final UriInfo uriInfo;

  @Inject
  public SearchExample( ESClientProvider provider, @Context UriInfo uriInfo )
    {
    this.provider = provider;
    this.uriInfo = uriInfo;
    }

  @GET
  @RequiresSession( SessionType.ADMIN )
  public Response search()
    {
    String query = uriInfo.getQueryParameters().getFirst( "query" );

    // A missing query answers 400 with a plain message, but an empty string passes and is sent to
    // the search as is.
    if( query == null )
      return Response.status( Response.Status.BAD_REQUEST ).entity( "no query supplied" ).build();

    // Only these fields are requested; each hit's map holds just those the hit actually returns,
    // each reduced by getValue to its first value.
    String[] fields = new String[]{
      "id",
      "name",
      "owner",
      "type",
      "cascadingVersion",
      "command",
      "tags"
    };

    SearchRequestBuilder builder = new SearchRequestBuilder( provider.get() )
      .setIndices( "current_cascading" )
      .setTypes( "app", "cascade", "flow", "step", "node" )
      .addFields( fields )
      .setQuery( QueryBuilders.queryString( query ) );

    // actionGet blocks until the search finishes, and failures from it are not caught here. With
    // no size set, Elasticsearch returns its default page of hits.
    SearchResponse response = builder.execute().actionGet();

    SearchHits hits = response.getHits();

    Iterator<SearchHit> iterator = hits.iterator();

    List<Map> items = Lists.newArrayList();

    while( iterator.hasNext() )
      {
      SearchHit hit = iterator.next();
      Map item = Maps.newHashMap();

      for( String field : hit.getFields().keySet() )
        item.put( field, hit.getFields().get( field ).getValue() );

      items.add( item );
      }

    return Response.ok( items ).build();
    }
  }
