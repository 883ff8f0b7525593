/*
 * Builds a rendered graph for one id. The path id and all URL query parameters form a GraphQuery,
 * the graph client fetches the result, and the D3 graph factory writes the found map into a string
 * that becomes the response body. The render type comes from the query object after the fetch. A
 * missing result gives 404, and any exception gives a logged 500.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.graph.GraphFormatFactory;
import driven.common.datamodel.graph.d3.D3GraphFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESGraphClient;
import driven.common.es.query.GraphQuery;
import driven.common.es.query.Request;
import driven.common.es.response.QueryResult;
import driven.management.meta.GraphType;
import driven.management.meta.MetaBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("graph")
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class Graph {
    static final Logger LOG = LoggerFactory.getLogger(Graph.class);

    final ESGraphClient client;
    final GraphFormatFactory graphFactory;
    /**
     * The whole query string of the request, handed to GraphQuery unchanged so it can read the
     * options it knows, such as the graph type.
     */
    final MultivaluedMap<String, String> params;

    @Inject
    public Graph(ESClientProvider client, @Context UriInfo info, D3GraphFactory graphFactory) {
        this.client = new ESGraphClient(client.get());
        this.params = info.getQueryParameters();
        this.graphFactory = graphFactory;
    }

    @GET
    @Path("/{id}")
    public Response getGraph(@PathParam("id") String id) {
        try {
            GraphQuery query = new GraphQuery(id, params);
            Request<GraphQuery> request = new Request<GraphQuery>(query);
            QueryResult<GraphQuery,MetaBase> qr = client.getGraph(request);

            // The result is keyed by the requested id; null means nothing was found for it.
            Map<String, Object> map = qr.get(id);
            if (map == null)
                return Response.status(Response.Status.NOT_FOUND).build();

            // The type is read from the query object rather than from params directly, so it is
            // whatever GraphQuery derived from the query parameters.
            return Response.ok(createGraph(map, request.getQuery().getType())).build();
        }
        catch (Exception e) {
            LOG.error("error getting graph", e);
            return Response.serverError().build();
        }
    }

    String createGraph(Map<String, Object> map, GraphType renderType) {
        // The factory writes to a stream, so its output is collected in memory and returned whole;
        // toString decodes the bytes with the platform default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream gs = new PrintStream(baos);

        graphFactory.writeGraph(map, renderType, gs);
        return baos.toString();
    }
}
