/*
 * Hits the routes a freshly started server answers without setup: ping, the login and session
 * cycle, the licence pages and the plugin handshake. Answers are parsed from the raw body with the
 * class's own ObjectMapper, and each test uses a new Browser, so no login carries over between
 * tests.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import driven.server.WebappTestBase;

import org.junit.Test;

import static org.junit.Assert.*;

/** The jobs a server answers right after its start: ping, login, licence, handshake. */
public class StartJobsTest extends WebappTestBase {
  static final ObjectMapper JSON = new ObjectMapper();

  @Test
  public void ping() throws Exception {
    Answer answer = new Browser().get("/ping");
    assertEquals(200, answer.status);
    assertTrue(answer.body.contains("OK"));
  }

  @Test
  public void loginSessionLogout() throws Exception {
    Browser browser = new Browser();
    // No session answers 204, the same as after the logout below.
    assertEquals(204, browser.get("/user/session").status);
    assertEquals(401, browser.login("admin", "wrong").status);

    Answer login = browser.login("admin", "admin");
    assertEquals(200, login.status);
    // Both the login answer and the session route name the logged-in user.
    assertEquals("admin", JSON.readTree(login.body).get("name").asText());
    assertEquals("admin", JSON.readTree(browser.get("/user/session").body).get("name").asText());

    assertEquals(204, browser.post("/user/logout", null).status);
    assertEquals(204, browser.get("/user/session").status);
  }

  @Test
  public void everyLicenceIsRefused() throws Exception {
    Browser browser = new Browser();
    assertEquals(404, browser.get("/license").status);
    // The licence is sent form-encoded; the test expects it to be turned away with a 307 to the
    // licence page flagged error=true.
    Answer install = browser.call("POST", "/license", "license=AAAA", "Content-Type", "application/x-www-form-urlencoded");
    assertEquals(307, install.status);
    assertTrue(install.location.endsWith("/license.html?error=true"));
    // Other pages also redirect to the licence page while no licence is installed.
    assertTrue(browser.get("/index.html").location.endsWith("/license.html"));
  }

  @Test
  public void handshakeResolvesThePluginAction() throws Exception {
    Browser browser = new Browser();
    // A known plugin version is allowed but with a WARN status, while version 0.9 is denied.
    JsonNode known = JSON.readTree(browser.post("/handshake", handshake("2.2.6-wip-1")).body);
    assertEquals("allow", known.get("messageParameters").get("pluginAction").asText());
    assertEquals("WARN", known.get("statusCode").asText());

    JsonNode unknown = JSON.readTree(browser.post("/handshake", handshake("0.9")).body);
    assertEquals("deny", unknown.get("messageParameters").get("pluginAction").asText());

    assertEquals(200, browser.get("/handshake/protocol").status);
  }

  /**
   * Builds the handshake body by hand with escaped quotes, varying only the plugin version.
   */
  static String handshake(String pluginVersion) {
    return "{\"messagingProtocolVersion\":\"1\",\"pluginVersion\":\"" + pluginVersion + "\",\"messageParameters\":{}}";
  }
}
