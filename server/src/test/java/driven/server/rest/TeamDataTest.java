/*
 * Checks the team data routes from a leader's view: the per-user team list, one team's detail, the
 * admin-wide list, the membership report and stats. Before each test, leaderOfANewTeam makes a
 * fresh user who creates a team, filling name, user, created and id. Tests look their team up by
 * id, because the lists can hold other teams.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Team dashboard data, the team membership report and team stats. */
public class TeamDataTest extends WebappTestBase {

  /** Finds the item with the id in a JSON list. */
  static JsonNode withId(JsonNode items, String id) {
    // Matches on the id field's text; a miss fails the test with the whole list in the message.
    for (JsonNode item : items) if (id.equals(item.get("id").asText())) return item;
    throw new AssertionError("no item " + id + " in " + items);
  }

  String name, id;
  Browser user;
  JsonNode created;

  /** Each test's own user, logged in, and the team the user created and leads. */
  @Before
  public void leaderOfANewTeam() throws Exception {
    name = unique("data");
    createUser(name);
    user = loggedIn(name, "secret");
    created = TeamHandlerTest.createTeam(user, unique("team"));
    id = created.get("team").get("id").asText();
  }

  @Test
  public void myTeamsData() throws Exception {
    JsonNode team = withId(json(user.get("/team-data")).get("teams"), id);
    assertEquals(name, team.get("leader").get("name").asText());
    assertEquals(created.get("keys").get(0).get("id").asText(), team.get("keys").get(0).get("id").asText());
    // Only the leader is a member of the new team, and it has no apps yet.
    assertEquals(1, team.get("counts").get("members").asInt());
    assertEquals(0, team.get("appCount").asInt());
  }

  @Test
  public void oneTeamsDataForMembersOnly() throws Exception {
    String guest = unique("guest");
    createUser(guest);
    // The guest is only invited, not a member, so it shows under invitations and is refused the
    // team data below.
    InvitationHandlerTest.invite(user, id, guest);

    JsonNode data = json(user.get("/team-data/" + id));
    assertEquals(name, data.get("members").get(0).get("name").asText());
    assertEquals(name, data.get("leader").get("name").asText());
    assertEquals(guest, data.get("invitations").get(0).get("name").asText());
    assertEquals(0, data.get("counts").get("apps").asInt());
    assertEquals(403, loggedIn(guest, "secret").get("/team-data/" + id).status);
  }

  @Test
  public void allTeamsDataForAdmins() throws Exception {

    // Admin-only routes answer 401, not 403, to a non-admin user.
    assertEquals(1, withId(json(loggedIn("admin", "admin").get("/team-data/all")).get("teams"), id).get("memberCount").asInt());
    assertEquals(401, user.get("/team-data/all").status);
  }

  @Test
  public void teamMembershipReport() throws Exception {

    // The report maps a team id to its member count, here 1 for the leader alone.
    assertEquals(1, json(loggedIn("admin", "admin").get("/team-report")).get(id).asInt());
    assertEquals(401, user.get("/team-report").status);
  }

  @Test
  public void teamStats() throws Exception {
    String guest = unique("guest");
    createUser(guest);
    InvitationHandlerTest.invite(user, id, guest);

    JsonNode stats = json(user.get("/team/" + id + "/stats"));
    // A pending invite counts under invites, not members.
    assertEquals(1, stats.get("invites").asInt());
    assertEquals(1, stats.get("members").asInt());
    assertEquals(0, stats.get("apps").asInt());
    assertEquals(403, loggedIn(guest, "secret").get("/team/" + id + "/stats").status);
  }
}
