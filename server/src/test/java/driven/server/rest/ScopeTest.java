/*
 * Checks the /scope read routes, the flow query and the stop-app route against data uploaded once
 * for the class. The upload method fills failed and ok with four ids each, in the order app, flow,
 * step, slice, and waits until both slices are readable before any test runs. Reads are made by a
 * Browser with no login, while stopping an app needs the admin.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The raw data API /scope on a FAILED app of a new team and a SUCCESSFUL app of the Default team, and stopping an app. */
public class ScopeTest extends WebappTestBase {
  /**
   * Base name shared by both uploads; the tests expect the flows to be named name + '-a-flow' and
   * name + '-b-flow'.
   */
  static String name;
  /**
   * Ids of the uploaded objects, indexed 0 app, 1 flow, 2 step, 3 slice, matching the types array
   * in eachScopeObjectById.
   */
  static String[] failed, ok;

  @BeforeClass
  public static void upload() throws Exception {
    Browser admin = loggedIn("admin", "admin");
    // The new team's first key makes the FAILED upload land in that team; the null key below
    // leaves the SUCCESSFUL one in the Default team.
    String key = json(admin.post("/team", q("{'name':'" + unique("scope") + "'}"))).get("keys").get(0).get("id").asText();
    name = unique("scope");
    failed = uploadApp(key, name + "-a", "FAILED");
    ok = uploadApp(null, name + "-b", "SUCCESSFUL");
    // The slice is the deepest object, so waiting for it serves as the readiness check for the
    // whole upload.
    assertTrue(eventually(admin, "/scope/slice/" + failed[3], failed[3]));
    assertTrue(eventually(admin, "/scope/slice/" + ok[3], ok[3]));
  }

  @Test
  public void eachScopeObjectById() throws Exception {
    Browser browser = new Browser();
    String[] types = {"app", "flow", "step", "slice"};
    for (int i = 0; i < types.length; i++) {
      JsonNode object = json(browser.get("/scope/" + types[i] + "/" + failed[i]));
      assertEquals(types[i], object.get("type").asText());
      assertEquals(failed[i], object.get("id").asText());
      assertEquals("FAILED", object.get("status").asText());
    }
    // Both an unknown well-formed id and a short id like 1234 give 404, not 400.
    assertEquals(404, browser.get("/scope/flow/" + newId()).status);
    assertEquals(404, browser.get("/scope/app/1234").status);
  }

  @Test
  public void theChildrenOfAnAppAFlowAndAStep() throws Exception {
    Browser browser = new Browser();
    // Each app, flow and step here has exactly one child, so total is 1 and result[0] is the next
    // id down.
    JsonNode flows = json(browser.get("/scope/app/" + ok[0] + "/flows"));
    assertEquals(1, flows.get("total").asInt());
    assertEquals(ok[1], flows.get("result").get(0).get("id").asText());
    assertEquals(ok[2], json(browser.get("/scope/flow/" + ok[1] + "/steps")).get("result").get(0).get("id").asText());
    assertEquals(ok[3], json(browser.get("/scope/step/" + ok[2] + "/slices")).get("result").get(0).get("id").asText());
    assertEquals(404, browser.get("/scope/app/" + newId() + "/flows").status);
  }

  @Test
  public void queryFiltersSortsAndPages() throws Exception {
    Browser browser = new Browser();
    String both = "/scope/query?type=flow&id=" + failed[1] + "&id=" + ok[1];
    // One hour back in epoch milliseconds (3,600,000 ms); since keeps both flows uploaded at class
    // start, and till drops them.
    long hourAgo = System.currentTimeMillis() - 3600000;
    assertEquals(failed[1], json(browser.get(both + "&status=FAILED")).get("result").get(0).get("id").asText());
    assertEquals(ok[1], json(browser.get("/scope/query?type=flow&name=" + name + "-b-flow")).get("result").get(0).get("id").asText());
    assertEquals(2, json(browser.get(both + "&since=" + hourAgo)).get("total").asInt());
    assertEquals(0, json(browser.get(both + "&till=" + hourAgo)).get("total").asInt());
    // Both flows' pending-to-finished spans are expected to fall between 30 s and 2 min, so that
    // window keeps two and the 2 to 5 min window none.
    assertEquals(2, json(browser.get(both + "&duration=pending:finished&duration-interval=30s:2m")).get("total").asInt());
    assertEquals(0, json(browser.get(both + "&duration=pending:finished&duration-interval=2m:5m")).get("total").asInt());

    // Paging cuts result to one item while total still counts both matching flows.
    JsonNode page = json(browser.get(both + "&sort=%3Ename&from=1&limit=1"));
    assertEquals(2, page.get("total").asInt());
    assertEquals(1, page.get("result").size());
    assertEquals(name + "-a-flow", page.get("result").get(0).get("name").asText());

    // A query needs a type, and type=app is also expected to be refused with 400; a malformed id
    // gives 404 instead.
    assertEquals(400, browser.get("/scope/query?type=app").status);
    assertEquals(400, browser.get("/scope/query").status);
    assertEquals(404, browser.get("/scope/query?type=flow&id=ABC").status);
  }

  @Test
  public void anAdminMarksARunningAppStopped() throws Exception {
    String app = uploadApp(null, unique("running"), "RUNNING")[0];
    Browser admin = loggedIn("admin", "admin");
    assertTrue(eventually(admin, "/scope/app/" + app, "RUNNING"));
    String body = q("{'appId':'" + app + "'}");
    createUser(name + "-user");
    // Both a plain user and an anonymous browser get 403 here, not 401.
    assertEquals(403, loggedIn(name + "-user", "secret").post("/scope/stopApp/", body).status);
    assertEquals(403, new Browser().post("/scope/stopApp/", body).status);

    assertEquals(200, admin.post("/scope/stopApp/", body).status);
    // The stop shows up later, so the status is awaited rather than read once.
    assertTrue(eventually(admin, "/scope/app/" + app, "STOPPED"));
  }
}
