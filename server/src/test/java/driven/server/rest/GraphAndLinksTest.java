/*
 * Uploads one app before the class and waits until its flow is listed. It then checks the flow's
 * /graph in D3 node-link form, the /driven link redirects, and /search. The shared app array holds
 * the uploaded ids, the app first and then the flow.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The D3 graph of a flow, the app links webhook messages carry, and the admin's search. */
public class GraphAndLinksTest extends WebappTestBase {
  static String name;
  static String[] app;

  @BeforeClass
  public static void upload() throws Exception {
    name = unique("graph");
    app = uploadApp(null, name, "SUCCESSFUL");
    // Seeing the flow id under the app shows the upload is indexed before any test runs.
    assertTrue(eventually(new Browser(), "/scope/app/" + app[0] + "/flows", app[1]));
  }

  @Test
  public void theGraphOfAFlowInD3Form() throws Exception {
    JsonNode graph = json(new Browser().get("/graph/" + app[1]));
    assertEquals(3, graph.get("nodes").size());
    assertEquals(2, graph.get("links").size());
    JsonNode link = graph.get("links").get(0);
    // A link's source and target are indexes into the nodes array, and each one points at the node
    // whose id the link names.
    assertEquals(link.get("sourceID").asText(), graph.get("nodes").get(link.get("source").asInt()).get("id").asText());
    assertEquals(link.get("targetID").asText(), graph.get("nodes").get(link.get("target").asInt()).get("id").asText());
    assertEquals(404, new Browser().get("/graph/" + newId()).status);
  }

  @Test
  public void appLinksRedirectToTheAppOrToAnErrorPage() throws Exception {
    Browser browser = new Browser();
    assertTrue(browser.get("/driven/" + app[0]).location.endsWith("/index.html#/apps/" + app[0]));
    assertTrue(browser.get("/driven/" + app[0] + "/" + app[1]).location.endsWith("/index.html#/apps/" + app[0] + "/" + app[1]));
    // A well-formed but unknown id leads to 404.html, while a malformed one leads to 410.html.
    assertTrue(browser.get("/driven/" + newId()).location.endsWith("/404.html"));
    assertTrue(browser.get("/driven/not-an-id").location.endsWith("/410.html"));
  }

  @Test
  public void anAdminSearchesTheScopeDocuments() throws Exception {
    Browser admin = loggedIn("admin", "admin");
    // The trailing wildcard matches every document whose name starts with the app's name, three of
    // them, while the exact name matches only the app.
    assertEquals(3, json(admin.get("/search?query=name:" + name + "*")).size());
    assertEquals(app[0], json(admin.get("/search?query=name:" + name)).get(0).get("id").asText());
    assertEquals(401, new Browser().get("/search?query=name:" + name).status);
  }
}
