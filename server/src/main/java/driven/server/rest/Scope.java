/*
 * Serves read-only JSON views of a hierarchy of process types (app, flow, step, slice), plus an
 * admin action that marks apps as stopped. The request's query parameters are captured once in the
 * constructor. They serve both as the default ScopeQueryParameters for the /query route and as
 * input to the ScopeResponseBuilder that shapes the responses. Single-item routes go through
 * forId, and child listings go through forParent, which moves from a child type to its parent
 * type. Ids are checked with ScopeUtil.validId first, and an invalid or unmatched id answers 404.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESCascadingClient;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryFactory;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.ScopeUtil;
import driven.management.meta.ProcessType;
import driven.server.DrivenSession;
import driven.server.rest.response.ScopeResponseBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "scope" )
@Produces( MediaType.APPLICATION_JSON )
@RequestScoped
public class Scope
  {
  static final Logger LOG = LoggerFactory.getLogger( Scope.class );
  final ESScopeClient client;
  final ESCascadingClient esCascadingClient;
  final ScopeQueryParameters scopeQueryParameters;
  final ScopeResponseBuilder scopeResponseBuilder;
  final DrivenSession session;

  /**
   * Reads the query parameters at construction, so an instance only fits the single request it is
   * scoped to.
   */
  @Inject
  public Scope( ESClientProvider client, @Context UriInfo uriInfo, DrivenSession session )
    {
    this.client = new ESScopeClient( client.get() );
    this.esCascadingClient = new ESCascadingClient( client.get() );

    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();

    this.scopeQueryParameters = new ScopeQueryParameters( queryParameters );
    this.scopeResponseBuilder = new ScopeResponseBuilder( queryParameters );
    this.session = session;
    }

  /**
   * Builds the constraint from the type and the id through ScopeQueryFactory. An invalid id, a
   * null type or an empty result each give 404, and a match is rendered as a single object rather
   * than a list.
   */
  public Response forId( ProcessType type, String id )
    {
    if( !ScopeUtil.validId( id ) )
      return notFound();

    if( type == null )
      return notFound();

    ScopeQueryParameters constraint = ScopeQueryFactory.getQuery( type, id );

    QueryResult result = client.findAllInstances( constraint );

    if( result.isNoResults() )
      {
      LOG.warn( "no records for id: {} type: {}", id, type );

      return notFound();
      }

    return scopeResponseBuilder.buildObjectResponse( result );
    }

  /**
   * childType must be non-null, because its parent type is read before any check. Children are
   * matched by parent id, and an empty list still answers 200 when the parent itself exists.
   */
  public Response forParent( ProcessType childType, String parentId )
    {
    ProcessType parentType = childType.getParent();

    if( !ScopeUtil.validId( parentId ) )
      {
      LOG.warn( "invalid parentId: {} child type: {}, parent type: {}", new Object[]{parentId, childType, parentType} );

      return notFound();
      }

    ScopeQueryParameters queryWithParentIDs = new ScopeQueryParameters( childType, Collections.EMPTY_LIST, Arrays.asList( new String[]{parentId} ) );

    QueryResult result = client.findAllInstances( queryWithParentIDs );

    if( result.isNoResults() )
      {
      // make sure the parent exists, as we may have no data, and then a 404 would be misleading

      ScopeQueryParameters parent = new ScopeQueryParameters( parentType, Arrays.asList( new String[]{parentId} ) );

      // Existence is all that is needed here, so the parent lookup asks for ids only.
      parent.setIDOnly( true );

      if( client.findAllInstances( parent ).size() == 0 )
        {
        LOG.warn( "no parent or no data for : {} child type: {}, parent type: {}", new Object[]{parentId, childType, parentType} );

        return notFound();
        }
      }

    return scopeResponseBuilder.buildListResponse( result );
    }

  /**
   * Catches Throwable rather than Exception, so errors as well as exceptions become a 500.
   */
  private Response forQuery()
    {
    try
      {
      QueryResult result = client.findAllInstances( scopeQueryParameters );

      return scopeResponseBuilder.buildListResponse( result );
      }
    catch( Throwable exception )
      {
      LOG.error( "error for scope query", exception );

      return Response.serverError().build();
      }
    }

  @GET
  @Path( "/app/{id}" )
  public Response getApp( @PathParam( "id" ) String id )
    {
    try
      {
      return forId( ProcessType.app, id );
      }
    catch( Exception exception )
      {
      LOG.error( "error getting scope", exception );

      return Response.serverError().build();
      }
    }

  @GET
  @Path( "/app/{appId}/flows" )
  public Response getFlows( @PathParam( "appId" ) String appId )
    {
    try
      {
      return forParent( ProcessType.flow, appId );
      }
    catch( Exception exception )
      {
      LOG.error( "error getting scope", exception );

      return Response.serverError().build();
      }
    }

  @GET
  @Path( "/flow/{id}" )
  public Response getFlow( @PathParam( "id" ) String id )
    {
    try
      {
      return forId( ProcessType.flow, id );
      }
    catch( Exception exception )
      {
      LOG.error( "error getting scope", exception );

      return Response.serverError().build();
      }
    }

  @GET
  @Path( "/flow/{flowId}/steps" )
  public Response getSteps( @PathParam( "flowId" ) String flowId )
    {
    try
      {
      return forParent( ProcessType.step, flowId );
      }
    catch( Exception exception )
      {
      LOG.error( "error getting scope", exception );

      return Response.serverError().build();
      }
    }

  /**
   * Unlike the other routes, this one does not catch exceptions locally.
   */
  @GET
  @Path( "/step/{id}" )
  public Response getStep( @PathParam( "id" ) String id )
    {
    return forId( ProcessType.step, id );
    }

  @GET
  @Path( "/step/{stepId}/slices" )
  public Response getSlices( @PathParam( "stepId" ) String stepId )
    {
    try
      {
      return forParent( ProcessType.slice, stepId );
      }
    catch( Exception exception )
      {
      LOG.error( "error getting scope", exception );

      return Response.serverError().build();
      }
    }

  @GET
  @Path( "/slice/{id}" )
  public Response getSlice( @PathParam( "id" ) String id )
    {
    try
      {
      return forId( ProcessType.slice, id );
      }
    catch( Exception exception )
      {
      LOG.error( "error getting scope", exception );

      return Response.serverError().build();
      }
    }

  /**
   * The query must name a type, and app is refused, answering 400. Every id and every parent id
   * must pass validId, and one invalid value among several is enough to answer 404 for the whole
   * request.
   */
  @GET
  @Path( "/query" )
  public Response getQuery()
    {
    try
      {
      if( scopeQueryParameters.getType() == null || scopeQueryParameters.getType() == ProcessType.app )
        {
        LOG.warn( "request for scope without type not allowed." );

        return Response.status( Response.Status.BAD_REQUEST ).build();
        }

      if( !scopeQueryParameters.getIDs().isEmpty() )
        {
        for( String id : scopeQueryParameters.getIDs() )
          {
          if( !ScopeUtil.validId( id ) )
            {
            LOG.warn( "request for partial ID '{}' not allowed", id );

            return notFound();
            }
          }
        }

      if( !scopeQueryParameters.getScopeParentIDs().isEmpty() )
        {
        for( String id : scopeQueryParameters.getScopeParentIDs() )
          {
          if( !ScopeUtil.validId( id ) )
            {
            LOG.warn( "request for partial ID '{}' not allowed", id );

            return notFound();
            }
          }
        }

      return forQuery();
      }
    catch( Exception exception )
      {
      LOG.error( "error getting scope", exception );

      return Response.serverError().build();
      }
    }

  /**
   * Admin-only: a blank appId, no session user or a non-admin user answers 403. Otherwise appId is
   * split on commas, and each id is marked stopped along with the caller's id. Success answers 200
   * with no body.
   */
  @POST
  @Path( "/stopApp/" )
  public Response stopApp( Map<String, String> dataLoadMap )
    {
    try
      {
      String appIds = dataLoadMap.get( "appId" );
      if( StringUtils.isBlank( appIds ) || session.getUser() == null || !session.getUser().getIsAdmin() )
        return Response.status( Response.Status.FORBIDDEN ).build();

      String[] ids = appIds.split( "," );
      client.markAppsAsStopped( ids, session.getUser().getId() );
      }
    catch( Exception exception )
      {
      LOG.error( "error marking app(s) as Stopped", exception );
      return Response.serverError().build();
      }
    return Response.ok().build();
    }

  private Response notFound()
    {
    return Response.status( Response.Status.NOT_FOUND ).build();
    }
  }
