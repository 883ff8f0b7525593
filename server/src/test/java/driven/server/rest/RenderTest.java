/*
 * Builds one fixture for the whole class and checks the /render views the UI loads. Setup creates
 * a leader and a member and lets the leader create a team, and the admin adds the member to it. It
 * then uploads a FAILED app with the team's key and a SUCCESSFUL app with no key, and waits until
 * both apps and the failed app's slice are visible. The browsers keep their sessions across tests,
 * so each view is compared as seen by the admin, the leader, the member and an anonymous browser.
 * The failed and ok arrays hold the ids from uploadApp: app, flow, step and slice, in that order.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The views /render makes for the UI, on a FAILED app of a team a new user leads (with one member) and a SUCCESSFUL
 * app of the Default team.
 */
public class RenderTest extends WebappTestBase {
  static String name, teamId;
  static String[] failed, ok;
  static Browser admin, leader, member;

  @BeforeClass
  public static void upload() throws Exception {
    name = unique("render");
    createUser(name + "-leader");
    // createUser returns the user id, which is needed to add the member to the team.
    String memberId = createUser(name + "-member");
    leader = loggedIn(name + "-leader", "secret");
    JsonNode team = json(leader.post("/team", q("{'name':'" + name + "'}")));
    teamId = team.get("team").get("id").asText();
    admin = loggedIn("admin", "admin");
    // The admin adds the member to the leader's team by user id.
    admin.post("/team/" + teamId + "/users", q("{'userId':'" + memberId + "'}"));
    member = loggedIn(name + "-member", "secret");
    // The team's first key binds the failed app to the new team, while the ok app goes to the
    // default team.
    failed = uploadApp(team.get("keys").get(0).get("id").asText(), name + "-a", "FAILED");
    ok = uploadApp(null, name + "-b", "SUCCESSFUL");
    assertTrue(eventually(leader, "/render/all_apps", failed[0]));
    assertTrue(eventually(admin, "/render/all_apps?app.name=" + name + "-b", ok[0]));
    assertTrue(eventually(admin, "/scope/slice/" + failed[3], failed[3]));
  }

  @Test
  public void allAppsListsTheSessionTeamsAppsWithFiltersExportAndFrequencies() throws Exception {
    JsonNode mine = json(leader.get("/render/all_apps"));
    // The leader's session sees only its own team's single app.
    assertEquals(1, mine.get("apps").get("total").asInt());
    assertEquals(failed[0], mine.get("apps").get("result").get(0).get("id").asText());
    assertEquals(name, mine.get("appTeams").get(failed[0]).get(0).get("name").asText());
    assertEquals(1, json(admin.get("/render/all_apps?app.name=" + name + "-a")).get("apps").get("total").asInt()); // admins see every team's apps

    // Filters apply on top: the leader's team has no SUCCESSFUL app, and it has one FAILED app
    // when filtered by teamId.
    assertEquals(0, json(leader.get("/render/all_apps?app.status=SUCCESSFUL")).get("apps").get("total").asInt());
    assertEquals(1, json(leader.get("/render/all_apps?teamId=" + teamId + "&app.status=FAILED")).get("apps").get("total").asInt());
    // Export trims each result to the requested fields and leaves out appTeams.
    JsonNode export = json(leader.get("/render/all_apps?export&app.fields=name&app.fields=team"));
    assertEquals(q("{'name':'" + name + "-a','team':'" + name + "'}"), export.get("apps").get("result").get(0).toString());
    assertNull(export.get("appTeams"));
    // Counts per status value across the leader's apps, which gives one FAILED.
    JsonNode frequencies = json(leader.get("/render/all_apps?frequencyFields=status")).get("frequencyFieldsValues").get("status").get(0);
    assertEquals("FAILED", frequencies.get("status").asText());
    assertEquals(1, frequencies.get("count").asInt());
    // With runtime set, app.limit=0 still yields the one app.
    assertEquals(1, json(leader.get("/render/all_apps?runtime&app.limit=0")).get("apps").get("result").size());

    assertEquals(401, new Browser().get("/render/all_apps").status);
  }

  @Test
  public void allAppsAsTabSeparatedValues() throws Exception {
    Answer tsv = leader.get("/render/tsv_all_apps?app.fields=name&app.fields=status");
    assertEquals(200, tsv.status);
    // A header row of field names comes first, then one tab-separated row per app.
    assertEquals("name\tstatus\n" + name + "-a\tFAILED\n", tsv.body);
    assertEquals(401, new Browser().get("/render/tsv_all_apps").status);
  }

  @Test
  public void statusTimeCountsTheTeamsAppsByStatus() throws Exception {
    JsonNode view = json(leader.get("/render/status_time?teamId=" + teamId));
    // The counts are summed over every interval, because the app may fall into any one of them.
    double failedApps = 0, successfulApps = 0;
    for (JsonNode interval : view.get("status_time_intervals").get("result")) {
      failedApps += interval.path("FAILED").asDouble();
      successfulApps += interval.path("SUCCESSFUL").asDouble();
    }
    assertEquals(1, failedApps, 0);
    assertEquals(0, successfulApps, 0);
    assertEquals(401, new Browser().get("/render/status_time").status);
  }

  @Test
  public void singleAppGraphsAndWhatEachAccessLevelSees() throws Exception {
    String path = "/render/app?appId=" + failed[0] + "&graphType=";
    JsonNode element = json(new Browser().get(path + "element"));
    assertEquals(failed[0], element.get("app").get("id").asText());
    assertEquals(failed[1], element.get("flowList").get("result").get(0).get("id").asText());
    assertEquals(failed[2], element.get("allSteps").get("result").get(0).get("id").asText());
    // The element graph has three vertices, and the contracted graph below has two.
    assertEquals(3, graph(element).get("vertices").size());
    assertEquals("assembly", json(leader.get(path + "assembly")).get("flowGraphs").get("graphType").asText());
    assertEquals(2, graph(json(leader.get(path + "contracted"))).get("vertices").size());

    // The source tap's property shows /in to anonymous callers and /secret/in to the leader, and a
    // plain member sees no properties at all.
    assertEquals("/in", sourceProperties(element).get(0).get("value").asText());
    assertEquals("/secret/in", sourceProperties(json(leader.get(path + "element"))).get(0).get("value").asText());
    assertEquals(0, sourceProperties(json(member.get(path + "element"))).size());
    assertEquals(404, new Browser().get("/render/app?appId=" + newId()).status);
  }

  @Test
  public void flowWithItsGraphStepsSlicesAndApp() throws Exception {
    JsonNode view = json(new Browser().get("/render/flow?flowId=" + failed[1]));
    assertEquals(failed[0], view.get("app").get("id").asText());
    assertEquals(3, view.get("flow").get("graph").get("vertices").size());
    assertEquals(failed[2], view.get("steps").get(0).get("id").asText());
    // The step's first node lists the slice uploaded with the app.
    assertEquals(failed[3], view.get("steps").get(0).get("nodes").get(0).get("slices").get(0).get("id").asText());
    assertEquals(404, new Browser().get("/render/flow?flowId=" + newId()).status);
  }

  @Test
  public void fieldMetadataOfTheAppsAndOfAnAppsFlows() throws Exception {
    // The metadata lists field names for each view, here for all apps and for a single app.
    assertTrue(json(leader.get("/render/metadata?view=all_apps")).toString().contains("\"fieldName\":\"cascadingVersion\""));
    assertTrue(json(new Browser().get("/render/metadata?view=app&appId=" + failed[0])).toString().contains("\"fieldName\":\"parents.id\""));
  }

  @Test
  public void bindingStatistics() throws Exception {
    JsonNode histogram = json(leader.get("/render/histogram/day"));
    assertEquals("day", histogram.get("interval").asText());
    long bound = 0;
    for (JsonNode count : histogram.get("histogram")) bound += count.asLong();
    // At least the two uploaded apps are bound in the daily histogram, and earlier tests may add
    // more.
    assertTrue(bound >= 2);
    // team-app-counts maps each team id to its app count, which is one for this team.
    assertEquals(1, json(leader.get("/render/team-app-counts")).get(teamId).asInt());
    assertEquals(401, new Browser().get("/render/histogram/day").status);
    assertEquals(401, new Browser().get("/render/team-app-counts").status);
  }

  static JsonNode graph(JsonNode singleApp) {
    // The failed app's flow graph, looked up by its flow id.
    return singleApp.get("flowGraphs").get("flows").get(failed[1]).get("graph");
  }

  /** The visible properties of the flow's source tap. */
  static JsonNode sourceProperties(JsonNode singleApp) {
    for (JsonNode vertex : graph(singleApp).get("vertices"))
      if ("source".equals(vertex.path("role").asText())) return vertex.get("properties");
    // Fails the test when no vertex has the source role.
    throw new AssertionError("no source tap");
  }
}
