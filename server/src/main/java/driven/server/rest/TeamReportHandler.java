/*
 * Serves a single admin-only GET at "team-report" that returns the relation client's team
 * membership count report as JSON. A RelationClient is built from the provider's client for each
 * request, and no state is kept between calls.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.RelationClient;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("team-report")
@Consumes("application/json")
@Produces("application/json")
@RequestScoped
public class TeamReportHandler {

    final RelationClient relationClient;

    @Inject
    public TeamReportHandler(ESClientProvider client) {

        this.relationClient = new RelationClient(client.get());
    }

    @GET
    @RequiresSession(SessionType.ADMIN)
    public Response getTeamMembershipCounts() {

        return Response.ok(relationClient.teamMembershipCountReport()).build();
    }
}
