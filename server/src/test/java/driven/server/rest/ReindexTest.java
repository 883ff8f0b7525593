/*
 * Exercises the index upgrade endpoints on the shared test server, where the entity, slice and
 * cascading indexes start out current. One test plants an older entity_3 index, creates new
 * indexes, starts the copy and polls /reindex/status. Another starts a reindex with nothing to
 * copy from and sees the server go offline, and the last runs the Genealogy job from a start date.
 * Each test restores the shared state in finally, resetting index statuses, the server status or
 * the restart flag, because the server outlives every test.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.ESClientFactory;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.index.Index;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.common.reindex.ReindexUtil;
import driven.management.entity.Team;
import driven.management.rest.PutItem;
import driven.server.WebappTestBase;
import driven.server.es.ESInitializer;
import driven.server.es.reindex.ReindexManager;
import driven.server.management.ServerStatus;
import driven.server.management.ServerStatusManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.joda.time.LocalDate;
import org.junit.Test;

import static org.junit.Assert.*;

/** The index upgrade under /reindex, open to all only while an upgrade is due, and a failed one taking the server offline. */
public class ReindexTest extends WebappTestBase {

  @Test
  public void theStatusIsForAdminsOnceAllIndexesAreCurrent() throws Exception {
    // While no upgrade is due, anonymous callers get 404.
    assertEquals(404, new Browser().get("/reindex/status").status);
    Answer status = loggedIn("admin", "admin").get("/reindex/status");
    assertEquals(200, status.status);
    assertTrue(json(status).get("hasNewIndexes").asBoolean());
    assertEquals("RUNNING_CURRENT", json(status).get("reindexStatusMap").get("entity_4").asText());
  }

  @Test
  public void anOlderEntityIndexIsCopiedIntoTheNewOne() throws Exception {
    Client client = ESClientFactory.client();
    String teamId = newId();
    // An older entity index holding one team, refreshed so the copy can see the team at once.
    client.admin().indices().prepareCreate("entity_3").get();
    client.prepareIndex("entity_3", "Team", teamId).setRefresh(true)
      .setSource(new ObjectMapper().writeValueAsString(new Team(teamId, "from-entity_3", null, null, new Date(), null, null))).get();
    ESInitializer initializer = injector.getInstance(ESInitializer.class);
    try {
      Browser admin = loggedIn("admin", "admin");
      assertEquals(200, admin.post("/reindex/createNewIndexes", null).status);
      // After createNewIndexes the status is REINDEX_NEEDED, and it can be read without logging
      // in.
      assertEquals("REINDEX_NEEDED", entityStatus(new Browser()));
      assertTrue(json(new Browser().get("/reindex/status")).get("hasPriorIndexes").asBoolean());

      assertEquals(200, admin.post("/reindex/start/entity_4", null).status);
      // the job starts a few seconds later: it is not done yet
      client.admin().indices().prepareRefresh("entity_4").get();
      // Nothing has marked the upgrade complete in the new entity index yet.
      assertFalse(ReindexUtil.hasUpgradeCompleteMessage(initializer.getEntityIndex()));
      // At most 60 polls 500 ms apart, about thirty seconds.
      for (int i = 0; i < 60 && !entityStatus(admin).equals("RUNNING_CURRENT"); i++)
        Thread.sleep(500);
      assertEquals("RUNNING_CURRENT", entityStatus(admin));
      // The team written to entity_3 can now be read through the current index.
      assertEquals("from-entity_3", new EntityManager(client).getTeam(teamId).getName());
    } finally {
      client.admin().indices().prepareDelete("entity_3").get();
      IndexStatusManager statuses = initializer.getIndexStatusManager();
      // The entity, cascading and slice indexes are set back to RUNNING_CURRENT so that other
      // tests find no upgrade due.
      for (Index index : new Index[] {initializer.getEntityIndex(), initializer.getCascadingIndex(), initializer.getSliceIndex()})
        statuses.setReindexStatus(index, ReindexStatus.RUNNING_CURRENT);
    }
  }

  @Test
  public void aFailedReindexTakesTheServerOfflineExceptForSystem() throws Exception {
    Browser admin = loggedIn("admin", "admin");
    try {
      // there is no slice_3 to copy from
      assertEquals(500, admin.post("/reindex/start/slice_4", null).status);
      // While offline, /ping answers 500, but the /system paths still answer admins.
      assertEquals(500, new Browser().get("/ping").status);
      assertEquals(200, admin.get("/system/metricsData").status);
    } finally {
      // The server is put back online, or every later test on the shared server would fail.
      injector.getInstance(ServerStatusManager.class).setServerStatus(ServerStatus.ONLINE);
    }
  }

  @Test
  public void genealogyFromAStartDateFindsTheParentsSubmittedBeforeIt() throws Exception {
    String app = newId(), flow = newId(), step = newId();
    // Two days is 172,800,000 ms, so the app and the flow were submitted before the start date
    // given below, and the step on it.
    long now = System.currentTimeMillis(), before = now - 2 * 86400000L;
    List<PutItem> batch = Arrays.asList(
      PutItem.create(null, app, 1, "app", app, null, "app", now, "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"genealogy\",\"submitTime\":" + before + "}"),
      PutItem.create(null, app, 1, "flow", flow, null, "flow", now, "{\"id\":\"" + flow + "\",\"type\":\"flow\",\"parents\":[{\"type\":\"app\",\"id\":\"" + app + "\"}],\"submitTime\":" + before + "}"),
      PutItem.create(null, app, 1, "step", step, null, "step", now, "{\"id\":\"" + step + "\",\"type\":\"step\",\"parents\":[{\"type\":\"flow\",\"id\":\"" + flow + "\"}],\"submitTime\":" + now + "}"));
    assertEquals(200, new Browser().post("/bulk", new ObjectMapper().writeValueAsString(batch)).status);
    // First the step's parents must hold the flow written by the bulk put, checked with up to 40
    // polls 250 ms apart.
    for (int i = 0; i < 40 && !parentsOf(step).contains(flow); i++)
      Thread.sleep(250);
    // A refresh makes the new documents searchable before the job runs.
    ESClientFactory.client().admin().indices().prepareRefresh("current_cascading").get();
    try {
      // startDate is today's date, so the job starts from the step submitted now and reaches
      // parents submitted earlier.
      assertEquals(200, loggedIn("admin", "admin").post("/reindex/start/Genealogy?startDate=" + new LocalDate(now), null).status);
      for (int i = 0; i < 60 && !parentsOf(step).contains(app); i++)
        Thread.sleep(500);
      // The job adds the app, which is the flow's parent, to the step's parents.
      assertTrue(parentsOf(step).contains(app));
    } finally {
      // Clearing the restart flag the job may set keeps it from affecting later tests.
      injector.getInstance(ReindexManager.class).setRestartNeeded(false);
    }
  }

  /** The parents the step's document holds. */
  static String parentsOf(String step) {
    SearchHit[] hits = ESClientFactory.client().prepareSearch("current_cascading").setTypes("step")
      .setQuery(QueryBuilders.idsQuery().ids(step)).get().getHits().getHits();
    // Returns an empty string while the step is not indexed yet, so the contains checks give false
    // instead of throwing.
    return hits.length == 0 ? "" : String.valueOf(hits[0].sourceAsMap().get("parents"));
  }

  static String entityStatus(Browser browser) throws Exception {
    // The status of entity_4 as seen by this browser's session.
    return json(browser.get("/reindex/status")).get("reindexStatusMap").get("entity_4").asText();
  }
}
