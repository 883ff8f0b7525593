/*
 * Covers team invitations end to end. Each test creates its own leader and team through
 * leaderWithTeam, and its own users through createUser with the password secret, so tests share
 * nothing but the server and its mail inbox. Invitations are posted by user name or e-mail, and
 * the handler answers with a JSON body that carries its own status and result. Accept, decline,
 * resend and delete go through PUT and DELETE on /invitation, and each mail is checked for the
 * team's name.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import org.junit.Test;

import static org.junit.Assert.*;

/** Invitations to teams: by name or by e-mail, accept, decline, resend, delete, refusals. */
public class InvitationHandlerTest extends WebappTestBase {

  /** A user leading a new team: {browser, teamId, teamName}. */
  static Object[] leaderWithTeam() throws Exception {
    String leader = unique("boss");
    createUser(leader);
    Browser browser = loggedIn(leader, "secret");
    String teamName = unique("team");
    String teamId = TeamHandlerTest.createTeam(browser, teamName).get("team").get("id").asText();
    return new Object[] {browser, teamId, teamName};
  }

  static JsonNode invite(Browser browser, String teamId, String name) throws Exception {
    // The returned body carries status and result, and callers read the status from it rather than
    // from the HTTP answer.
    return json(browser.post("/invitation", q("{'teamId':'" + teamId + "','name':'" + name + "'}")));
  }

  @Test
  public void invitedUserAcceptsAndSeesTheTeam() throws Exception {
    Object[] team = leaderWithTeam();
    Browser leader = (Browser) team[0];
    String teamId = (String) team[1];
    String name = unique("guest");
    createUser(name);

    JsonNode sent = invite(leader, teamId, name);
    assertEquals(201, sent.get("status").asInt());
    String id = sent.get("result").get("invitation").get("id").asText();
    // The invitation mail names the team, and a created user's address is their name at
    // example.com.
    assertTrue(mailTo(name + "@example.com").contains((String) team[2]));
    assertTrue(leader.get("/team/" + teamId + "/invitations").body.contains(name));

    Browser guest = loggedIn(name, "secret");
    assertEquals(teamId, json(guest.get("/user/invitations")).get(0).get("team").get("id").asText());
    assertEquals(id, json(guest.get("/invitation")).get(0).get("id").asText());
    // Before accepting, the guest is forbidden from the team.
    assertEquals(403, guest.get("/team/" + teamId).status);
    assertEquals(200, guest.call("PUT", "/invitation", q("{'id':'" + id + "','accept':'true'}")).status);
    assertEquals(200, guest.get("/team/" + teamId).status);
    assertEquals(200, guest.get("/team/" + teamId + "/stats").status);
    assertTrue(json(loggedIn("admin", "admin").get("/invitation/" + id)).get("accepted").asBoolean());
    // Inviting someone already in the team yields 204 instead of a new invitation.
    assertEquals(204, invite(leader, teamId, name).get("status").asInt());
  }

  @Test
  public void invitedUserDeclines() throws Exception {
    Object[] team = leaderWithTeam();
    String name = unique("guest");
    createUser(name);
    String id = invite((Browser) team[0], (String) team[1], name).get("result").get("invitation").get("id").asText();

    Browser guest = loggedIn(name, "secret");
    JsonNode declined = json(guest.call("PUT", "/invitation", q("{'id':'" + id + "','accept':'false'}")));
    // Declining records the invitation as not accepted and grants no access.
    assertFalse(declined.get("invitation").get("accepted").asBoolean());
    assertEquals(403, guest.get("/team/" + team[1]).status);
  }

  @Test
  public void invitingANewEmailProvisionsThePerson() throws Exception {
    Object[] team = leaderWithTeam();
    String email = unique("new") + "@example.net";
    JsonNode sent = invite((Browser) team[0], (String) team[1], email);
    assertEquals(201, sent.get("status").asInt());
    // An unknown e-mail becomes the invitation's name and provisions a user, which the admin's
    // exists check confirms.
    assertEquals(email, sent.get("result").get("name").asText());
    assertTrue(mailTo(email).contains((String) team[2]));
    assertEquals(200, loggedIn("admin", "admin").get("/provision/exists/" + email).status);
  }

  @Test
  public void invitationIsResentAndDeleted() throws Exception {
    Object[] team = leaderWithTeam();
    Browser leader = (Browser) team[0];
    String name = unique("guest");
    createUser(name);
    String id = invite(leader, (String) team[1], name).get("result").get("invitation").get("id").asText();
    // The messages are counted before resending, so exactly one new mail can be asserted.
    int received = mail.getReceivedMessages().length;

    assertEquals(200, leader.call("PUT", "/invitation/" + id + "/resend", null).status);
    assertEquals(received + 1, mail.getReceivedMessages().length);
    assertTrue(mailTo(name + "@example.com").contains((String) team[2]));
    assertEquals(204, leader.call("DELETE", "/invitation/" + id, null).status);
    // After deletion the guest has no pending invitations.
    assertEquals(0, json(loggedIn(name, "secret").get("/invitation")).size());
  }

  @Test
  public void unknownNamesAndNonLeadersAreRefused() throws Exception {
    Object[] team = leaderWithTeam();
    // A name that matches no user is refused with 404 in the body.
    assertEquals(404, invite((Browser) team[0], (String) team[1], unique("nobody")).get("status").asInt());

    String name = unique("stranger");
    createUser(name);
    Browser stranger = loggedIn(name, "secret");
    // A user outside the team cannot invite (401), list the team's invitations (403) or read an
    // invitation (401).
    assertEquals(401, stranger.post("/invitation", q("{'teamId':'" + team[1] + "','name':'admin'}")).status);
    assertEquals(403, stranger.get("/team/" + team[1] + "/invitations").status);
    assertEquals(401, stranger.get("/invitation/x").status);
  }
}
