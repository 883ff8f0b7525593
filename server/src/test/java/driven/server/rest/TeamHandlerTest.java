/*
 * Exercises the team routes with fresh users so that each test owns its team; createTeam posts the
 * team and returns the created JSON, whose team id and first key the later paths use. Leaders
 * manage their own team, while adding members, soft delete, migration and listing all teams go
 * through the admin login. The tests show two kinds of refusal: team-scoped routes answer 403 to a
 * user outside the team, and admin-only routes answer 401 to a non-admin.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import org.junit.Test;

import static org.junit.Assert.*;

/** Teams: create, read, rename, delete; keys, links, message rules; membership, leadership, soft delete, migration. */
public class TeamHandlerTest extends WebappTestBase {

  /** Creates a team as the browser's user; returns the answer's JSON {team,keys,leader}. */
  static JsonNode createTeam(Browser browser, String name) throws Exception {
    // The description is fixed at 'd'; the 201 check makes every caller fail early if creation is
    // refused.
    Answer created = browser.post("/team", q("{'name':'" + name + "','description':'d'}"));
    assertEquals(201, created.status);
    return json(created);
  }

  @Test
  public void userCreatesReadsRenamesAndDeletesATeam() throws Exception {
    String name = unique("lead");
    String userId = createUser(name);
    Browser user = loggedIn(name, "secret");
    JsonNode created = createTeam(user, unique("team"));
    String id = created.get("team").get("id").asText();
    // The creator becomes leader, and the team's first key is tied to the team through entityId.
    assertEquals(userId, created.get("team").get("leaderId").asText());
    assertEquals(id, created.get("keys").get(0).get("entityId").asText());

    // The user's team list is only checked for containing the id.
    assertTrue(user.get("/team").body.contains(id));
    assertEquals(id, json(user.get("/team/" + id)).get("id").asText());
    // Renaming goes through PUT /team with the id in the body, not in the path.
    assertEquals("renamed", json(user.call("PUT", "/team", q("{'id':'" + id + "','name':'renamed'}"))).get("name").asText());
    assertEquals("renamed", json(user.get("/team/" + id)).get("name").asText());
    assertTrue(loggedIn("admin", "admin").get("/team/all").body.contains(id));

    assertEquals(204, user.call("DELETE", "/team/" + id, null).status);
    assertEquals(404, user.get("/team/" + id).status);
    // Even the admin gets 403 deleting this team id, the same id that UserHandlerTest names
    // DEFAULT_TEAM.
    assertEquals(403, loggedIn("admin", "admin").call("DELETE", "/team/000000009D0147679D34B0BA00000000", null).status);
  }

  @Test
  public void membersReadTheTeamsApiKeys() throws Exception {
    String name = unique("keys");
    createUser(name);
    Browser user = loggedIn(name, "secret");
    JsonNode created = createTeam(user, unique("team"));
    String id = created.get("team").get("id").asText();
    JsonNode keys = json(user.get("/team/" + id + "/keys"));
    // A new team starts with exactly the one key returned at creation.
    assertEquals(1, keys.size());
    assertEquals(created.get("keys").get(0).get("id").asText(), keys.get(0).get("id").asText());
  }

  @Test
  public void leaderAddsAndRemovesLinksAndMessageRules() throws Exception {
    String name = unique("links");
    createUser(name);
    Browser user = loggedIn(name, "secret");
    String id = createTeam(user, unique("team")).get("team").get("id").asText();

    // Adding a link answers with the team, so the new link is read from its externalLinks list.
    JsonNode link = json(user.post("/team/" + id + "/links", q("{'name':'jira','type':'issue','baseURL':'http://jira'}"))).get("externalLinks").get(0);
    assertEquals("http://jira", link.get("baseURL").asText());
    // A link with only a name is refused with 400.
    assertEquals(400, user.post("/team/" + id + "/links", q("{'name':'jira'}")).status);
    assertEquals(204, user.call("DELETE", "/team/" + id + "/links/" + link.get("id").asText(), null).status);
    assertEquals(0, json(user.get("/team/" + id)).get("externalLinks").size());

    // Message rules work the same way: the answer is the team, and the rule carries the team id.
    JsonNode rule = json(user.post("/team/" + id + "/msgRules", q("{'onEvent':'FAILURE','connId':'C1','template':'failed :driven_url'}"))).get("messageRules").get(0);
    assertEquals(id, rule.get("teamId").asText());
    assertEquals("FAILURE", rule.get("onEvent").asText());
    assertEquals(204, user.call("DELETE", "/team/" + id + "/msgRules/" + rule.get("id").asText(), null).status);
    assertEquals(0, json(user.get("/team/" + id)).get("messageRules").size());
  }

  @Test
  public void membershipAndLeadershipChange() throws Exception {
    String leader = unique("boss");
    createUser(leader);
    String memberId = createUser(unique("member"));
    Browser user = loggedIn(leader, "secret");
    String id = createTeam(user, unique("team")).get("team").get("id").asText();

    Browser admin = loggedIn("admin", "admin");
    // The admin adds the member through the team's users route.
    assertEquals(200, admin.post("/team/" + id + "/users", q("{'userId':'" + memberId + "'}")).status);
    assertTrue(user.get("/team/" + id + "/users").body.contains(memberId));

    // The leader hands leadership to the member, and the answer is the team with the new leaderId.
    assertEquals(memberId, json(user.call("PUT", "/team/" + id + "/change-leader/" + memberId, null)).get("leaderId").asText());
    // The new leader cannot be removed: even the admin gets 400.
    assertEquals(400, admin.call("PUT", "/team/" + id + "/remove/" + memberId, null).status);
    // The former leader has lost the right to change the leader and gets 403.
    assertEquals(403, user.call("PUT", "/team/" + id + "/change-leader/" + memberId, null).status);
  }

  @Test
  public void memberIsRemoved() throws Exception {
    String leader = unique("boss");
    createUser(leader);
    String memberId = createUser(unique("member"));
    Browser user = loggedIn(leader, "secret");
    String id = createTeam(user, unique("team")).get("team").get("id").asText();
    // The admin adds the member; that answer is not checked here.
    loggedIn("admin", "admin").post("/team/" + id + "/users", q("{'userId':'" + memberId + "'}"));

    assertEquals(204, user.call("PUT", "/team/" + id + "/remove/" + memberId, null).status);
    assertFalse(user.get("/team/" + id + "/users").body.contains(memberId));
  }

  @Test
  public void softDeleteKeepsOnlyTheLeader() throws Exception {
    String leader = unique("boss");
    String leaderId = createUser(leader);
    String memberId = createUser(unique("member"));
    Browser user = loggedIn(leader, "secret");
    String id = createTeam(user, unique("team")).get("team").get("id").asText();
    loggedIn("admin", "admin").post("/team/" + id + "/users", q("{'userId':'" + memberId + "'}"));

    // Soft delete drops every member but the leader, leaving a users list of one.
    assertEquals(204, user.call("PUT", "/team/" + id + "/soft", null).status);
    JsonNode users = json(user.get("/team/" + id + "/users"));
    assertEquals(1, users.size());
    assertEquals(leaderId, users.get(0).get("id").asText());
  }

  @Test
  public void adminMigratesATeam() throws Exception {
    String memberId = createUser(unique("member"));
    Browser admin = loggedIn("admin", "admin");
    JsonNode from = createTeam(admin, unique("from"));
    String fromId = from.get("team").get("id").asText();
    String toId = createTeam(admin, unique("to")).get("team").get("id").asText();
    admin.post("/team/" + fromId + "/users", q("{'userId':'" + memberId + "'}"));

    // Migration moves both the members and the keys from the source team to the target.
    assertEquals(204, admin.call("PUT", "/team/" + fromId + "/migrate/" + toId, null).status);
    assertTrue(admin.get("/team/" + toId + "/users").body.contains(memberId));
    assertFalse(admin.get("/team/" + fromId + "/users").body.contains(memberId));
    assertTrue(admin.get("/team/" + toId + "/keys").body.contains(from.get("keys").get(0).get("id").asText()));
  }

  @Test
  public void nonMembersAndNonLeadersAreRefused() throws Exception {
    String leader = unique("boss");
    createUser(leader);
    String stranger = unique("stranger");
    String strangerId = createUser(stranger);
    String id = createTeam(loggedIn(leader, "secret"), unique("team")).get("team").get("id").asText();

    Browser other = loggedIn(stranger, "secret");
    // Each team-scoped route refuses the stranger with 403.
    assertEquals(403, other.get("/team/" + id).status);
    assertEquals(403, other.get("/team/" + id + "/keys").status);
    assertEquals(403, other.get("/team/" + id + "/users").status);
    assertEquals(403, other.call("PUT", "/team", q("{'id':'" + id + "','name':'mine'}")).status);
    assertEquals(403, other.post("/team/" + id + "/links", q("{'name':'a','type':'b','baseURL':'c'}")).status);
    assertEquals(403, other.call("DELETE", "/team/" + id, null).status);
    // Admin-only routes refuse with 401, even when adding the stranger to the team.
    assertEquals(401, other.get("/team/all").status);
    assertEquals(401, other.post("/team/" + id + "/users", q("{'userId':'" + strangerId + "'}")).status);
    assertEquals(401, other.call("PUT", "/team/" + id + "/soft", null).status);
  }
}
