/*
 * Serves JSON summaries of teams over three GET endpoints: the caller's own teams with their
 * pending invitations, an admin-only listing of every team with counts and dates, and one team's
 * detail. Each endpoint reads through a single EntityManager built from the Elasticsearch client
 * and uses the request's DrivenSession to find the caller. Team entries are loose maps, so each
 * endpoint chooses its own keys, while invitations are typed objects carrying the team name.
 */
package driven.server.rest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.entity.UserUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Invitation;
import driven.management.entity.Key;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request scoped, so each request gets its own instance bound to that request's session.
 */
@Path("team-data")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class TeamDataHandler {
    final static Logger LOG = LoggerFactory.getLogger(TeamHandler.class);

    /**
     * Response body: one map per team plus the invitations, gathered in the order they are added.
     */
    public static class TeamData {
        final List<Map> teams = Lists.newArrayList();
        final List<UserInvitation> invitations = Lists.newArrayList();

        public List<Map> getTeams() {
            return teams;
        }

        public void addTeam(Map team) {
            teams.add(team);
        }

        public List<UserInvitation> getInvitations() {
            return invitations;
        }

        public void addInvitation(UserInvitation invitation) {
            invitations.add(invitation);
        }
    }

    /**
     * Copies every field of an Invitation through the parent constructor and adds the team's name,
     * so the client can show a readable team without another lookup.
     */
    public static class UserInvitation extends Invitation {
        public UserInvitation(String team, Invitation invitation) {
            super(invitation.getId(), invitation.getUserId(), invitation.getCreatorId(), invitation.getTeamId(), invitation.getAccepted(), invitation.getCreated(), invitation.getModified());
            this.team = team;
        }

        public String getTeam() {
            return team;
        }

        final String team;
    }

    final EntityManager manager;
    final DrivenSession session;

    @Inject
    public TeamDataHandler(ESClientProvider client, DrivenSession session) {
        this.session = session;
        // The manager is created per handler instance from the provider's current client rather
        // than injected.
        this.manager = new EntityManager(client.get());
    }

    /**
     * Lists the caller's teams: IDs are collected first so app counts come back in one bulk call,
     * then each team gets its leader and keys loaded individually.
     */
    @GET
    @RequiresSession(SessionType.USER)
    public Response getTeamsData() {
        try {
            TeamData response = new TeamData();
            List<Team> storedTeams = manager.getTeams(session.getUser());

            List<String> teamIDs = new ArrayList<>();
            for(Team team : storedTeams) {
                teamIDs.add(team.getId());
            }

            Map<String, Number> appCounts = manager.teamAppCounts(teamIDs);
            // Called without a team filter; the result is only read by team ID below.
            Map<String, Integer> memberCount = manager.teamMembershipCounts();

            for(Team team : storedTeams) {
                User leader = manager.getUser(team.getLeaderId());
                List<Key> keys = manager.getKeys(team);
                Map<String, Integer> counts = new HashMap<>();
                Map<String, Object> item = Maps.newHashMap();
                item.put("id", team.getId());
                item.put("name", team.getName());
                item.put("leader", UserUtil.publicView(leader));
                item.put("keys", keys);

                // Stored as returned by the lookup, with no default when the team ID is absent
                // from the map.
                counts.put("members", memberCount.get(team.getId()));
                item.put("counts", counts);

                // Teams with no entry get 0; an entry of 3L is narrowed to the int 3.
                item.put("appCount", appCounts.containsKey(team.getId()) ? appCounts.get(team.getId()).intValue() : 0);
                response.addTeam(item);
            }
            // Each invitation costs one extra team lookup to fetch the name attached by
            // UserInvitation.
            List<Invitation> storedInvitations = manager.getInvitations(session.getUser());
            for(Invitation invitation : storedInvitations) {
                Team team = manager.getTeam(invitation.getTeamId());
                UserInvitation userInvitation = new UserInvitation(team.getName(), invitation);
                response.addInvitation(userInvitation);
            }
            return Response.ok(response).build();

        } catch (Exception e) {
            LOG.error("error gathering team data", e);
            return Response.serverError().build();
        }
    }

    /**
     * Admin-only listing; app counts, member counts and latest user dates are fetched once for all
     * teams, and only teams that have apps trigger a further per-team date query.
     */
    @GET
    @Path("/all")
    @RequiresSession(SessionType.ADMIN)
    public Response getAllTeamsData() {

        TeamData response = new TeamData();

        try {
            List<Team> teams = manager.getAllTeams();

            // Called with null rather than a list of team IDs.
            Map<String, Number> appCounts = manager.teamAppCounts(null);
            Map<String, Integer> memberCounts = manager.teamMembershipCounts();
            // Read below as a nested map, team ID to "max" to "max", for the newest user date.
            Map<String, Map<String, Object>> latestUserDates = manager.getMaxUserCreatedDateForTeams(null);

            for (Team team: teams) {
                // Per-team guard: a failure is logged and that team is left out, while the other
                // teams are still returned.
                try {
                    Map<String, Object> item = new HashMap<>();
                    item.put("id", team.getId());
                    item.put("name", team.getName());
                    item.put("created", team.getCreated());
                    item.put("memberCount", memberCounts.containsKey(team.getId()) ? memberCounts.get(team.getId()).intValue() : 0);
                    item.put("appCount", appCounts.containsKey(team.getId()) ? appCounts.get(team.getId()).intValue() : 0);
                    item.put("lastUserAdded", latestUserDates.containsKey(team.getId()) ? ((Map) latestUserDates.get(team.getId()).get("max")).get("max")
                         : null);

                    // Get all app dates if we have apps.
                    if (appCounts.containsKey(team.getId()) && appCounts.get(team.getId()).intValue() > 0) {
                        // Only runs when the team's app count is above zero, so teams without apps
                        // have no firstAppBinding or lastAppBinding keys at all.
                        Map<String, Number> minMaxAppDates = manager.getMinMaxAppDatesForTeam(team.getId());
                        item.put("firstAppBinding", minMaxAppDates.get("min"));
                        item.put("lastAppBinding", minMaxAppDates.get("max"));
                    }

                    response.addTeam(item);
                } catch (Exception e) {
                   LOG.error("error getting data for team {} with id {}", team.getName(), team.getId(), e);
                }
            }
        } catch (IOException e) {
            // Only IOException from the bulk calls gives a 500; other exceptions thrown there are
            // not caught in this method.
            LOG.error("error getting teams data", e);
            return Response.serverError().build();
        }
        return Response.ok(response).build();
    }

    /**
     * Builds one team's detail: members, leader, keys, app count, links, message rules and named
     * invitations.
     */
    @GET
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response getOneTeamData(@PathParam("id") String id) {
        try {
            User user = session.getUser();
            Team team = manager.getTeam(id);
            Map<String, Object> data = new HashMap<>();
            User leader = manager.getUser(team.getLeaderId());
            List<Invitation> invitations = manager.getInvitations(team);
            List<User> members = manager.getUsers(team);
            List<Map> invites = new ArrayList<>();
            List<Key> keys = manager.getKeys(team);
            Map<String, Number> counts = new HashMap<>();

            // App count comes from the team's binding count, not from the bulk teamAppCounts map
            // used elsewhere.
            counts.put("apps", manager.bindingCount(team));

            data.put("id", team.getId());
            data.put("name", team.getName());
            data.put("members", UserUtil.publicView(members));
            data.put("leader", UserUtil.publicView(leader));
            data.put("keys", keys);
            data.put("counts", counts);
            data.put("externalLinks", team.getExternalLinks());
            data.put("messageRules", team.getMessageRules());

            for(Invitation invitation : invitations) {
                User invitee = manager.getUser(invitation.getUserId());
                // Invitations whose user lookup comes back empty are left out of the list.
                if(!invitee.isEmpty()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("invitation", invitation);
                    item.put("name", invitee.getName());
                    invites.add(item);
                }
            }
            data.put("invitations", invites);

            // The access check runs after everything has been loaded, so a lookup failure answers
            // 500 before it is reached; a caller who is neither admin nor member gets 403 with no
            // body.
            if(!user.getIsAdmin() && !manager.isMember(user, team)) {
                LOG.error("only admins and team members may GET team info");
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            return Response.ok(data).build();
        } catch (Exception e) {
            LOG.error("error getting team data", e);
            return Response.serverError().build();
        }
    }
}
