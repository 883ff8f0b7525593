/*
 * Exposes JSON REST endpoints under savedSearch that let the signed-in user create, read, list,
 * update, copy and delete stored searches. Each search is persisted through an EntityManager built
 * from the injected search client. Handlers that work on an existing search check ownership first.
 * A read compares the caller's id with the creator's id directly, and a delete asks the manager
 * about all the given ids at once. An update, a view-type change or a copy also admits
 * administrators. Incoming search parameters pass through extractQueryParams, so only a fixed
 * whitelist of keys is stored, and exceptions thrown inside a handler's try block are logged and
 * answered with a 500.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.SavedSearch;
import driven.management.entity.User;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request scoped, so each HTTP request gets its own instance bound to that request's session.
 */
@Path( "savedSearch" )
@Consumes( MediaType.APPLICATION_JSON )
@Produces( MediaType.APPLICATION_JSON )
@RequestScoped
public class SavedSearchHandler
  {
  static final Logger LOG = LoggerFactory.getLogger( SavedSearchHandler.class );

  final EntityManager manager;
  final DrivenSession session;

  @Inject
  public SavedSearchHandler( ESClientProvider client, DrivenSession session )
    {
    this.session = session;
    // A fresh EntityManager wraps the client on every construction, which because of the request
    // scope means one per request.
    this.manager = new EntityManager( client.get() );
    }

  /**
   * Only name is required; a missing viewType is passed on as null. searchParams are filtered to
   * the whitelist, and viewParams, when present, are copied as they are. The response is 201 with
   * the new id as Location and the stored search as its body. A non-string name or a non-map
   * parameter field fails its cast and yields a 500.
   */
  @POST
  @RequiresSession( SessionType.USER )
  public Response createSearch( Map<String, Object> params )
    {
    try
      {
      if( !params.containsKey( "name" ) )
        return Response.status( Response.Status.BAD_REQUEST ).build();

      String name = (String) params.get( "name" );
      String viewType = (String) params.get( "viewType" );
      SavedSearch search = SavedSearch.newSearch( name, session.getUser().getId(), viewType );
      // the query params are to be persisted as search params
      search.getSearchParams().putAll( extractQueryParams( (Map<String, Object>) params.get( "searchParams" ) ) );

      if( params.get( "viewParams" ) != null )
        search.getViewParams().putAll( (Map) params.get( "viewParams" ) );

      manager.create( search );

      LOG.info( "created saved search {} [{}]", search.getName(), search.getId() );

      // The id becomes a relative URI for the Location header.
      URI uri = new URI( search.getId() );
      return Response.created( uri ).entity( search ).build();
      }
    catch( Exception e )
      {
      LOG.error( "error creating saved search", e );
      return Response.serverError().build();
      }
    }

  /**
   * Whitelist of search-parameter keys that may be persisted; every other key in a client's
   * searchParams is dropped. It is read by both create and update.
   */
  private Set<String> queryParamNames = new HashSet<String>( Arrays.asList( new String[]{
    "from",
    "resultCount",
    "name",
    "id",
    "tags",
    "owner",
    "processID",
    "statement",
    "filename",
    "command",
    "since",
    "sort",
    "status",
    "team",
    "text-search",
    "till"
  } ) );

  /**
   * Builds a new map holding only the whitelisted entries, so the input map is left untouched, and
   * a null input gives an empty map. Example: {status: running, foo: 1} becomes {status: running}.
   */
  private Map<String, Object> extractQueryParams( Map<String, Object> params )
    {
    Map<String, Object> result = new HashMap<>();
    if( params != null )
      {
      // remove any unincluded parameter
      for( String key : params.keySet() )
        {
        if (queryParamNames.contains (key))
          result.put( key, params.get( key ) );
        }
      }
    return result;
    }

  /**
   * Answers 404 when the manager reports the search empty, and 403 when the caller is not its
   * creator; admins get no exception on this route.
   */
  @GET
  @Path( "/{id}" )
  @RequiresSession( SessionType.USER )
  public Response getSavedSearch( @PathParam( "id" ) String id )
    {
    try
      {
      User user = session.getUser();

      SavedSearch savedSearch = manager.getSavedSearch( id );

      if( savedSearch.isEmpty() )
        return Response.status( Response.Status.NOT_FOUND ).build();

      if( !user.getId().equals( savedSearch.getCreatedById() ) )
        return Response.status( Response.Status.FORBIDDEN ).build();

      return Response.ok( savedSearch ).build();
      }
    catch( Exception e )
      {
      LOG.error( "error getting saved search", e );
      return Response.serverError().build();
      }
    }

  /**
   * The path id may be a comma-separated list: "a,b,c" becomes three ids. Access is checked for
   * the whole list before anything is deleted, so one id the caller may not delete rejects the
   * entire request with 403. Success answers 204 with no body.
   */
  @DELETE
  @Path( "/{id}" )
  @RequiresSession( SessionType.USER )
  public Response deleteSavedSearch( @PathParam( "id" ) String id )
    {
    if( id == null )
      return Response.noContent().build();

    try
      {
      String[] ids = id.split( "," );

      User user = session.getUser();

      if (!manager.hasSavedSearchAccess( Arrays.asList( ids ), user.getId() ))
        {
        LOG.error( "only owner may DELETE a saved search" );
        return Response.status( Response.Status.FORBIDDEN ).build();
        }

      LOG.info( "deleting saved search with ids {}", id );

      manager.deleteSavedSearches( ids );
      }
    catch( Exception exception )
      {
      LOG.error( "error deleting saved search with id(s) {}", id, exception );

      return Response.serverError().build();
      }

    return Response.noContent().build();
    }

  /**
   * Lists the caller's own searches. Missing from and count query parameters arrive as 0, so an
   * absent count becomes 10000.
   */
  @GET
  @RequiresSession( SessionType.USER )
  public Response getSavedSearches(
    @QueryParam( "sort" ) String sortBy,
    @QueryParam( "from" ) int from,
    @QueryParam( "count" ) int count )
    {
    try
      {
      // change 0 count to max possible
      count = ( count == 0 ) ? 10000 : count;

      List<SavedSearch> result = loadSavedSearches( session.getUser().getId(), sortBy, from, count );

      return Response.ok( result ).build();
      }
    catch( Exception exception )
      {
      LOG.error( "error getting user {} saved searches", session.getUser().getName(), exception );

      return Response.serverError().build();
      }
    }

  /**
   * sort may start with a direction prefix: '>' means ascending, while '<' or no prefix means
   * descending. Example: ">name" sorts by name ascending; "<" alone clears the field but stays
   * descending, and a blank value clears it as well.
   */
  private List<SavedSearch> loadSavedSearches( String userID, String sortBy, int from, int count ) throws IOException
    {
    boolean ascending = false;

    if( StringUtils.isNotBlank( sortBy ) )
      {
      if( sortBy.charAt( 0 ) == '<' || sortBy.charAt( 0 ) == '>' )
        {
        ascending = sortBy.charAt( 0 ) == '>';
        sortBy = sortBy.length() == 1 ? null : sortBy.substring( 1 );
        }
      }
    else
      {
      sortBy = null;
      }

    List<SavedSearch> sSearches = manager.getSavedSearches( userID, sortBy, ascending, from, count );

    // With no sort field, the page the manager returned is re-sorted in memory by last-modified
    // time, falling back to creation time. It is newest first unless '>' was given, and only the
    // page already cut by from and count is ordered this way.
    if( sortBy == null )
      {
      Collections.sort( sSearches, new Comparator<SavedSearch>()
      {
      @Override
      public int compare( SavedSearch savedSearch, SavedSearch savedSearch2 )
        {
        Date ss1 = ( savedSearch.getLastModified() != null ) ? savedSearch.getLastModified() : savedSearch.getCreated();
        Date ss2 = ( savedSearch2.getLastModified() != null ) ? savedSearch2.getLastModified() : savedSearch2.getCreated();

        // Relies on each search having a creation date whenever it lacks a last-modified date.
        return ss1.compareTo( ss2 );
        }
      } );

      if( !ascending )
        Collections.reverse( sSearches );
      }
    return sSearches;
    }

  /**
   * Replaces the name, the filtered searchParams, the viewType and the viewParams, recording the
   * caller's id with the change. viewType and viewParams are passed as received, so either may be
   * null.
   */
  @PUT
  @Path( "/{id}" )
  @RequiresSession( SessionType.USER )
  public Response update( @PathParam( "id" ) String id, Map<String, Object> params )
    {
    try
      {
      SavedSearch orig = manager.getSavedSearch( id );

      String name = (String) params.get( "name" );
      String viewType = (String) params.get( "viewType" );

      // The name check runs before the permission check, so a blank name answers 400 even to
      // someone who may not edit the search.
      if( StringUtils.isBlank( (String) params.get( "name" ) ) )
        return Response.status( Response.Status.BAD_REQUEST ).build();

      if( ( !orig.getCreatedById().equals( session.getUser().getId() ) ) && !( Boolean.TRUE.equals( session.getUser().getIsAdmin() ) ) )
        return Response.status( Response.Status.FORBIDDEN ).build();

      SavedSearch upd = manager.updateSavedSearch( id, name, extractQueryParams( (Map<String, Object>) params.get( "searchParams" ) ), viewType, session.getUser().getId(), (Map) params.get( "viewParams" ) );

      return Response.ok( upd ).build();
      }
    catch( Exception exception )
      {
      LOG.warn( "exception", exception );
      return Response.serverError().build();
      }
    }

  /**
   * Changes only the view type: the name, search params and view params are sent back from the
   * stored copy so they stay as they were.
   */
  @PUT
  @Path( "/{id}/viewType" )
  @RequiresSession( SessionType.USER )
  public Response updateViewType( @PathParam( "id" ) String id, Map<String, Object> params )
    {
    try
      {
      final String viewType = (String) params.get( "viewType" );

      SavedSearch orig = manager.getSavedSearch( id );

      if( ( !orig.getCreatedById().equals( session.getUser().getId() ) ) && !( Boolean.TRUE.equals( session.getUser().getIsAdmin() ) ) )
        return Response.status( Response.Status.FORBIDDEN ).build();

      SavedSearch upd = manager.updateSavedSearch( id, orig.getName(), orig.getSearchParams(), viewType, session.getUser().getId(), orig.getViewParams() );

      return Response.ok( upd ).build();
      }
    catch( Exception exception )
      {
      LOG.warn( "exception", exception );
      return Response.serverError().build();
      }
    }

  /**
   * Creates a new search owned by the caller, with " - copy" appended to the name and both
   * parameter maps copied. An admin copying another user's search becomes the owner of the copy.
   * Success answers 200 rather than 201.
   */
  @POST
  @Path( "/copy/{id}" )
  @RequiresSession( SessionType.USER )
  public Response copySearch( @PathParam( "id" ) String id )
    {
    try
      {
      SavedSearch orig = manager.getSavedSearch( id );
      if( SavedSearch.EMPTY.equals( orig ) )
        return Response.status( Response.Status.NOT_FOUND ).build();

      if( ( !orig.getCreatedById().equals( session.getUser().getId() ) ) && !( Boolean.TRUE.equals( session.getUser().getIsAdmin() ) ) )
        return Response.status( Response.Status.FORBIDDEN ).build();

      SavedSearch copySearch = SavedSearch.newSearch( orig.getName() + " - copy", session.getUser().getId(), orig.getViewType() );
      copySearch.getSearchParams().putAll( orig.getSearchParams() );
      copySearch.getViewParams().putAll( orig.getViewParams() );
      manager.create( copySearch );

      LOG.info( "created saved search {} [{}]", copySearch.getName(), copySearch.getId() );

      return Response.ok( copySearch ).build();
      }
    catch( Exception e )
      {
      LOG.error( "error creating saved search", e );
      return Response.serverError().build();
      }
    }
  }
