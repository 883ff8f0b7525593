/*
 * Provisions users through /provision, authorized either by the Driven Authorization header built
 * from an admin's credentials or by an admin's logged-in session. A provisioned user receives a
 * mail with a generated password and logs in with it. That user owns a team named after the
 * e-mail, and added-since lists the user with exactly that one team.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.common.http.auth.DrivenAuthorizationHeader;
import driven.server.WebappTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.*;

/** Provisioning, with the Driven Authorization header or an admin session. */
public class ProvisionTest extends WebappTestBase {
  /**
   * The header value for the admin account, reused by every call here that needs admin
   * authorization.
   */
  static final String ADMIN = new DrivenAuthorizationHeader("admin", "admin").getHeaderValue();

  @Test
  public void adminProvisionsAUserWithTheDrivenHeader() throws Exception {
    // One second earlier, so the added-since query includes the user provisioned just below.
    long since = System.currentTimeMillis() - 1000;
    String email = unique("prov") + "@example.com";
    Browser api = new Browser();
    assertEquals(404, api.call("GET", "/provision/exists/" + email, null, "Authorization", ADMIN).status);
    assertEquals(201, api.call("POST", "/provision", q("{'email':'" + email + "'}"), "Authorization", ADMIN).status);
    assertEquals(200, api.call("GET", "/provision/exists/" + email, null, "Authorization", ADMIN).status);

    // The password is taken from the welcome mail: the first run of non-space characters after
    // "Password: ".
    Matcher password = Pattern.compile("Password: (\\S+)").matcher(mailTo(email));
    assertTrue(password.find());
    Browser user = loggedIn(email, password.group(1));
    assertEquals(email, json(user.get("/team")).get(0).get("name").asText());

    JsonNode added = json(api.call("GET", "/provision/added-since/" + since, null, "Authorization", ADMIN));
    boolean found = false;
    // Any entry that names this user with exactly one team sets found.
    for (JsonNode item : added) found |= email.equals(item.get("user").get("name").asText()) && item.get("teams").size() == 1;
    assertTrue(found);
  }

  @Test
  public void provisionRefusesExistingUsersAndWorksWithASession() throws Exception {
    String email = unique("prov") + "@example.com";
    Browser admin = loggedIn("admin", "admin");
    // The src field is accepted alongside the email.
    assertEquals(201, admin.post("/provision", q("{'email':'" + email + "','src':'io'}")).status);
    // Provisioning an existing email a second time is refused with 400.
    assertEquals(400, admin.post("/provision", q("{'email':'" + email + "'}")).status);
  }

  @Test
  public void badCredentialsAndNonAdminsAreRefused() throws Exception {
    String name = unique("plain");
    createUser(name);
    Browser api = new Browser();
    String wrong = new DrivenAuthorizationHeader("admin", "wrong").getHeaderValue();
    String plain = new DrivenAuthorizationHeader(name, "secret").getHeaderValue();
    // A wrong password and a non-admin user both get 401, and so does a call with no header.
    assertEquals(401, api.call("GET", "/provision/exists/admin", null, "Authorization", wrong).status);
    assertEquals(401, api.call("GET", "/provision/exists/admin", null, "Authorization", plain).status);
    assertEquals(401, new Browser().get("/provision/exists/admin").status);
  }
}
