/*
 * Covers the user routes: admin management, login checks, own password and profile, the mailed
 * password flows and the admin reports. Logins after a password change go through
 * loginOnceSearchable, which retries. Mailed passwords and reset links are pulled from the mail
 * sent to the user with regular expressions.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.*;

/** Users: admin management, own password and profile, forgotten password, reports. */
public class UserHandlerTest extends WebappTestBase {
  /**
   * Team id used to place a new user in a team; TeamHandlerTest expects the admin to be refused
   * deleting this same id.
   */
  static final String DEFAULT_TEAM = "000000009D0147679D34B0BA00000000";

  @Test
  public void adminCreatesListsReadsAndDeletesUsers() throws Exception {
    Browser admin = loggedIn("admin", "admin");
    String name = unique("ann");
    Answer created = admin.post("/user", q("{'name':'" + name + "','password':'pw','teamId':'" + DEFAULT_TEAM + "'}"));
    assertEquals(201, created.status);
    String id = json(created).get("id").asText();
    // The Location header ends with user/ and the new id.
    assertTrue(created.location.endsWith("user/" + id));

    // The name is matched with its quotes, so it only hits a whole JSON string.
    assertTrue(admin.get("/user").body.contains("\"" + name + "\""));
    JsonNode user = json(admin.get("/user/" + id));
    assertEquals(name, user.get("name").asText());
    // The password hash field comes back null, and an admin-made user must change its password.
    assertTrue(user.get("hash").isNull());
    assertTrue(user.get("mustChangePassword").asBoolean());
    assertEquals(DEFAULT_TEAM, json(admin.get("/user/" + id + "/teams")).get(0).get("id").asText());

    assertEquals(204, admin.call("DELETE", "/user/" + id, null).status);
    assertEquals(404, admin.get("/user/" + id).status);
    // After deletion the old credentials no longer log in.
    assertEquals(401, new Browser().login(name, "pw").status);
  }

  @Test
  public void createRefusesDuplicateNameAndMissingPassword() throws Exception {
    Browser admin = loggedIn("admin", "admin");
    String name = unique("dup");
    assertEquals(201, admin.post("/user", q("{'name':'" + name + "','password':'pw'}")).status);
    // A second user with the same name is refused with 400, as is one with no password.
    assertEquals(400, admin.post("/user", q("{'name':'" + name + "','password':'other'}")).status);
    assertEquals(400, admin.post("/user", q("{'name':'" + unique("nopw") + "'}")).status);
  }

  @Test
  public void onlyAdminsManageUsers() throws Exception {
    String name = unique("plain");
    createUser(name);
    Browser user = loggedIn(name, "secret");
    // Admin routes answer 401 to a plain user, and the password route answers 401 without any
    // login.
    assertEquals(401, user.get("/user").status);
    assertEquals(401, user.post("/user", q("{'name':'" + unique("x") + "','password':'pw'}")).status);
    assertEquals(401, user.get("/user/creation").status);
    assertEquals(401, new Browser().call("PUT", "/user/password", q("{'currentPassword':'a','newPassword':'b'}")).status);
  }

  @Test
  public void externalLoginChecksThePasswordWithoutASession() throws Exception {
    String name = unique("ext");
    createUser(name);
    Browser browser = new Browser();
    // External login checks name and password and returns the user, but leaves the browser without
    // a session.
    assertEquals(name, json(browser.post("/user/external-login", q("{'name':'" + name + "','password':'secret'}"))).get("name").asText());
    assertEquals(204, browser.get("/user/session").status);
    assertEquals(401, browser.post("/user/external-login", q("{'name':'" + name + "','password':'wrong'}")).status);
  }

  @Test
  public void userChangesOwnPassword() throws Exception {
    String name = unique("pwd");
    createUser(name);
    Browser user = loggedIn(name, "secret");
    Answer wrong = user.call("PUT", "/user/password", q("{'currentPassword':'nope','newPassword':'new-secret'}"));
    // A wrong current password names the failing field in error_property.
    assertEquals("currentPassword", json(wrong).get("error_property").asText());

    Answer changed = user.call("PUT", "/user/password", q("{'currentPassword':'secret','newPassword':'new-secret'}"));
    // Changing the password clears mustChangePassword, and the old password then fails.
    assertFalse(json(changed).get("mustChangePassword").asBoolean());
    assertEquals(200, loginOnceSearchable(name, "new-secret"));
    assertEquals(401, new Browser().login(name, "secret").status);
  }

  @Test
  public void userUpdatesOwnProfileOnly() throws Exception {
    String name = unique("prof");
    String id = createUser(name);
    String otherId = createUser(unique("other"));
    Browser user = loggedIn(name, "secret");

    // The isAdmin flag sent by the user is ignored, while the email change is saved and mailed to
    // the new address.
    Answer updated = user.call("PUT", "/user", q("{'id':'" + id + "','email':'" + name + "@example.org','isAdmin':true}"));
    assertEquals(name + "@example.org", json(updated).get("email").asText());
    assertFalse(json(updated).get("isAdmin").asBoolean());
    assertTrue(mailTo(name + "@example.org").contains("was updated"));
    // Updating another user's profile is refused with 403.
    assertEquals(403, user.call("PUT", "/user", q("{'id':'" + otherId + "','email':'x@example.org'}")).status);
  }

  @Test
  public void forgottenPasswordIsMailedThroughATicket() throws Exception {
    String name = unique("forgot");
    createUser(name);
    assertEquals(204, new Browser().post("/user/forgot-password", q("{'username':'" + name + "'}")).status);
    Matcher link = Pattern.compile("/user/forgot-password/(\\w+)").matcher(mailTo(name + "@example.com"));
    assertTrue(link.find());

    Answer redeemed = new Browser().get("/user/forgot-password/" + link.group(1));
    // Redeeming the ticket redirects to the reset page and mails a new password that then logs in.
    assertEquals(307, redeemed.status);
    assertTrue(redeemed.location.endsWith("/index.html#/resetPassword"));
    assertEquals(200, loginOnceSearchable(name, mailedPassword(name)));
    // A ticket works once: a second use answers 204 with no redirect.
    assertEquals(204, new Browser().get("/user/forgot-password/" + link.group(1)).status);
  }

  @Test
  public void adminRegeneratesPassword() throws Exception {
    String name = unique("regen");
    String id = createUser(name);
    // The regenerated password is mailed, and the old one stops working.
    assertEquals(200, loggedIn("admin", "admin").call("PUT", "/user/regenerate-password/" + id, null).status);
    assertEquals(200, loginOnceSearchable(name, mailedPassword(name)));
    assertEquals(401, new Browser().login(name, "secret").status);
  }

  @Test
  public void weeklyCreationAndLastLoginReports() throws Exception {
    String name = unique("rep");
    createUser(name);
    loggedIn(name, "secret");
    Browser admin = loggedIn("admin", "admin");
    // The creation report, summed over all its buckets, is expected to count at least this user
    // and one other.
    assertTrue(sum(json(admin.get("/user/creation"))) >= 2);
    long logins = 0;
    // Last-login counts can lag, so the report is polled up to 30 times, 100 ms apart, until it
    // reaches two, this user and the admin.
    for (int i = 0; i < 30 && logins < 2; i++, Thread.sleep(100)) logins = sum(json(admin.get("/user/last-login")));
    assertTrue(logins >= 2);
  }

  /** Login finds users by a search, which sees an update after the index refresh (1 s): retry for a few seconds. */
  static int loginOnceSearchable(String name, String password) throws Exception {
    // Status starts at 0, but the loop always runs at least once; it makes up to 30 attempts 100
    // ms apart, about 3 s, and returns the last status so callers can assert 200.
    int status = 0;
    for (int i = 0; i < 30 && status != 200; i++, Thread.sleep(100)) status = new Browser().login(name, password).status;
    return status;
  }

  static String mailedPassword(String name) throws Exception {
    // The password is everything after 'New password: ' up to the next whitespace.
    Matcher password = Pattern.compile("New password: (\\S+)").matcher(mailTo(name + "@example.com"));
    assertTrue(password.find());
    return password.group(1);
  }

  static long sum(JsonNode buckets) {
    long sum = 0;
    // Adds every value of the node, whether it is an array of counts or an object of buckets.
    for (JsonNode count : buckets) sum += count.asLong();
    return sum;
  }
}
