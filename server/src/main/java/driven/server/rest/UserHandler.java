/*
 * Serves the REST resource "user": listing, reading, creating, updating and deleting user
 * accounts, logging in and out, changing and resetting passwords, listing invitations, and date
 * histograms of creation and last login. Each request gets a fresh handler that holds the
 * request's DrivenSession, a UserClient and an EntityManager built from the injected provider, the
 * SMTP service and the server properties. Login puts the user and their teams into the session,
 * and later calls read session.getUser() to decide what the caller may do. User entities sent back
 * go through UserUtil.publicView, and most IOExceptions are logged and turned into a 500.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.entity.UserUtil;
import driven.common.datamodel.entity.UserValidator;
import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.client.entity.UserClient;
import driven.management.entity.Invitation;
import driven.management.entity.Team;
import driven.management.entity.Ticket;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;
import driven.server.DrivenServerProps;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.smtp.SMTPService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("user")
@Consumes({"application/json"})
@Produces({"application/json"})
@RequestScoped
public class UserHandler {
  final static Logger LOG = LoggerFactory.getLogger(UserHandler.class);

  // The per-request session: login fills it, logout invalidates it, and the update endpoints
  // refresh its user after a change.
  final DrivenSession session;
  final UserClient client;
  final EntityManager manager;
  final SMTPService smtpService;

  final DrivenServerProps props;

  // Built once per handler instance and returned by both login endpoints for every credential
  // failure.
  final Response UNAUTHORIZED = Response.status(Response.Status.UNAUTHORIZED).build();

  @Inject
  public UserHandler(ESClientProvider clientProvider, DrivenServerProps props, DrivenSession session, SMTPService smtpService) {
    this.props = props;
    this.session = session;
    client = new UserClient(clientProvider.get());
    manager = new EntityManager(clientProvider.get());
    this.smtpService = smtpService;
  }

  @GET
  @RequiresSession (SessionType.ADMIN)
  public Response getAll() {
    try {

      return Response.ok(UserUtil.publicView(client.list())).build();
    } catch (IOException exception) {
      LOG.error("error listing users", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/{id}/teams")
  @RequiresSession (SessionType.ADMIN)
  public Response getTeamsForUser(@PathParam("id") String id) {
    // An unknown id is detected through isEmpty() on the returned user, not through null, and
    // gives a 404.
    try {
      User user = manager.getUser(id);
      if (!user.isEmpty()) {
        return Response.ok(manager.getTeams(user)).build();
      }
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch (IOException e) {
      LOG.error("error getting teams for user id {}", id, e);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/session")
  public Response getSessionUser() {
    // Has no session annotation, so an anonymous caller gets 204 with no body rather than an
    // error; the session user is dereferenced directly, so the session must never hand back null
    // here.
    User user = session.getUser();
    if (user.isEmpty()) {
      return Response.status(Response.Status.NO_CONTENT).build();
    }
    return Response.ok(UserUtil.publicView(user)).build();
  }

  @POST
  @RequiresSession (SessionType.ADMIN)
  public Response createUser(Map<String,String> params) {
    // Rewrites the request map before delegating: if the caller is missing or not an admin, an
    // "isAdmin":"true" in the body is replaced by "false".
    User sessionUser = session.getUser();
    if (sessionUser == null || !sessionUser.getIsAdmin()) {
      // an invalid session user or a non-admin one won't get to create an admin user
      params.put("isAdmin", "false");
    }
    return create(params);
  }

  // Shared creation path; keys are removed from the map as they are read, and entries other than
  // these five are ignored.
  private Response create(Map<String,String> params) {
    String username = params.remove("name");
    String email = params.remove("email");
    String isAdminStr = params.remove("isAdmin");
    // Boolean.valueOf is true only for "true" in any case, so a missing flag or a value such as
    // "yes" yields a non-admin user.
    Boolean isAdmin = Boolean.valueOf(isAdminStr);
    String password = params.remove("password");
    String teamId = params.remove("teamId");
    // The password is checked before the name, so a request missing both reports only the
    // password; blank values count as missing after trimming.
    if (password == null || password.trim().length() == 0) {
      return Response.status(Response.Status.BAD_REQUEST).entity("password for user not supplied").build();
    }

    if (username == null || username.trim().length() == 0) {
      return Response.status(Response.Status.BAD_REQUEST).entity("no username supplied").build();
    }

    if (manager.usernameExists(username)) {
      return Response.status(Response.Status.BAD_REQUEST).entity(String.format("a user with name '%s' already exists", username)).build();
    }

    // Every new account is flagged to change its password on first login; the email is stored as
    // given and may be null.
    User user = UserBuilder.builder().withName(username).withPassword(password).mustChangePassword(true).withEmail(email).isAdmin(isAdmin).markModified().markCreated().build();

    try {
      // Persisting returns the stored user, whose id is then used for the Location URI.
      user = manager.create(user);
      LOG.info("created user {} ", user.getName());

      // An unknown teamId is skipped silently: the user is still created and the response is still
      // 201.
      if (teamId != null) {
        Team team = manager.getTeam(teamId);
        if (!team.isEmpty()) {
          manager.addUser(user, team);
          LOG.info("added user {} to team {} [{}]", user.getName(), team.getName(), team.getId());
        }
      }

      // Relative Location value, e.g. "user/abc123" for a user with id abc123.
      URI uri = new URI("user/" + user.getId());
      return Response.created(uri).entity(UserUtil.publicView(user)).build();
    } catch (IOException exception) {
      LOG.error("error creating user", exception);
      return Response.serverError().build();
    } catch (URISyntaxException exception) {
      LOG.error("error creating user", exception);
      return Response.serverError().build();
    }
  }

  @POST
  @Path("/login")
  public Response login(Map<String, String> params, @Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Both fields are required; a null for either gives 401 before any lookup.
    String username = params.get("name");
    String password = params.get("password");

    if (username == null || password == null) {
      return UNAUTHORIZED;
    }

    User user = client.named(username);
    if (user.isEmpty()) {
      return UNAUTHORIZED;
    }

    // A wrong password invalidates the current session, while an unknown name only returns 401 and
    // leaves the session in place.
    if (!UserValidator.validatePassword(user, password)) {
      session.invalidate();
      return UNAUTHORIZED;
    }

    // Stamps the last-login time; a failure to save it is only logged and the login still
    // succeeds.
    user = UserBuilder.builder().fromTemplate(user).markLastLogin().build();
    try {
      client.update(user);
    } catch (IOException exception) {
      LOG.warn("could not update last login date for user", exception);
    }
    session.setUser(user);
    // The session timeout comes from the server properties, so each login resets the idle limit to
    // that value.
    session.setMaxInactiveInterval(props.getHttpSessionIntervalSeconds());

    // the servlet API returns null when the request carries no cookies
    if (props.hasCookieDomain() && request.getCookies() != null) {
      // Sends back the request cookie whose name matches the configured session cookie, with the
      // configured domain set on it.
      for (Cookie cookie : request.getCookies()) {
        if (cookie.getName().equals(props.getHttpCookieName())) {
          cookie.setDomain(props.getHttpCookieDomain());
          response.addCookie(cookie);
        }
      }
    }
    LOG.info("login for user {}, session {}, timeout {}", user.getName(), session.getId(), props.getHttpSessionIntervalSeconds());

    // Team lookup runs after the session is set up; an empty list leaves the session's teams
    // unchanged, and a lookup failure is logged without failing the login.
    try {
      List<Team> teams = manager.getTeams(user);
      if (teams.size() > 0) {
        session.setTeams(teams);
      } else {
        LOG.warn("user {} has no teams", user.getName());
      }
    } catch (IOException exception) {
      LOG.warn("error getting team for user {}", user.getName());
    }

    return Response.ok(UserUtil.publicView(user)).build();
  }

  @POST
  @Path("/external-login")
  public Response externalLogin(Map<String, String> params, @Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Runs the same credential checks, last-login stamp and cookie rewrite as login, but never
    // stores the user, timeout or teams in the session.
    String username = params.get("name");
    String password = params.get("password");

    if (username == null || password == null) {
      return UNAUTHORIZED;
    }

    User user = client.named(username);
    if (user.isEmpty()) {
      return UNAUTHORIZED;
    }

    if (!UserValidator.validatePassword(user, password)) {
      session.invalidate();
      return UNAUTHORIZED;
    }

    user = UserBuilder.builder().fromTemplate(user).markLastLogin().build();
    try {
      client.update(user);
    } catch (IOException exception) {
      LOG.warn("could not update last login date for user", exception);
    }

    if (props.hasCookieDomain() && request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if (cookie.getName().equals(props.getHttpCookieName())) {
          cookie.setDomain(props.getHttpCookieDomain());
          response.addCookie(cookie);
        }
      }
    }
    LOG.info("external login for user {}", user.getName());
    return Response.ok(UserUtil.publicView(user)).build();
  }

  @POST
  @Path("/logout")
  public Response logout() {
    // Logs only when a non-empty user is present; the session is invalidated and 204 returned even
    // without one.
    User sessionUser = session.getUser();
    if (sessionUser != null && !sessionUser.isEmpty()) {
      LOG.info("user {} logout", sessionUser.getName());
    }

    session.invalidate();
    return Response.noContent().build();
  }

  @PUT
  @Path("/regenerate-password/{id}")
  @RequiresSession (SessionType.ADMIN)
  public Response regeneratePassword(@PathParam("id") String id) {
    // Delegates to the private overload, which emails the new password and saves it; any
    // exception, not only IOException, ends in a 500.
    try {
      User stored = client.get(id);
      User modified = regeneratePassword(stored);
      return Response.ok(UserUtil.publicView(modified)).build();
    } catch (Exception exception) {
      LOG.error("error generating password for user", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/{id}")
  @RequiresSession (SessionType.ADMIN)
  public Response getUser(@PathParam("id") String id) {
    // A null id, an empty user and an IOException all end in 404; only the exception is logged.
    try {
      if (id != null) {
        User user = client.get(id);
        if (!user.isEmpty()) {
          return Response.ok(UserUtil.publicView(user)).build();
        }
      }
    } catch (IOException exception) {
      LOG.error("invalid user id {}", id, exception);
    }
    return Response.status(Response.Status.NOT_FOUND).build();
  }

  @DELETE
  @Path("/{id}")
  @RequiresSession (SessionType.ADMIN)
  public Response deleteUser(@PathParam("id") String id) {
    // A null id is answered with 204 rather than an error.
    if (id == null) {
      return Response.noContent().build();
    }
    try {
      User user = manager.getUser(id);
      if (!user.isEmpty()) {
        LOG.info("deleting user id {}", id);
        // The stored user is deleted first, and the user object already loaded is then used to
        // clear team membership.
        client.delete(id);

        List<Team> teams = manager.getTeams(user);
        for (Team team : teams) {
          // A team led by the deleted user gets User.EMPTY as leader before the membership is
          // removed.
          if (team.isLeader(user)) {
            manager.setLeader(team, User.EMPTY);
          }
          manager.removeUser(user, team);
        }

        User sessionUser = session.getUser();
        // When admins delete themselves, logout() invalidates the session and supplies the 204
        // response.
        if (id.equals(sessionUser.getId())) {
          LOG.warn("user {} deleted self, session invalidated", user.getName());
          return logout();
        }
      }
    } catch (IOException exception) {
      LOG.error("error deleting user id {}", id, exception);
      return Response.serverError().build();
    }
    return Response.noContent().build();
  }

  @PUT
  @Path("/password")
  @RequiresSession (SessionType.USER)
  public Response updatePassword(Map<String,String> params) {
    String newPassword = params.get("newPassword");
    String currentPassword = params.get("currentPassword");

    try {
      User stored = client.get(session.getUser().getId());
      // The current password is checked before the new one's format; each failure returns 200 with
      // a map naming the message and the offending field, so the client can mark that field.
      if (!UserValidator.validatePassword(stored, currentPassword)) {
        LOG.warn("user '{}' failed password challenge during update password", stored.getName());
        Map<String,String> errMsg = new HashMap<>();
        errMsg.put("error_msg", "Invalid current password");
        errMsg.put("error_property","currentPassword");
        return Response.ok(errMsg).build();
      }
      if (!UserValidator.isValidPasswordFormat(newPassword)) {
        LOG.warn("invalid password format for user '{}'", stored.getName());
        Map<String,String> errMsg = new HashMap<>();
        errMsg.put("error_msg", "Invalid new password format");
        errMsg.put("error_property","newPassword");
        return Response.ok(errMsg).build();
      }
      // A successful change clears the must-change flag set at creation or reset.
      User modified = UserBuilder.builder().fromTemplate(stored)
        .withPassword(newPassword)
        .mustChangePassword(Boolean.FALSE)
        .markModified()
        .build();
      client.update(modified);
      // The session copy is replaced so later requests in this session see the updated user.
      session.setUser(modified);
      return Response.ok(UserUtil.publicView(modified)).build();
    } catch (IOException exception) {
      LOG.error("error changing user's password", exception);
      return Response.serverError().build();
    }
  }

  @PUT
  @RequiresSession (SessionType.USER)
  @SuppressWarnings("unchecked")
  public Response updateUser(Map<String,Object> params) {
    if (params == null) {
      return Response.status(Response.Status.BAD_REQUEST).entity("no parameters supplied").build();
    }

    Object idObj = params.get("id");
    if (idObj == null) {
      return Response.status(Response.Status.BAD_REQUEST).entity("no user id supplied").build();
    }

    // The id may arrive as any JSON type; String.valueOf turns a number 42 into "42".
    String id = String.valueOf(idObj);

    // A non-admin may update only their own account, and any isAdmin key is dropped so they cannot
    // change their admin flag.
    if (!session.getUser().getIsAdmin()) {
      if (!id.equals(session.getUser().getId())) {
        return Response.status(Response.Status.FORBIDDEN).entity("insufficient permission").build();
      }
      params.remove("isAdmin");
    }

    try {
      User stored = client.get(id);
      String username = params.get("name") == null ? null : String.valueOf(params.get("name"));
      // Uniqueness is checked only when the name actually changes, so resubmitting one's own name
      // passes.
      if (username != null && !username.equals(stored.getName()) && client.nameExists(username)) {
        return Response.status(Response.Status.BAD_REQUEST).entity(String.format("a user with name '%s' already exists", username)).build();
      }

      if (stored.equals(User.EMPTY)) {
        return Response.status(Response.Status.NOT_FOUND).build();
      }

      // Applies the remaining params onto the stored user in place; the return value is not used,
      // and stored is then rebuilt with a modified mark.
      UserBuilder.reflectUpdateNotNull(stored, params);
      User updated = client.update(UserBuilder.builder().fromTemplate(stored).markModified().build());
      smtpService.notifyUserUpdated(updated);

      // The session user is replaced only when the caller updated their own account.
      if (updated.getId() != null && updated.getId().equals(session.getUser().getId())) {
        session.setUser(updated);
      }
      return Response.ok(UserUtil.publicView(updated)).build();
    } catch (IOException exception) {
      LOG.error("error updating user with id {}", id);
      return Response.serverError().build();
    }
  }

  @POST
  @Path("/forgot-password")
  public Response createForgotPasswordTicket(Map<String,String> params) {
    // The reply is 204 whether or not the name exists or a ticket was created, so the response
    // does not show which accounts exist.
    String username = params.get("username");
    User user = client.named(username);
    // A ticket is made only for an existing user with an email address, since the ticket is
    // delivered by mail.
    if (!user.isEmpty() && user.getEmail() != null) {
      Ticket ticket = Ticket.create(user);
      try {
        manager.create(ticket);
        LOG.info("created 'forgot password' ticket [{}] for {}", ticket.getId(), user.getName());
        smtpService.notifyForgotPasswordTicket(user, ticket);
      } catch (IOException exception) {
        LOG.warn("error creating 'forgot password' ticket for user {}", user.getName());
      }
    } else {
      LOG.warn("invalid parameters '{}' for 'forgot password' ticket, ignoring", params);
    }

    return Response.noContent().build();
  }

  @GET
  @Path("/forgot-password/{ticketId}")
  public Response redeemForgotPasswordTicket(@PathParam("ticketId") String ticketId) {
    try {
      Ticket ticket = manager.getTicket(ticketId);
      // Only an open ticket is redeemed; an unknown or closed ticket, or one whose user no longer
      // exists, ends in 204.
      if (!ticket.isEmpty() && ticket.getOpen()) {
        User user = manager.getUser(ticket.getEntityId());
        if (!user.isEmpty()) {
          // The password is regenerated and mailed before the ticket is closed, and the browser is
          // then sent a 307 redirect to the reset page.
          regeneratePassword(user);
          manager.close(ticket);
          return Response.temporaryRedirect(new URI("/index.html#/resetPassword")).build();
        }
      }
    } catch (Exception exception) {
      LOG.warn("error redeeming 'forgot password' ticket [{}]", ticketId, exception);
      LOG.warn("exception", exception);
      return Response.serverError().build();
    }

    return Response.noContent().build();
  }

  @GET
  @Path("/invitations")
  @RequiresSession (SessionType.USER)
  public Response getInvitations() {
    try {

      // Each invitation is paired with its team in a map with keys "invitation" and "team";
      // invitations whose team lookup comes back empty are left out.
      List<Invitation> invites = manager.getInvitations(session.getUser());
      List<Map> items = new ArrayList<>();
      for (Invitation invitation : invites) {
        Team team = manager.getTeam(invitation.getTeamId());
        if (!team.isEmpty()) {
          Map<String,Object> item = new HashMap<>();
          item.put("invitation", invitation);
          item.put("team", team);
          items.add(item);
        }
      }
      return Response.ok(items).build();
    } catch (Exception exception) {
      LOG.warn("exception", exception);
      return Response.serverError().build();
    }
  }

  private User regeneratePassword(User user) throws IOException {
    // Takes the first 8 characters of a random UUID string, which are hex digits before the first
    // hyphen, e.g. "3f2a9c1b".
    String newPassword = UUID.randomUUID().toString().substring(0, 8);
    User modified = UserBuilder.builder().fromTemplate(user).withPassword(newPassword).mustChangePassword(Boolean.TRUE).markModified().build();
    // The email goes out before the update is saved; a failed send is only logged, and the new
    // password is stored anyway with the must-change flag set.
    if (!smtpService.notifyChangePassword(modified, newPassword)) {
      LOG.error("password was changed for user '{}' BUT email message was not sent!!'", modified.getName());
    }
    return client.update(modified);
  }

  @GET
  @Path("/creation")
  @RequiresSession (SessionType.ADMIN)
  public Response creationHistogram() {
    // Turns the client's creation-date histogram into a plain map that can be serialised to JSON.
    DateHistogram histogram = client.creationReport();
    return Response.ok(ESUtil.dateHistogramToMap(histogram)).build();
  }

  @GET
  @Path("/last-login")
  @RequiresSession (SessionType.ADMIN)
  public Response lastLoginHistogram() {
    // Same conversion as the creation report, applied to last-login dates.
    DateHistogram histogram = client.lastLoginReport();
    return Response.ok(ESUtil.dateHistogramToMap(histogram)).build();
  }

}
