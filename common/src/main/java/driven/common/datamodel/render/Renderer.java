/*
 * Base class for renderers that run scope queries against Elasticsearch through ESScopeClient and
 * shape the hits into nested maps for display. A caller invokes execute, which runs the subclass's
 * doExecute and then passes the resulting map to RendererPostProcessor, which changes it in place.
 * The static helpers rewrite a request's MultivaluedMap (text search, date range, extra fields) in
 * place, so they must run before a ScopeQueryParameters is built from that map. The other helpers
 * resolve team selection and team bindings, find the earliest recorded failure with paged queries,
 * and turn query results into "total"/"result" or single-object entries. All of them share the
 * request's RenderContext (user and teams), the request parameters and the DebugFlags.
 */
package driven.common.datamodel.render;

import com.google.common.collect.Lists;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.ESUtil;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.DebugFlags;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Binding;
import driven.management.entity.SavedSearch;
import driven.management.entity.Team;
import driven.management.json.diagnostics.Diagnostics;
import driven.management.json.diagnostics.DiagnosticsParser;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.ScopeTerms;
import driven.management.meta.SliceKind;
import driven.management.meta.StatsFields;
import driven.management.meta.TapFields;
import driven.management.scope.FlowMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Collections;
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

/**
 * Each instance serves one request: it holds that request's context and parameters, and subclasses
 * build the result in doExecute.
 */
public abstract class Renderer {

  /**
   * Parameter names that restrict a scope query to children of given parents; the failure lookups
   * put a comma-joined list of ids in parent-id.
   */
  public static final String SCOPE_PARAM_NAME_PARENT_TYPE = "parent-type";
  public static final String SCOPE_PARAM_NAME_PARENT_ID = "parent-id";

  /**
   * Pagination parameters; the paging loops set limit once and overwrite from with putSingle
   * before each page, so exactly one value is ever sent.
   */
  public static final String PARAM_NAME_FROM = "from";
  public static final String PARAM_NAME_LIMIT = "limit";

  /**
   * Names the result fields a query returns; it may hold several values, each one a field name.
   */
  public static final String SCOPE_PARAM_NAME_FIELDS = "fields";

  static final String APP_PREFIX = "app.";
  static final String FLOW_PREFIX = "flow.";
  static final String FLOWS_PREFIX = "flows.";

  static final String STEPS_PREFIX = "steps.";
  static final String SLICES_PREFIX = "slices.";

  // attributes for failures/exception handling
  protected static final String FAILURE_DETAIL_ATTRIB = "failureDetail";
  /**
   * Records which ProcessType supplied the failure detail; it is written only when
   * showExceptionResolution is on, and the last level found wins.
   */
  protected static final String FAILURE_PROCESS_ATTRIB = "failureProcess";
  /**
   * Per-level detail keys, written only in debug mode, so every level that produced a detail can
   * be inspected side by side.
   */
  protected static final String APP_FAILURE_INFO_ATTRIB = "appFailureDetail";
  protected static final String SLICE_FAILURE_INFO_ATTRIB = "sliceFailureDetail";
  protected static final String NODE_FAILURE_INFO_ATTRIB = "nodeFailureDetail";
  protected static final String FLOW_FAILURE_INFO_ATTRIB = "flowFailureDetail";

  /**
   * Largest number of characters truncateStringProperty keeps.
   */
  protected final int TRUNCATE_PROPERTY_LENGTH = 150;

  protected final RenderContext context;

  /**
   * Stays at DebugFlags.DEFAULT unless a non-null value is passed to the constructor.
   */
  protected DebugFlags debugFlags = DebugFlags.DEFAULT;

  /**
   * The request's query parameters; processTeamSelection reads "searchId" and "teamId" from them.
   */
  final MultivaluedMap<String, String> params;

  static final Logger LOG = LoggerFactory.getLogger(AllAppsRenderer.class);

  /**
   * A null debugFlags argument keeps the default flags instead of storing null.
   */
  protected Renderer(RenderContext context, MultivaluedMap<String, String> params, DebugFlags debugFlags) {
    this.context = context;
    this.params = params;

    if (debugFlags != null) {
      this.debugFlags = debugFlags;
    }
  }

  protected Renderer(RenderContext context, MultivaluedMap<String, String> params) {
    this(context, params, null);
  }

  /**
   * Returns the user's team map, or throws with the caller's message when the context has none.
   */
  protected Map<String, Team> checkTeams(String msg) throws DrivenException {
    if (context.getUserTeamMap() == null) {
      throw new DrivenException(msg);
    }

    return context.getUserTeamMap();
  }

  /**
   * Builds the team picker list: an "all teams" entry first, then one entry per non-empty user
   * team, each with a selected flag and an app count taken from one binding aggregation over the
   * user's team ids.
   */
  protected List<Map<String, Object>> makeResultTeamsList(ESScopeClient client, List<Team> selectedTeams) {
    List<Map<String, Object>> teamsList = new ArrayList<>();

    BindingClient bindings = new BindingClient(client.getClient());

    // The aggregation is turned into a map of team id to app count; teams with no bindings are
    // absent from it.
    Map<String, Number> counts = ESUtil.stringTermToMap(bindings.teamAppCounts(context.getUserTeamIds()));
    long sum = 0;

    // The "all" entry's count is the sum over every counted team, e.g. counts {t1: 3, t2: 2} give
    // numApps 5 and hasApps true.
    for (Number number : counts.values()) {
      sum += number.longValue();
    }

    Map<String, Object> teamMap = new HashMap<>();
    Team all = Team.makeAllTeam();
    teamMap.put("name", all.getName());
    teamMap.put("id", all.getId());
    teamMap.put("leaderId", all.getLeaderId());
    // Selection is tested with List.contains, so it depends on how Team defines equals.
    teamMap.put("selected", selectedTeams.contains(all));
    teamMap.put("hasApps", sum > 0);
    teamMap.put("numApps", sum);
    teamsList.add(teamMap);

    for (Team t : context.getUserTeams()) {
      // Teams that report isEmpty are left out of the list completely.
      if (t.isEmpty()) {
        continue;
      }
      Map<String, Object> team = new HashMap<>();
      team.put("name", t.getName());
      team.put("id", t.getId());
      team.put("leaderId", t.getLeaderId());
      team.put("selected", selectedTeams.contains(t));
      // A team missing from the counts gets hasApps false and numApps 0; unlike the "all" entry,
      // its count is stored as an int.
      team.put("hasApps", counts.containsKey(t.getId()) && counts.get(t.getId()).intValue() > 0);
      team.put("numApps", counts.containsKey(t.getId()) ? counts.get(t.getId()).intValue() : 0);
      teamsList.add(team);
    }

    return teamsList;
  }

  /**
   * The shorter overloads pass new empty sets for pruned and unflattened attributes, so nothing is
   * pruned or kept nested.
   */
  protected static void finalizeListQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults) {
    finalizeListQuery(resultName, queryResult, finalResults, new HashSet<String>());
  }

  /**
   * Stores a list entry built from a newly constructed QueryResult, so the key exists even when no
   * query was run.
   */
  protected static void addEmptyListResult(String resultName, Map<String, Object> finalResults) {
    finalizeListQuery(resultName, new QueryResult(), finalResults, new HashSet<String>());
  }

  protected static void finalizeListQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes) {
    finalizeListQuery(resultName, queryResult, finalResults, pruneAttributes, new HashSet<String>());
  }

  /**
   * Stores {"total": hit count, "result": flattened hits in result order} under resultName,
   * replacing any earlier value under that key.
   */
  protected static void finalizeListQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {

    Map<String, Object> listResults = new HashMap<>();

    listResults.put("total", queryResult.getTotalHits());
    listResults.put("result", queryResult.getResultOrderedFlat(pruneAttributes, dontFlattenAttributes).values());

    finalResults.put(resultName, listResults);
  }

  protected Map<String, Object> finalizeObjectQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes) {
    return finalizeObjectQuery(resultName, queryResult, finalResults, pruneAttributes, new HashSet<String>());
  }

  protected Map<String, Object> finalizeObjectQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
    // Only the first flattened hit is used; any further hits are ignored.
    Map<String, Object> nested = queryResult.getResultOrderedFlat(pruneAttributes, dontFlattenAttributes);

    Object object = null;
    // When there are no hits, null is stored under resultName and returned, so callers must handle
    // a null object.
    if (nested.values().iterator().hasNext()) {
      object = nested.values().iterator().next();
    }

    finalResults.put(resultName, (Map<String, Object>) object);

    return (Map<String, Object>) object;
  }

  protected QueryResult executeListQueryFromParams(ESScopeClient client, MultivaluedMap<String, String> params) {

    // Every supported filter, field and paging option is read from the raw request map by
    // ScopeQueryParameters.
    ScopeQueryParameters query = new ScopeQueryParameters(params);

    return client.findAllInstances(query);
  }

  protected QueryResult executeListQueryFromQueryParams(ESScopeClient client, ScopeQueryParameters queryParams) {
    return client.findAllInstances(queryParams);
  }

  protected Map<String, QueryResult> executeListQueryFromParamsWithAggregates(ESScopeClient client,
                                                                              MultivaluedMap<String, String> params,
                                                                              Map<String, AbstractAggregationBuilder> aggs) {

    // Same as the plain list query, but the client also runs the given aggregations and returns
    // one QueryResult per key.
    ScopeQueryParameters query = new ScopeQueryParameters(params);

    return client.findAllInstances(query, aggs);
  }

  protected Map<String, QueryResult> executeListQueryFromQueryParamsWithAggregates(ESScopeClient client,
                                                                                   ScopeQueryParameters query,
                                                                                   Map<String, AbstractAggregationBuilder> aggs) {

    return client.findAllInstances(query, aggs);
  }

  /**
   * Makes sure the "fields" parameter includes additionalFields without repeating any. When the
   * request named no fields, the default result fields come first. For example, fields [a, b] plus
   * [b, c] become [a, b, c], since LinkedHashSet keeps first-seen order and drops duplicates.
   */
  protected void addAdditionalQueryFields(MultivaluedMap<String, String> params, List<String> additionalFields) {
    Set<String> newFieldSet = new LinkedHashSet<>();

    if (params.containsKey(SCOPE_PARAM_NAME_FIELDS)) {
      List<String> fieldList = params.get(SCOPE_PARAM_NAME_FIELDS);
      // The old entry is removed and replaced by the merged list further down, so the map ends up
      // with a single combined value list.
      params.remove(SCOPE_PARAM_NAME_FIELDS);
      newFieldSet.addAll(fieldList);
    } else {
      newFieldSet.addAll(Arrays.asList(ScopeTerms.DEFAULT_RESULT_FIELDS));
    }

    newFieldSet.addAll(additionalFields);
    params.put(SCOPE_PARAM_NAME_FIELDS, new ArrayList<>(newFieldSet));
  }

  /**
   * Template method: the subclass fills the result, then the post-processor changes that same map
   * before it is returned.
   */
  public Map<String, Object> execute(ESScopeClient client) {
    Map<String, Object> result = doExecute(client);

    RendererPostProcessor processor = new RendererPostProcessor(client.getClient(), context);

    processor.process(result);

    return result;
  }

  protected abstract Map<String, Object> doExecute(ESScopeClient client);

  /**
   * Looks up failure detail at four levels in a fixed order (app, flow, node, slice), one query
   * set per level. Each non-null detail overwrites FAILURE_DETAIL_ATTRIB, so the last level in
   * that order that returned a detail is the one shown; the key stays absent when none did.
   */
  protected void appendFailureDetail(ESScopeClient client,
                                     String appId,
                                     QueryResult stepsResult,
                                     Map<String, Object> combinedResults) {

    Map appFailureDetail;
    // Raw maps are used because getFailureDetail returns the query's hit map as is.
    appFailureDetail = getFailureDetail(client, appId, stepsResult, ProcessType.app);
    if (appFailureDetail != null) {
      if (debugFlags.showExceptionResolution) {
        combinedResults.put(APP_FAILURE_INFO_ATTRIB, appFailureDetail);
        combinedResults.put(FAILURE_PROCESS_ATTRIB, ProcessType.app.name());
      }
      combinedResults.put(FAILURE_DETAIL_ATTRIB, appFailureDetail);
    }

    Map flowFailureDetail;
    flowFailureDetail = getFailureDetail(client, appId, stepsResult, ProcessType.flow);
    if (flowFailureDetail != null) {
      if (debugFlags.showExceptionResolution) {
        combinedResults.put(FLOW_FAILURE_INFO_ATTRIB, flowFailureDetail);
        combinedResults.put(FAILURE_PROCESS_ATTRIB, ProcessType.flow.name());
      }
      combinedResults.put(FAILURE_DETAIL_ATTRIB, flowFailureDetail);
    }

    Map nodeFailureDetail;
    nodeFailureDetail = getFailureDetail(client, appId, stepsResult, ProcessType.node);
    if (nodeFailureDetail != null) {
      if (debugFlags.showExceptionResolution) {
        combinedResults.put(NODE_FAILURE_INFO_ATTRIB, nodeFailureDetail);
        combinedResults.put(FAILURE_PROCESS_ATTRIB, ProcessType.node.name());
      }
      combinedResults.put(FAILURE_DETAIL_ATTRIB, nodeFailureDetail);
    }

    Map sliceFailureDetail;
    sliceFailureDetail = getFailureDetail(client, appId, stepsResult, ProcessType.slice);
    if (sliceFailureDetail != null) {
      if (debugFlags.showExceptionResolution) {
        combinedResults.put(SLICE_FAILURE_INFO_ATTRIB, sliceFailureDetail);
        combinedResults.put(FAILURE_PROCESS_ATTRIB, ProcessType.slice.name());
      }
      combinedResults.put(FAILURE_DETAIL_ATTRIB, sliceFailureDetail);
    }
  }

  /**
   * Finds the earliest-finished FAILED process of the given type, tied to the failed entries in
   * stepsResult or to the app. Returns null when nothing in stepsResult failed, when no failed
   * process is found, or when the match has none of cause, location, trace or diagnostics.
   */
  protected Map getFailureDetail(ESScopeClient client,
                                 String appId,
                                 QueryResult stepsResult,
                                 ProcessType processType) {

    Set<String> failedIds = new HashSet<>();

    // collect all failed step ids
    for (Object o : stepsResult.getResult().values()) {
      // Each hit is wrapped in FlowMeta only to read its status and id as strings.
      FlowMeta flow = new FlowMeta((Map) o);
      if (Status.FAILED.toString().equals(flow.getStringAttribute(StatsFields.STATUS))) {
        failedIds.add(flow.getStringAttribute(StatsFields.ID));
      }
    }

    // no flows failed
    if (failedIds.size() == 0) {
      // Returning early here skips every Elasticsearch query when nothing failed.
      return null;
    }

    // create query to get last detailed error
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();

    // type filtering
    queryParams.add(ScopeTarget.TYPE.toString(), processType.toString());

    // apply type specific params
    if (ProcessType.slice == processType) { // uses grand parent
      // The failed ids from stepsResult are passed as parents. For slices the parent type is two
      // levels up from slice, for nodes it is one level up; flows are matched through the app id
      // as parent, and the app is matched by its own id.
      queryParams.add(SCOPE_PARAM_NAME_PARENT_ID, StringUtils.join(failedIds, ","));
      queryParams.add(SCOPE_PARAM_NAME_PARENT_TYPE, processType.getParent().getParent().toString());
    } else if (ProcessType.node == processType) {
      queryParams.add(SCOPE_PARAM_NAME_PARENT_ID, StringUtils.join(failedIds, ","));
      queryParams.add(SCOPE_PARAM_NAME_PARENT_TYPE, processType.getParent().toString());
    } else if (ProcessType.flow == processType) {
      queryParams.add(SCOPE_PARAM_NAME_PARENT_ID, appId);
      queryParams.add(SCOPE_PARAM_NAME_PARENT_TYPE, processType.getParent().toString());
    } else if (ProcessType.app == processType) {
      queryParams.add(InfoFields.ID, appId);
    }

    // status filtering
    queryParams.add(StatsFields.STATUS, Status.FAILED.toString());

    // specify only what we need
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.NAME); // for slice
    // Only the fields that the trace parsing and the information check below read are fetched.
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.FAILED_CAUSE);
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.TRACE);
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.FAILED_METHOD_LOCATION);
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.FINISHED_TIME);
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.STATUS);
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.DIAGNOSTICS);
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, StatsFields.THROWABLE);
    queryParams.add(SCOPE_PARAM_NAME_FIELDS, CascadingFields.SLICE_KIND);

    // find the failed process that finished first
    int from = 0;
    // total starts at the page size so the first page always runs; after that it is the real hit
    // count. For example, 25000 hits fetch pages at from 0, 10000 and 20000.
    long total = 10000;
    final int pageSize = 10000;
    queryParams.add(PARAM_NAME_LIMIT, Integer.toString(pageSize));

    Map resultFailed = null;

    while (from < total) {
      // update pagination params
      queryParams.putSingle(PARAM_NAME_FROM, Integer.toString(from));

      QueryResult failureQueryDetail = executeListQueryFromParams(client, queryParams);
      total = failureQueryDetail.getTotalHits();
      from += pageSize;

      for (Object o1 : failureQueryDetail.getResult().values()) {
        Map processData = (Map) o1;
        // Keeps the failure with the smallest FINISHED_TIME across all pages; on a tie the hit
        // seen first stays.
        if (Status.FAILED.name().equals(processData.get(StatsFields.STATUS))) {
          if (resultFailed == null ||
              ((Number) processData.get(StatsFields.FINISHED_TIME)).longValue() < ((Number) resultFailed.get(StatsFields.FINISHED_TIME)).longValue()) {
            resultFailed = processData;
          }
        }
      }

    }

    // fix attributes for display
    Map retVal;
    // Unless the old stacktrace mode is on, parseTrace rewrites the trace fields and returns null
    // when it finds no trace.
    if (!debugFlags.useOldStacktrace) {
      retVal = parseTrace(resultFailed);
    } else {
      retVal = resultFailed;
    }

    // check for relevant information
    boolean hasInformation = false;
    // The detail counts only when at least one of these fields is present and not null; a list
    // must also be non-empty. Otherwise null is returned so no empty failure panel is added.
    final String[] informativeFields = {StatsFields.FAILED_CAUSE, StatsFields.FAILED_METHOD_LOCATION, StatsFields.TRACE, StatsFields.DIAGNOSTICS};
    for (String curField : informativeFields) {
      // ignore missing or null values
      if (retVal != null && retVal.containsKey(curField) && retVal.get(curField) != null) {
        // handle list by checking size
        if (retVal.get(curField) instanceof List) {
          if (((List) retVal.get(curField)).size() > 0) {
            hasInformation = true;
          }
        } else {
          hasInformation = true;
        }
      }
    }
    if (!hasInformation) {
      return null;
    }

    return retVal;
  }

  /**
   * Normalises a failure hit in place so that TRACE holds a list of lines. With non-empty
   * diagnostics, Tez slices get lines parsed out of the diagnostics and other kinds get their
   * attempt number split out. With empty diagnostics, the throwable's message and trace are used
   * instead. Returns null when no trace remains.
   */
  protected Map<String, Object> parseTrace(final Map<String, Object> processData) {
    if (processData == null) {
      return null;
    }
    // String.valueOf turns a missing slice kind into "null" before the Tez check.
    boolean isTez = SliceKind.isTez(String.valueOf(processData.get(CascadingFields.SLICE_KIND)));
    try {
      if (processData.containsKey(StatsFields.DIAGNOSTICS)) {
        // All rewriting depends on a DIAGNOSTICS key being present; without it TRACE is left as
        // fetched.
        ArrayList<String> errorCause = (ArrayList<String>) processData.get(StatsFields.DIAGNOSTICS);
        if (errorCause == null || errorCause.size() == 0) {
          if (processData.containsKey(StatsFields.THROWABLE) &&
              processData.get(StatsFields.THROWABLE) != null) {
            final String message = String.valueOf(((Map<String, Object>) processData.get(StatsFields.THROWABLE)).get("message"));
            // Messages that only point to the cluster logs are ignored, so the diagnostics stay
            // empty and TRACE is set to them.
            if ((message != null) && (!message.contains("please see cluster logs"))) { // ignore report error
              errorCause = (ArrayList<String>) ((Map<String, Object>) processData.get(StatsFields.THROWABLE)).get("trace");
              processData.put(StatsFields.FAILED_CAUSE, message);
              // The name is cleared so the display does not show a task attempt for an error
              // raised on the task itself.
              processData.put(StatsFields.NAME, null); // clear attempt since this is an error on the task
            }
          }
        } else {
          if (isTez) {
            // replace with extracted detailed information
            Diagnostics diagnostics = DiagnosticsParser.parse(errorCause.toArray(new String[errorCause.size()]));
            if (diagnostics != null && diagnostics.diagnostics != null) {
              errorCause = Lists.newArrayList(diagnostics.diagnostics);
            }
          } else {

            // need to split out the attempt number for this case
            final String taskId = String.valueOf(processData.get(StatsFields.NAME));
            // Only a name with exactly five "_"-separated parts gives an attempt id, the last
            // part; e.g. "a_b_c_d_e" sets ATTEMPT_ID to "e".
            if (taskId != null) {
              final String[] taskParts = taskId.split("_");
              if (taskParts.length == 5) {
                processData.put(StatsFields.ATTEMPT_ID, taskParts[4]);
              }
            }
          }
        }
        // Whatever errorCause ended up as, including null, replaces TRACE.
        processData.put(StatsFields.TRACE, errorCause);
      }
    } catch (Exception e) {
      // Any failure while reading these fields, such as an unexpected type in a cast, is logged;
      // the map keeps whatever was already written.
      LOG.error("unable to extract trace", e);
    }

    // make sure we have a "trace"
    if (!processData.containsKey(StatsFields.TRACE) || processData.get(StatsFields.TRACE) == null) {
      // A hit without a trace is treated as having no displayable detail.
      return null;
    }
    return processData;
  }

  /**
   * Cuts strings longer than 150 characters to their first 150; null and shorter strings are
   * returned unchanged.
   */
  protected String truncateStringProperty(String prop) {
    return (prop != null && prop.length() > TRUNCATE_PROPERTY_LENGTH)
        ? prop.substring(0, TRUNCATE_PROPERTY_LENGTH)
        : prop;
  }

  /**
   * Reads the mapping of the given type from the cluster state of the client's index alias. The
   * first index that defines it is used; an empty map is returned when none does.
   */
  protected Map<String, Object> getMapping(String type, ESScopeClient client) throws IOException {

    ClusterStateRequest clusterStateRequest = new ClusterStateRequest();
    clusterStateRequest.indices(new String[]{client.indexAlias()});

    // actionGet blocks until the cluster state request completes.
    ClusterStateResponse clusterStateResponse = client.getClient().admin().cluster().state(clusterStateRequest).actionGet();
    MetaData metaData = clusterStateResponse.getState().metaData();

    for (IndexMetaData indexMetaData : metaData) {

      MappingMetaData mappingMetaData = indexMetaData.getMappings().get(type);
      if (mappingMetaData != null) {
        return mappingMetaData.getSourceAsMap();
      }
    }

    return new HashMap<>();
  }

  /**
   * @return a list of resolved teams.
   */
  public List<Map<String, Object>> processTeamSelection(ESScopeClient client, List<String> entities) {
    // check whether team filter came in using a searchId
    if (params.containsKey("searchId")) {
      // extract search params
      EntityManager manager = new EntityManager(client.getClient());

      try {
        // A shared saved search made by another user overrides the request's team filter. Its team
        // ids are added to entities, and only the "all" entry is marked selected.
        SavedSearch ss = manager.getSavedSearch(params.getFirst("searchId"));

        // check user permissions on shared saved search, if search was saved by user use regular team filter logic
        if (!ss.getCreatedById().equals(context.getUser().getId()) && ss.getSearchParams().get("team") != null && ss.getShared()) {
          // add saved search entities
          entities.addAll(Arrays.asList(StringUtils.split((String) ss.getSearchParams().get("team"), ',')));

          // An IOException from the saved search lookup falls through to the normal teamId logic
          // below.
          return makeResultTeamsList(client, Arrays.asList(new Team[]{Team.makeAllTeam()}));
        }
      } catch (IOException ioe) {
        // do nothing use regular filter logic
      }
    }

    // Fills entities (an output list) with the team ids to filter by and returns the team picker
    // list. In the picker, only teams the user belongs to can be marked selected.
    List<Team> selectedTeams = new ArrayList<>();

    // make team mapping
    if (params.containsKey("teamId") &&
            params.get("teamId") != null &&
            StringUtils.isNotBlank(params.getFirst("teamId"))) {

      // check if teams came in as comma separated string instead of list
      List<String> teamIdsOrString = params.get("teamId");

      // A single teamId value may itself be a comma list; e.g. "t1,t2" is split into t1 and t2,
      // while several values are used as given.
      for (String teamId : teamIdsOrString.size() == 1
          ? Arrays.asList(StringUtils.split(params.getFirst("teamId"), ','))
          : params.get("teamId")) {
        // An "all teams" id wins over the others: it discards ids gathered so far, limits
        // non-admins to their own teams, and leaves admins with no team filter at all.
        if (Team.isAllTeamId(teamId)) {
          // rebuild entity list to add all user team ids
          entities.clear();

          // if non-admin, limit to user's teams; otherwise, leave empty as no related filter needs to be added
          if (!context.getUser().getIsAdmin()) {
            entities.addAll(context.getUserTeamIds());
          }

          selectedTeams.clear();
          selectedTeams.add(Team.makeAllTeam());

          // Ids after the "all" id are not read.
          break;
        } else {
          entities.add(teamId);

          // Ids the user does not belong to still go into entities but are not marked selected.
          if (context.hasTeam(teamId)) {
            selectedTeams.add(context.getTeam(teamId));
          }
        }
      }
    } else {
      // default full search
      selectedTeams.add(Team.makeAllTeam());

      // limit to user's teams
      if (!context.getUser().getIsAdmin() || params.containsKey("searchId")) {
        // With no teamId, admins get no team filter unless a saved search id was given; in that
        // case they are also limited to their own teams.
        entities.addAll(context.getUserTeamIds());
      }
    }

    // make sure there was at least 1 team selected
    if (selectedTeams.size() == 1 && selectedTeams.get(0).isEmpty()) {
      // If the single selected team reports isEmpty, entities is cleared, which drops the team
      // filter.
      entities.clear();
    }

    return makeResultTeamsList(client, selectedTeams);
  }

  /**
   * Gets the external links for a corresponding app id.
   *
   * @param appId    application id for which to look up links
   * @param teams    validated list of team entities (used to look up team name)
   * @param client   elastic search management client
   * @return if app is bound to team, the list of external links created by that team with team
   *         name added; empty otherwise.
   */
  protected List<Map<String, String>> getExternalLinksForApp(String appId, Collection<Team> teams, ESScopeClient client) {
    // Each link map belongs to the team object itself, so adding "teamName" also changes the
    // team's stored links.
    List<Map<String, String>> result = new ArrayList<>();
    BindingClient bindingClient = new BindingClient(client.getClient());

    try {
      // Only bindings to the user's teams are returned; an IOException is logged and leaves the
      // links collected so far.
      List<Binding> teamBindings = bindingClient.teamsForAppIds(Arrays.asList(appId), context.getUserTeamIds());

      for (Binding teamRef : teamBindings) {
        for (Team team : teams) {
          if (teamRef.getEntityId().equals(team.getId())) {
            // add team links to results
            if (team.getExternalLinks() != null) {
              for (Map<String, String> linkEntry : team.getExternalLinks()) {
                // add team name to entry
                linkEntry.put("teamName", team.getName());

                result.add(linkEntry);
              }
            }

            // A binding matches at most one team, so the search stops at the first matching id.
            break;
          }
        }
      }
    } catch (IOException exception) {
      LOG.error("Error resolving teams for apps, skipping.", exception);
    }

    return result;
  }

  /**
   * Resolve app ids into teams.
   *
   * @param appsIds     set of app ids being rendered
   * @param teamList    validated list of team entities (used to look up team name).
   * @param client      elastic search management client
   * @return map of app id to list of maps containing team name and id.
   */
  protected MultivaluedHashMap<String, Map<String, String>> getTeamsByAppIDs(
          Set<String> appsIds,
          List<Map<String, Object>> teamList,
          ESScopeClient client) {

    // Maps each app id to its bound teams as {name, leaderId, id} maps. Bindings are fetched in
    // pages of 1000 app ids; teamList provides names and leaders.
    BindingClient bindingClient = new BindingClient(client.getClient());
    MultivaluedHashMap<String, Map<String, String>> result = new MultivaluedHashMap<>();
    // dedupMap records which team ids each app already has, so a team bound twice to the same app
    // appears only once.
    MultivaluedHashMap<String, String> dedupMap = new MultivaluedHashMap<>();
    // Caches teams already found in teamList so the linear search runs at most once per team id.
    Map<String, Map<String, Object>> teamsById = new HashMap<>();

    try {
      // Paging example: 2500 ids fetch ranges [0,1000), [1000,2000) and [2000,2500). Because the
      // loop is a do-while, an empty id set still makes one call with an empty page.
      final int limit = 1000;
      int count = 0;
      List<String> appIdsList = new ArrayList<>(appsIds);

      do {
        // make page
        int pageEnd = Math.min(count + limit, appsIds.size());
        List<String> pageIds = appIdsList.subList(count, pageEnd);
        count = pageEnd;

        // get teams for page
        List<Binding> teamBindings = bindingClient.teamsForAppIds(pageIds, context.getUserTeamIds());

        // populate teams by ids for faster lookup
        for (Binding teamRef : teamBindings) {
          // check if team already added to the result set for this app
          if ((dedupMap.get(teamRef.getAppId()) != null) && (dedupMap.get(teamRef.getAppId()).contains(teamRef.getEntityId()))) {
            continue;    // go to the next iteration of the binding loop
          }
          // check if team ref has already been resolved
          if (teamsById.get(teamRef.getEntityId()) == null) {
            // find team by id
            for (Map<String, Object> team : teamList) {
              if (teamRef.getEntityId().equals(team.get(CascadingFields.ID))) {
                teamsById.put(teamRef.getEntityId(), team);
                break;
              }
            }
          }

          // add team to result set
          Map<String, String> teamEntry = new HashMap<>();
          // Name and leader come from the cached teamList entry for the binding's team id.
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
   * Used to check if query only contains the default properties.
   */
  protected static boolean checkIsDefaultOnlyQuery(Query parsedQuery, Set<String> queryFields) {
    // check simple case the number of default fields exactly how many we mash together
    if (QueryUtils.getCountQueryClauses(parsedQuery) != QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS.length) {
      // A query counts as default-only when it has as many clauses as there are default
      // text-search fields, all clauses are "should", and the field set equals the default field
      // set. This matches a bare term that the parser spread across every default field.
      return false;
    }
    // check all the clauses are "should" type
    if (!QueryUtils.checkQueryShouldOnly(parsedQuery)) {
      return false;
    }
    // check if every term query has one of the default property fields
    if (queryFields.size() != QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS.length) {
      return false;
    }
    // final default check
    return queryFields.containsAll(Arrays.asList(QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS));
  }

  /**
   * Used to check whether a query only contains a single field and nothing else.
   */
  protected static boolean checkIsSingleFieldOnlyQuery(Query parsedQuery, Set<String> queryFields) {
    // check there is exactly one clause
    if (QueryUtils.getCountQueryClauses(parsedQuery) != 1) {
      // True only for exactly one clause on exactly one field.
      return false;
    }
    // check there is exactly one field
    if (queryFields.size() != 1) {
      return false;
    }
    return true;
  }

  /**
   * Turns the app search shortcuts (statement, filename, tapField, command, processID) into
   * text-search clauses, removing the shortcut keys from appParams. Returns a two-line error
   * message for a wildcard processID or a text search that cannot be parsed, and null otherwise.
   */
  protected static String[] handleAppTextSearch(MultivaluedMap<String, String> appParams) {
    String statementSearchKey = "statement";

    if (appParams.containsKey(statementSearchKey)) {

      String statementSearchValue = appParams.getFirst(statementSearchKey);
      appParams.remove(statementSearchKey);
      // The statement value is inserted as is, without escaping.
      appParams.add("flow.text-search", "flowDescriptor.statements:(" + statementSearchValue + ")");
    }

    // source filename search
    String filenameSearchKey = "filename";
    if (appParams.containsKey(filenameSearchKey)) {

      // extract value
      String filenameSearchValue = appParams.getFirst(filenameSearchKey);
      // Special characters except "*" are escaped. A leading and a trailing "*" are then added if
      // missing, e.g. "part" becomes "*part*". An escaped "\*" at the end does not count as a
      // wildcard and still gets a trailing "*".
      appParams.remove(filenameSearchKey);

      // escape lucene special characters but not the asterisk
      filenameSearchValue = QueryUtils.escape(filenameSearchValue, '*', '\\');
      // add leading wildcard if none exists which has already been escaped
      // add trailing wildcard if none exists which has already been escaped
      filenameSearchValue = (filenameSearchValue.startsWith("*") ? "" : "*") + filenameSearchValue +
              (filenameSearchValue.endsWith("*") && !filenameSearchValue.endsWith("\\*") ? "" : "*");

      // permutate filename filter to sources, sinks, graph vertices and traps
      appParams.add("flow.text-search", "sinks.name:(" + filenameSearchValue + ")");
      // The same pattern is tried against name and uri of sinks, sources, graph vertices and
      // traps, so a match on any of them finds the flow.
      appParams.add("flow.text-search", "sinks.uri:(" + filenameSearchValue + ")");
      appParams.add("flow.text-search", "sources.name:(" + filenameSearchValue + ")");
      appParams.add("flow.text-search", "sources.uri:(" + filenameSearchValue + ")");
      appParams.add("flow.text-search", "graph.vertices.name:(" + filenameSearchValue + ")");
      appParams.add("flow.text-search", "graph.vertices.uri:(" + filenameSearchValue + ")");
      appParams.add("flow.text-search", "traps.name:(" + filenameSearchValue + ")");
      appParams.add("flow.text-search", "traps.uri:(" + filenameSearchValue + ")");
    }

    // field search
    String tapFieldSearchKey = "tapField";
    if (appParams.containsKey(tapFieldSearchKey)) {

      // extract value
      String tapFieldSearchValue = appParams.getFirst(tapFieldSearchKey);
      appParams.remove(tapFieldSearchKey);

      // escape lucene special characters but not the asterisk
      tapFieldSearchValue = QueryUtils.escape(tapFieldSearchValue, '*', '\\');

      // permutate filter to sources and sinks
      appParams.add("flow.text-search", "sinks.scheme.sinkFields.names:" + tapFieldSearchValue + "");
      // Field names are escaped but get no extra wildcards, so a value without "*" must match a
      // field name exactly.
      appParams.add("flow.text-search", "sinks.scheme.sourceFields.names:" + tapFieldSearchValue + "");
      appParams.add("flow.text-search", "sources.scheme.sinkFields.names:" + tapFieldSearchValue + "");
      appParams.add("flow.text-search", "sources.scheme.sourceFields.names:" + tapFieldSearchValue + "");
    }

    //Specific search for command-line arguments
    if (appParams.containsKey(InfoFields.COMMAND)) {

      //Extract the value
      String clArgsSearchValue = appParams.getFirst(InfoFields.COMMAND);
      // Spaces are escaped after the general escaping so a multi-word command stays one term, e.g.
      // "run job" becomes "*run\ job*".
      appParams.remove(InfoFields.COMMAND);

      // escape lucene special characters but not the asterisk
      clArgsSearchValue = QueryUtils.escape(clArgsSearchValue, '*', '\\');

      // escape whitespace
      clArgsSearchValue = clArgsSearchValue.replace(" ", "\\ ");

      // add wildcard if none exists; add trailing wildcard if none exists
      clArgsSearchValue = (clArgsSearchValue.startsWith("*") ? "" : "*") + clArgsSearchValue +
              (clArgsSearchValue.endsWith("*") && !clArgsSearchValue.endsWith("\\*") ? "" : "*");

      // This clause goes into the top-level text-search, so the default-only check below may read
      // it when no other text-search was given.
      appParams.add("text-search", "command:(" + clArgsSearchValue + ")");
    }

    // processID search
    if (appParams.containsKey(InfoFields.PROCESS_ID)) {

      // A processID containing "*" is rejected before anything is removed, and its key stays in
      // appParams.
      final String processIDValue = appParams.getFirst(InfoFields.PROCESS_ID);

      // processID can be an exact match so we must ensure its query does not contain a wildcard character since it is a string field
      if (processIDValue.indexOf("*") >= 0) {
        // this means the query has a wildcard would result in an error
        return new String[]{"Wildcard search is not supported on processID field.",
                "There was a parse or validation error in the query string."};
      }

      // switch to normal search
      appParams.remove(InfoFields.PROCESS_ID);
      // The id is searched at step and slice level; orLevels and orLevelsNoBase are added so a
      // match at either level selects the app.
      appParams.add("step.text-search", "processID:" + processIDValue);
      appParams.add("slice.text-search", "processID:" + processIDValue);
      appParams.add("orLevels", "true");
      appParams.add("orLevelsNoBase", "true");
    }

    // Only the first text-search value is checked.
    if (appParams.containsKey("text-search")) {
      String theQueryString = appParams.getFirst("text-search");
      // check for exactness
      Query parsedQuery;
      try {
        parsedQuery = QueryUtils.parseQueryStringWithDefaults(theQueryString);
        Set<String> queryFields = QueryUtils.extractQueryFields(parsedQuery);

        // A plain default-field search with no wildcard is also tried as an exact processID at
        // step and slice level, joined by orLevels.
        if (checkIsDefaultOnlyQuery(parsedQuery, queryFields) && theQueryString.indexOf("*") < 0) {
          // switch to normal search
          appParams.add("step.text-search", "processID:" + theQueryString);
          appParams.add("slice.text-search", "processID:" + theQueryString);
          appParams.add("orLevels", "true");
        }
      } catch (ParseException exception) {
        // The parser's message is returned as the second line for display.
        return new String[]{"There was a parse or validation error in the query string.", exception.getMessage()};
      }
    }

    return null;
  }

  /**
   * Turns "since" and "till" into base filters and a step-level filter that leaves out stale
   * running apps, then builds the ScopeQueryParameters. Both keys are removed before the build, so
   * they reach the query only through these filters.
   */
  protected static ScopeQueryParameters handleAppDateRange(MultivaluedMap<String, String> appParams) {
    FilterBuilder sinceFilterClause = null;
    FilterBuilder zombieAppFilterClause = null;

    if (appParams.containsKey("since")) {

      // An app with FINISHED_TIME 0 is treated as still running, so "since" accepts it as well as
      // anything that finished strictly after the since time.
      FilterBuilder runningQuery = new TermFilterBuilder(StatsFields.FINISHED_TIME, 0L);

      StatusInterval sinceInterval = QueryUtils.getStatusInterval(StatusTime.finished, null, appParams.getFirst("since"), null);
      RangeFilterBuilder sinceFilter = QueryUtils.makeStatusDateFilter(sinceInterval);
      sinceFilter.includeLower(false);

      appParams.remove("since");

      BoolFilterBuilder booleanFilter = FilterBuilders.boolFilter();
      booleanFilter.should(runningQuery);
      booleanFilter.should(sinceFilter);

      // Running apps match the finished-time clause no matter how old they are, so they must also
      // have been updated after the since start time.
      sinceFilterClause = booleanFilter;

      // add zombie avoidance since finish time is "since"
      zombieAppFilterClause = FilterBuilders.rangeFilter(StatsFields.LAST_UPDATE_TIME).gt(sinceInterval.getStartTime());
    }

    FilterBuilder tillFilterClause = null;

    if (appParams.containsKey("till")) {
      StatusInterval tillInterval = QueryUtils.getStatusInterval(StatusTime.pending, null, null, appParams.getFirst("till"));
      RangeFilterBuilder tillFilter = QueryUtils.makeStatusDateFilter(tillInterval);
      // "till" is applied to pending time with an inclusive upper bound.
      tillFilter.includeUpper(true);

      tillFilterClause = tillFilter;
      appParams.remove("till");

      // when since is also given, bound zombie avoidance by the till pending time
      if (zombieAppFilterClause != null) {
        // With both bounds, the step-level filter also requires a pending time before the till
        // end.
        zombieAppFilterClause = FilterBuilders.boolFilter().must(
                zombieAppFilterClause,
                FilterBuilders.rangeFilter(StatsFields.PENDING_TIME).lt(tillInterval.getEndTime())
        );
      }
    }

    ScopeQueryParameters queryParams = new ScopeQueryParameters(appParams);

    // With both clauses present they must both hold; otherwise the single clause is used, and with
    // neither no base filter is added.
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
      // The running-app filter is added only at step level.
      queryParams.addLevelFilter(ProcessType.step.name(), zombieAppFilterClause);
    }

    return queryParams;
  }

  /**
   * @param flow Map presenting flow data on view
   *             If taps have same URI, collapses them into one source (graph related).
   */
  protected void collapseSameUriSources(Map<String, Object> flow) {
    // Groups sources by uri and, for each graph vertex whose uri several sources share, points the
    // edges that start at those sources to that vertex's id. The flow map's graph is changed in
    // place; a flow missing sources or graph is left as it is.
    if (flow.get(InfoFields.SOURCES) == null || flow.get(InfoFields.GRAPH) == null) {
      return;
    }

    // A null uri is grouped under the string "null", as String.valueOf produces it.
    Map<String, List<Map<String, Object>>> sourcesByUriMap = new HashMap<>();
    List<Map<String, Object>> sourceList = (List<Map<String, Object>>) flow.get(InfoFields.SOURCES);
    // group sources as need to collapse to one if have same URI
    for (Map<String, Object> source : sourceList) {
      if (source != null) {
        // The early return fires only once every source has been grouped under its own distinct
        // uri, which means nothing needs collapsing.
        final List<Map<String, Object>> sourcesWithUri = (sourcesByUriMap.get(String.valueOf(source.get("uri"))) != null) ? sourcesByUriMap.get(String.valueOf(source.get("uri"))) : new ArrayList<Map<String, Object>>();
        sourcesWithUri.add(source);
        sourcesByUriMap.put(String.valueOf(source.get("uri")), sourcesWithUri);
      }
      // fast track if dups not found
      if (sourcesByUriMap.size() == sourceList.size()) {
        return;
      }
    }
    // Vertices without a uri are skipped, and uris held by only one source leave their edges
    // untouched.
    Map<String, Object> graph = (Map<String, Object>) flow.get(InfoFields.GRAPH);
    List<Map<String, Object>> vertices = (List<Map<String, Object>>) graph.get("vertices");
    for (Map<String, Object> vertex : vertices) {
      if (vertex.get("uri") == null) {
        continue;
      }
      String uri = String.valueOf(vertex.get("uri"));
      if (sourcesByUriMap.get(uri) != null && sourcesByUriMap.get(uri).size() > 1) {
        String vertexId = String.valueOf(vertex.get(TapFields.ID));
        Set<String> uriTapsIds = new HashSet<>();
        for (Map<String, Object> sourceTap : sourcesByUriMap.get(uri)) {
          uriTapsIds.add(String.valueOf(sourceTap.get(TapFields.ID)));
        }
        List<Map<String, Object>> edges = (List<Map<String, Object>>) graph.get("edges");
        for (Map<String, Object> edge : edges) {
          // Only edges whose sourceID is one of the grouped tap ids are rewritten.
          if (uriTapsIds.contains(edge.get("sourceID"))) {
            edge.put("sourceID", vertexId);
            uriTapsIds.remove(edge.get("sourceID"));
          } else {
            continue;
          }
          if (uriTapsIds.isEmpty()) {
            break;
          }
        }
      }
    }
  }

  /**
   * Apps with FINISHED_TIME 0 are treated as running. Their last update time is fetched in one
   * call and copied into the same result entries, so the QueryResult is changed in place.
   */
  protected void resolveAppLastUpdateTimes(ESScopeClient client, QueryResult result) {
    List<String> runningAppIds = new ArrayList<>();

    for (Map<String, Object> appEntry : (Collection<Map<String, Object>>) result.getResult().values()) {
      // Every app entry must carry a numeric FINISHED_TIME, since it is cast to Number without a
      // null check.
      if (((Number) appEntry.get(StatsFields.FINISHED_TIME)).longValue() == 0){
        runningAppIds.add((String) appEntry.get(StatsFields.ID));
      }
    }

    // exit if no running apps
    if (runningAppIds.isEmpty()){
      return;
    }

    // Each returned value is a map whose LAST_UPDATE_TIME entry is itself a map holding the actual
    // time under the same key; that inner value is the one stored.
    Map<String, Object> lastUpdateTimes = client.getAppsLastUpdateTime(runningAppIds);
    for (Map.Entry<String, Object> lastUpdateTime : lastUpdateTimes.entrySet()){
      ((Map<String, Object>) result.getResult().get(lastUpdateTime.getKey())).put(StatsFields.LAST_UPDATE_TIME,
          ((Map<String, Object>)((Map<String, Object>)lastUpdateTime.getValue()).get(StatsFields.LAST_UPDATE_TIME)).get(StatsFields.LAST_UPDATE_TIME));
    }
  }

  /**
   * Returns defaultIfNull for null, otherwise casts the object to Number.
   */
  static Number getNumberOrDefault(Object numberObject, Number defaultIfNull) {
    return (numberObject != null) ? (Number) numberObject : defaultIfNull;
  }

  /**
   * Encode string to hex string
   * @param toEncode String to encode
   * @return Encoded string in Hex
   */
  protected String encodeStringToHex(String toEncode) {
    // Uses the platform default charset, as decodeHexToString does, so the two functions
    // round-trip on the same JVM.
    return Hex.encodeHexString(toEncode.getBytes());
  }

  /**
   * Decode hex string to string
   *
   * @param toDecode hex string to decode
   * @return Decoded string
   */
  protected String decodeHexToString(String toDecode) throws DecoderException {
    // Throws DecoderException for an odd-length string or a non-hex character.
    return new String(Hex.decodeHex(toDecode.toCharArray()));
  }

    /**
     * Parameter name for matching a scope entry by its id.
     */
    public static final String SCOPE_PARAM_NAME_ID = "id";

    /**
     * Key under which cluster failure info is stored in results.
     */
    protected final static String CLUSTER_SLICE_FAILURE_INFO_ATTRIB = "clusterSliceFailureInfo";

    /**
     * Single-team convenience form of makeResultTeamsList.
     */
    protected List<Map<String, Object>> makeResultTeamsList(ESScopeClient client, Team selectedTeam) {
        return makeResultTeamsList(client, Collections.singletonList(selectedTeam));
    }

    /**
     * Finds the earliest-finished slice under any FAILED or STOPPED step. The earliest FAILED
     * slice wins, and the earliest STOPPED one is used only when no slice failed. Returns null
     * when no step failed or stopped, or when no matching slice is found.
     */
    protected Map getClusterFailureInfo(ESScopeClient client, QueryResult stepsResult) {
        Set<String> failedStepIds = new HashSet<>();

        // Steps qualify when either FAILED or STOPPED, while getFailureDetail accepts only FAILED.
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
        // The qualifying step ids are the parents of the slices queried, and both statuses are
        // requested.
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
        // Same paging as getFailureDetail: the first page always runs, then total becomes the real
        // hit count.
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
            for(Map<String, Object> slice : (Collection<Map<String, Object>>) failedSliceResult.getResult().values()) {
                // stopped
                if(Status.STOPPED.name().equals(slice.get(StatsFields.STATUS))) {
                    // For each status only a strictly earlier FINISHED_TIME replaces the current
                    // pick, so the first slice seen wins ties.
                    if(resultStopped != null) {
                        long sliceFinished = ((Number)slice.get(StatsFields.FINISHED_TIME)).longValue();
                        long resultFinished = ((Number)resultStopped.get(StatsFields.FINISHED_TIME)).longValue();
                        if(sliceFinished >= resultFinished)
                            continue;
                    }
                    resultStopped = slice;
                } else if(Status.FAILED.name().equals(slice.get(StatsFields.STATUS))) {
                    if(resultFailed == null) {
                        resultFailed = slice;
                    } else {

                        long sliceFinished = ((Number)slice.get(StatsFields.FINISHED_TIME)).longValue();
                        long resultFinished = ((Number)resultFailed.get(StatsFields.FINISHED_TIME)).longValue();
                        if(sliceFinished >= resultFinished)
                            continue;

                        resultFailed = slice;
                    }
                }
            }
        }

        // E.g. a failed slice that finished at 200 is returned over a stopped one that finished at
        // 100.
        if(resultFailed != null) {
            return resultFailed;
        } else {
            return resultStopped;
        }
    }

}
