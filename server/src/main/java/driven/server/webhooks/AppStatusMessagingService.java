/*
 * Turns status changes of recently modified applications into webhook messages for the teams bound
 * to them. processApps reads the apps changed in a time window from Elasticsearch, maps them to
 * teams through bindings, and loads each team's message rules. For every rule whose event matches
 * the app's status and whose id is not yet recorded on the app, it queues a message through
 * MessageQueueHandler. The fired rule ids are then appended to each app document, which stops a
 * rule from firing twice for one app.
 */
package driven.server.webhooks;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESCascadingClient;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Binding;
import driven.management.entity.Team;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.server.DrivenServerProps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AppStatusMessagingService {

    /**
     * Full path of the list of fired rule ids on an app document; it is both a requested search
     * field and the target of the update script.
     */
    public static final String TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY = "drivenData.triggeredMsgRules";

    @Inject
    MessageQueueHandler msgHandler;

    static final Logger LOG = LoggerFactory.getLogger(AppStatusMessagingService.class);

    final EntityManager entityManager;
    final ESCascadingClient cascadingClient;
    final DrivenServerProps properties;

    @Inject
    public AppStatusMessagingService(ESClientProvider clientProvider, DrivenServerProps properties) {
        this.entityManager = new EntityManager(clientProvider.get());
        this.cascadingClient = new ESCascadingClient(clientProvider.get());
        this.properties = properties;
    }

    /**
     * Synchronized, so one run's fired-rule ids are written back before the next run reads them.
     * Returns the window's upper bound, taken at entry, or -1 if any step threw.
     */
    public synchronized long processApps(long since) {
        long to = System.currentTimeMillis();
        Map<String, List<String>> appRules = new HashMap<String, List<String>>();
        try {
            Map<String, Map<String, Object>> apps = getModifiedApps(since, to);
            Map<String, Collection<String>> teamToAppsMap = getBindingsMap(apps.keySet());
            Map<String, List<Map<String, String>>> teamRules = getMsgRules(teamToAppsMap.keySet());

            for (Map.Entry<String, Collection<String>> teamApps : teamToAppsMap.entrySet()) {
                String teamId = teamApps.getKey();

                if (teamRules.get(teamId) == null) {
                    continue;
                }

                for (String appId : teamApps.getValue()) {
                    Map<String, Object> appProps = apps.get(appId);

                    for (Map<String, String> teamRule : teamRules.get(teamId)) {
                        // An unknown onEvent or status makes valueOf throw, which ends the whole
                        // run with -1.
                        if (AppStatusEventHelper.checkStatusEvent(appProps.get(StatsFields.STATUS).toString(), teamRule.get("onEvent"))) {
                            // The field is absent until some rule has fired for the app; after
                            // that it is a list of rule ids.
                            if (appProps.get(TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY) == null ||
                                !((List) appProps.get(TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY)).contains(teamRule.get(StatsFields.ID)))
                            {
                                Map<String, String> msgParams = new HashMap<String, String>();
                                msgParams.put(WebhookMsgParameters.MSG_BODY, teamRule.get("template"));
                                msgParams.put(WebhookMsgParameters.MSG_DRIVEN_URL, properties.getHttpUrl() + "/driven/" + appId);

                                // Looks up the rule's connection and enqueues the message. The
                                // send itself runs later on other threads, so its failures never
                                // reach this loop.
                                msgHandler.put(teamRule.get("connId"), msgParams);

                                if (appRules.get(appId) == null) {
                                    appRules.put(appId, new ArrayList<String>());
                                }
                                appRules.get(appId).add(teamRule.get(StatsFields.ID));
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOG.error("error scheduling messages for recent apps", exception);
            // Rules queued before the failure are still written back to their apps by the finally
            // block.
            return -1;
        } finally {
            if (!appRules.isEmpty()) {
                updateApps(appRules);
            }
        }
        return to;
    }

    private Map<String, Map<String, Object>> getModifiedApps(long from, long to) {
        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();

        // Matches app documents whose _timestamp falls in the window, both ends included, and
        // returns only the id, status and fired-rules fields.
        SearchRequestBuilder builder = cascadingClient.getClient().prepareSearch(cascadingClient.indexAlias())
            .setTypes(ProcessType.app.name())
            .setQuery(QueryBuilders.rangeQuery("_timestamp").from(from).to(to))
            .addFields(StatsFields.ID, StatsFields.STATUS, TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY);
        // The size-0 query only counts hits. The second query asks for that many, so every match
        // comes back in one page instead of the default page size.
        long total = builder.setSize(0).execute().actionGet().getHits().getTotalHits();
        SearchResponse res = builder.setSize((int) total).execute().actionGet();

        for (SearchHit hit : res.getHits().getHits()) {
            Map<String, Object> fieldsMap = new HashMap<String, Object>();

            for (Map.Entry<String, SearchHitField> fieldEntry : hit.getFields().entrySet()) {
                // The fired-rules field keeps all its values as a list for the contains check;
                // every other field keeps only its first value.
                fieldsMap.put(fieldEntry.getKey(),
                    (TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY.equals(fieldEntry.getKey())) ?
                        fieldEntry.getValue().getValues() : fieldEntry.getValue().getValue());
            }
            result.put(hit.id(), fieldsMap);
        }

        return result;
    }

    private Map<String, Collection<String>> getBindingsMap(Collection<String> appIds) throws IOException {
        Map<String, Collection<String>> res = new HashMap<String, Collection<String>>();

        // An empty window skips the binding lookup and yields no teams, so nothing is queued.
        if (appIds == null || appIds.isEmpty()) return res;

        List<Binding> bindings = entityManager.getTeamBindingsForApps(appIds, null);
        for (Binding binding : bindings) {
            // Groups app ids by the binding's entity id, which is later used as the team id; the
            // set collapses duplicate bindings of one app.
            if (res.get(binding.getEntityId()) == null) {
                res.put(binding.getEntityId(), new HashSet<String>());
            }
            res.get(binding.getEntityId()).add(binding.getAppId());
        }

        return res;
    }

    private Map<String, List<Map<String, String>>> getMsgRules(Collection<String> teamIds) throws IOException {
        Map<String, List<Map<String, String>>> result = new HashMap<String, List<Map<String, String>>>();

        List<Team> teams = entityManager.getTeams(new ArrayList<String>(teamIds));
        for (Team team : teams) {
            if (team.getMessageRules() != null && !team.getMessageRules().isEmpty()) {
                result.put(team.getId(), team.getMessageRules());
            }
        }

        return result;
    }

    /**
     * Sends one bulk request holding one scripted update per app, and returns true only when no
     * item failed. Failures are logged, not thrown.
     */
    private boolean updateApps(Map<String, List<String>> rulesTriggered) {
        BulkRequestBuilder bulkRequestBuilder = cascadingClient.getClient().prepareBulk();
        for (Map.Entry<String, List<String>> appRules : rulesTriggered.entrySet()) {
            String type = ProcessType.app.name();
            String id = appRules.getKey();
            // If drivenData exists, the new ids are appended to its triggeredMsgRules list, so
            // [r1] plus [r2] gives [r1, r2]. Otherwise drivenData is created from the params,
            // holding just the new list.
            StringBuilder script = new StringBuilder();

            //noinspection StringBufferReplaceableByString
            script.append("if (ctx._source.containsKey(\"").append("drivenData").append("\") ) {ctx._source.")
                .append(TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY).append(" += ").append("triggeredMsgRules")
                .append(" } else { ctx._source.").append("drivenData").append(" = ").append("drivenData").append(" };");

            Map<String, Object> params = new HashMap<String, Object>();
            Map<String, List<String>> triggeredRules = new HashMap<String, List<String>>();

            triggeredRules.put("triggeredMsgRules", appRules.getValue());

            Map<String, List<String>> ddProps = new HashMap<String, List<String>>();
            ddProps.putAll(triggeredRules);
            // The same list goes in twice: nested under drivenData for the create branch, and flat
            // as triggeredMsgRules for the append branch.
            params.put("drivenData", ddProps);
            params.putAll(triggeredRules);

            // The update finds the document only if it was indexed with the same routing value,
            // which here is the app id.
            bulkRequestBuilder.add(
                cascadingClient.getClient().prepareUpdate(cascadingClient.indexAlias(), type, id)
                    .setRouting(id)
                    .setScript(script.toString(), ScriptService.ScriptType.INLINE)
                    .setScriptParams(params)
            );
        }
        // The refresh makes the new ids visible to the next run's search.
        BulkResponse bulkResponse = bulkRequestBuilder.setRefresh(true).execute().actionGet();
        if (bulkResponse.hasFailures()) {
            LOG.error(bulkResponse.buildFailureMessage());
        }
        return !bulkResponse.hasFailures();
    }
}
