/*
 * Serves read-only JSON views under "render". Each renderer endpoint builds a RenderContext for
 * one RenderType from the session's user and teams, the visibility config and the flow
 * slice-sample threshold. The context turns the request's query parameters into a Renderer, which
 * runs against an ESScopeClient. The constructor captures those query parameters once per request
 * and rejects any request that carries "entity" or "teams". The renderer endpoints log any
 * exception and turn it into a bare 500, while the single-app and flow views give 404 when the
 * result map is empty. Two endpoints skip the renderer and use a BindingClient directly for a date
 * histogram and for per-team app counts.
 */
package driven.server.rest;

import com.google.common.collect.Maps;
import com.google.inject.servlet.RequestScoped;

import driven.DrivenException;
import driven.common.datamodel.render.RenderContext;
import driven.common.datamodel.render.RenderType;
import driven.common.datamodel.render.Renderer;
import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.server.DrivenServerProps;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.util.VisibilityConfigProvider;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "render" )
@Produces( { "application/json" } )
@RequestScoped
public class Render {

    private static final Logger LOG = LoggerFactory.getLogger( Render.class );

    // The request's query parameters, handed to every renderer. The TSV endpoint also adds a key
    // to them before rendering.
    final MultivaluedMap<String,String> params;
    final DrivenSession session;
    // Wraps the raw Elasticsearch client once per request. The histogram and team-count endpoints
    // unwrap it again through getClient.
    final ESScopeClient client;
    final VisibilityConfigProvider visibilityConfigProvider;
    final DrivenServerProps drivenServerProps;

    @Inject
    public Render( DrivenSession session, ESClientProvider client, @Context UriInfo uriInfo, VisibilityConfigProvider visibilityConfigProvider, DrivenServerProps drivenServerProps ) {
        this.session = session;
        this.client = new ESScopeClient( client.get() );
        this.params = uriInfo.getQueryParameters();
        this.visibilityConfigProvider = visibilityConfigProvider;
        //not supported
        if( params.containsKey( "entity" ) || params.containsKey( "teams" ) ) {
            throw new DrivenException( "invalid query - 'entity' and 'teams' parameters not supported" );
        }
        this.drivenServerProps = drivenServerProps;
    }

    @GET
    @Path( "/all_apps" )
    @RequiresSession( SessionType.USER )
    public Response getAllApps() {
        try {
            // The session supplies the user and teams, and the threshold comes from server
            // properties. The params decide what the renderer queries.
            RenderContext context = new RenderContext( RenderType.all_apps, session.getUser(), session.getTeams(), visibilityConfigProvider.get(), drivenServerProps.getFlowRenderSliceSampleThreshold());
            Renderer render = context.makeRenderer( params );
            Map<String, Object> result = render.execute( client );
            return Response.ok( result ).build();
        } catch( Exception exception ) {
            LOG.error("error listing entity apps", exception );
            return Response.serverError().build();
        }
    }

    @GET
    @Path( "/tsv_all_apps" )
    @RequiresSession( SessionType.USER )
    @Produces( { "text/tab-separated-values" } )
    public Response getTSVApps() {
        try {
            RenderContext context = new RenderContext( RenderType.all_apps, session.getUser(), session.getTeams(), visibilityConfigProvider.get(), drivenServerProps.getFlowRenderSliceSampleThreshold());
            // Adds an "export" key with a null value, so the renderer sees the key as present. The
            // same all_apps render then yields TSV-ready output.
            params.putSingle( "export", null );
            Renderer render = context.makeRenderer( params );
            Map<String, Object> result = render.execute( client );
            // Only the nested apps.result value becomes the body. A missing key or a value of the
            // wrong type throws inside the try and becomes a 500.
            return Response.ok((( Map ) result.get( "apps" )).get( "result" )).build();
        } catch( Exception exception ) {
            LOG.error("error listing entity apps", exception );
            return Response.serverError().build();
        }
    }

    @GET
    @Path( "/status_time" )
    @RequiresSession( SessionType.USER )
    public Response getStatusTime() {
        try {
            RenderContext context = new RenderContext( RenderType.status_time_interval, session.getUser(), session.getTeams(), visibilityConfigProvider.get(), drivenServerProps.getFlowRenderSliceSampleThreshold());
            Renderer render = context.makeRenderer( params );
            Map<String, Object> result = render.execute( client );
            return Response.ok( result ).build();
        } catch( Exception exception ) {
            LOG.error("error listing entity apps", exception );
            return Response.serverError().build();
        }
    }

    @GET
    @Path( "/app" )
    public Response getSingleApp() {
        try {
            RenderContext context = new RenderContext( RenderType.single_app, session.getUser(), session.getTeams(), visibilityConfigProvider.get(), drivenServerProps.getFlowRenderSliceSampleThreshold());
            Renderer render = context.makeRenderer( params );
            Map<String, Object> result = render.execute( client );
            // An empty map from the renderer means nothing matched the query, so the endpoint
            // returns 404 instead of an empty 200.
            if( result.isEmpty() ) {
                return notFound();
            }else{
                return Response.ok( result ).build();
            }
        } catch( Exception exception ) {
            LOG.error("error retrieving single app data", exception );
            return Response.serverError().build();
        }
    }

    @GET
    @Path( "/flow" )
    public Response getFlow() {
        try {
            RenderContext context = new RenderContext( RenderType.flow, session.getUser(), session.getTeams(), visibilityConfigProvider.get(), drivenServerProps.getFlowRenderSliceSampleThreshold());
            Renderer render = context.makeRenderer( params );
            Map<String, Object> result = render.execute( client );
            // Follows the same empty-result-to-404 rule as the single-app view.
            if( result.isEmpty() ) {
                return notFound();
            }else{
                return Response.ok( result ).build();
            }
        } catch( Exception exception ) {
            LOG.error( "error retrieving flow data", exception );
            return Response.serverError().build();
        }
    }

    // Bare 404 with no body, shared by the single-app and flow views.
    private Response notFound() {
        return Response.status( Response.Status.NOT_FOUND ).build();
    }

    @GET
    @Path( "/metadata" )
    public Response getFieldsMetadata() {
        try {
            // Uses the metadata render type. Unlike the app and flow views, an empty result still
            // returns 200.
            RenderContext context = new RenderContext( RenderType.metadata, session.getUser(), session.getTeams(), visibilityConfigProvider.get(), drivenServerProps.getFlowRenderSliceSampleThreshold());
            Renderer render = context.makeRenderer( params );
            Map<String, Object> result = render.execute( client);
            return Response.ok( result ).build();
        } catch( Exception exception ) {
            LOG.error( "error listing fields", exception );
            return Response.serverError().build();
        }
    }

    @GET
    @Path( "/histogram/{interval}" )
    @RequiresSession( SessionType.USER )
    public Response dateHistogram( @PathParam( "interval" ) String interval ) {
        // The path segment becomes the bucket size as an Elasticsearch interval expression, such
        // as "1d". This method has no try/catch, so a bad interval or a failed query propagates
        // instead of becoming a logged 500.
        DateHistogram.Interval bucketSize = new DateHistogram.Interval( interval );
        BindingClient bindingClient = new BindingClient( client.getClient() );
        DateHistogram histogram = bindingClient.dateHistogram( bucketSize );

        Map map = Maps.newHashMap();
        map.put( "interval", interval );
        // The response echoes the requested interval next to the buckets, which ESUtil converts
        // into plain maps.
        map.put( "histogram", ESUtil.dateHistogramToMap( histogram ) );

        return Response.ok( map ).build();
    }

    @GET
    @Path( "/team-app-counts" )
    @RequiresSession( SessionType.USER )
    public Response getTeamAppCounts() {
        BindingClient bindings = new BindingClient( client.getClient() );

        // The terms aggregation is converted into a plain map for JSON. As with the histogram,
        // failures are not caught here.
        StringTerms terms = bindings.teamAppCounts( null );
        return Response.ok( ESUtil.stringTermToMap( terms ) ).build();
    }
}
