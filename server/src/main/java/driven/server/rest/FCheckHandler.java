/*
 * Serves a per-slice check endpoint that answers GET on fcheck/{id} with a JSON map holding the
 * requested id. The return sits in finally, so the call answers 200 with whatever the map holds
 * even when the try block throws, and the error is only logged.
 */
package driven.server.rest;

import com.google.common.collect.Maps;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESScopeClient;
import driven.server.DrivenServerProps;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("fcheck")
@RequestScoped
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class FCheckHandler {
    private static final Logger LOG = LoggerFactory.getLogger(FCheckHandler.class);

    private final DrivenServerProps props;
    private final ESScopeClient scope;

    @Inject
    public FCheckHandler(DrivenServerProps props, ESClientProvider clientProvider) {
        this.props = props;
        // A new scope client wraps the provider's client on each request, because the handler is
        // request scoped.
        this.scope = new ESScopeClient(clientProvider.get());
    }

    @GET
    @Path("/{id}")
    public Response fcheckApp(@PathParam("id") String sliceId) {
        Map<String, Object> result = Maps.newHashMap();

        try {
            result.put("id", sliceId);
            LOG.warn("TODO: do an fcheck and populate a map");
        }
        catch (Throwable t) {
            // The id is passed as a placeholder argument and the throwable last, so SLF4J logs the
            // stack trace as well.
            LOG.error("error on fcheck for {}", sliceId, t);
        }
        finally {
            return Response.ok(result).build();
        }
    }
}
