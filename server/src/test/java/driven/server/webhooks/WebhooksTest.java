/*
 * Checks that a team's message rules send webhooks when its uploaded apps finish, and that each
 * rule fires only once per app. Each test gets a fresh team with a COMPLETE rule on a Slack
 * connection, then adds rules and uploads apps with the team's key. Arrival is checked by polling
 * the shared hooks list for requests that carry the app's /driven/ link. triggered reads which
 * rule ids were recorded on the app's document.
 */
package driven.server.webhooks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.ESClientFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Connection;
import driven.server.DrivenServerProps;
import driven.server.WebappTestBase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** App-status webhooks: a team's message rules on Slack, HipChat and PagerDuty connections (the local receiver) fire once. */
public class WebhooksTest extends WebappTestBase {

  Browser admin;
  String teamId, key, slack;

  /** Each test's own team, with a COMPLETE rule on a Slack connection. */
  @Before
  public void teamWithASlackRule() throws Exception {
    admin = loggedIn("admin", "admin");
    JsonNode team = json(admin.post("/team", q("{'name':'" + unique("hooks") + "'}")));
    teamId = team.get("team").get("id").asText();
    // The team's first key, used to upload apps for this team.
    key = team.get("keys").get(0).get("id").asText();
    // The rule id, which should come first in every triggered list.
    slack = rule(admin, teamId, "COMPLETE", connection("slack", teamId, "baseUrl", hookUrl + "/slack"));
  }

  @Test
  public void aTeamsRulesFireOnceWhenItsAppsFinish() throws Exception {
    String hipchat = rule(admin, teamId, "FAILURE", connection("hipchat", teamId, "baseUrl", hookUrl + "/hipchat", "auth_token", "token"));
    String pagerduty = rule(admin, teamId, "SUCCESS", connection("pagerduty", teamId, "auth_token", "service"));

    // Element 0 is the app id, used in the /driven/ links and in triggered.
    String failed = uploadApp(key, "hooked", "FAILED")[0], successful = uploadApp(key, "hooked", "SUCCESSFUL")[0];
    // Four messages are expected: the failed app gets Slack and HipChat, and the successful one
    // gets Slack and PagerDuty.
    if (!arrived(4, failed, successful)) {
      // the watcher ran before these apps were searchable, and its next minute starts after them: a second pair
      failed = uploadApp(key, "hooked", "FAILED")[0];
      successful = uploadApp(key, "hooked", "SUCCESSFUL")[0];
      assertTrue(arrived(4, failed, successful));
    }
    String link = "http://localhost:8080/driven/";
    // received sorts paths in descending order, so "/slack" comes before "/hipchat" and
    // "/pagerduty".
    assertEquals(Arrays.asList(
        "/slack {\"text\": \"done <" + link + failed + "| " + link + failed + ">\"}",
        "/hipchat?auth_token=token {\"message\":\"done <a href=" + link + failed + ">" + link + failed + "</a>\"}"), received(failed));
    List<String> success = received(successful);
    assertEquals("/slack {\"text\": \"done <" + link + successful + "| " + link + successful + ">\"}", success.get(0));
    // The PagerDuty body is compared as JSON trees, so key order does not matter; the substring
    // drops the "/pagerduty " prefix.
    assertEquals(new ObjectMapper().readTree("{\"service_key\":\"service\",\"event_type\":\"trigger\",\"description\":\"done " + link + successful + "\"}"),
      new ObjectMapper().readTree(success.get(1).substring("/pagerduty ".length())));

    // A second run over the last fifteen minutes, with a two-second wait for any late deliveries,
    // must leave the count at four, because the rules are already recorded as triggered.
    injector.getInstance(AppStatusMessagingService.class).processApps(System.currentTimeMillis() - 15 * 60000);
    Thread.sleep(2000);
    assertEquals(4, received(failed).size() + received(successful).size());
    assertEquals(Arrays.asList(slack, hipchat), triggered(failed));
    assertEquals(Arrays.asList(slack, pagerduty), triggered(successful));
  }

  @Test
  public void oneRunNotifiesEveryAppThatFinishedInItsWindowOnce() throws Exception {
    AppStatusMessagingService service = injector.getInstance(AppStatusMessagingService.class);
    List<String> apps = new ArrayList<String>();
    long since = System.currentTimeMillis() - 1000;
    synchronized (service) { // the minute watcher waits, so this one run has all twelve apps in its window
      for (int i = 0; i < 12; i++) apps.add(uploadApp(key, "many", "SUCCESSFUL")[0]);
      // Polls up to 40 times, 250 ms apart (10 s), until all twelve apps show in the team's total,
      // so the run can find them.
      for (int i = 0; i < 40 && json(admin.get("/render/all_apps?teamId=" + teamId)).get("apps").get("total").asInt() < 12; i++) Thread.sleep(250);
      service.processApps(since);
      for (String app : apps) assertEquals(Arrays.asList(slack), triggered(app));
    }
    assertTrue(arrived(12, apps.toArray(new String[0])));
    // The same window run again must send nothing new: each app keeps exactly one message.
    service.processApps(since);
    Thread.sleep(2000);
    for (String app : apps) assertEquals(1, received(app).size());
  }

  @Test
  public void messagesAreStillSentAfterOneFailsOnTheQueuesOwnThread() throws Exception {
    MessageQueueHandler handler = new MessageQueueHandler(injector.getInstance(ESClientProvider.class), injector.getInstance(DrivenServerProps.class));
    Map<String, String> message = Collections.singletonMap("baseMessage", "done");
    // Port 0 picks a free port; this socket accepts but never answers, and the 10 s timeout bounds
    // accept.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      silent.setSoTimeout(10000);
      String slow = connection("slack", teamId, "baseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/slack");
      // A connection of type "email" with no parameters.
      String unsupported = connection("email", teamId);
      handler.put(slow, message);
      try (Socket sending = silent.accept()) { // the one message thread waits for an answer
        handler.put(slow, message); // waits in the pool's queue, so the next ones run on the queue's own thread
        handler.put(unsupported, message);
        handler.put(unsupported, message);
        // Waits up to 50 × 100 ms (5 s) for the queue to drain while the first send is stuck.
        for (int i = 0; i < 50 && handler.getQueueSize() > 0; i++) Thread.sleep(100);
        assertEquals(0, handler.getQueueSize());
      }
    }
  }

  static String connection(String type, String teamId, String... params) throws Exception {
    Connection connection = Connection.newConnection(type + "-hook", type, null, null);
    // params are read as key/value pairs; an odd count throws at params[i + 1].
    for (int i = 0; i < params.length; i += 2) connection.getBaseParams().put(params[i], params[i + 1]);
    connection.getTeamParams().add(Collections.singletonMap("teamId", teamId));
    return new EntityManager(ESClientFactory.client()).create(connection).getId();
  }

  static String rule(Browser admin, String teamId, String onEvent, String connId) throws Exception {
    // The reply lists all the team's rules, and the newest is taken as the last one; ":driven_url"
    // in the template becomes the app link seen in messages.
    JsonNode rules = json(admin.post("/team/" + teamId + "/msgRules", q("{'onEvent':'" + onEvent + "','connId':'" + connId + "','template':'done :driven_url'}"))).get("messageRules");
    return rules.get(rules.size() - 1).get("id").asText();
  }

  /** Whether count messages about the apps arrive within the watcher's minute (and a little). */
  static boolean arrived(int count, String... apps) throws Exception {
    // 75 polls one second apart cover the watcher's minute plus 15 s.
    for (int i = 0; i < 75; i++) {
      int received = 0;
      // Counts are summed over all apps, so any split that reaches count succeeds.
      for (String app : apps) received += received(app).size();
      if (received >= count) return true;
      Thread.sleep(1000);
    }
    return false;
  }

  static List<String> received(String app) {
    List<String> received = new ArrayList<String>();
    synchronized (hooks) {
      for (String hook : hooks)
        if (hook.contains("/driven/" + app)) received.add(hook);
    }
    // Reverse order puts "/slack …" before "/pagerduty …" and "/hipchat …", since s > p > h.
    Collections.sort(received, Collections.reverseOrder());
    return received;
  }

  static Object triggered(String app) {
    // The get is routed by the app id.
    Map<String, Object> source = ESClientFactory.client().prepareGet("current_cascading", "app", app).setRouting(app).get().getSource();
    return ((Map) source.get("drivenData")).get("triggeredMsgRules");
  }
}
