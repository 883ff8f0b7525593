/*
 * Wraps the servlet HTTP session to hold the signed-in user and a map of teams keyed by team id,
 * each stored as a session attribute named after its entity class. The constructor seeds an empty
 * user and an empty team map, so getTeams and the add, remove and lookup methods can rely on the
 * map being present. setTeams replaces the whole map, while addTeam and addTeams merge into the
 * existing one.
 */
package driven.server;

import driven.management.entity.Team;
import driven.management.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Context;

public class DrivenSession {
    final HttpSession session;

    public DrivenSession(@Context HttpServletRequest request) {
        // getSession() creates a session when the request has none, so constructing this wrapper
        // always leaves a live session.
        session = request.getSession();
        if (session.getAttribute(User.class.getName()) == null) {
            session.setAttribute(User.class.getName(), User.EMPTY);
        }
        if (session.getAttribute(Team.class.getName()) == null) {
            session.setAttribute(Team.class.getName(), new HashMap<String, Team>());
        }
    }

    public void setUser(User user) {
        this.session.setAttribute(User.class.getName(), user);
    }

    public User getUser() {
        final User found = (User) session.getAttribute(User.class.getName());
        // Falls back to User.EMPTY, for example after setUser(null), which the servlet API treats
        // as removing the attribute.
        return found == null ? User.EMPTY : found;
    }

    public void setTeams(List<Team> teams) {
        final Map<String, Team> teamMap = new HashMap<>();
        if (teams != null) {
            for (Team team : teams) {
                // A later team with the same id replaces an earlier one; a null list stores an
                // empty map rather than none.
                teamMap.put(team.getId(), team);
            }
        }
        session.setAttribute(Team.class.getName(), teamMap);
    }

    public Map<String, Team> getTeams() {
        return (Map<String, Team>)session.getAttribute(Team.class.getName());
    }

    public void addTeam(Team team) {
        if (team == null || team.isEmpty()) {
            return;
        }
        getTeams().put(team.getId(), team);
    }

    public void addTeams(List<Team> teams) {
        if (teams == null) {
            return;
        }
        final Map<String, Team> teamMap = getTeams();
        for (Team team : teams) {
            // Empty teams are skipped here just as in addTeam, so placeholders never enter the
            // map.
            if (!team.isEmpty()) {
                teamMap.put(team.getId(), team);
            }
        }
    }

    public void removeTeam(Team team) {
        getTeams().remove(team.getId());
    }

    public boolean hasTeam(Team team) {
        return hasTeam(team.getId());
    }

    public boolean hasTeam(String id) {
        // A null id is never reported as a member.
        return id != null && getTeams().containsKey(id);
    }

    public void invalidate() {
        session.invalidate();
    }

    public String getId() {
        return session.getId();
    }

    public void setMaxInactiveInterval(int seconds) {
        session.setMaxInactiveInterval(seconds);
    }
}
