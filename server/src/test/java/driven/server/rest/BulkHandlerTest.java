/*
 * Drives POST /bulk the way the plugin does: batches of PutItem documents are posted, then the
 * tests poll the rendered views until the stored documents appear. They check team binding through
 * a team key or its absence, and the metric counters and journal entries written for each batch.
 * They also cover a BulkManager built with the retry error strategy, and the RESTClient handshake
 * and upload through failover hosts.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.ESClientFactory;
import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.common.rest.RESTClient;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.rest.PutItem;
import driven.server.DrivenServerProps;
import driven.server.WebappTestBase;
import driven.server.es.bulk.BulkManager;
import driven.common.es.client.ESClientProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.junit.Test;

import static org.junit.Assert.*;

/** The plugin's uploads through POST /bulk. */
public class BulkHandlerTest extends WebappTestBase {
  static final ObjectMapper JSON = new ObjectMapper();

  @Test
  public void anAppUploadedWithATeamKeyIsStoredAndBoundToThatTeam() throws Exception {
    Browser admin = new Browser();
    admin.login("admin", "admin");
    JsonNode team = JSON.readTree(admin.post("/team", "{\"name\":\"bulk-" + newId() + "\"}").body);
    // The team's first key is passed to uploadApp so the upload carries it.
    String teamId = team.get("team").get("id").asText();

    // Element 0 of uploadApp's result is the app id.
    String app = uploadApp(team.get("keys").get(0).get("id").asText(), "keyed", "SUCCESSFUL")[0];

    assertTrue(eventually(admin, "/scope/app/" + app, "keyed"));
    assertTrue(eventually(admin, "/render/all_apps?teamId=" + teamId, app));
  }

  @Test
  public void anAppUploadedWithoutKeyIsBoundToTheDefaultTeam() throws Exception {
    Browser admin = new Browser();
    admin.login("admin", "admin");
    String app = uploadApp(null, "unkeyed", "RUNNING")[0];
    // Without a key, the app is expected under this fixed team id, the default team.
    assertTrue(eventually(admin, "/render/all_apps?teamId=000000009D0147679D34B0BA00000000", app));
  }

  @Test
  public void theBatchIsJournaledAndCountedWithItsBadDocuments() throws Exception {
    Browser browser = new Browser();
    // The counters are compared as deltas from this snapshot, because other tests post to /bulk on
    // the same server.
    JsonNode before = JSON.readTree(browser.get("/ping/metrics").body);
    String app = uploadApp(null, "journaled", "FAILED")[0];
    String bad = newId();
    String batch = JSON.writeValueAsString(Collections.singletonList(
      PutItem.create(null, bad, 1, "app", bad, null, "app", null, "{\"id\":\"" + bad + "\",\"startTime\":\"not a time\"}")));
    // The startTime cannot be parsed, so the single document is rejected and none is stored.
    assertEquals(0, JSON.readTree(browser.post("/bulk", batch).body).get("stored").asInt());

    JsonNode after = JSON.readTree(browser.get("/ping/metrics").body);
    // The two puts are the uploaded app's batch and the bad batch. The seven documents are the app
    // batch's documents plus the bad one, and only the bad one counts as an error.
    assertEquals(2, after.get("metricBulkPuts").asLong() - before.get("metricBulkPuts").asLong());
    assertEquals(7, after.get("metricBulkDocs").asLong() - before.get("metricBulkDocs").asLong());
    assertEquals(1, after.get("metricBulkDocErrors").asLong() - before.get("metricBulkDocErrors").asLong());
    // The journal records the rejected document as well as the stored app.
    String journal = new String(Files.readAllBytes(new File(System.getProperty("driven.journal.dir"), "journal.log").toPath()), "UTF-8");
    assertTrue(journal.contains(app));
    assertTrue(journal.contains(bad));
  }

  @Test
  public void theRetryStrategyPutsAFailedBatchAgain() throws Exception {
    // The property is read while the BulkManager is constructed. It is cleared right afterwards so
    // the retry strategy does not reach managers built later in the same JVM.
    System.setProperty("driven.es.error.strategy", "retry");
    final Client client = ESClientFactory.client();
    BulkManager retrying = new BulkManager(new DrivenServerProps(), new ESClientProvider() {
      public Client get() {
        return client;
      }
    });
    System.clearProperty("driven.es.error.strategy");
    String slice = newId();
    // Closing slice_4 makes the whole put fail. The exception is swallowed below because the retry
    // backlog is what is under test.
    client.admin().indices().prepareClose("slice_4").get();
    try {
      retrying.put(Collections.singletonList(PutItem.create(null, null, 1, "slice", slice, null, "slice", null, "{\"id\":\"" + slice + "\",\"status\":\"RUNNING\"}")));
    } catch (Exception closed) {
      // the whole batch failed: it is in the backlog
    }
    client.admin().indices().prepareOpen("slice_4").get();
    // Waiting for yellow health lets the reopened index take writes before the backlog is retried.
    client.admin().cluster().prepareHealth("slice_4").setWaitForYellowStatus().get();
    assertTrue(eventually(new Browser(), "/scope/slice/" + slice, slice));
  }

  @Test
  public void theLibraryHandshakesAndUploadsThroughFailover() throws Exception {
    FailoverHosts hosts = new FailoverHosts(base);
    FailoverHttpClient failover = new FailoverHttpClient(new HashMap<Object, Object>());
    RESTClient client = new RESTClient(hosts, failover, "1", "2.2.6-wip-1", new ProtocolConfigProvider());
    // testConnectivity performs the handshake with the server at base before any upload.
    assertTrue(client.testConnectivity());

    String app = newId();
    Map stored = client.POST(JSON.writeValueAsString(Collections.singletonList(
      PutItem.create(null, app, 1, "app", app, null, "app", null, "{\"id\":\"" + app + "\",\"name\":\"by-client\",\"status\":\"RUNNING\"}"))), "/bulk", Map.class);
    // The answer is parsed into a Map, so stored arrives as an Integer and is compared to 1.
    assertEquals(1, stored.get("stored"));
    assertTrue(eventually(new Browser(), "/scope/app/" + app, "by-client"));
    // Shutting down the failover client releases its connections.
    failover.shutdown();
  }
}
