/*
 * Runs Elasticsearch searches over process scopes and turns the responses into QueryResult and
 * FacetResult maps, and applies scripted bulk updates that mark apps as stopped and leave an audit
 * trail. runQuery sends each ScopeTarget to a facet finder or to the instance finder. Each facet
 * finder builds a terms or period-histogram aggregation and runs it through findAllInstances. The
 * scope-level findAllInstances first resolves IDs from the other levels' queries in one
 * multi-search and turns them into ID or parent-ID filters (AND mode) or should-clauses (OR mode).
 * The final findAllInstances then runs a single search. markAppsAsStopped reads each app's latest
 * step update time through getAppsLastUpdateTime before updateDocument builds its update scripts.
 */
package driven.common.es.client.cascading;

import com.google.common.collect.Maps;

import driven.common.datamodel.scope.DurationPeriod;
import driven.common.es.ESUtil;
import driven.common.es.query.QuerySearch;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryFactory;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.FacetResult;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.NestedBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares the Elasticsearch client held by ESCascadingClient; no other state is kept between calls,
 * so every public method builds and runs its own requests.
 */
public class ESScopeClient extends ESCascadingClient {

    private static final Logger LOG = LoggerFactory.getLogger(ESScopeClient.class);

    /**
     * Key for the hit rows in the maps returned by findAllInstances; aggregation results sit
     * beside it under their own names, and an aggregation with this same name would replace the
     * hit rows, because aggregations are added after them.
     */
    static final public String DEFAULT_RESULT_NAME = "*DEFAULT_RESULT*";

    public ESScopeClient(final Client client) {
        super(client);
    }

    /**
     * The ID target returns the plain hit rows, and every other listed target returns a
     * FacetResult; TYPE ignores the given query and facets over all documents.
     */
    public QueryResult runQuery(final ScopeTarget target, final ScopeQueryParameters query) {

        switch (target) {
            case ID:
                return findAllInstances(query);
            case TYPE:
                return findAllTypes();
            case NAME:
                return findAllNames(query);
            case OWNER:
                return findAllOwners(query);
            case TAGS:
                return findAllTags(query);
            case CAUSE:
                return findAllCauses(query);
            case STATUS:
                return getStatusStats(query);
            case DURATION:
                return getDurationStats(query);
            case COUNTER:
                return getCounterStats(query);
            default:
                throw new IllegalStateException("result type not found: " + target);
        }
    }

    /**
     * Uses ScopeQueryParameters.NULL and allTerms=true, so type values with no matching documents
     * still appear as buckets with count zero.
     */
    public FacetResult findAllTypes() {
        return getFacetsInternal(ScopeQueryParameters.NULL, CascadingFields.TYPE, true);
    }

    public FacetResult findAllNames(final ScopeQueryParameters query) {
        return getFacetsInternal(query, CascadingFields.NAME, false);
    }

    public FacetResult findAllOwners(final ScopeQueryParameters query) {
        return getFacetsInternal(query, CascadingFields.OWNER, false);
    }

    public FacetResult findAllCauses(final ScopeQueryParameters query) {
        return getFacetsInternal(query, StatsFields.FAILED_CAUSE, false);
    }

    public FacetResult findAllVersions(final ScopeQueryParameters query) {
        return getFacetsInternal(query, InfoFields.VERSION, false);
    }

    public FacetResult findAllTags(final ScopeQueryParameters query) {
        return getFacetsInternal(query, InfoFields.TAGS, false);
    }

    public FacetResult getDurationStats(final ScopeQueryParameters query) {
        return getStatsResultsInternal(query, StatsFields.DURATION, false);
    }

    /**
     * Facets only the first counter in the query; an empty counter collection makes
     * iterator().next() throw NoSuchElementException.
     */
    public FacetResult getCounterStats(final ScopeQueryParameters query) {
        return getStatsResultsInternal(query, query.getCounters().iterator().next(), false);
    }

    /**
     * allTerms is true only when the query sets no status filter, so every status known to the
     * index then gets a bucket, including zero counts.
     */
    public FacetResult getStatusStats(final ScopeQueryParameters query) {
        return getStatsResultsInternal(query, StatsFields.STATUS, query.getStatus().isEmpty());
    }

    /**
     * Runs one facet search for the whole type, then one more for each kind of that type, using a
     * copy of the query narrowed to that kind, and attaches each kind's result under
     * kind.toString(); a type with three kinds therefore costs four facet searches.
     */
    private FacetResult getStatsResultsInternal(final ScopeQueryParameters query, final String termName,
            final boolean allTerms) {

        final FacetResult result = getFacetsInternal(query, termName, allTerms);

        // get subtype stats
        for (final Enum kind : query.getType().kinds()) {
            final ScopeQueryParameters kindQuery = new ScopeQueryParameters(query, kind);
            final FacetResult kindResult = getFacetsInternal(kindQuery, termName, allTerms);
            result.addPartialResult(kind.toString(), kindResult);
        }

        return result;

    }

    /**
     * A non-empty duration period takes priority: the facet becomes a period histogram on the
     * duration field plus a statistical aggregation, and termName is then unused. Otherwise a
     * terms facet on termName is capped at FACETS_MAX buckets.
     */
    private FacetResult getFacetsInternal(final ScopeQueryParameters scopeQueryParameters, final String termName,
            final boolean allTerms) {

        final Map<String, AbstractAggregationBuilder> aggBuilders = new HashMap<>();

        final DurationPeriod durationPeriod = scopeQueryParameters.getDurationPeriod();
        if (durationPeriod != null && !durationPeriod.isEmpty()) {
            final String durationName = durationPeriod.getDurationDef().getDurationField();
            aggBuilders.put("facet", QueryUtils.makePeriodHistogramAggregation("facet", durationName, durationPeriod));
            aggBuilders.put("stats", QueryUtils.makeStatisticalAggregation("stats", durationName));
        } else {
            final TermsBuilder terms = QueryUtils.makeTermsAggregation("facet", termName).size(QueryUtils.FACETS_MAX);
            if (allTerms) {
                terms.minDocCount(0L);
            }
            aggBuilders.put("facet", terms);
        }

        // aggregationsOnly=true sets the search size to zero, so only aggregation results come
        // back.
        final Map<String, QueryResult> resultsMap = findAllInstances(scopeQueryParameters, aggBuilders, true);

        // this is quick and dirty
        final Map<String, Map<String, Object>> quickAndDirtyMap = Maps.newHashMap();
        // The facet result map is nested under "facet", but the stats entries are merged into the
        // top level of the same map.
        if (resultsMap.get("facet") != null)
            quickAndDirtyMap.put("facet", resultsMap.get("facet").getResult());
        if (resultsMap.get("stats") != null)
            quickAndDirtyMap.putAll(resultsMap.get("stats").getResult());

        return new FacetResult(scopeQueryParameters, quickAndDirtyMap);
    }

    /**
     * Returns only the hit rows, with the input query attached to them; if a level resolves to no
     * IDs in AND mode, the result is an empty QueryResult.
     */
    public QueryResult findAllInstances(final ScopeQueryParameters inputQuery) {
        final Map<String, QueryResult> resultMap = findAllInstances(inputQuery, null, false);
        final QueryResult result = resultMap.get(DEFAULT_RESULT_NAME);
        result.setQuery(inputQuery);
        return result;
    }

    /**
     * Hits are fetched together with the aggregations here, because aggregationsOnly is false.
     */
    public Map<String, QueryResult> findAllInstances(final ScopeQueryParameters inputQuery,
            final Map<String, AbstractAggregationBuilder> aggs) {
        return findAllInstances(inputQuery, aggs, false);
    }

    // the main find method: query and optional aggregations
    // this method itself accepts facet arguments and resolves any
    // level (non-scope) queries
    public Map<String, QueryResult> findAllInstances(final ScopeQueryParameters inputQuery,
            final Map<String, AbstractAggregationBuilder> aggs, final boolean aggregationsOnly) {

        // The main find method. Level queries other than the scope type's own are resolved to ID
        // sets and folded into the base query before the final search runs.
        final ProcessType type = inputQuery.getType();
        final String[] resultFields = inputQuery.getResultFields();
        final LinkedHashMap<String, Boolean> sortMap = inputQuery.getSortFieldsMap();
        final int from = inputQuery.getResultFrom();
        final int size = inputQuery.getResultSize();

        // makeQueries yields one query per level that has criteria; the entry for the requested
        // type is the base query.
        final Map<ProcessType, QueryBuilder> queryBuilders = ScopeQueryFactory.makeQueries(inputQuery);
        boolean orLevelIDs = inputQuery.getOrLevels();
        QueryBuilder baseQueryBuilder = queryBuilders.get(type);
        // Level resolution runs only when a base query exists and at least one other level also
        // has a query; otherwise the base query goes through unchanged.
        if (baseQueryBuilder != null && queryBuilders.size() > 1) {
            final Map<String, Set<String>> ids = resolveIDsFromLevelQueries(type, queryBuilders, orLevelIDs);
            final List<FilterBuilder> filters = new ArrayList<>();
            final List<QueryBuilder> queries = new ArrayList<>();
            for (final Map.Entry<String, Set<String>> levelIDs : ids.entrySet()) {
                // An empty ID set adds nothing in OR mode. In AND mode no document can match, so
                // the final search is skipped and the map holds only an empty default result, with
                // no aggregation keys.
                if (levelIDs.getValue().isEmpty()) {
                    if (orLevelIDs)
                        continue;
                    else {
                        final Map<String, QueryResult> emptyResult = new HashMap<>();
                        emptyResult.put(DEFAULT_RESULT_NAME, new QueryResult());
                        return emptyResult;
                    }
                }

                // IDs keyed by the scope type's own name match document IDs; IDs keyed by any
                // other level match through the parent-ID field instead.
                if (orLevelIDs) {
                    queries.add(type.name().equals(levelIDs.getKey())
                                    ? QueryUtils.makeIDsQuery(levelIDs.getKey(), levelIDs.getValue())
                                    : QueryUtils.makeParentIDsQuery(levelIDs.getValue()));
                } else {
                    filters.add(type.name().equals(levelIDs.getKey())
                                    ? QueryUtils.makeIDsFilter(InfoFields.ID, levelIDs.getValue())
                                    : QueryUtils.makeParentIDsFilter(levelIDs.getValue()));
                }
            }

            // In OR mode every level query and, unless getOrLevelNoBase is set, the scope's own
            // query part become should-clauses, and the filter part is applied around them. If no
            // level produced IDs and the base is excluded, nothing can match, so the result is
            // empty; if the base is allowed, the original base query is kept.
            if (orLevelIDs) {
                if (!queries.isEmpty()) {
                    final BoolQueryBuilder levelQueries = QueryBuilders.boolQuery();
                    for (final QueryBuilder optQuery : queries) {
                        levelQueries.should(optQuery);
                    }
                    if (!inputQuery.getOrLevelNoBase()) {
                        levelQueries.should(ScopeQueryFactory.makeQueryBuilderPart(inputQuery));
                    }
                    baseQueryBuilder = ScopeQueryFactory.makeQuery(levelQueries,
                                                                   ScopeQueryFactory.makeFilterBuilderPart(inputQuery));
                } else if (inputQuery.getOrLevelNoBase()) {
                    final Map<String, QueryResult> emptyResult = new HashMap<>();
                    emptyResult.put(DEFAULT_RESULT_NAME, new QueryResult());
                    return emptyResult;
                }
            } else {
                // In AND mode every level filter must hold on top of the original base query.
                baseQueryBuilder = QueryBuilders.filteredQuery(baseQueryBuilder,
                                                               QueryUtils.mustFilter(Collections.EMPTY_LIST, filters
                                                                                     .toArray(new FilterBuilder[0])));
            }
        }

        return findAllInstances(type,
                                resultFields,
                                baseQueryBuilder,
                                aggs,
                                sortMap,
                                from,
                                size,
                                aggregationsOnly);
    }

    // the method is being called to perform the final query
    public Map<String, QueryResult> findAllInstances(final ProcessType scopeType, final String[] finalResultFields,
            final QueryBuilder baseQueryBuilder, final Map<String, AbstractAggregationBuilder> aggregates,
            final LinkedHashMap<String, Boolean> sortMap, final int from, final int size,
            final boolean aggregationsResultsOnly) {

        // The ID field is added to the fetched source so that rows can be keyed by it, while
        // finalResultFields still governs the returned columns; for example, ["name"] is requested
        // as ["name", ID].
        String[] queryRequestFields;
        if (!Arrays.asList(finalResultFields).contains(CascadingFields.ID)) {
            queryRequestFields = Arrays.copyOf(finalResultFields, finalResultFields.length + 1);
            queryRequestFields[queryRequestFields.length - 1] = CascadingFields.ID;
        } else {
            queryRequestFields = finalResultFields;
        }

        // The index is the scope type's alias, and the ES mapping type is the enum name.
        final String index = QueryUtils.indexAlias(scopeType);

        final SearchRequestBuilder builder = getClient().prepareSearch(index)
                .setSearchType(SearchType.QUERY_THEN_FETCH)
                .setTypes(scopeType.name())
                .setQuery(baseQueryBuilder)
                .setFrom(from)
                .setSize(size)
                .setFetchSource(queryRequestFields, null);

        // Zero-size searches happen only when aggregations are given; with aggs null,
        // aggregationsResultsOnly has no effect.
        if (aggregates != null) {
            for (final AbstractAggregationBuilder agg : aggregates.values()) {
                builder.addAggregation(agg);
            }
            if (aggregationsResultsOnly)
                builder.setSize(0);
        }

        // The LinkedHashMap keeps the sort priority order; true means ascending.
        if (sortMap.size() != 0) {
            for (final Map.Entry<String, Boolean> entry : sortMap.entrySet()) {
                builder.addSort(entry.getKey(), entry.getValue() ? SortOrder.ASC : SortOrder.DESC);
            }
        }

        // The search goes through the multi-search path as a single item, so all reads below use
        // response index 0.
        final QuerySearch querySearch = new QuerySearch();
        querySearch.add(builder);

        final Map<String, QueryResult> resultMap = new HashMap<>();

        final MultiSearchResponse response = this.executeAction(querySearch);

        // totalHits counts every match, not just the from/size page.
        final long totalHits = response.getResponses()[0].getResponse().getHits().getTotalHits();
        final LinkedHashMap<String, Map<String, Object>> result = makeOrderedMapObjectWith(response,
                                                                                          CascadingFields.ID,
                                                                                          finalResultFields);
        // Only the scope meta, the rows and the total are set; the other constructor slots stay
        // null.
        final QueryResult qResult = new QueryResult(ProcessType.getScopeMeta(scopeType), null, null,
                null, result, totalHits);

        resultMap.put(DEFAULT_RESULT_NAME, qResult);

        resultMap.putAll(processAggregationsResponse(response.getResponses()[0].getResponse().getAggregations()));

        return resultMap;
    }

    // This method runs the array of queries for each level, collects the _ids and
    // for all scope types (less than the scope of given filters) returns sets of ids.
    private Map<String, Set<String>> resolveIDsFromLevelQueries(final ProcessType scopeType,
            final Map<ProcessType, QueryBuilder> queryBuilders, final boolean orLevelIds) {

        final QuerySearch querySearch = new QuerySearch();

        for (final Map.Entry<ProcessType, QueryBuilder> typeQueryBuilder : queryBuilders.entrySet()) {

            final ProcessType levelType = typeQueryBuilder.getKey();

            // The scope's own query becomes the base query, so it is not resolved here.
            if (scopeType.equals(levelType))
                continue;

            final String index = QueryUtils.indexAlias(levelType);

            // Hits are capped at 100000 per level, so matches beyond that are not collected as
            // IDs.
            final SearchRequestBuilder builder = getClient().prepareSearch(index)
                    .setSearchType(SearchType.QUERY_THEN_FETCH)
                    .setTypes(levelType.name())
                    .setQuery(typeQueryBuilder.getValue())
                    .setSize(100000) // get all. Not ideal...
                    .setFetchSource(InfoFields.ID, null);

            // Levels that come after the scope type in ProcessType order fetch no hits; their IDs
            // come only from the parent aggregations below.
            if (levelType.compareTo(scopeType) > 0)
                builder.setSize(0); // nested query or facets, only

            // information on levels up to the first scope type
            final List<FilterAggregationBuilder> levelIDsAggregations = new ArrayList<>();

            // Walks up the parent chain and stops before cluster. Only ancestors at or before the
            // scope type in enum order get an aggregation: a filter named "<parent>_type" on
            // parents.type, with a terms sub-aggregation named after the parent over parents.id.
            ProcessType parent = levelType.getParent();
            while (parent != null && !ProcessType.cluster.equals(parent)) {

                if (parent.compareTo(scopeType) <= 0) { // do not go beyond current scope
                    levelIDsAggregations.add(
                            AggregationBuilders
                                    .filter(parent.name() + "_type")
                                    .filter(FilterBuilders
                                            .termFilter(InfoFields.PARENTS_DOT_TYPE, parent
                                                    .name()))
                                    .subAggregation(
                                            AggregationBuilders.terms(parent.name()).field(
                                                    InfoFields.PARENTS_DOT_ID).size(0)));
                }

                parent = parent.getParent();
            }

            // Parents are nested objects, so the filter aggregations must sit inside a nested
            // aggregation on the parents path.
            if (!levelIDsAggregations.isEmpty()) {
                final NestedBuilder nestedParentsSubAggregation = AggregationBuilders
                        .nested(InfoFields.PARENTS).path(InfoFields.PARENTS);
                for (final FilterAggregationBuilder levelIDs : levelIDsAggregations) {
                    nestedParentsSubAggregation.subAggregation(levelIDs);
                }
                builder.addAggregation(nestedParentsSubAggregation);
            }

            querySearch.add(builder);
        }

        final MultiSearchResponse response = executeAction(querySearch);

        final Map<String, Set<String>> levelIDs = Maps.newHashMap();
        for (final MultiSearchResponse.Item responseItem : response.getResponses()) {
            // ids
            final Map itemMap = makeOrderedMapForItem(null, responseItem, CascadingFields.ID, "id");
            if (!itemMap.isEmpty()) {
                // Each search is limited to one mapping type, so the type of the first hit names
                // the level these IDs belong to.
                final String key = responseItem.getResponse().getHits().getAt(0).getType();
                // Example in AND mode: app IDs {a1,a2} already stored and {a2,a3} arriving leave
                // {a2}; in OR mode the set becomes {a1,a2,a3}.
                if (levelIDs.get(key) != null) {
                    if (orLevelIds)
                        levelIDs.get(key).addAll(itemMap.keySet());
                    else
                        levelIDs.get(key).retainAll(itemMap.keySet());
                } else {
                    levelIDs.put(key, new TreeSet(itemMap.keySet()));
                }
            } else if (!orLevelIds && responseItem.getResponse().getAggregations() == null) {
                levelIDs.put(ProcessType.app.name(), new TreeSet()); // empty means no hits
            }

            // aggregations
            final Map<String, Map<String, Map<String, Object>>> aggrRes = ESUtil.parseAggregations(responseItem
                    .getResponse().getAggregations());

            // Aggregation keys are merged exactly like hit IDs: union in OR mode, intersection in
            // AND mode, and a new sorted set for a key seen first.
            for (final String aggrKey : aggrRes.keySet()) {
                if (levelIDs.get(aggrKey) != null) {
                    if (orLevelIds)
                        levelIDs.get(aggrKey).addAll(aggrRes.get(aggrKey).keySet());
                    else
                        levelIDs.get(aggrKey).retainAll(aggrRes.get(aggrKey).keySet());
                } else {
                    levelIDs.put(aggrKey, new TreeSet(aggrRes.get(aggrKey).keySet()));
                }
            }
        }

        return levelIDs;
    }

    // process aggregations.
    private Map<String, QueryResult> processAggregationsResponse(final Aggregations aggregations) {

        final Map<String, QueryResult> resultMap = Maps.newHashMap();

        final Map<String, Map<String, Map<String, Object>>> collectMap = ESUtil.parseAggregations(aggregations);
        for (final Map.Entry<String, Map<String, Map<String, Object>>> entry : collectMap.entrySet()) {
            final QueryResult qr = new QueryResult(null, entry.getValue());
            resultMap.put(entry.getKey(), qr);
        }

        return resultMap;
    }

    /**
     * Fetches only the ID field of the given type's instances under the given parents; the
     * returned set is the key set of the rows, which are keyed by ID.
     */
    public Set<String> findChildIDsFromParentIDs(final ProcessType type, final Collection<String> parentIds) {
        final ScopeQueryParameters query = new ScopeQueryParameters(type, Collections.EMPTY_LIST,
                parentIds, new String[]{CascadingFields.ID});
        final QueryResult qResult = findAllInstances(query);
        return qResult.getResult().keySet();
    }

    /**
     * An app's finished time is the latest last-update time of its steps; an app with no step data
     * falls back to the current clock. For example, if a1's steps last updated at 1000, a1 gets
     * FINISHED_TIME 1000 and status STOPPED.
     */
    public void markAppsAsStopped(final String[] ids, final String userId) {
        final List<Map<String, Object>> updateDocs = new ArrayList<>();
        final Map<String, Object> lastActivityResult = getAppsLastUpdateTime(Arrays.asList(ids));

        for (final String appId : ids) {
            // Reads the max aggregation value for this app, which is nested as app entry →
            // LAST_UPDATE_TIME map → LAST_UPDATE_TIME value.
            final Long mostRecentUpdateTime = lastActivityResult.get(appId) != null
                    ? (Long) ((Map) ((Map) lastActivityResult.get(appId)).get(StatsFields.LAST_UPDATE_TIME)).get(StatsFields.LAST_UPDATE_TIME)
                    : System.currentTimeMillis();
            final Map<String, Object> updateDoc = new HashMap<>();
            updateDoc.put(StatsFields.STATUS, "STOPPED");
            updateDoc.put(StatsFields.FINISHED_TIME, mostRecentUpdateTime);
            updateDoc.put(InfoFields.ID, appId);
            updateDoc.put(InfoFields.TYPE, ProcessType.app.name());
            updateDocs.add(updateDoc);
        }

        updateDocument(updateDocs, userId);
    }

    /**
     * Searches the steps whose parent is one of the given apps, with limit 0, and aggregates
     * rather than fetching rows. Inside the nested parents, it filters to app parents and makes
     * one terms bucket per app ID, sized to the number of requested IDs so that no app is dropped.
     * It then reverse-nests back to the step documents and takes the max last-update time.
     */
    public Map<String, Object> getAppsLastUpdateTime(final List<String> ids) {
        final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
        queryParams.add("type", ProcessType.step.name());
        queryParams.put("parent-id", ids);
        queryParams.add("limit", "0");

        final ScopeQueryParameters query = new ScopeQueryParameters(queryParams);

        final Map<String, AbstractAggregationBuilder> timeAggs = new HashMap<>();
        timeAggs.put(InfoFields.PARENTS_DOT_ID, AggregationBuilders.nested(InfoFields.PARENTS)
                .path(InfoFields.PARENTS)
                .subAggregation(AggregationBuilders.filter("app_type")
                                        .filter(FilterBuilders
                                                        .termFilter(InfoFields.PARENTS_DOT_TYPE, ProcessType.app
                                                                .name()))
                                        .subAggregation(
                                                AggregationBuilders.terms(ProcessType.app.name())
                                                        .field(InfoFields.PARENTS_DOT_ID)
                                                        .size(ids.size())
                                                        .subAggregation(
                                                                AggregationBuilders
                                                                        .reverseNested("apps")
                                                                        .subAggregation(
                                                                                AggregationBuilders
                                                                                        .max(
                                                                                                StatsFields.LAST_UPDATE_TIME)
                                                                                        .field(
                                                                                                StatsFields.LAST_UPDATE_TIME))))));

        // The result is read under the terms aggregation name (the app type name); the key of the
        // timeAggs map is not used for lookup.
        return findAllInstances(query, timeAggs, true).get(ProcessType.app.name())
                .getResult();
    }

    /**
     * For each document, the type and ID entries choose the target, and every other entry becomes
     * a script assignment whose value is passed as a script parameter of the same name. An audit
     * record is then appended to, or creates, the "modified" list. A blank userId throws before
     * any request is built, though the warning line is still logged.
     */
    public void updateDocument(final List<Map<String, Object>> updateValues, final String userId) {

        LOG.warn("Updating document. User " + userId);

        if (StringUtils.isBlank(userId)) {
            throw new RuntimeException("UserId is required.");
        }

        // One timestamp is shared by every audit record in this batch.
        final Long now = System.currentTimeMillis();

        final BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

        for (final Map<String, Object> document : updateValues) {

            String type = null;
            String id = null;

            final StringBuilder script = new StringBuilder();
            final Map<String, Object> props = new HashMap<>();

            for (final Map.Entry<String, Object> entry : document.entrySet()) {

                if (InfoFields.TYPE.equals(entry.getKey())) {
                    type = String.valueOf(entry.getValue());
                    continue;
                }

                if (InfoFields.ID.equals(entry.getKey())) {
                    id = String.valueOf(entry.getValue());
                    continue;
                }

                // For example, {status: STOPPED, id: a1, type: app} produces
                // "ctx._source.status=status;", with a script parameter status=STOPPED.
                script.append("ctx._source.").append(entry.getKey()).append("=").append(entry.getKey()).append(";");
                props.put(entry.getKey(), entry.getValue());
            }

            // audit

            final List auditRecordList = new ArrayList();
            final Map auditRecord = new HashMap();
            auditRecordList.add(auditRecord);
            auditRecord.put("modifiedDate", now);
            auditRecord.put("modifiedBy", userId);
            // The audit record stores the assigned properties only, without type or ID.
            auditRecord.put("modifiedProperties", props);
            script.append("if (ctx._source.containsKey(\"").append("modified").append("\") ) {ctx._source.").append(
                    "modified").append(" += ").append("modified").append(" } else {ctx._source.").append("modified")
                    .append(" = ").append("modified").append(" };");

            // The audit list goes into the caller's own map, which also serves as the script
            // parameters, so the caller's document gains a "modified" entry.
            document.put("modified", auditRecordList);

            if (!StringUtils.isBlank(type) && !StringUtils.isBlank(id)) {
                // Routing by ID sends the update to the shard where the document was indexed with
                // that same routing value.
                bulkRequestBuilder.add(
                        getClient().prepareUpdate(indexAlias(), type, id).setRouting(id)
                                .setScript(script.toString(), ScriptService.ScriptType.INLINE)
                                .setScriptParams(document));
            } else {
                LOG.warn("Document update: One or more entries missing Type and(or) ID values. Skipping it.");
            }
        }

        // Refresh makes the updates visible to searches right away. A bulk request is not atomic,
        // so items that succeeded stay applied even when the exception below is thrown.
        final BulkResponse bulkResponse = bulkRequestBuilder.setRefresh(true).execute().actionGet();

        if (bulkResponse.hasFailures()) {
            throw new RuntimeException(bulkResponse.buildFailureMessage());
        }
    }

}
