/*
 * Serves the JSON REST endpoints under "team" for creating, reading, editing, merging and deleting
 * teams and for managing their members, keys, links, message rules and invitations. Each request
 * gets a new instance, holding the caller's DrivenSession and an EntityManager that does all
 * storage work. Most handlers follow the same order: load the team, return 404 or 400 if it is
 * empty, check that the session user is an admin, the leader or a member as the endpoint requires,
 * then change storage. When a handler changes a team the session user holds, it also updates the
 * session's team list so later session checks see the new state. Any exception is logged and
 * returned as a 500.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.entity.UserUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.client.entity.TeamClient;
import driven.management.entity.Binding;
import driven.management.entity.Invitation;
import driven.management.entity.Key;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("team")
@Consumes("application/json")
@Produces("application/json")
@RequestScoped
public class TeamHandler {

	final static Logger LOG = LoggerFactory.getLogger(TeamHandler.class);

	/**
	 * Every endpoint reads and writes teams, users, keys, bindings and invitations through this
	 * manager, which is built from the provider's client for this request.
	 */
	final EntityManager manager;
	final TeamClient client;
	final DrivenSession session;


    @Inject
    public TeamHandler(ESClientProvider client, DrivenSession session) {

    	this.session = session;
    	this.manager = new EntityManager(client.get());

    	this.client = new TeamClient(client.get());
	}

    @POST
    @RequiresSession(SessionType.USER)
    public Response createTeam(Map<String,String> params) {

        try {

            if (!params.containsKey("name")) return Response.status(400).build();

            String name = params.get("name");
            String description = params.get("description");

            Team team = Team.newTeam(name,description);

            manager.create(team);
            LOG.info("created team {} [{}]",team.getName(),team.getId());

            Key key = manager.createKey(team);
            LOG.info("created key [{}] for team {} [{}]",key.getId(),team.getName(),team.getId());

            // setLeader returns the updated team, and the session and response use that copy
            // rather than the one returned by create.
            team = manager.setLeader(team,session.getUser());
            LOG.info("added user {} as leader to team {} [{}]",session.getUser().getName(),team.getName(),team.getId());

            session.addTeam(team);

            Map<String,Object> map = new HashMap<String,Object>();
            map.put("team",team);
            map.put("keys",Arrays.asList(key));
            map.put("leader",session.getUser());

            URI uri = new URI(team.getId());
            return Response.created(uri).entity(map).build();

        } catch (Exception e) {

            LOG.error("error creating namespace",e);
            return Response.serverError().build();
        }
    }

    @GET @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response getTeam(@PathParam("id") String id) {

        try {

        	User user = session.getUser();
        	Team team = manager.getTeam(id);

        	if (team.isEmpty()) return Response.status(404).build();
        	if (user.getIsAdmin() || manager.isMember(user,team)) return Response.ok(team).build();
        	LOG.error("only admins and team members may GET team info");
        	return Response.status(403).build();

        } catch (Exception e) {

            LOG.error("error getting team",e);
            return Response.serverError().build();
        }
    }

    @DELETE @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response deleteTeam(@PathParam("id") String id) {

        if (id == null) return Response.noContent().build();

        if (id.equals(Team.DEFAULT_TEAM_ID)) {

            LOG.warn("Cannot delete Default team");
            return Response.status(403).build();
        }
        try {

        	User user = session.getUser();
        	Team team = manager.getTeam(id);

        	if (!user.getIsAdmin() && !team.isLeader(user)) {

        		LOG.error("only admins and team leaders may DELETE a team");
        		return Response.status(403).build();
        	}

            LOG.info("deleting team with id {}",id);
            manager.deleteFully(team);
            session.removeTeam(team);

        } catch (Exception e) {

            LOG.error("error deleting team with id {}",id,e);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    @GET @Path("/{id}/keys")
    @RequiresSession(SessionType.USER)
    public Response getTeamKeys(@PathParam("id") String id) {

        try {

        	User user = session.getUser();
        	Team team = manager.getTeam(id);

        	if (team.isEmpty()) return Response.status(404).build();
        	if (user.getIsAdmin() || manager.isMember(user,team)) return Response.ok(manager.getKeys(team)).build();
        	LOG.error("only admins and team members may GET team keys");
        	return Response.status(403).build();

        } catch (Exception e) {

            LOG.error("error getting team keys",e);
            return Response.serverError().build();
        }
    }

    @GET @Path("/{id}/users")
    @RequiresSession(SessionType.USER)
    public Response getTeamUsers(@PathParam("id") String id) {

        try {

        	User user = session.getUser();
        	Team team = manager.getTeam(id);

        	if (team.isEmpty()) return Response.status(404).build();
        	if (user.getIsAdmin() || manager.isMember(user,team)) return Response.ok(UserUtil.publicView(manager.getUsers(team))).build();
        	LOG.error("only admins and team members may GET team users");
        	return Response.status(403).build();

        } catch (Exception e) {

            LOG.error("error getting team users",e);
            return Response.serverError().build();
        }
    }

    @GET
    @RequiresSession(SessionType.USER)
    public Response getUserTeams() {

        try {

            return Response.ok(manager.getTeams(session.getUser())).build();

        } catch (Exception e) {

            LOG.error("error getting user {} teams", session.getUser().getName(), e);
            return Response.serverError().build();
        }
    }

    @GET @Path("/all")
    @RequiresSession(SessionType.ADMIN)
    public Response getAllTeams() {

        try {

            return Response.ok(manager.getAllTeams()).build();

        } catch (Exception e) {

            LOG.error("error getting all teams",e);
            return Response.serverError().build();
        }
    }

    @PUT @Path("/{id}/remove/{userId}")
    @RequiresSession(SessionType.USER)
    public Response removeUser(@PathParam("id") String id, @PathParam("userId") String userId) {

        try {

            Team team = manager.getTeam(id);
            if (team.isEmpty()) {

                LOG.error("team id {} does not exist", id);
                return Response.status(404).build();
            }
            User removeUser = manager.getUser(userId);
            if (removeUser.isEmpty()) {

                LOG.error("unknown user id {}",userId);
                return Response.status(404).build();
            }
            User sessionUser = session.getUser();
            boolean canRemove = sessionUser.getIsAdmin() || team.isLeader(sessionUser) || removeUser.getId().equals(sessionUser.getId());
            if (!canRemove) {

                LOG.error("user {} does not have permission to remove user {} from team {}", sessionUser.getName(), removeUser.getName(), team.getName());
                return Response.status(403).build();
            }
            if (team.isLeader(removeUser)) {

                LOG.error("user {} is leader of team {} and may not remove self", session.getUser().getName(), team.getName());
                return Response.status(400).build();
            }
            if (!manager.isMember(removeUser, team)) {

                LOG.error("user {} is not a member of team {}, nothing to remove", removeUser.getName(), team.getName());
                return Response.noContent().build();
            }
            manager.removeUser(removeUser, team);
            LOG.info("removed user {} from team {}", removeUser.getName(), team.getName());
            // The session is updated only when callers remove themselves, because only then does
            // the session user's own membership change.
            if (removeUser.getId().equals(session.getUser().getId())) {

                LOG.info("team {} removed from user {} session",team.getName(),removeUser.getName());
                session.removeTeam(team);
            }
            return Response.noContent().build();

        } catch (Exception e) {

            LOG.error("error getting team keys",e);
            return Response.serverError().build();
        }
    }

    /**
     * change the team leader, session user must be leader or admin
     */
    @PUT @Path("/{id}/change-leader/{userId}")
    @RequiresSession(SessionType.USER)
    public Response deposeLeadership(@PathParam("id") String id, @PathParam("userId") String userId) {

    	try {

			Team team = manager.getTeam(id);
			if (team.isEmpty()) {

				LOG.error("team {} does not exist", id);
				return Response.status(404).build();
			}
			boolean canChange = session.getUser().getIsAdmin() || team.isLeader(session.getUser());
			if (!canChange) {

				LOG.error("user {} does not have permission to change team {} leader",session.getUser().getName(),team.getName());
				return Response.status(403).build();
			}

			User user = manager.getUser(userId);
			if (user.isEmpty()) {

				LOG.error("user {} does not exist",userId);
				return Response.status(404).build();
			}

			Team updated = manager.setLeader(team,user);
			LOG.error("changed leader of team {} to user {}",team.getName(),user.getName());

    		return Response.ok(updated).build();

    	} catch (Exception e) {

    		LOG.warn("exception",e);
    		return Response.serverError().build();
    	}
    }

    @GET @Path("/{id}/invitations")
    @RequiresSession(SessionType.USER)
    public Response getInvitations(@PathParam("id") String id) {

    	try {

    		Team team = manager.getTeam(id);
			if (team.isEmpty()) return Response.status(404).build();

	        boolean canList = session.getUser().getIsAdmin() || team.isLeader(session.getUser());
    		if (!canList) return Response.status(403).build();

	        List<Invitation> invites = manager.getInvitations(team);

		    List<Map> items = new ArrayList<Map>();
	        for (Invitation invitation : invites) {

	        	User user = manager.getUser(invitation.getUserId());
				if (user.isEmpty()) continue;

				Map<String,Object> item = new HashMap<String,Object>();
				item.put("invitation",invitation);
				item.put("name",user.getName());

				items.add(item);
	        }

	        return Response.ok(items).build();

		} catch (Exception e) {

			LOG.warn("exception",e);
			return Response.serverError().build();
		}
    }

    // return number of invites, number of apps, number of users
    @GET @Path("/{id}/stats")
    @RequiresSession(SessionType.USER)
    public Response getStats(@PathParam("id") String id) {

    	try {

    		Team team = manager.getTeam(id);
			if (team.isEmpty()) return Response.status(404).build();

	        // Membership comes from the teams held in the session rather than from a storage
	        // query, so a team must already be in the session for a non-admin.
	        boolean canList = session.getUser().getIsAdmin() || session.hasTeam(team);
    		if (!canList) return Response.status(403).build();

    		Map<String,Object> map = new HashMap<String,Object>();

    		map.put("invites",manager.invitationCount(team));
    		map.put("members",manager.userCount(team));
    		map.put("apps",manager.bindingCount(team));

    		return Response.ok(map).build();

		} catch (Exception e) {

			LOG.warn("exception",e);
			return Response.serverError().build();
		}
    }

    // update team name & description
    @PUT
    @RequiresSession(SessionType.USER)
    public Response rename(Map<String,String> params) {

    	try {

    	String id = params.get("id");
    	String name = params.get("name");
    	String description = params.get("description");

    	Team stored = manager.getTeam(id);
    	if (stored.isEmpty()) return Response.status(400).build();

    	boolean canChange = session.getUser().getIsAdmin() || stored.isLeader(session.getUser());
    	if (!canChange) return Response.status(403).build();

    	Team edited = manager.update(stored,name,description);

    	LOG.info("updated team {} to {} [{}]",stored.getName(),edited.getName(),edited.getDescription());

    	if (session.hasTeam(edited)) session.addTeam(edited);

    	return Response.ok(edited).build();

		} catch (Exception e) {

			LOG.warn("exception",e);
			return Response.serverError().build();
		}
    }

    // will remove all members except the leader
    @PUT @Path("/{id}/soft")
    @RequiresSession(SessionType.USER)
    public Response softDeleteTeam(@PathParam("id") String id) {

    	try {

    		if (!session.hasTeam(id)) return Response.status(401).build();

    		Team team = manager.getTeam(id);
    		if (team.isEmpty()) return Response.status(400).build();

    		User user = session.getUser();

    		if (!team.isLeader(user) && !user.getIsAdmin()) {

    			LOG.error("{} may not soft-delete team {}, must be leader or admin",user.getName(),team.getName());
    			return Response.status(401).build();
    		}

    		// remove all non-leader members

    		List<User> users = manager.getUsers(team);
    		for (User member : users) {

    			// A failure partway through the loop leaves the members processed so far removed,
    			// and the caller receives a 500.
    			if (!team.isLeader(member)) manager.removeUser(member,team);
    		}

    		LOG.info("soft deleted {}, removed all non-leader members", team.getName());

    		return Response.noContent().build();

    	} catch (Exception e) {

			LOG.warn("exception",e);
			return Response.serverError().build();
		}
    }

    // will migrate team members, keys and apps to another team; leaders also stay in the source team
    @PUT @Path("/{id}/migrate/{targetId}")
    @RequiresSession(SessionType.USER)
    public Response softDeleteTeam(@PathParam("id") String id, @PathParam("targetId") String targetId) {

    	try {

    		// fail if not session admin or session holds neither source nor target team

    		if (!session.getUser().getIsAdmin() || (!session.hasTeam(id) && !session.hasTeam(targetId))) {

    			return Response.status(401).build();
    		}

    		// do nothing if source and target are the same

    		if (id.equals(targetId)) return Response.noContent().build();

    		User user = session.getUser();
    		Team from = manager.getTeam(id);
			Team to = manager.getTeam(targetId);

    		if (from.isEmpty() || to.isEmpty()) return Response.status(400).build();

    		if (!from.isLeader(user) && !user.getIsAdmin()) {

    			LOG.error("{} may not migrate team {} items to team {}, must be leader",user.getName(),from.getName(),to.getName());
    			return Response.status(400).build();
    		}

    		List<User> users = manager.getUsers(from);
    		for (User member : users) {

    			// remove non-leader members

    			if (!from.isLeader(member)) {

    				manager.removeUser(member,from);
        			LOG.info("removed user {} from team {}, migrated to team {}",member.getName(),from.getName(),to.getName());
    			}

    			// add all members to target team
    			// if member already in target team, won't be added but we should be ok with that

    			if (!manager.isMember(member,to)) {

    				manager.addUser(member,to);
    				LOG.info("migrated user {} from team {}, migrated to team {}",member.getName(),from.getName(),to.getName());
    			}
    		}

    		List<Key> keys = manager.getKeys(from);
			for (Key key : keys) {

				manager.claimKey(key, to);
				LOG.info("migrated key {} from team {}, migrated to team {}",key.getId(),from.getName(),to.getName());
			}

			List<Binding> bindings = manager.getBindings(from);
			for (Binding binding : bindings) {

				// The binding is deleted before bind is called, so if bind throws, the app has no
				// team binding.
				manager.delete(binding);
				manager.bind(binding.getAppId(),to);
				LOG.info("migrated app {} from team {}, migrated to team {}",binding.getAppId(),from.getName(),to.getName());
			}

			List<Invitation> invites = manager.getInvitations(from);
			for (Invitation invite : invites) {

				manager.delete(invite);
				LOG.info("deleted outstanding invitation {} to team {}",invite.getId(),from.getName());
			}

			return Response.noContent().build();

    	} catch (Exception e) {

			LOG.warn("exception",e);
			return Response.serverError().build();
		}
	}

	@DELETE @Path("/{teamId}/links/{linkId}")
    @RequiresSession(SessionType.USER)
    public Response deleteLink(@PathParam("teamId") String teamId, @PathParam("linkId") String linkId) {

        if (linkId == null) return Response.noContent().build();

        try {

        	Team team = manager.getTeam(teamId);

        	if (!team.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {

        		return Response.status(403).build();
        	}

        	Team upd = manager.removeLink(teamId,linkId);

        	session.addTeam(upd);

        } catch (Exception e) {

            LOG.error("error deleting link for team with id {}",teamId,e);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    @POST @Path("/{teamId}/links")
    @RequiresSession(SessionType.USER)
    public Response createLink(@PathParam("teamId") String teamId, Map<String,String> params) {

        // All three keys must be present or the request gets 400; the whole params map, including
        // any extra keys, goes to addLink.
        if (params.containsKey("name") &&
            params.containsKey("type") &&
            params.containsKey("baseURL")) {

            try {

	        	Team team = manager.getTeam(teamId);

	        	if (!team.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {

	        		return Response.status(403).build();
	        	}

	        	Team upd = manager.addLink(teamId,params);

	        	session.addTeam(upd);

	            return Response.ok(upd).build();

            } catch (Exception e) {

                LOG.error("error adding link to team with id {}",teamId,e);
                return Response.serverError().build();
            }
        }
        return Response.status(400).build();

    }

    @DELETE @Path("/{teamId}/msgRules/{ruleId}")
    @RequiresSession(SessionType.USER)
    public Response deleteMsgRule(@PathParam("teamId") String teamId, @PathParam("ruleId") String ruleId) {

        if (ruleId == null) return Response.noContent().build();

        try {

        	Team team = manager.getTeam(teamId);

        	if (!team.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {

        		return Response.status(403).build();
        	}

        	Team upd = manager.removeMsgRule(teamId,ruleId);

        	session.addTeam(upd);

        } catch (Exception e) {

            LOG.error("error deleting msg rule for team with id {}",teamId,e);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    @POST @Path("/{teamId}/msgRules")
    @RequiresSession(SessionType.USER)
    public Response createMsgRule(@PathParam("teamId") String teamId, Map<String,String> params) {

        // "onEvent", "connId" and "template" are all required. The permission check uses a team
        // loaded before the change, while the session and response get the team returned by
        // addMsgRule.
        if (params.containsKey("onEvent") &&
            params.containsKey("connId") &&
            params.containsKey("template")) {

            try {

            	Team requestedTeam = manager.getTeam(teamId);

                if (!requestedTeam.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {

                    return Response.status(403).build();
                }

                Team team = manager.addMsgRule(teamId,params);

                session.addTeam(team);

                return Response.ok(team).build();

            } catch (Exception e) {

                LOG.error("error adding msg rule to team with id {}",teamId,e);
                return Response.serverError().build();
            }
        }
        return Response.status(400).build();

    }

    @POST @Path("/{teamId}/users")
    @RequiresSession(SessionType.ADMIN)
    public Response addTeamUsers(@PathParam("teamId") String teamId, Map<String,String> dataLoadMap) {

        try {

        	String userIds = dataLoadMap.get("userId"); // comma separated user id string

        	if (StringUtils.isBlank(userIds)) {

 	            return Response.status(304).build();
            }

        	Team requestedTeam = manager.getTeam(teamId);

        	// The split keeps the text exactly as sent, so "u1,u2" gives the ids "u1" and "u2",
        	// while "u1, u2" gives "u1" and " u2".
        	String [] ids = userIds.split(",");

        	manager.addTeamUsers(requestedTeam,ids);

        	// refresh session if this team contains session user

        	if (ArrayUtils.indexOf(ids,session.getUser().getId())>=0) session.addTeam(requestedTeam);

            return Response.ok().build();

        } catch (Exception e) {

            LOG.error("error adding users to team with id {}",teamId,e);
            return Response.serverError().build();
        }

    }
}
