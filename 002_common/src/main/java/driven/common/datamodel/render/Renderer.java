package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.ESUtil;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Binding;
import driven.management.entity.Team;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.ScopeTerms;
import driven.management.meta.StatsFields;
import driven.management.scope.FlowMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Renderer {
    public static final String SCOPE_PARAM_NAME_PARENT_TYPE = "parent-type";
    public static final String SCOPE_PARAM_NAME_PARENT_ID = "parent-id";
    public static final String PARAM_NAME_FROM = "from";
    public static final String PARAM_NAME_LIMIT = "limit";
    public static final String SCOPE_PARAM_NAME_ID = "id";
    public static final String SCOPE_PARAM_NAME_FIELDS = "fields";

    static final String APP_PREFIX = "app.";
    static final String FLOW_PREFIX = "flow.";
    static final String FLOWS_PREFIX = "flows.";
    static final String STEPS_PREFIX = "steps.";
    static final String SLICES_PREFIX = "slices.";

    protected final int TRUNCATE_PROPERTY_LENGTH = 150;
    protected final RenderContext context;
    final MultivaluedMap<String, String> params;
    final static Logger LOG = LoggerFactory.getLogger(AllAppsRenderer.class);

    protected final static String CLUSTER_SLICE_FAILURE_INFO_ATTRIB = "clusterSliceFailureInfo";
    protected Renderer(RenderContext context, MultivaluedMap<String, String> params) {
        this.context = context;
        this.params = params;
    }

    protected Map<String, Team> checkTeams(String msg) throws DrivenException {
        if (context.getUserTeamMap() == null) {
            throw new DrivenException(msg);
        } else {
            return context.getUserTeamMap();
        }
    }

    protected List<Map<String, Object>> makeResultTeamsList(ESScopeClient client, Team selectedTeam) {
        List<Map<String, Object>> teamsList = new ArrayList<>();
        BindingClient bindings = new BindingClient(client.getClient());
        Map<String, Number> counts = ESUtil.stringTermToMap(bindings.teamAppCounts(context.getUserTeamIds()));
        long sum = 0;
        for (Number number : counts.values()) {
            sum += number.longValue();
        }
        Map<String, Object> teamMap = new HashMap<>();
        Team all = Team.makeAllTeam();
        teamMap.put("name", all.getName());
        teamMap.put("id", all.getId());
        teamMap.put("leaderId", all.getLeaderId());
        teamMap.put("selected", selectedTeam.equals(all));
        teamMap.put("hasApps", sum > 0);
        teamMap.put("numApps", sum);
        teamsList.add(teamMap);

        for (Team t : context.getUserTeams()) {
            if (t.isEmpty())
                continue;
            Map<String, Object> team = new HashMap<String, Object>();
            team.put("name", t.getName());
            team.put("id", t.getId());
            team.put("leaderId", t.getLeaderId());
            team.put("selected", selectedTeam.equals(t));
            team.put("hasApps", counts.containsKey(t.getId()) && counts.get(t.getId()).intValue() > 0);
            team.put("numApps", (counts.containsKey(t.getId()) ? counts.get(t.getId()).intValue() : 0));
            teamsList.add(team);
        }

        return teamsList;
    }

    protected static void finalizeListQuery(String resultName, QueryResult queryResult,
                                            Map<String, Object> finalResults) {
        finalizeListQuery(resultName, queryResult, finalResults, new HashSet<String>());
    }

    protected static void addEmptyListResult(String resultName,
                                             Map<String, Object> finalResults) {
        finalizeListQuery(resultName, new QueryResult(), finalResults, new HashSet<String>());
    }

    protected static void finalizeListQuery(String resultName, QueryResult queryResult,
                                            Map<String, Object> finalResults,
                                            Set<String> pruneAttributes) {
        finalizeListQuery(resultName, queryResult, finalResults, pruneAttributes,  new HashSet<String>());
    }

    protected static void finalizeListQuery(String resultName, QueryResult queryResult,
                                            Map<String, Object> finalResults,
                                            Set<String> pruneAttributes,
                                            Set<String> dontFlattenAttributes) {
        Map<String, Object> listResults = new HashMap<>();
        listResults.put("total", queryResult.getTotalHits());
        listResults.put("result", queryResult.getResultOrderedFlat(pruneAttributes, dontFlattenAttributes).values());
        finalResults.put(resultName, listResults);
    }

    protected Map<String, Object> finalizeObjectQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes) {
        return finalizeObjectQuery(resultName, queryResult, finalResults, pruneAttributes, new HashSet<String>());
    }

    protected Map<String, Object> finalizeObjectQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
        Map<String, Object> nested = queryResult.getResultOrderedFlat(pruneAttributes, dontFlattenAttributes);
        Object object = null;
        if (nested.values().iterator().hasNext()) {
            object = nested.values().iterator().next();
        }
        finalResults.put(resultName, object);
        return (Map)object;
    }

    protected QueryResult executeListQueryFromParams(ESScopeClient client, MultivaluedMap<String, String> params) {
        ScopeQueryParameters query = new ScopeQueryParameters(params);
        return client.findAllInstances(query);
    }

    protected QueryResult executeListQueryFromQueryParams(ESScopeClient client, ScopeQueryParameters queryParams) {
        return client.findAllInstances(queryParams);
    }

    protected Map<String, QueryResult> executeListQueryFromParamsWithAggregates(ESScopeClient client, MultivaluedMap<String, String> params, Map<String, AbstractAggregationBuilder> aggs) {
        ScopeQueryParameters query = new ScopeQueryParameters(params);
        return client.findAllInstances(query, aggs);
    }

    protected Map<String, QueryResult> executeListQueryFromQueryParamsWithAggregates(ESScopeClient client, ScopeQueryParameters query, Map<String, AbstractAggregationBuilder> aggs) {
        return client.findAllInstances(query, aggs);
    }


    protected void addAdditionalQueryFields(MultivaluedMap<String, String> params,
                                          List<String> additionalFields) {
        Set<String> newFieldSet = new LinkedHashSet<>();
        if (params.containsKey(Renderer.SCOPE_PARAM_NAME_FIELDS)) {
            List<String> fieldList = params.get(Renderer.SCOPE_PARAM_NAME_FIELDS);
            params.remove(Renderer.SCOPE_PARAM_NAME_FIELDS);
            newFieldSet.addAll(fieldList);
        } else {
            newFieldSet.addAll(Arrays.asList(ScopeTerms.DEFAULT_RESULT_FIELDS));
        }
        newFieldSet.addAll(additionalFields);
        params.put(Renderer.SCOPE_PARAM_NAME_FIELDS, new ArrayList<>(newFieldSet));
    }

    public Map<String, Object> execute(ESScopeClient client) {
        Map<String, Object> result = doExecute(client);
        RendererPostProcessor processor = new RendererPostProcessor(client.getClient(), context);
        processor.process(result);
        return result;
    }

    protected Map getClusterFailureInfo(ESScopeClient client, QueryResult stepsResult) {
        Set<String> failedStepIds = new HashSet<>();

        Set<String> failedOrStoppedStatus = new HashSet<>();
        failedOrStoppedStatus.add(Status.FAILED.toString());
        failedOrStoppedStatus.add(Status.STOPPED.toString());

        for(Object o : stepsResult.getResult().values()) {
            FlowMeta flow = new FlowMeta((Map) o);

            if(failedOrStoppedStatus.contains(flow.getStringAttribute(StatsFields.STATUS))) {
                failedStepIds.add(flow.getStringAttribute(StatsFields.ID));
            }
        }
        if(failedStepIds.size() == 0)
            return null;

        MultivaluedMap<String, String> sliceParams = new MultivaluedHashMap<>();
        sliceParams.add(SCOPE_PARAM_NAME_PARENT_ID, StringUtils.join(failedStepIds, ","));
        sliceParams.add(ScopeTarget.TYPE.toString(), ProcessType.slice.toString());
        sliceParams.add(SCOPE_PARAM_NAME_PARENT_TYPE, ProcessType.step.toString());
        sliceParams.add(StatsFields.STATUS, Status.STOPPED.toString());
        sliceParams.add(StatsFields.STATUS, Status.FAILED.toString());
        sliceParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.ID);
        sliceParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.NAME);
        sliceParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.FAILED_CAUSE);
        sliceParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.TRACE);
        sliceParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.FINISHED_TIME);
        sliceParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.STATUS);
        int from = 0;
        int pageSize = 10000;
        long total = pageSize;

        sliceParams.add(PARAM_NAME_LIMIT, Integer.toString(pageSize));

        Map<String, Object> resultFailed = null;
        Map<String, Object> resultStopped = null;

        while(from < total) {
            sliceParams.putSingle(PARAM_NAME_FROM, Integer.toString(from));

            QueryResult failedSliceResult = executeListQueryFromParams(client, sliceParams);
            total = failedSliceResult.getTotalHits();
            from += pageSize;

            // keep the earliest finished slice for each status
            for(Map<String, Object> slice : (Collection<Map<String, Object>>) (Collection) failedSliceResult.getResult().values()) {
                // stopped
                if(Status.STOPPED.name().equals(slice.get(StatsFields.STATUS))) {
                    if(resultStopped != null) {
                        long sliceFinished = ((Number)slice.get(StatsFields.FINISHED_TIME)).longValue();
                        long reultFinished = ((Number)resultStopped.get(StatsFields.FINISHED_TIME)).longValue();
                        if(sliceFinished >= reultFinished)
                            continue;
                    }
                    resultStopped = slice;
                } else if(Status.FAILED.name().equals(slice.get(StatsFields.STATUS))) {
                    if(resultFailed == null) {
                        resultFailed = slice;
                    } else {

                        long sliceFinished = ((Number)slice.get(StatsFields.FINISHED_TIME)).longValue();
                        long reultFinished = ((Number)resultFailed.get(StatsFields.FINISHED_TIME)).longValue();
                        if(sliceFinished >= reultFinished)
                            continue;

                        resultFailed = slice;
                    }
                }
            }
        }

        if(resultFailed != null) {
            return resultFailed;
        } else {
            return resultStopped;
        }
    }

    protected String truncateStringProperty(String prop) {
        if(prop != null && prop.length() > TRUNCATE_PROPERTY_LENGTH)
            return prop.substring(0, TRUNCATE_PROPERTY_LENGTH);
        else
            return prop;
    }

    protected Map<String, Object> getMapping(String type, ESScopeClient client) throws IOException
    {
        ClusterStateRequest clusterStateRequest = new ClusterStateRequest();
        clusterStateRequest.indices(new String[]{ client.indexAlias() });

        ClusterStateResponse clusterStateResponse = client.getClient().admin().cluster().state(clusterStateRequest).actionGet();
        MetaData metaData = clusterStateResponse.getState().metaData();


        for (IndexMetaData indexMetaData : metaData)
        {
            MappingMetaData mappingMetaData = indexMetaData.getMappings().get(type);
            if (mappingMetaData != null)
            {
                return mappingMetaData.getSourceAsMap();
            }
        }

        return new HashMap<>();
    }

    /**
     * Adds in the team filter if a team was selected, and returns the list of team objects.
     */
    public List<Map<String, Object>> processTeamSelection(ESScopeClient client, List<String> entities) {
        Team selectedTeam;

        if (params.containsKey("teamId") && !Team.isAllTeamId(params.getFirst("teamId"))) {
            String teamId = params.getFirst("teamId");
            if (context.hasTeam(teamId)) {
                selectedTeam = context.getTeam(teamId);
            } else {
                // TODO: don't silently fail attempts to set teams that we don't have access to
                selectedTeam = Team.makeAllTeam();
            }
        } else {
            selectedTeam = Team.makeAllTeam();
        }
        if (!selectedTeam.isEmpty()) {
            if (selectedTeam.isAllTeam()) {
                entities.addAll(context.getUserTeamIds());
            } else {
                entities.add(selectedTeam.getId());
            }
        }

        return makeResultTeamsList(client, selectedTeam);
    }

    protected List<Map<String, String>> getExternalLinksForApp(String appId, Collection<Team> teams, ESScopeClient client) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        BindingClient bindingClient = new BindingClient(client.getClient());
        try {
            List<Binding> teamBindings = bindingClient.teamsforAppIds(Arrays.asList(appId), context.getUserTeamIds());
            for (Binding teamRef : teamBindings) {
                for (Team team : teams) {
                    if (teamRef.getEntityId().equals(team.getId())) {
                        if (team.getExternalLinks() != null) {
                            for (Map<String, String> linkEntry : team.getExternalLinks()) {
                                linkEntry.put("teamName", team.getName());
                                result.add(linkEntry);
                            }
                        }
                        break;
                    }
                }
            }
        } catch (IOException exception) {
            LOG.error("Error resolving teams for apps, skipping.", exception);
        }
        return result;
    }

    protected static boolean checkIsDefaultOnlyQuery(Query parsedQuery, Set<String> queryFields)  {
        if (QueryUtils.getCountQueryClauses(parsedQuery) != QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS.length) {
            return false;
        }
        if (!QueryUtils.checkQueryShouldOnly(parsedQuery)) {
            return false;
        }

        if (queryFields.size() != QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS.length) {
            return false;
        }

        return queryFields.containsAll(Arrays.asList(QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS));
    }

    protected static boolean checkIsSingleFieldOnlyQuery(Query parsedQuery, Set<String> queryFields)  {
        if (QueryUtils.getCountQueryClauses(parsedQuery) != 1L) {
            return false;
        }

        if (queryFields.size() != 1) {
            return false;
        }

        return true;
    }

    protected static String[] handleAppTextSearch(MultivaluedMap<String, String> appParams) {
        final String statementSearchKey = "statement";
        if (appParams.containsKey(statementSearchKey)) {
            String statementSearchValue = appParams.getFirst(statementSearchKey);
            appParams.remove(statementSearchKey);
            appParams.add("flow.text-search", "flowDescriptor.statements:(" + statementSearchValue + ")");
        }

        final String filenameSearchKey = "filename";
        if (appParams.containsKey(filenameSearchKey)) {
            String filenameSearchValue = appParams.getFirst(filenameSearchKey);
            appParams.remove(filenameSearchKey);

            filenameSearchValue = QueryUtils.escape(filenameSearchValue, '*', '\\');
            filenameSearchValue = ((filenameSearchValue.startsWith("*")) ? "" : "*")
                                + filenameSearchValue
                                + ((filenameSearchValue.endsWith("*") && !filenameSearchValue.endsWith("\\*")) ? "" : "*");
            appParams.add("flow.text-search", "sinks.name:(" + filenameSearchValue + ")");
            appParams.add("flow.text-search", "sinks.uri:(" + filenameSearchValue + ")");
            appParams.add("flow.text-search", "sources.name:(" + filenameSearchValue + ")");
            appParams.add("flow.text-search", "sources.uri:(" + filenameSearchValue + ")");
            appParams.add("flow.text-search", "graph.vertices.name:(" + filenameSearchValue + ")");
            appParams.add("flow.text-search", "graph.vertices.uri:(" + filenameSearchValue + ")");
            appParams.add("flow.text-search", "traps.name:(" + filenameSearchValue + ")");
            appParams.add("flow.text-search", "traps.uri:(" + filenameSearchValue + ")");
        }

        if (appParams.containsKey(InfoFields.COMMAND)) {
            String clArgsSearchValue = appParams.getFirst(InfoFields.COMMAND);
            appParams.remove(InfoFields.COMMAND);

            clArgsSearchValue = QueryUtils.escape(clArgsSearchValue, '*', '\\');
            clArgsSearchValue = clArgsSearchValue.replace(" ", "\\ ");
            clArgsSearchValue = ((clArgsSearchValue.startsWith("*")) ? "" : "*")
                    + clArgsSearchValue
                    + ((clArgsSearchValue.endsWith("*") && !clArgsSearchValue.endsWith("\\*")) ? "" : "*");
            appParams.add("text-search", "command:(" + clArgsSearchValue + ")");
        }

        if (appParams.containsKey(InfoFields.PROCESS_ID)) {
            String processIDValue = appParams.getFirst(InfoFields.PROCESS_ID);
            if (processIDValue.indexOf("*") >= 0) {
                return new String[] {
                        "Wildcard search is not supported on processID field.",
                        "There was a parse or validation error in the query string."
                };
            }
            appParams.remove(InfoFields.PROCESS_ID);
            appParams.add("step.text-search", "processID:" + processIDValue);
            appParams.add("slice.text-search", "processID:" + processIDValue);
            appParams.add("orLevels", "true");
            appParams.add("orLevelsNoBase", "true");
        }

        if (appParams.containsKey("text-search")) {
            String theQueryString = appParams.getFirst("text-search");
            try {
                Query parsedQuery = QueryUtils.parseQueryStringWithDefaults(theQueryString);
                Set<String> queryFields = QueryUtils.extractQueryFields(parsedQuery);
                if (checkIsDefaultOnlyQuery(parsedQuery,  queryFields)  && theQueryString.indexOf("*") < 0) {
                    appParams.add("step.text-search", "processID:" + theQueryString);
                    appParams.add("slice.text-search", "processID:" + theQueryString);
                    appParams.add("orLevels", "true");
                    // don't set orLevelsNoBase.  We are curently doing a default text search,
                    // which would work fine for flow level, but we want to filter out apps that
                    // have no steps or slices running under them which match.
                }
            } catch (ParseException exception) {
                return new String[] {
                        "There was a parse or validation error in the query string.",
                        exception.getMessage()
                };
            }
        }
        return null;
    }

    protected static ScopeQueryParameters handleAppDateRange(MultivaluedMap<String, String> appParams) {
        FilterBuilder sinceFilterClause = null;
        FilterBuilder zombieAppFilterClause = null;
        if (appParams.containsKey("since")) {
            FilterBuilder runningQuery = new TermFilterBuilder(StatsFields.FINISHED_TIME, 0L);
            StatusInterval sinceInterval = QueryUtils.getStatusInterval(StatusTime.finished, null, appParams.getFirst("since"), null);
            RangeFilterBuilder sinceFilter = QueryUtils.makeStatusDateFilter(sinceInterval);
            sinceFilter.includeLower(false);
            appParams.remove("since");
            BoolFilterBuilder booleanFilter = FilterBuilders.boolFilter();
            booleanFilter.should(runningQuery);
            booleanFilter.should(sinceFilter);
            sinceFilterClause = booleanFilter;

            zombieAppFilterClause = FilterBuilders.rangeFilter(StatsFields.LAST_UPDATE_TIME).gt(sinceInterval.getStartTime());
        }

        FilterBuilder tillFilterClause = null;
        if (appParams.containsKey("till")) {
            StatusInterval tillInterval = QueryUtils.getStatusInterval(StatusTime.pending, null, null, appParams.getFirst("till"));
            RangeFilterBuilder tillFilter = QueryUtils.makeStatusDateFilter(tillInterval);
            tillFilter.includeUpper(true);
            tillFilterClause = tillFilter;
            appParams.remove("till");

            if(zombieAppFilterClause != null) {
                zombieAppFilterClause = FilterBuilders.boolFilter().must(zombieAppFilterClause, FilterBuilders.rangeFilter(StatsFields.PENDING_TIME).lt(tillInterval.getEndTime()));
            }
        }

        ScopeQueryParameters queryParams = new ScopeQueryParameters(appParams);

        if (sinceFilterClause != null && tillFilterClause != null) {
            BoolFilterBuilder booleanFilter = FilterBuilders.boolFilter();
            booleanFilter.must(sinceFilterClause);
            booleanFilter.must(tillFilterClause);
            queryParams.addBaseFilter(booleanFilter);
        } else if (sinceFilterClause != null) {
            queryParams.addBaseFilter(sinceFilterClause);
        } else if (tillFilterClause != null) {
            queryParams.addBaseFilter(tillFilterClause);
        }

        if (zombieAppFilterClause != null) {
            queryParams.addLevelFilter(ProcessType.step.name(), zombieAppFilterClause);
        }

        return queryParams;
    }

    protected String encodeStringToHex(String toEncode) {

        return Hex.encodeHexString(toEncode.getBytes());
    }

    protected String decodeHexToString(String toDecode) throws DecoderException {
        return new String(Hex.decodeHex(toDecode.toCharArray()));
    }

    protected abstract Map<String, Object> doExecute(ESScopeClient client);

}
