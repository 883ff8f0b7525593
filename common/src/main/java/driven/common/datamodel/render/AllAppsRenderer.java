/*
 * Builds the "all apps" list response for the session user's teams from an Elasticsearch-backed
 * scope client. doExecute copies the "app."-prefixed request parameters, turns the team selection
 * into an entity filter and runs one list query, optionally with frequency aggregations built by
 * createFieldsAggs. handleFrequencyValues and unnestFrequencyResult then reshape those
 * aggregations. Paged requests are enriched with per-app teams, last update times and
 * running-slice sparklines (loadSparklineData, then loadRunRates, then buildRatesByAppIdMap);
 * export and runtime requests skip paging and most enrichment. The inherited params map is read
 * and changed along the way, and the client is closed when doExecute returns, so the helpers only
 * work during that call.
 */
package driven.common.datamodel.render;

import com.google.common.collect.Maps;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Binding;
import driven.management.entity.Team;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.scope.AppMeta;
import driven.management.util.VersionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllAppsRenderer extends Renderer {

    final static Logger LOG = LoggerFactory.getLogger(AllAppsRenderer.class);

    /**
     * Suffixes added to the per-tag domain tag aggregation names in createFieldsAggs.
     * handleFrequencyValues strips them by length to get the tag name back, and uses the missing
     * one to tell a bucket of apps without the tag from a bucket of tag values.
     */
    private static final String PRESENT_POSTFIX = "_present";
    private static final String MISSING_POSTFIX = "_missing";

    protected AllAppsRenderer(RenderContext context, MultivaluedMap<String, String> params){
        super(context, params);
    }

    /**
     * Fills a map with "teams", "apps" and, depending on the request, "frequencyFieldsValues",
     * "appTeams" and "sliceRates". When the text search reports errors, the map holds only
     * "textSearchErrors". The order matters: the team selection must set the entity filter before
     * the query runs, and the query result must exist before teams, sparklines and update times
     * are attached to it.
     */
    @Override
    public Map<String, Object> doExecute(ESScopeClient client){

        // The try/finally closes the client on every exit, including the early returns and any
        // exception.
        try {

            checkTeams("all apps renderer requires session teams");

            //entity query parameter cannot be set from api
            if(params.containsKey("app.entity"))
                throw new DrivenException("invalid query - entity cannot be specified from api");

            //this is the result that we return
            Map<String, Object> finalResults = new HashMap<>();

            //edge case of a user with no teams, we return empty result immediately
            if(context.getUserTeamIds().isEmpty()) {
                // No app query runs here; the caller still gets the usual keys, filled with empty
                // values.
                addEmptyListResult("apps", finalResults);
                finalResults.put("teams", makeResultTeamsList(client, Team.EMPTY));
                finalResults.put("frequencyFieldsValues", new HashMap<String, Object>());
                return finalResults;
            }

            //export and runtime requests load all apps without paging or frequency fields
            boolean loadAllApps = params.containsKey("export") || params.containsKey("runtime");
            // Removing these keys from the shared params happens before the "app." copy below, so
            // the copy has no limit or from. It also makes the later lookup of "frequencyFields"
            // return null, so no aggregations are built for export or runtime.
            if(loadAllApps) {
                params.remove("app.limit");
                params.remove("app.from");
                params.remove("frequencyFields");
            }

            //get app query params and remove app prefix
            MultivaluedMap<String, String> appParams = new MultivaluedHashMap<>();
            // Only keys with the prefix are copied, with the prefix dropped; for example
            // "app.status" becomes "status". The value lists are the same objects as in params.
            for(Map.Entry<String, List<String>> entry: params.entrySet()){
                if(entry.getKey().startsWith("app."))
                    appParams.put(entry.getKey().substring("app.".length()), entry.getValue());
            }

            // A non-null error array ends the request at once, before any team or app query, so
            // the result holds nothing but the errors.
            String[] textSearchErrors = handleAppTextSearch(appParams);
            if(textSearchErrors != null){
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }

            // processTeamSelection fills the entities list and returns the team list. The entities
            // then become the "entity" filter, so the query is always scoped by the team selection
            // and never by a client-supplied entity.
            List<String> entities = new ArrayList<>();
            List<Map<String, Object>> teamList = processTeamSelection(client, entities);
            finalResults.put("teams", teamList);
            appParams.put("entity", entities);

            //get additional fields that are needed for render
            addAdditionalQueryFields(appParams, loadAllApps ? new ArrayList<String>() : Arrays.asList("pluginVersion", "drivenOriginalSource", "modified"));

            // A since or till bound sends the parameters through the date-range handler. Otherwise
            // they go straight into the query object.
            ScopeQueryParameters queryParams;
            if(appParams.containsKey("since") || appParams.containsKey("till")) {
                queryParams = handleAppDateRange(appParams);
            }
            else{
                queryParams = new ScopeQueryParameters(appParams);
            }

            //check for fieldsSelection
            List<String> freqFieldsList = params.get("frequencyFields");
            //prepare aggregate if needed
            Map<String, AbstractAggregationBuilder> filterFieldsAggs = freqFieldsList != null ? createFieldsAggs(freqFieldsList, client) : null;

            //run query and get results
            Map<String, QueryResult> resultsMap = executeListQueryFromQueryParamsWithAggregates(client, queryParams, filterFieldsAggs);
            // The hits sit under this fixed key. Any other entry is an aggregation result, keyed
            // by aggregation name, which is how handleFrequencyValues looks them up.
            QueryResult appsQueryResult = resultsMap.get("*DEFAULT_RESULT*");

            // More than one entry means at least one aggregation was requested and returned, so
            // frequency values are only added in that case.
            if(resultsMap.size() > 1) {
                finalResults.put("frequencyFieldsValues", handleFrequencyValues(resultsMap, freqFieldsList));
            }

            //get last activity times for all apps on page and link teams
            if(loadAllApps){
                //if export is set with team fields, load team info and apply
                if(params.containsKey("export") && appParams.containsKey("fields") && appParams.get("fields").contains("team")){
                    // For an export that asks for the team field, each app that has bindings gets
                    // a "team" list of team names. Apps with no matching binding keep no team
                    // field.
                    MultivaluedHashMap<String, Map<String, String>> appTeams = getTeamsByAppIDs(appsQueryResult.getResult().keySet(), teamList, client);
                    for(Map.Entry<String, Map<String, Object>> appResultObj : (Set<Map.Entry<String, Map<String, Object>>>) appsQueryResult.getResult().entrySet()){
                        if(appTeams.get(appResultObj.getKey()) != null){
                            List<String> teams = new ArrayList<>();
                            for(Map<String,String> team : appTeams.get(appResultObj.getKey())){
                                teams.add(team.get("name"));
                            }
                            appResultObj.getValue().put("team", teams);
                        }
                    }
                }
            }
            else {
                // The paged path returns the app-to-teams map as its own top-level entry instead
                // of merging it into each app.
                MultivaluedHashMap<String, Map<String, String>> appTeams = getTeamsByAppIDs(appsQueryResult.getResult().keySet(), teamList, client);
                finalResults.put("appTeams", appTeams);

                // Null means no app on the page is running, and then "sliceRates" is left out
                // entirely.
                Map<String, Object> sparklineData = loadSparklineData(appsQueryResult.getResult().values(), client);
                if(sparklineData != null) {
                    finalResults.put("sliceRates", sparklineData);
                }

                //load last update times for the apps in the rendered page
                Map<String, Object> lastUpdateResult = client.getAppsLastUpdateTime(new ArrayList<String>(appsQueryResult.getResult().keySet()));
                // For each app on the page, this sets the obsolete-plugin flag through AppMeta,
                // truncates the name, and reads the last update time. That time sits two levels
                // deep under the same field name in the per-app update result, and is null when
                // the app has no entry there.
                for(Map<String, Object> appResultObj : (Collection<Map<String, Object>>) appsQueryResult.getResult().values()){
                    AppMeta app = new AppMeta(appResultObj);
                    VersionUtil.setIsObsoletePluginData(app);
                    appResultObj.put(InfoFields.NAME, truncateStringProperty((String)appResultObj.get(InfoFields.NAME)));
                    appResultObj.put(StatsFields.LAST_UPDATE_TIME, lastUpdateResult.get(appResultObj.get(StatsFields.ID)) != null ?
                            (Long)((Map)((Map)lastUpdateResult.get(appResultObj.get(StatsFields.ID))).get(StatsFields.LAST_UPDATE_TIME)).get(StatsFields.LAST_UPDATE_TIME) : null);
                }
            }

            //copy results into the final result
            finalizeListQuery("apps", appsQueryResult, finalResults, new HashSet<String>(), new HashSet<String>(Arrays.asList("modified")));
            // finalizeListQuery copies the hits into "apps" and is given "modified" in its second
            // set. "modified" was only added as a query field for the paged path.
            return finalResults;

        } finally {
            // The client is closed here, so nothing that needs it may run after doExecute returns.
            client.close();
        }
    }

    /**
     * Uses the same nested lookup as doExecute: appId, then the last-update-time map, then its
     * last-update-time value. Returns null when the app has no entry.
     */
    protected Long getLastUpdateTime(String appId, Map <String, Object> lastActivityResult){
        return lastActivityResult.get(appId) != null ?
                (Long)((Map)((Map)lastActivityResult.get(appId)).get(StatsFields.LAST_UPDATE_TIME)).get(StatsFields.LAST_UPDATE_TIME) : null;
    }

    /**
     * Converts per-app rate maps into lists of entries.
     * Output format: {"some_id_1": [{"startTime"="timeStamp", "runningSliceCount"="count"},..]}
     */
    private Map<String, Object> transformSliceRatesResult(Map<String, Map<String, Object>> sliceRates) {

        // Entries are listed in the inner map's iteration order. For maps from
        // buildRatesByAppIdMap these are TreeMaps with String keys, so timestamps are ordered as
        // strings. Counts become strings as well; for example a Long 3 becomes "3".
        Map<String, Object> result = Maps.newHashMap();

        for(Map.Entry<String, Map<String, Object>> appSliceRates : sliceRates.entrySet()){
            List<Map<String, String>> ratesPerApp = new LinkedList<>();
            for(Map.Entry<String, Object> rate : appSliceRates.getValue().entrySet()){
                Map<String, String> entry = Maps.newHashMap();
                entry.put("startTime", rate.getKey());
                entry.put("runningSliceCount", String.valueOf(rate.getValue()));
                ratesPerApp.add(entry);
            }
            result.put(appSliceRates.getKey(), ratesPerApp);
        }

        return result;
    }

    /**
     * Turns a requested field list into an aggregation name; for example "team,status" becomes
     * "team_status". createFieldsAggs names its aggregations the same way, which lets the results
     * be matched back.
     */
    private String makeAggregateNameFromFields(String fieldsString){
        return fieldsString.replace(',', '_');
    }


    /**
     * Returns a map keyed by the requested field string, or by "<tag>,status" for domain tags.
     * Returns null when either input is null. Ordinary field lists are found by their derived
     * aggregation name. Domain tags have no single aggregation, because createFieldsAggs splits
     * them into a present and a missing aggregation for each tag property, so they are put back
     * together here.
     */
    protected Map<String, Object> handleFrequencyValues(Map<String,QueryResult> resultsMap,List<String> aggFieldsList) {
        if (resultsMap == null || aggFieldsList==null) return null;
        Map<String, Object> aggFieldsResults = new HashMap<>();
        for(String fieldNames : aggFieldsList) {
            String keyName = makeAggregateNameFromFields(fieldNames);
            if(resultsMap.containsKey(keyName)) {
                Map<String, Object> frequencyResult = resultsMap.get(makeAggregateNameFromFields(fieldNames)).getResult();

                aggFieldsResults.put(fieldNames, unnestFrequencyResult(frequencyResult, fieldNames));
            }
            else if(InfoFields.DOMAIN_TAGS.equals(keyName)){

                // Maps each decoded tag name to its entries, which come from both its present and
                // its missing aggregation.
                Map<String, List<Map<String, Object>>> domainTags = new HashMap<>();
                for(Map.Entry<String, QueryResult> resultEntry : resultsMap.entrySet()){
                    if(resultEntry.getKey().startsWith(InfoFields.DOMAIN_TAGS)){

                        // A missing aggregation whose own bucket counts 0 means every app has this
                        // tag, so it adds nothing and is skipped.
                        boolean missing = resultEntry.getKey().endsWith(MISSING_POSTFIX);
                        if(missing && ((Long) 0L).equals(((Map)(resultEntry.getValue().getResult().get(resultEntry.getKey()))).get("count"))){
                            continue;
                        }
                        // Keys have the form "<DOMAIN_TAGS>.<hex>_missing" or
                        // "<DOMAIN_TAGS>.<hex>_present". Cutting the prefix plus its dot and the
                        // suffix length leaves just the hex part.
                        String domainTagName = resultEntry.getKey().substring(InfoFields.DOMAIN_TAGS.length() + 1, resultEntry.getKey().length() - (missing ? MISSING_POSTFIX.length() : PRESENT_POSTFIX.length()));

                        try {
                            // This reverses the hex encoding that createFieldsAggs applied to the
                            // property name when it built the aggregation name.
                            domainTagName = decodeHexToString(domainTagName);
                        } catch(Exception e){
                            //tag names that fail to decode are left out of the result
                            continue;
                        }

                        // The present and missing results of one tag share a single list, which
                        // the filter below depends on.
                        List<Map<String, Object>> domainTagEntry = domainTags.get(domainTagName);
                        if(domainTagEntry == null){
                            domainTagEntry = new ArrayList<>();
                            domainTags.put(domainTagName, domainTagEntry);
                        }
                        // Each bucket becomes one entry. A missing bucket is labelled "No Tags"
                        // and takes the status values of the missing bucket itself. A present
                        // bucket keeps its tag value and turns its status sub-buckets into a
                        // count-sorted list.
                        for(Map.Entry<String, Map<String, Object>> tagValue : (Set<Map.Entry<String, Map<String, Object>>>) resultEntry.getValue().getResult().entrySet()){

                            Map<String, Object> tag = new HashMap<>();
                            tag.put(domainTagName, missing ? "No Tags" : tagValue.getKey());
                            tag.put("domainTag", true);
                            tag.put("missing", missing);
                            tag.put("status", missing ?
                                    ((Map)(((Map)(resultEntry.getValue().getResult().get(resultEntry.getKey()))).get("status"))).values() :
                                        unnestFrequencyResult((Map<String, Object>)resultEntry.getValue().getResult().get(tagValue.getKey()), "status"));
                            domainTagEntry.add(tag);
                        }
                    }
                }

                //check if a search by some tag is in progress, if so keep this tag even if only its missing values are present
                //this is when someone searches for domainTags != "something", then we get 0 entries in results, but there's still _missing set which tells us what tags were used
                //before filtering
                String inDomainTagSearch = null;
                // The field is taken from the parsed query. Only a query with exactly one field
                // counts as a tag search, and the prefix plus its dot is cut off to compare with
                // the decoded tag names.
                if(params.containsKey("app.text-search") && params.getFirst("app.text-search").startsWith(InfoFields.DOMAIN_TAGS)){
                    try {
                        Query parsedQuery = QueryUtils.parseQueryStringWithDefaults(params.getFirst("app.text-search"));
                        Set<String> queryFields = QueryUtils.extractQueryFields(parsedQuery);
                        if(queryFields.size() == 1) {
                            inDomainTagSearch = queryFields.iterator().next().substring(InfoFields.DOMAIN_TAGS.length() + 1);
                        }
                    } catch (ParseException exception){
                        //noop, just don't set
                        exception.printStackTrace();
                    }
                }

                for(Map.Entry<String, List<Map<String, Object>>> domainTag : domainTags.entrySet()){
                    //filter out tags that only have missing values
                    List<Map<String, Object>> tagValues = domainTag.getValue();
                    // A tag whose only entry is its missing bucket has no app carrying a value, so
                    // it is dropped, unless it is the tag being searched on.
                    if(tagValues.size() == 1 && Boolean.TRUE.equals(tagValues.get(0).get("missing")) && !domainTag.getKey().equals(inDomainTagSearch)){
                        continue;
                    }
                    aggFieldsResults.put(domainTag.getKey() + ",status", domainTag.getValue());
                }
            }
        }

        return aggFieldsResults;

    }

    /**
     * Recursive. The field list is split at the first comma: "status,team" gives "status" at this
     * level and "team" below it. A bucket holding "count" is a leaf; otherwise its count is the
     * sum of the nested results, listed under the remaining field string. The reverse-ordered
     * TreeMap sorts entries by count, highest first, and equal counts keep their iteration order.
     * Example: {"A":{"count":5},"B":{"count":2}} with "status" gives
     * [{status:A,count:5},{status:B,count:2}].
     */
    private List<Map<String, Object>> unnestFrequencyResult(Map<String, Object> frequencyResult, String fieldNames) {
        String thisLevelField = fieldNames.contains(",") ? fieldNames.substring(0, fieldNames.indexOf(",")) : fieldNames;
        String nestedLevelFields = fieldNames.contains(",") ? fieldNames.substring(fieldNames.indexOf(",") + 1) : "";
        // Only the exact top-level "team,status" is reshaped. Recursive calls pass just "status",
        // so the reshaping is never applied twice.
        if("team,status".equals(fieldNames)){
            frequencyResult = prepareTeamStatusFreqGraphMap(frequencyResult);
        }
        Map<Long, List<Map<String, Object>>> sortOutMap = new TreeMap<>(Collections.reverseOrder());
        for(Map.Entry<String, Object> entry : frequencyResult.entrySet()){
            // Entries that are not nested bucket maps carry no per-value counts, so they are
            // skipped.
            if(!(entry.getValue() instanceof Map)){
                continue;
            }
            Map<String, Object> nextLevelMap = (Map)entry.getValue();
            Long count = null;
            Map<String, Object> valueMap = new HashMap<>();
            valueMap.put(thisLevelField, entry.getKey());
            if(nextLevelMap.containsKey("count")){
                valueMap.put("count", nextLevelMap.get("count"));
                count = (Long)nextLevelMap.get("count");
            } else {
                List<Map<String, Object>> value = unnestFrequencyResult(nextLevelMap, nestedLevelFields);
                count = getNestedCountTotal(value);
                valueMap.put(nestedLevelFields, value);
            }
            if(sortOutMap.get(count) == null){
                sortOutMap.put(count, new LinkedList<Map<String, Object>>());
            }
            sortOutMap.get(count).add(valueMap);
        }
        List<Map<String, Object>> newResult = new LinkedList<>();
        for(Long count : sortOutMap.keySet()){
            newResult.addAll(sortOutMap.get(count));
        }
        return newResult;
    }

    /**
     * Adds every "count" value in the list and recurses into any value that is itself a list.
     * Example: [{count:3},{team:[{count:2}]}] gives 5.
     */
    private Long getNestedCountTotal(List<Map<String, Object>> freqMapList) {
        long res = 0;
        for(Map<String, Object> map : freqMapList) {
            for(Map.Entry<String, Object> entry : map.entrySet()) {

                if("count".equals(entry.getKey())){
                    res += (Long) entry.getValue();
                } else if(entry.getValue() instanceof List){

                    res += getNestedCountTotal((List<Map<String, Object>>)entry.getValue());
                }
            }
        }
        return res;
    }


    /**
     * Flips status-to-team buckets into team-to-status buckets so they can be read with the "team"
     * field first. Teams outside the session are dropped. Example: {"RUNNING":{"team":{"t1":4}}}
     * becomes {"t1":{"RUNNING":{"count":4}}}.
     */
    protected Map<String, Object> prepareTeamStatusFreqGraphMap(Map<String, Object> originalResult){
        Map<String, Object> result = new HashMap<>();
        for(Map.Entry<String, Object> entry : originalResult.entrySet()){
            String status = entry.getKey();
            for(Map.Entry<String, String> team : ((Map<String, String>)(((Map)entry.getValue()).get("team"))).entrySet()){
                if (!context.hasTeam(team.getKey())) continue;
                if(result.get(team.getKey()) == null){
                    result.put(team.getKey(), new HashMap<String, Object>());
                }
                ((Map)result.get(team.getKey())).put(status, new HashMap<String, Object>());
                ((Map)((Map)result.get(team.getKey())).get(status)).put("count", team.getValue());
            }

        }
        return result;
    }

    /**
     * Returns aggregations keyed by the requested field string, or by "<DOMAIN_TAGS>.<property>"
     * plus a suffix for domain tags. The aggregation names inside the builders are what come back
     * in the results, and handleFrequencyValues matches on those names.
     */
    protected Map<String, AbstractAggregationBuilder> createFieldsAggs(List<String> aggFieldsList, ESScopeClient client) {
        if (aggFieldsList==null) return null;
        Map<String, AbstractAggregationBuilder> filterFieldAggs = new HashMap<>();
        for(String fieldNamesString : aggFieldsList) {
            // Groups by status, then joins to child Binding documents and groups by their
            // entityId. It is named "team_status" to match
            // makeAggregateNameFromFields("team,status"), and prepareTeamStatusFreqGraphMap later
            // flips the nesting.
            if("team,status".equals(fieldNamesString)){
                //special agg for team-status hierarchy
               filterFieldAggs.put(fieldNamesString,
                                   AggregationBuilders.terms("team_status").field("status").
                                   subAggregation(
                                       AggregationBuilders.children("team").childType("Binding")
                                           .subAggregation(
                                               AggregationBuilders.terms("team").field("Binding.entityId"))));
            } else if ("domainTags".equals(fieldNamesString)){
                //special agg for domain tags - since we don't know which field-names should be used, load mapping and unpack
                try {
                    // Tag property names are only known from the index mapping of the app type, so
                    // they are read from it here.
                    Map<String, Object> properties = (Map<String, Object>) getMapping(ProcessType.app.name(), client).get("properties");

                    // If the mapping has no domain tag object, or that object has no properties,
                    // no tag aggregations are added.
                    if(properties.get(InfoFields.DOMAIN_TAGS) == null){
                        continue;
                    } else {
                        properties = (Map<String, Object>)((Map<String, Object>)properties.get(InfoFields.DOMAIN_TAGS)).get("properties");
                        if(properties == null){
                            continue;
                        }
                    }

                    // Each tag property gets two aggregations: one counting apps without the
                    // property, and one grouping its values (up to 1000 buckets). Both are broken
                    // down by status. The map key uses the plain property path, while the
                    // aggregation name uses the hex form that handleFrequencyValues decodes.
                    for(String property : properties.keySet()){
                        String fullPropertyPath = InfoFields.DOMAIN_TAGS + "." + property;
                        String encodedPropertyWithPath = InfoFields.DOMAIN_TAGS + "." + encodeStringToHex(property);
                        filterFieldAggs.put(fullPropertyPath + MISSING_POSTFIX,
                                            AggregationBuilders.missing(encodedPropertyWithPath + MISSING_POSTFIX).field(fullPropertyPath)
                                                               .subAggregation(
                                                                   AggregationBuilders.terms(StatsFields.STATUS).field(StatsFields.STATUS).size(1000)));

                        filterFieldAggs.put(fullPropertyPath + PRESENT_POSTFIX,
                                            AggregationBuilders.terms(encodedPropertyWithPath + PRESENT_POSTFIX).field(fullPropertyPath).size(1000)
                                                               .subAggregation(
                                                                   AggregationBuilders.terms(StatsFields.STATUS).field(StatsFields.STATUS).size(1000)));
                    }

                } catch(IOException e){
                    // If the mapping cannot be read, only the domain tag aggregations are skipped;
                    // the other requested fields are still built.
                    continue;
                }

            } else {
                // The first field becomes a terms aggregation named by
                // makeAggregateNameFromFields. Each later field is attached through subAggregation
                // on the builder in termsAgg and named with a "_n" suffix. The suffix is already 1
                // for the second field, so "a,b,c" gives "a_b_c", "a_b_c_1" and "a_b_c_2".
                TermsBuilder termsAgg = null;

                Long aggNameSuffix = 0L;
                for (String fieldName : fieldNamesString.split(",")) {
                    termsAgg = (termsAgg == null) ?
                               AggregationBuilders.terms(makeAggregateNameFromFields(fieldNamesString)).field(fieldName).size(1000) :
                               termsAgg.subAggregation(
                                   AggregationBuilders.terms(makeAggregateNameFromFields(fieldNamesString) + "_" + aggNameSuffix.toString()).field(fieldName).size(1000));
                    aggNameSuffix += 1;
                }
                filterFieldAggs.put(fieldNamesString, termsAgg);
            }
        }
        return filterFieldAggs;
    }

    /**
     * Looks up bindings for the app ids in pages of 1000, restricted to the session's team ids.
     * Each app is mapped to entries with the team's name, leaderId and id, taken from teamList. A
     * pair of app and team is only added once. An IOException is logged, and whatever was gathered
     * before it is returned.
     */
    protected MultivaluedHashMap<String, Map<String, String>> getTeamsByAppIDs(Set<String> appsIds, List<Map<String, Object>> teamList, ESScopeClient client) {
        BindingClient bindingClient = new BindingClient(client.getClient());
        MultivaluedHashMap<String, Map<String, String>> result = new MultivaluedHashMap<>();
        //this map is used to avoid dups in result for same teams (since 1 to n queries might produce duplicate bindings)
        MultivaluedHashMap<String, String> dedupMap = new MultivaluedHashMap<>();

        Map<String, Map<String, Object>> teamsById = new HashMap<>();
        try {
            int limit = 1000;
            int count = 0;
            List<String> appIdsList = new ArrayList<>(appsIds);
            do {
                // The end index is set inside the expression, and count moves forward with it. For
                // 2500 ids the pages are [0,1000), [1000,2000) and [2000,2500). With no ids, one
                // empty page is requested and then the loop ends.
                List<String> pageIds = appIdsList.subList(count, count + limit <= appsIds.size() ? (count += limit) : (count = appsIds.size()));

                List<Binding> teamBindings = bindingClient.teamsForAppIds(pageIds, context.getUserTeamIds());
                for (Binding teamRef : teamBindings) {
                    //check dedupMap first
                    if (dedupMap.get(teamRef.getAppId()) != null && dedupMap.get(teamRef.getAppId()).contains(teamRef.getEntityId())) {
                        continue;
                    }

                    //resolve team by id from the team list
                    if (teamsById.get(teamRef.getEntityId()) == null) {
                        // Teams are found by a linear scan of teamList and cached in teamsById, so
                        // each team id is scanned for only once.
                        for (Map<String, Object> team : teamList) {
                            if (teamRef.getEntityId().equals(team.get(CascadingFields.ID))) {
                                teamsById.put(teamRef.getEntityId(), team);
                                break;
                            }
                        }
                    }
                    Map<String, String> teamEntry = new HashMap<>();
                    teamEntry.put("name", (String) teamsById.get(teamRef.getEntityId()).get(CascadingFields.NAME));
                    teamEntry.put("leaderId", (String) teamsById.get(teamRef.getEntityId()).get("leaderId"));
                    teamEntry.put("id", teamRef.getEntityId());

                    result.add(teamRef.getAppId(), teamEntry);
                    dedupMap.add(teamRef.getAppId(), teamRef.getEntityId());
                }

            } while (count < appsIds.size());

        } catch (IOException exception) {
            LOG.error("Error resolving teams for apps, skipping.", exception);
        }
        return result;
    }

    /**
     * Only apps whose status is RUNNING, in any letter case, are considered, and null is returned
     * when there are none. sparklineFrom, sparklineTo and sparklineBucketNum are used only when
     * they are all digits; otherwise from becomes now minus 20 minutes, to is left for
     * loadRunRates to set, and 20 buckets are used.
     */
    protected Map<String, Object> loadSparklineData(Collection<Map<String, Object>> apps, ESScopeClient client) {
        //collect running app ids
        Set<String> appIDs = new HashSet<>();
        for (Map<String, Object> app : apps) {
            if (Status.RUNNING.name().equalsIgnoreCase((String)app.get(StatsFields.STATUS))) {
                appIDs.add((String)app.get(StatsFields.ID));
            }
        }

        if (appIDs.size() == 0) {
            return null;
        }

        //parse optional params
        Long from      = (StringUtils.isNotBlank(params.getFirst("sparklineFrom")) && StringUtils.isNumeric(params.getFirst("sparklineFrom"))) ?
                          Long.valueOf(params.getFirst("sparklineFrom")) : null;
        Long to        = (StringUtils.isNotBlank(params.getFirst("sparklineTo")) && StringUtils.isNumeric(params.getFirst("sparklineTo"))) ?
                          Long.valueOf(params.getFirst("sparklineTo")) : null;
        int bucketsCount = (StringUtils.isNotBlank(params.getFirst("sparklineBucketNum")) && StringUtils.isNumeric(params.getFirst("sparklineBucketNum"))) ?
                            Integer.valueOf(params.getFirst("sparklineBucketNum")) : 20;

        if (from == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -20);
            from = cal.getTimeInMillis();
        }
        Map<String, Map<String, Object>> sliceRates = loadRunRates(appIDs, from, to, bucketsCount, ProcessType.slice, client);
        return transformSliceRatesResult(sliceRates);
    }

    /**
     * Returns an empty map when there are no ids or when from is later than to. Otherwise it
     * returns, per app id, the number of running slices in each time bucket.
     */
    protected Map<String, Map<String, Object>> loadRunRates(Set<String> appIDs, Long from, Long to, int bucketsCount, ProcessType type,
                                                            ESScopeClient client) {

        if (appIDs == null || appIDs.isEmpty()
                || (to != null && from > to)) {

            return Maps.newHashMap();
        }

        // A missing upper bound becomes the current time.
        to = to == null ? System.currentTimeMillis() : to;
        //adjusting histogram(interval and range start) to get exactly bucketsCount buckets
        Long interval = Math.max((to - from)/Math.max(bucketsCount-1, 1), 1);
        // The interval is the range divided by one less than the bucket count, and is at least 1.
        // from is then rounded down to a multiple of it, so it matches a histogram bucket key.
        // Example: from 12345, to 31345, 20 buckets: 19000/19 = 1000, and from becomes 12000.
        from = from - from%interval;

        //create single query
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
        // Slices are selected through their app parents. A limit of 0 returns no hits, only the
        // aggregations.
        queryParams.add("type", type.name());
        queryParams.put("parent-id", new ArrayList<String>(appIDs));

        //no hits needed, only aggregations
        queryParams.add("limit", "0");

        // Keeps slices that started at or before to (with a nonzero start time) and that either
        // finished within (from, to] or are still running with a finish time of 0. In other words,
        // slices that were active at some point in the window.
        FilterBuilder timeRangeFilters = FilterBuilders.andFilter(
                FilterBuilders.andFilter(
                    FilterBuilders.rangeFilter(StatsFields.START_TIME).lte(to),
                    FilterBuilders.notFilter(FilterBuilders.termFilter(StatsFields.START_TIME, 0l))
                ),
                FilterBuilders.orFilter(
                    FilterBuilders.rangeFilter(StatsFields.FINISHED_TIME).from(from).to(to).includeLower(false), //(from, to]
                    FilterBuilders.andFilter(
                        FilterBuilders.termFilter(StatsFields.FINISHED_TIME, 0l),
                        FilterBuilders.termFilter(StatsFields.STATUS, Status.RUNNING.name())
                    )
                )
        );
        ScopeQueryParameters query = new ScopeQueryParameters(queryParams);

        //apply time filters as base filter
        query.addBaseFilter(timeRangeFilters);

        //rates(started & finished) per app agg
        Map<String, org.elasticsearch.search.aggregations.AbstractAggregationBuilder> timeAggs = new HashMap<>();
        // Counts slice starts per interval and per parent app. It goes through the nested parents
        // and keeps only app-type parents, so each bucket is split by app id.
        timeAggs.put(StatsFields.START_TIME,
                     AggregationBuilders.histogram(StatsFields.START_TIME).field(StatsFields.START_TIME).interval(interval)
                                        .subAggregation(AggregationBuilders.nested(InfoFields.PARENTS)
                                                                           .path(InfoFields.PARENTS)
                                                                           .subAggregation(
                                                                               AggregationBuilders.filter("app_type")
                                                                                                  .filter(FilterBuilders.termFilter(InfoFields.PARENTS_DOT_TYPE, ProcessType.app.name()))
                                                                                                  .subAggregation(AggregationBuilders.terms(ProcessType.app.name())
                                                                                                                                    .field(InfoFields.PARENTS_DOT_ID)))));
        // Counts finishes in the same way, with the same intervals and per-app split, so they can
        // be subtracted bucket by bucket.
        timeAggs.put(StatsFields.FINISHED_TIME,
                     AggregationBuilders.histogram(StatsFields.FINISHED_TIME).field(StatsFields.FINISHED_TIME).interval(interval)
                                        .subAggregation(AggregationBuilders.nested(InfoFields.PARENTS)
                                                                           .path(InfoFields.PARENTS)
                                                                           .subAggregation(
                                                                               AggregationBuilders.filter("app_type")
                                                                                                  .filter(FilterBuilders.termFilter(InfoFields.PARENTS_DOT_TYPE, ProcessType.app.name()))
                                                                                                  .subAggregation(AggregationBuilders.terms(ProcessType.app.name())
                                                                                                                                    .field(InfoFields.PARENTS_DOT_ID)))));

        //execute aggregated query
        Map<String, QueryResult> ratesResult = executeListQueryFromQueryParamsWithAggregates(client, query, timeAggs);

        // Both histograms come back under their aggregation names, the start time and finished
        // time fields.
        return buildRatesByAppIdMap(appIDs, from, to, interval, ratesResult.get(StatsFields.START_TIME).getResult(), ratesResult.get(StatsFields.FINISHED_TIME).getResult());
    }

    /**
     * Every requested app gets a TreeMap, even without hits, so the lookups below never miss an
     * app. Starts are first placed into buckets. Each bucket from from to to is then replaced by a
     * running total.
     */
    protected Map<String, Map<String, Object>> buildRatesByAppIdMap(Set<String> appIDs, Long from, Long to, Long interval,
                                                                    Map<String, Map<String, Object>> startTimes,
                                                                    Map<String, Map<String, Object>> finishedTimes) {
        //add all appIDs
        Map<String, Map<String, Object>> result = Maps.newHashMap();
        for (String appID : appIDs) {
            result.put(appID, new TreeMap<String, Object>());
        }

        //init temp var to collect hit counts
        Map<String, Map<String, Object>> appCounts;

        //first edge bucket collects all start times up to and including `from`
        String firstResultBucketKey = String.valueOf(from);
        // Bucket keys are compared as strings. Starts in buckets up to and including from are
        // added together under from, so slices that began before the window count as running at
        // its start.
        for (String startTimeBucket : startTimes.keySet()) {

            appCounts = (Map<String, Map<String, Object>>)startTimes.get(startTimeBucket).get(ProcessType.app.name());
            for (String appKey : appCounts.keySet()) {

                if (startTimeBucket.compareTo(firstResultBucketKey) > 0) {
                    //use original bucket
                    result.get(appKey).put(startTimeBucket, appCounts.get(appKey).get("count"));
                } else {
                    //put hits to firstResultBucketKey
                    result.get(appKey).put(firstResultBucketKey,
                                           (result.get(appKey).get(firstResultBucketKey) == null) ?
                                           appCounts.get(appKey).get("count") :
                                           (Long)appCounts.get(appKey).get("count") + (Long)result.get(appKey).get(firstResultBucketKey));
                }
            }
        }

        //running count per bucket: previous bucket count - finished in previous bucket + started in this bucket
        long bucketKey = from;
        long prevBucketKey = bucketKey - interval;

        // Each bucket's value becomes the previous bucket's total, minus slices finished in the
        // previous bucket, plus slices started in this one. The previous value has already been
        // replaced by its running total. Example: with interval 10, two starts at 0, one finish in
        // bucket 0 and one start at 10, the totals are 2 at 0 and 2-1+1=2 at 10.
        while(bucketKey <= to ){
            String bucketKeyString = String.valueOf(bucketKey);
            String prevBucketKeyString = String.valueOf(prevBucketKey);

            // Null means nothing finished in the previous interval. On the first pass that
            // interval lies before from, and the time filter keeps out any finish there.
            Map<String, Map<String, Object>> finAppCounts = finishedTimes.get(prevBucketKeyString) != null ?
                                                            (Map<String, Map<String, Object>>)finishedTimes.get(prevBucketKeyString).get(ProcessType.app.name()) :
                                                            null;

            for(String appID : appIDs){
                long nowStarted = result.get(appID).get(bucketKeyString) != null ? (Long)result.get(appID).get(bucketKeyString) : 0;
                long prevStarted = result.get(appID).get(prevBucketKeyString) != null ? (Long)result.get(appID).get(prevBucketKeyString) : 0;
                long prevFinished = (finAppCounts != null && finAppCounts.get(appID) != null)? (Long)finAppCounts.get(appID).get("count") : 0;

                result.get(appID).put(bucketKeyString, prevStarted - prevFinished + nowStarted);
            }

            prevBucketKey = bucketKey;
            bucketKey = bucketKey + interval;
        }

        return result;
    }

}
