/*
 * Creates and manages team invitations over REST for signed-in users. To invite, it looks up the
 * team and the invitee by email or user name, may provision a new user for an unknown email,
 * stores an Invitation and tries to email it; the reply reports the outcome in status, code and
 * message fields inside a 200 body rather than in the HTTP status. Accepting or declining updates
 * the invitation, and an accept also adds the user to the team, both in the store and in the
 * current session. Resend and delete work on a stored invitation by id. denormalized builds the
 * reply view of user name, team, team keys and invitation that invite and accept both return.
 */
package driven.server.rest;

import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.entity.UserValidator;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Invitation;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.util.ProvisionType;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.smtp.SMTPService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and manages invitations to teams
 */
@Path("invitation")
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class InvitationHandler {
    static final Logger LOG = LoggerFactory.getLogger(InvitationHandler.class);

    final EntityManager manager;
    final SMTPService smtpService;
    // Session of the calling user; the endpoints other than get(id) read the acting user from it
    // and so depend on the session the RequiresSession annotations demand.
    final DrivenSession session;

    @Inject
    public InvitationHandler(ESClientProvider client, DrivenSession session, @Context SMTPService smtpService) {
        this.session = session;
        this.manager = new EntityManager(client.get());
        this.smtpService = smtpService;
    }

    @POST
    @RequiresSession(SessionType.USER)
    public Response inviteToTeam(Map<String,String> params) {
        try {
            // teamId names the team; name may be an email address or a user name, told apart by
            // its format below.
            String id = params.get("teamId");
            String name = params.get("name");

            Team team = manager.getTeam(id);
            boolean isEmail = UserValidator.isValidEmailFormat(name);

            // Only admins or the team's leader may invite, and this check runs before the invitee
            // is looked up.
            if (!session.getUser().getIsAdmin() && !team.isLeader(session.getUser()))
                return Response.status(Response.Status.UNAUTHORIZED).build();

            User user = (isEmail ? manager.userForEmail(name) : manager.userForName(name));

            Map response = new HashMap();
            // For an unknown invitee, a user name ends here, but an email address gets a
            // provisioned account and then continues down the normal invitation path.
            if (user.isEmpty()) {
                if (!isEmail) {
                    String message = String.format("'%s' does not exist in system. If an email address is entered, an account can be automatically created for this user.", name);
                    LOG.error(message);
                    // The 404 is reported inside a 200 response body, so clients must read the
                    // status field, not the HTTP code.
                    response.put("status", Response.Status.NOT_FOUND.getStatusCode());
                    response.put("code", Response.Status.NOT_FOUND);
                    // Only admins see the detailed message naming the missing user; everyone else
                    // gets a generic text.
                    response.put("message", session.getUser().getIsAdmin() ? String.format(message) : "Invitation failed");
                    return Response.ok(response).build();
                } else {
                    LOG.info("invitation to non-user email {}, provisioning user first", name);
                    user = Provision.provision(manager, smtpService, name, ProvisionType.io);
                };
            } else if (manager.isMember(user, team)) {
                String message = String.format("%s is already a member of %s, no invitation necessary", user.getName(), team.getName());
                LOG.info(message);
                response.put("status", Response.Status.NO_CONTENT.getStatusCode());
                response.put("code", Response.Status.NO_CONTENT);
                response.put("message", message);
                return Response.ok(response).build();
            }

            // The invitation is stored before the email is attempted, so it exists even when no
            // mail is sent.
            Invitation invite = Invitation.create(user, session.getUser(), team);
            manager.create(invite);

            // A true result gives CREATED in the body; false is read as mail being disabled and
            // gives ACCEPTED, and the stored invitation can then be sent again through the resend
            // endpoint.
            if (smtpService.notifyExtantUserTeamInvitation(user, session.getUser(), team)) {
                response.put("status", Response.Status.CREATED.getStatusCode());
                response.put("code", Response.Status.CREATED);
                response.put("message", "Invitation sent");
            }
            else {
                response.put("status", Response.Status.ACCEPTED.getStatusCode());
                response.put("code", Response.Status.ACCEPTED);
                response.put("message", "Invitation created, but email not sent because SMTP services are not enabled. Contact your admin to enable SMTP services, and then you will need to resend this invitation.");
            }
            response.put("result", denormalized(user, team, invite));
            return Response.ok(response).build();
        } catch (Exception e) {
            LOG.error("error creating invitation", e);
            return Response.serverError().build();
        }
    }

    // Returns the view used by both the invite and the accept replies; getKeys can throw
    // IOException, which reaches the callers' catch blocks.
    Map denormalized(User user, Team team, Invitation invite) throws IOException {
        Map map = new HashMap();
        map.put("name", user.getName());
        map.put("team", team);
        map.put("keys", manager.getKeys(team));
        map.put("invitation", invite);

        return map;
    }

    @GET
    @Path("/{id}")
    @RequiresSession(SessionType.ADMIN)
    public Response get(@PathParam("id") String id) {
        try {
            return Response.ok(manager.getInvitation(id)).build();
        } catch (Exception e) {
            LOG.error("error creating invitation", e);
            return Response.serverError().build();
        }
    }

    @GET
    @RequiresSession(SessionType.USER)
    public Response get() {
        try {
            return Response.ok(manager.getInvitations(session.getUser())).build();
        } catch (Exception e) {
            LOG.error("error creating invitation", e);
            return Response.serverError().build();
        }
    }

    @PUT
    @RequiresSession(SessionType.USER)
    public Response acceptInvitation(Map<String,String> params) {
        String id = params.get("id");
        // Only a present accept value that Boolean.valueOf reads as true (e.g. "true" or "TRUE")
        // accepts; a missing key or any other value counts as a decline.
        boolean accept = params.containsKey("accept") && Boolean.valueOf(params.get("accept"));

        try {
            User user = session.getUser();

            Invitation invite = manager.getInvitation(id);
            // An invitation that fails check for the current user is answered like a missing one,
            // with 404.
            if (invite.isEmpty() || !invite.check(user)) {
                LOG.error("invitation {} does not exist", id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            Team team = manager.getTeam(invite.getTeamId());
            // A valid invitation that points at a missing team is treated as a server fault, hence
            // 500 instead of 404.
            if (team.isEmpty()) {
                LOG.error("team id {} does not exist", invite.getTeamId());
                return Response.serverError().build();
            }

            if (accept) {
                // The invitation is marked accepted, then the user is added to the team in the
                // store, then the team is added to the session, so the current session sees the
                // membership without signing in again.
                invite = manager.accept(invite);
                manager.addUser(user, team);
                session.addTeam(team);
                LOG.info("user {} accepted invitation to team {}", user.getName(), invite.getTeamId());
            }
            else {
                invite = manager.decline(invite);
                LOG.info("user {} declined invitation to team {}", user.getName(), invite.getTeamId());
            }
            return Response.ok(denormalized(user, team, invite)).build();
        } catch (Exception e) {
            LOG.warn("error accepting invitation [{}]", id, e);
            LOG.warn("exception",e);
            return Response.serverError().build();
        }
    }

    @PUT
    @Path("/{id}/resend")
    @RequiresSession(SessionType.USER)
    public Response resendInvitation(@PathParam("id") String id) {
        try {
            Invitation invite = manager.getInvitation(id);
            if (invite.isEmpty()) {
                LOG.warn("invitation {} not found", id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // Resend needs the invitation, its user and its team all to exist; a missing one gives
            // 404.
            User user = manager.getUser(invite.getUserId());
            if (user.isEmpty()) {
                LOG.warn("invited user id {} does not exist", invite.getUserId());
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            Team team = manager.getTeam(invite.getTeamId());
            if (team.isEmpty()) {
                LOG.warn("team id {} for invite {} does not exist", invite.getTeamId(), id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The boolean result is not checked here, so the caller gets 200 whether or not the
            // email went out.
            smtpService.notifyExtantUserTeamInvitation(user, session.getUser(), team);
            LOG.info("resent invitation for user {} to join team {} ", user.getName(), team.getName());
        } catch (Exception e) {
            LOG.error("error resending invitation {}", id);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }

    @DELETE
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response delete(@PathParam("id") String id) {
        try {
            Invitation invite = manager.getInvitation(id);
            if (invite.isEmpty()) {
                return Response.noContent().build();
            }
            // Admins and the invitation's creator may delete it; a null creator id leaves only
            // admins.
            boolean isAllowed = session.getUser().getIsAdmin() || (invite.getCreatorId() != null && session.getUser().getId().equals(invite.getCreatorId()));
            // A caller who is not allowed gets the same 204 as a successful delete, and nothing is
            // removed; a missing invitation also gives 204.
            if (isAllowed) {
                manager.deleteInvitation(id);
                LOG.info("deleted invitation {}", id);
            }
        } catch (Exception e) {
            LOG.warn("exception", e);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

}
