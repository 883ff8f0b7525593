/*
 * Drives the saved-search REST routes through a Browser session as a client would, checking status
 * codes and the JSON that comes back. Each test builds its own users with newUser and its own
 * searches with create, so each new user's list starts empty and no test depends on another test's
 * data.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import driven.server.WebappTestBase;

import org.junit.Test;

import static org.junit.Assert.*;

/** Saved searches: create, list sorted and paged, read, update, copy, delete, owner only. */
public class SavedSearchHandlerTest extends WebappTestBase {

  /**
   * Posts a search with one known and one unknown search parameter and an apps view setting,
   * asserts 201 and returns the new id for the caller's later paths.
   */
  static String create(Browser browser, String name) throws Exception {
    Answer created = browser.post("/savedSearch", q("{'name':'" + name + "','viewType':'apps','searchParams':{'status':'FAILED','bogus':'x'},'viewParams':{'apps':{'cols':'name'}}}"));
    assertEquals(201, created.status);
    return json(created).get("id").asText();
  }

  static Browser newUser() throws Exception {
    String name = unique("searcher");
    createUser(name);
    return loggedIn(name, "secret");
  }

  @Test
  public void createReadUpdateCopyAndDelete() throws Exception {
    Browser user = newUser();
    String id = create(user, "failed");
    JsonNode read = json(user.get("/savedSearch/" + id));
    assertEquals("FAILED", read.get("searchParams").get("status").asText());
    // The unknown 'bogus' key posted by create is expected to be dropped, while viewParams come
    // back as sent.
    assertNull(read.get("searchParams").get("bogus"));
    assertEquals("name", read.get("viewParams").get("apps").get("cols").asText());

    JsonNode updated = json(user.call("PUT", "/savedSearch/" + id, q("{'name':'done','viewType':'apps','searchParams':{'status':'SUCCESSFUL'}}")));
    assertEquals("done", updated.get("name").asText());
    assertEquals("SUCCESSFUL", updated.get("searchParams").get("status").asText());
    // The view type has its own route, which changes only that field and answers with the updated
    // search.
    assertEquals("flows", json(user.call("PUT", "/savedSearch/" + id + "/viewType", q("{'viewType':'flows'}"))).get("viewType").asText());

    JsonNode copy = json(user.post("/savedSearch/copy/" + id, null));
    // A copy takes the current name with ' - copy' appended and keeps the updated search params.
    assertEquals("done - copy", copy.get("name").asText());
    assertEquals("SUCCESSFUL", copy.get("searchParams").get("status").asText());

    // One DELETE with comma-separated ids removes both the search and its copy, so the list below
    // is empty.
    assertEquals(204, user.call("DELETE", "/savedSearch/" + id + "," + copy.get("id").asText(), null).status);
    assertEquals(404, user.get("/savedSearch/" + id).status);
    assertEquals(0, json(user.get("/savedSearch")).size());
  }

  @Test
  public void listIsSortedAndPaged() throws Exception {
    Browser user = newUser();
    create(user, "b");
    create(user, "a");
    create(user, "c");
    // With no sort given, c, the last one created, is expected first.
    assertEquals("c", json(user.get("/savedSearch")).get(0).get("name").asText());
    // %3E and %3C are the URL-encoded > and < sort prefixes; among a, b and c the middle name b
    // sits at from=1 in either sort direction.
    JsonNode byName = json(user.get("/savedSearch?sort=%3Ename&from=1&count=1"));
    assertEquals(1, byName.size());
    assertEquals("b", byName.get(0).get("name").asText());
    assertEquals("c", json(user.get("/savedSearch?sort=%3Cname&count=1")).get(0).get("name").asText());
    // A fresh user sees none of this user's searches, so lists are per owner.
    assertEquals(0, json(newUser().get("/savedSearch")).size());
  }

  @Test
  public void anotherUserCannotTouchASavedSearch() throws Exception {
    String id = create(newUser(), "mine");
    Browser other = newUser();
    assertEquals(403, other.get("/savedSearch/" + id).status);
    assertEquals(403, other.call("PUT", "/savedSearch/" + id, q("{'name':'theirs'}")).status);
    assertEquals(403, other.call("PUT", "/savedSearch/" + id + "/viewType", q("{'viewType':'x'}")).status);
    assertEquals(403, other.post("/savedSearch/copy/" + id, null).status);
    assertEquals(403, other.call("DELETE", "/savedSearch/" + id, null).status);
    // Without a login the list answers 401, while a logged-in non-owner gets 403 above.
    assertEquals(401, new Browser().get("/savedSearch").status);
  }
}
