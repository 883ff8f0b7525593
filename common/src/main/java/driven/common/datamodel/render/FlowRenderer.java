/*
 * Builds the render model for one flow from scope queries: the flow document with its graph, the
 * owning app, the flow's steps, and per-step node entries that aggregate slice statistics.
 * doExecute drives a fixed sequence of flow, app, steps, nodes under those steps, then slices; the
 * slice query is narrowed to a sample of hex id prefixes when the expected slice count reaches the
 * context threshold, and it is read page by page. Slices are bucketed by parent (node, else step)
 * and by slice kind. processStepsNodesSlices then either uses the stored nodes or, when the first
 * slice has no node parent, derives mapper and reducer entries by bisecting the step's part of the
 * flow graph. Each entry's duration, counters and tuple totals come from its slices, while a
 * countersMetrics map shared by all entries keeps the largest single-slice value per counter and
 * duration.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.client.cascading.ESGraphClient;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.SliceKind;
import driven.management.meta.StatsFields;
import driven.management.scope.FlowMeta;
import driven.management.scope.SliceMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

/**
 * Renderer for a single flow request; the inherited context supplies the sample threshold, app id
 * and user teams, and params carries the request parameters.
 */
public class FlowRenderer extends Renderer {

  /**
   * Prefix put in front of a node entry's name, keyed by SliceKind name; only these four kinds
   * have a prefix.
   */
  static Map<String, String> nodeNamePrefixBySliceKind = new HashMap<String, String>();
  /**
   * Splice type names passed to bisectStepGraphBySpliceTypes together with a flag that is true for
   * the MAPPER kind, so the same set serves both the mapper and reducer graphs of a step.
   */
  static Set<String> partitionSpliceTypes = new HashSet<String>();

  static {
    nodeNamePrefixBySliceKind.put(SliceKind.MAPPER.name(), "mappers_");
    nodeNamePrefixBySliceKind.put(SliceKind.REDUCER.name(), "reducers_");
    nodeNamePrefixBySliceKind.put(SliceKind.PARTITIONED.name(), "partitioned_");
    nodeNamePrefixBySliceKind.put(SliceKind.SPLIT.name(), "splits_");
    partitionSpliceTypes.add("CoGroup");
    partitionSpliceTypes.add("GroupBy");
  }

  /**
   * Key under which the finalized flow object is stored in the result; doExecute later adds the
   * narrowed graph, totalSlices, isSampled and sampleThreshold into that entry.
   */
  public static String FLOW_RESULT = "flow";
  /**
   * Group in countersMetrics that holds the largest slice duration; doExecute creates this group
   * before any slice is processed because calcAndAddMetricsFromSlices reads it without a null
   * check.
   */
  public static String DRIVEN_PROPERTIES_KEY = "drivenProperties";

  // hex id prefixes, taken in pairs from both ends of the range
  static char[] SLICE_SAMPLE_PREFIX = {'0', 'F', '1', 'E', '2', 'D', '3', 'C', '4', 'B', '5', 'A', '6', '9', '7', '8'};

  /**
   * Narrows the slice query by adding "id" prefix values; each prefix covers about a sixteenth of
   * hex ids, so i prefixes are expected to return about countSlices * i / 16 slices.
   */
  void applySamplePredicate(long countSlices, MultivaluedHashMap<String, String> slicesParams) {
    // Below the threshold the params are left unchanged and every slice is loaded.
    if (countSlices < context.flowRenderSampleThreshold) return;
    int i;
    // Searches downward for the largest i from 15 to 2 whose expected share fits the threshold; if
    // none fits, the loop ends at i = 1, so at least one prefix is used. Example: threshold 1000
    // and 4000 slices gives i = 4 (4000 * 4 / 16 = 1000); with 100000 slices even i = 2 yields
    // 12500, so i falls to 1.
    for (i = 15; i > 1; i--) {
      if (countSlices * i / 16 <= context.flowRenderSampleThreshold) break;
    }
    // Prefixes are taken in table order, so a larger i only adds prefixes to those a smaller i
    // would choose.
    for (int x = 0; x < i; x++) {
      slicesParams.add("id", Character.toString(SLICE_SAMPLE_PREFIX[x]));
    }
  }

  protected FlowRenderer(RenderContext context, MultivaluedMap<String, String> params) {
    super(context, params);
  }

  /**
   * Adds each counter of one slice into target, summing per group and counter name, and records in
   * countersMetrics the largest value any single slice reported for that counter. countersMetrics
   * is shared by every node of the flow, so its maximum spans the whole flow. Example: two slices
   * reporting 5 and 7 for one counter give 12 in target and 7 in countersMetrics.
   */
  private  void addCountersInto(Map<String, Map<String,Object>> target, Map<String, Map<String, Object>> source, Map<String, Map<String,Object>> countersMetrics) {
    for (Map.Entry<String, Map<String, Object>> entry : source.entrySet()) {
      // Groups are created on first sight in both maps so the later get calls never return null.
      if (! target.containsKey(entry.getKey())) {
        target.put(entry.getKey(), new HashMap<String, Object>());
      }

      // track the maximum value seen per counter group
      if (! countersMetrics.containsKey(entry.getKey())) {
        countersMetrics.put(entry.getKey(), new HashMap<String, Object>());
      }

      Map<String, Object> leafMap = target.get(entry.getKey());
      for (Map.Entry<String, Object> leafEntry : entry.getValue().entrySet()) {
        // Counter names ending in "_Time" are left out of both the sum and the maximum.
        if (leafEntry.getKey().endsWith("_Time")) { // timers are skipped
          continue;
        }

        // Values must be Numbers; they are widened to long, so integer and long counters add
        // together.
        long val = ((Number)leafEntry.getValue()).longValue();
        if (leafMap.containsKey( leafEntry.getKey() ) ) {
          val += ((Number)leafMap.get( leafEntry.getKey() ) ).longValue();
        }
        leafMap.put( leafEntry.getKey(), val );

        // The maximum is compared against this slice's own value, not the running sum in leafMap.
        long counterValue = ((Number)leafEntry.getValue()).longValue();
        if (countersMetrics.get(entry.getKey()).containsKey(leafEntry.getKey())) {
          long metricsValue = ((Number)countersMetrics.get(entry.getKey() ).get(leafEntry.getKey())).longValue();

          if (metricsValue > counterValue) {
            counterValue = metricsValue;
          }
        }

        countersMetrics.get(entry.getKey()).put(leafEntry.getKey(), counterValue);
      }
    }
  }

  /**
   * Fills resultMap with a node's duration, summed counters and, unless sampling, summed tuples
   * read and written. Each slice's DURATION field also raises the flow-wide maximum under
   * DRIVEN_PROPERTIES_KEY. weAreSampling is true when only part of the node's slices were loaded,
   * in which case tuple sums would be partial and are left out.
   */
  private void calcAndAddMetricsFromSlices(boolean weAreSampling, Map<String, Object> resultMap, List<Map<String, Object>> slices, long currentTimeMillis, long appFinishedTime,
                                           Map<String, Map<String, Object>> countersMetrics) {
    // Starting at the extremes lets the first slice set both bounds; minRunTime still at
    // Long.MAX_VALUE afterwards means there were no slices.
    long minRunTime = Long.MAX_VALUE;
    long maxFinishTime = Long.MIN_VALUE;
    long tuplesRead = 0;
    long tuplesWritten = 0;
    Map<String, Map<String, Object>> accumCounters = new HashMap<String, Map<String, Object>>();

    if (null != slices) { // don't pre-suppose any slices
      for (Map<String, Object> slice : slices) {
        SliceMeta sliceMeta = new SliceMeta(slice);

        // A slice without RUN_TIME counts as 0, which pulls the minimum to 0 and makes the node
        // duration 0 below.
        minRunTime = Math.min(minRunTime, sliceMeta.getLongAttribute(StatsFields.RUN_TIME, 0L));
        maxFinishTime = Math.max(maxFinishTime, sliceMeta.getLongAttribute(StatsFields.FINISHED_TIME, 0L));
        tuplesRead += sliceMeta.getLongAttribute(StatsFields.TUPLES_READ, 0L);
        tuplesWritten += sliceMeta.getLongAttribute(StatsFields.TUPLES_WRITTEN, 0L);

        Map<String, Map<String, Object>> sliceCounters = (Map<String, Map<String, Object>>) slice.get(StatsFields.COUNTERS);
        if (null != sliceCounters) { // don't pre-suppose any counters
          addCountersInto(accumCounters, sliceCounters, countersMetrics);
        }

        if (slice.get(StatsFields.DURATION) != null) {
          // we throw in the duration
          long duration = ((Number) slice.get(StatsFields.DURATION)).longValue();

          // Requires the DRIVEN_PROPERTIES_KEY group to exist in countersMetrics; doExecute puts
          // it there before processing steps.
          if (countersMetrics.get(DRIVEN_PROPERTIES_KEY).containsKey(StatsFields.DURATION)) {
            long metricsValue = ((Number)countersMetrics.get(DRIVEN_PROPERTIES_KEY).get(StatsFields.DURATION)).longValue();

            if (metricsValue > duration) {
              duration = metricsValue;
            }
          }

          countersMetrics.get(DRIVEN_PROPERTIES_KEY).put(StatsFields.DURATION, duration);
        }
      }
    }

    // Duration is 0 for an empty or null list, or when any slice lacks a start time.
    if (minRunTime == 0 || minRunTime == Long.MAX_VALUE) { // no start time or no slices
      resultMap.put(StatsFields.DURATION, 0);
    } else {
      // End time falls back from the latest slice finish time, to the app finish time, to now.
      // Example: run times 1000 and 1500 with finish times 4000 and 0 give 4000 - 1000 = 3000; if
      // both finish times are 0 and the app has not finished, the duration is now minus 1000.
      long runEndTime = maxFinishTime == 0 ?
          appFinishedTime == 0 ? currentTimeMillis : appFinishedTime :
          maxFinishTime;

      resultMap.put(StatsFields.DURATION, runEndTime - minRunTime);
    }
    // Counters are reported even when sampling, summed over the loaded slices only.
    resultMap.put(StatsFields.COUNTERS, accumCounters);

    if (!weAreSampling) {
      resultMap.put(StatsFields.TUPLES_READ, tuplesRead);
      resultMap.put(StatsFields.TUPLES_WRITTEN, tuplesWritten);
    }
  }

  /**
   * Each query after the first is keyed by ids from an earlier result. Throws DrivenException
   * without flowId, returns an empty map when the flow is not found, and returns a map with an
   * empty "steps" list when the flow has no steps.
   */
  @Override
  public Map<String, Object> doExecute(ESScopeClient client) {

    try {
      String flowId = params.getFirst("flowId");
      if (flowId == null) {
        throw new DrivenException("Flow renderer requires 'flowId' parameter");
      }

      MultivaluedMap<String, String> flowParams = new MultivaluedHashMap<String, String>();
      MultivaluedMap<String, String> stepsParams = new MultivaluedHashMap<String, String>();
      MultivaluedHashMap<String, String> nodesParams = new MultivaluedHashMap<String, String>();
      MultivaluedHashMap<String, String> slicesParams = new MultivaluedHashMap<String, String>();

      // Params prefixed "flow.", "steps." or "slices." go to the matching query with the prefix
      // stripped; other params are not forwarded, and the nodes query gets no pass-through params.
      for (Map.Entry<String, List<String>> entry : params.entrySet()) {
        if (entry.getKey().startsWith("flow.")) {
          flowParams.put(entry.getKey().substring("flow.".length()), entry.getValue());
        } else if (entry.getKey().startsWith("steps.")) {
          stepsParams.put(entry.getKey().substring("steps.".length()), entry.getValue());
        } else if (entry.getKey().startsWith("slices.")) {
          slicesParams.put(entry.getKey().substring("slices.".length()), entry.getValue());
        }
      }

      flowParams.add(InfoFields.ID, flowId);
      flowParams.add(ScopeTarget.TYPE.toString(), ProcessType.flow.toString());

      // These fields are requested because the graph, sources, sinks, traps and parent ids are
      // used below; the same list is later handed to finalizeObjectQuery.
      List<String> requiredFlowFieldsList = Arrays.asList(InfoFields.GRAPH, InfoFields.SOURCES, InfoFields.SINKS, InfoFields.TRAPS, InfoFields.PARENTS_DOT_ID);
      addAdditionalQueryFields(flowParams, requiredFlowFieldsList);
      Map<String, Object> finalResults = new HashMap<String, Object>();

      //first get results for the flow,
      QueryResult flowResult = executeListQueryFromParams(client, flowParams);

      if (flowResult.getResult().size() == 0) return finalResults;  // flow not found

      collapseSameUriSources(flowResult.getSingleResultObject());
      Map<String, Object> flowResultObj = flowResult.getSingleResultObject();
      flowResultObj.put(InfoFields.NAME, truncateStringProperty((String) flowResultObj.get(InfoFields.NAME)));
      FlowMeta theFlow = new FlowMeta(flowResultObj);
      // The first parent id of the flow is taken as its app id; the app query, external links and
      // failure detail all use it.
      context.setAppId(theFlow.getStringListAttribute(InfoFields.PARENTS_DOT_ID).get(0));
      finalResults.put("externalLinks", getExternalLinksForApp(context.getAppId(), context.getUserTeams(), client));

      // Start the query for app finished.
      MultivaluedMap<String, String> appParams = new MultivaluedHashMap<String, String>();
      appParams.add(InfoFields.ID, context.getAppId());
      appParams.add(ScopeTarget.TYPE.toString(), ProcessType.app.toString());
      addAdditionalQueryFields(appParams, Arrays.asList("pluginVersion", StatsFields.FINISHED_TIME));
      QueryResult appResult = executeListQueryFromParams(client, appParams);
      appResult.get(context.getAppId()).put(InfoFields.NAME, truncateStringProperty((String) appResult.get(context.getAppId()).get(InfoFields.NAME)));
      finalizeObjectQuery("app", appResult, finalResults, new HashSet<String>(), new HashSet<String>());

      // 0 when the app has no finished time, which calcAndAddMetricsFromSlices reads as not yet
      // finished.
      long appFinishedTime = appResult.get(context.getAppId()).get(StatsFields.FINISHED_TIME) != null ? ((Number) appResult.get(context.getAppId()).get(StatsFields.FINISHED_TIME)).longValue() : 0L;

      // The narrowed graph replaces the graph in the finalized flow entry and is the source of
      // per-step graphs when node entries are derived.
      Map<String, Object> processedFlowObject = ESGraphClient.narrowAndEnrichDocumentElement(flowResult.getSingleResultObject());
      Map<String, Object> finalFlowObject = finalizeObjectQuery(FLOW_RESULT, flowResult, finalResults, new HashSet<String>(requiredFlowFieldsList));
      ((Map<String, Object>) finalResults.get(FLOW_RESULT)).put(InfoFields.GRAPH, processedFlowObject);

      // Start the query for steps with a parent-id that equals this flowId
      stepsParams.add("parent-id", flowId);
      stepsParams.add(ScopeTarget.TYPE.toString(), ProcessType.step.toString());
      stepsParams.add("parent-type", ProcessType.flow.toString());
      addAdditionalQueryFields(stepsParams, Arrays.asList(InfoFields.ID, InfoFields.NAME, StatsFields.COUNT_MAPPERS, StatsFields.COUNT_REDUCERS));

      // Returns the steps whose parent is this flow; their ids key the node and slice queries.
      QueryResult stepsResult = executeListQueryFromParams(client, stepsParams);

      if (stepsResult.isNoResults()) {
        finalResults.put("steps", new ArrayList<Map<String, Object>>());
        return finalResults;
      }

      // now query for all nodes
      nodesParams.addAll("parent-id", stepsResult.getKeys());  // remember, we don't take nodes from start to end, only all the nodes under these steps
      nodesParams.add(ScopeTarget.TYPE.toString(), ProcessType.node.toString());
      nodesParams.add("parent-type", ProcessType.step.toString());
      nodesParams.add("include-null-status", "true");
      addAdditionalQueryFields(nodesParams, Arrays.asList(
          InfoFields.ID, InfoFields.NAME, InfoFields.GRAPH, InfoFields.PARENTS,
          InfoFields.SLICE_KIND, "ordinal", "isSynthetic", StatsFields.COUNT_MAPPERS, StatsFields.COUNT_REDUCERS,
          StatsFields.COUNT_PARTITIONS, StatsFields.COUNT_SPLITS
      ));
      QueryResult nodesResult = executeListQueryFromParams(client, nodesParams);

      // create a map of stepId -> list of nodeIds
      Map<String, Set<String>> nodeIdsByStepId = new HashMap<String, Set<String>>();

      // Each node is filed under its first step-type parent only; every node must carry a PARENTS
      // list.
      for (Map<String, Object> node : (Collection<Map<String, Object>>) nodesResult.getResult().values()) {
        // node is a map that contains parents. Find the step id
        List<Map<String, String>> parents = (List<Map<String, String>>) node.get(InfoFields.PARENTS);
        for (Map<String, String> parent : parents) {
          if (ProcessType.step.name().equals(parent.get(InfoFields.TYPE))) {
            String stepId = parent.get(InfoFields.ID);
            if (nodeIdsByStepId.get(stepId) == null) {
              nodeIdsByStepId.put(stepId, new HashSet<String>());
            }

            nodeIdsByStepId.get(stepId).add((String)node.get(InfoFields.ID));
            break;
          }
        }
      }

      // Slices are fetched by their step parent; loadSlicesIntoByKindByParentMap later regroups
      // them under their node when they have one.
      slicesParams.addAll("parent-id", stepsResult.getKeys());
      slicesParams.add(ScopeTarget.TYPE.toString(), ProcessType.slice.toString());
      slicesParams.add("parent-type", ProcessType.step.toString());

      // Expected slice count per step is splits if present, else mappers, plus partitions if
      // present, else reducers. Example: a step with 10 mappers, 4 partitions and 3 reducers
      // counts 10 + 4 = 14.
      long countStepSlices = 0;
      for (Map<String, Object> stepResult : (Collection<Map<String, Object>>) stepsResult.getResult().values()) {
        if (stepResult.get(StatsFields.COUNT_SPLITS) != null) {
          countStepSlices += ((Number)stepResult.get(StatsFields.COUNT_SPLITS)).longValue();
        } else if (stepResult.get(StatsFields.COUNT_MAPPERS) != null) {
          countStepSlices += ((Number)stepResult.get(StatsFields.COUNT_MAPPERS)).longValue();
        }

        if (stepResult.get(StatsFields.COUNT_PARTITIONS) != null) {
          countStepSlices += ((Number)stepResult.get(StatsFields.COUNT_PARTITIONS)).longValue();
        } else if (stepResult.get(StatsFields.COUNT_REDUCERS) != null) {
          countStepSlices += ((Number)stepResult.get(StatsFields.COUNT_REDUCERS)).longValue();
        }
      }

      Map<String, MultivaluedMap<String, Map<String, Object>>> slicesByKindByParent = new HashMap<String, MultivaluedMap<String, Map<String, Object>>>();
      // The map is filled in place; the returned count is the number of slices actually loaded,
      // which is below countStepSlices when sampling.
      long totalSlices = loadSlicesIntoByKindByParentMap(slicesByKindByParent, slicesParams, countStepSlices, client);

      // in case we have odd data, make it so that totalSlices >= countStepSlices
      totalSlices = totalSlices < countStepSlices ? countStepSlices : totalSlices;

      ((Map<String, Object>) finalResults.get(FLOW_RESULT)).put("totalSlices", totalSlices);
      ((Map<String, Object>) finalResults.get(FLOW_RESULT)).put("isSampled",
          context.flowRenderSampleThreshold > 0 && countStepSlices >= context.flowRenderSampleThreshold);
      ((Map<String, Object>) finalResults.get(FLOW_RESULT)).put("sampleThreshold",
          context.flowRenderSampleThreshold);

      // the trap list for the flow is only useful if we have to derive the node graphs, in that case nodeIdsByStepId is empty
      List<Map<String, Object>> flowTraps = nodeIdsByStepId.isEmpty() && flowResult.getSingleResultObject().containsKey(InfoFields.TRAPS) ? (List<Map<String, Object>>) flowResult.getSingleResultObject().get(InfoFields.TRAPS) : new ArrayList<Map<String, Object>>();

      // use the parents of the first slice to detect whether we're in node-land or derived node-land
      boolean noNodes = !slicesByKindByParent.isEmpty();
      // With no slices at all noNodes stays false, so stored nodes are used; otherwise one
      // node-type parent on the first slice selects stored nodes for every step.
      if (!slicesByKindByParent.isEmpty()) {
        // The first slice comes from HashMap iteration order, so it is an arbitrary one; each
        // bucket holds at least one slice because buckets are only created as a slice is added.
        Map<String, Object> firstSlice = slicesByKindByParent.values().iterator().next().values().iterator().next().get(0);
        List<Map<String, String>> parents = (List<Map<String, String>>) firstSlice.get(InfoFields.PARENTS);
        for (Map<String, String> parent : parents) {
          if (ProcessType.node.name().equals(parent.get(InfoFields.TYPE))) {
            noNodes = false;
            break;
          }
        }
      }

      // Shared across every entry of every step, so each counter ends with the largest
      // single-slice value in the flow.
      Map<String, Map<String, Object>> countersMetrics = new HashMap<String, Map<String, Object>>();
      countersMetrics.put(DRIVEN_PROPERTIES_KEY, new HashMap<String, Object>());

      List<Map<String, Object>> finalizedSteps = processStepsNodesSlices(nodeIdsByStepId, slicesByKindByParent, stepsResult, nodesResult, appFinishedTime, flowTraps, processedFlowObject, noNodes, countersMetrics);

      finalResults.put("steps", finalizedSteps);
      finalResults.put("countersMetrics", countersMetrics);

      // Failure detail is added to the finalized flow object only when the flow status is FAILED.
      if (theFlow.getStringAttribute(StatsFields.STATUS).equals(Status.FAILED.toString())) {
        appendFailureDetail(client, context.getAppId(), stepsResult, finalFlowObject);
      }

      return finalResults;
    }
    finally
    {
     // Runs on every exit path, including the early returns and exceptions, so a client serves a
     // single doExecute call.
     client.close();
    }
  }

  /**
   * Builds one node entry and appends it to resultNodesList; always returns true. Tuple totals are
   * left out when the expected total differs from the loaded count, e.g. totalSlices 200 with 50
   * loaded slices.
   */
  private boolean addStepNodeEntry(List<Map<String, Object>> resultNodesList, String name, String sliceKind, Map<String, Object> nodeGraph, List<Map<String, Object>> nodeSlices, long totalSlices, long appFinishedTime, long currentTimeMillis, Map<String, Map<String, Object>> countersMetrics) {
    Map<String, Object> resultMap = new HashMap<String, Object>();

    //sliceKind selects the name prefix
    resultMap.put("name", nodeNamePrefixBySliceKind.get(sliceKind) + name);

    resultMap.put("kind", sliceKind);
    resultMap.put("slices", nodeSlices);
    resultMap.put(InfoFields.GRAPH, nodeGraph);
    resultMap.put("totalSlices", totalSlices);
    calcAndAddMetricsFromSlices(totalSlices != nodeSlices.size(), resultMap, nodeSlices, currentTimeMillis, appFinishedTime, countersMetrics);

    resultNodesList.add(resultMap);
    return true;
  }


  /**
   * Groups loaded slices as parent id, then slice kind, then slices, where the parent is the
   * slice's node when it has one and otherwise its step. Returns 0 without any query when no
   * slices are expected.
   */
  private long loadSlicesIntoByKindByParentMap(Map<String, MultivaluedMap<String, Map<String, Object>>> slicesByKindByParent, MultivaluedHashMap<String, String> slicesParams, long countStepSlices, ESScopeClient client) {
    // Loads the slices page by page until all hits are read and returns the number of slices loaded.
    long totalSlices = 0;

    if (countStepSlices == 0)
      return totalSlices;

    // restrict the query to a sample of slice ids when over the threshold
    if (context.flowRenderSampleThreshold > 0 && countStepSlices >= context.flowRenderSampleThreshold) {
      // Sampling applies only with a positive threshold, so a threshold of 0 turns it off.
      applySamplePredicate(countStepSlices, slicesParams);
    }

    List<String> requiredSliceFields = Arrays.asList(InfoFields.ID, InfoFields.PARENTS, StatsFields.SLICE_KIND, StatsFields.RUN_TIME, StatsFields.FINISHED_TIME, StatsFields.TUPLES_READ, StatsFields.TUPLES_WRITTEN);
    addAdditionalQueryFields(slicesParams, requiredSliceFields);
    // Page size equals the expected count, so consistent unsampled data fits in one page; the
    // paging below covers any extra hits.
    slicesParams.add("limit", Long.toString(countStepSlices));
    QueryResult slicesResult = executeListQueryFromParams(client, slicesParams);
    // The loop ends on an empty page or once the loaded count reaches the reported total hits.
    while (slicesResult != null && slicesResult.size() != 0) {

      for (Map<String, Object> slice : (Collection<Map<String, Object>>) slicesResult.getResult().values()) {
        String stepId = null;
        String nodeId = null;

        List<Map<String, String>> parents = (List<Map<String, String>>) slice.get(InfoFields.PARENTS);

        // If a slice lists several parents of one type, the last one wins.
        for (Map<String, String> parent : parents) {
          if (ProcessType.node.name().equals(parent.get(InfoFields.TYPE))) {
            nodeId = parent.get(InfoFields.ID);
          } else if (ProcessType.step.name().equals(parent.get(InfoFields.TYPE))) {
            stepId = parent.get(InfoFields.ID);
          }
        }

        // A node parent takes precedence; slices without one stay keyed by step id, which is what
        // the derived-node path looks up.
        String parentId = nodeId != null ? nodeId : stepId;

        // insert into our map of slice by kind by node
        if (slicesByKindByParent.get(parentId) == null) {
          slicesByKindByParent.put(parentId, new MultivaluedHashMap<String, Map<String, Object>>());
        }

        // The slice kind is the second key, matching the kind used for each node or derived entry
        // when its slices are looked up.
        String sliceKind = (String) slice.get(StatsFields.SLICE_KIND);
        slicesByKindByParent.get(parentId).add(sliceKind, slice);
      }

      totalSlices += slicesResult.size();

      // "from" is removed before being set because add appends another value; the offset is the
      // number of slices loaded so far.
      if (totalSlices < slicesResult.getTotalHits()) {
        slicesParams.remove("from");
        slicesParams.add("from", Long.toString(totalSlices));
        slicesResult = executeListQueryFromParams(client, slicesParams); // load another round

      } else {
        slicesResult = null;
      }
    }
    return totalSlices;
  }

  /**
   * Returns a copy of each step with a "nodes" list. With deriveNodeGraphs, builds up to two
   * entries per step, MAPPER then REDUCER, from the step's part of the flow graph and its
   * step-keyed slices; otherwise one entry per stored node of the step, in sorted order. Steps
   * with neither get an empty list. One timestamp serves every still-running duration.
   */
  public List<Map<String, Object>> processStepsNodesSlices(Map<String, Set<String>> nodeIdsByStepId, Map<String, MultivaluedMap<String, Map<String, Object>>> slicesByKindByParent, QueryResult stepsResult, QueryResult nodesResult, long appFinishedTime, List<Map<String, Object>> flowTraps, Map<String, Object> processedFlowObject, boolean deriveNodeGraphs, Map<String, Map<String, Object>> countersMetrics ) {

    // now given all the data, iterate over each step, and for each step create a list of nodes

    long currentTimeMillis = System.currentTimeMillis();

    List<Map<String, Object>> finalizedSteps = new ArrayList<Map<String, Object>>();

    for (Map<String, Object> step : (Collection<Map<String, Object>>) stepsResult.getResult().values()) {
      // Shallow copy, so adding "nodes" leaves the step map in stepsResult unchanged.
      Map<String, Object> stepCopy = new HashMap<String, Object>(step);
      String stepId = (String) stepCopy.get(InfoFields.ID);
      String stepName = (String) stepCopy.get(InfoFields.NAME);

      Set<String> stepIdSet = new HashSet<String>();
      stepIdSet.add(stepId);

      List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();

      Map<String, Object> stepGraph = null;

      if (deriveNodeGraphs) {
        // Keeps only this step's part of the flow graph; each kind then takes its side by
        // bisection.
        stepGraph = ESGraphClient.filterGraphByStepIds(processedFlowObject, stepIdSet);

        // we want to create two new nodes, one for mappers and one for reducers (that is in terms of how
        // slice metrics are aggregated)

        // we're mapping per kind and not per slice type since that's how we aggregate slices.
        for (String kind : Arrays.asList(SliceKind.MAPPER.name(), SliceKind.REDUCER.name())) {
          Map<String, Object> graph = ESGraphClient.bisectStepGraphBySpliceTypes(stepGraph, flowTraps, partitionSpliceTypes, SliceKind.MAPPER.name().equals(kind));
          // A kind whose side of the graph has no vertices gets no entry even when it has slices.
          if (graph.get("vertices") == null || ((List) graph.get("vertices")).isEmpty()) continue;

          List<Map<String, Object>> slices = null;
          if (slicesByKindByParent.get(stepId) != null) {
            slices = slicesByKindByParent.get(stepId).get(kind);
          }

          if (slices == null) {
            slices = new ArrayList<Map<String, Object>>();
          }

          String countKey = getCountKey(kind);

          // The expected slice total comes from the step's mapper or reducer count; a missing
          // count becomes 0.
          long totalCount = stepCopy.get(countKey) != null ? ((Number) stepCopy.get(countKey)).longValue() : 0;
          addStepNodeEntry(nodes, stepName, kind, graph, slices, totalCount, appFinishedTime, currentTimeMillis, countersMetrics);
        }

      } else if (nodeIdsByStepId.get(stepId) != null) {

        List<Map<String, Object>> nodesInOrder = new ArrayList<Map<String, Object>>();
        for (String nodeId : nodeIdsByStepId.get(stepId)) {
          nodesInOrder.add(nodesResult.get(nodeId));
        }

        // Orders by ordinal when both are present and differ, then by name, then by slice kind;
        // otherwise the two nodes are equal.
        Collections.sort(nodesInOrder, new Comparator<Map<String, Object>>() {
          @Override
          public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            Number ord1 = (Number) o1.get("ordinal");
            Number ord2 = (Number) o2.get("ordinal");
            if (ord1 != null && ord2 != null && !ord1.equals(ord2)) {
              // Compares int values, so Integer and Long ordinals of the same number count as
              // equal ordinals here only if equals agrees; unequal ones are ranked by value.
              return ord1.intValue() > ord2.intValue() ? 1 : -1;
            } else if (o1.get(InfoFields.NAME) != null && o2.get(InfoFields.NAME) != null) {
              return ((String) o1.get(InfoFields.NAME)).compareTo((String) o2.get(InfoFields.NAME));
            } else if (o1.get(InfoFields.SLICE_KIND) != null && o2.get(InfoFields.SLICE_KIND) != null) {
              return ((String) o1.get(InfoFields.SLICE_KIND)).compareTo((String) o2.get(InfoFields.SLICE_KIND));
            } else {
              return 0;
            }
          }
        });

        // now for each node process the slices
        for (Map<String, Object> node : nodesInOrder) {
          String nodeId = (String) node.get(InfoFields.ID);
          String kind = (String) node.get(InfoFields.SLICE_KIND);

          String name = (String) node.get(InfoFields.NAME);
          // A node with an empty or missing name is shown under its step's name.
          name = StringUtils.isNotEmpty(name) ? name : stepName;

          Map<String, Object> graph = null;

          // Synthetic nodes take the mapper or reducer side of the step graph, chosen by their
          // slice kind; the step graph is built once per step and reused.
          if (Boolean.TRUE.equals(node.get("isSynthetic"))) {
            if (stepGraph == null) {
              stepGraph = ESGraphClient.filterGraphByStepIds(processedFlowObject, stepIdSet);
            }
            graph = ESGraphClient.bisectStepGraphBySpliceTypes(stepGraph, flowTraps, partitionSpliceTypes, SliceKind.MAPPER.name().equals(kind));
          } else {
            // Other nodes use their own stored graph narrowed to this step.
            graph = ESGraphClient.filterGraphByStepIds((Map<String, Object>) node.get(InfoFields.GRAPH), stepIdSet);
          }

          List<Map<String, Object>> slices = null;
          if (slicesByKindByParent.get(nodeId) != null) {
            slices = slicesByKindByParent.get(nodeId).get(kind);
          }

          if (slices == null) {
            slices = new ArrayList<Map<String, Object>>();
          }

          String countKey = getCountKey(kind);

          // The count key follows the node's slice kind; an unknown kind maps to "" in getCountKey
          // and gives a total of 0.
          long totalCount = node.get(countKey) != null ? ((Number) node.get(countKey)).longValue() : 0;
          addStepNodeEntry(nodes, name, kind, graph, slices, totalCount, appFinishedTime, currentTimeMillis, countersMetrics);
        }
      }
      stepCopy.put("nodes", nodes);

      finalizedSteps.add(stepCopy);
    }
    return finalizedSteps;
  }

  /**
   * Maps a slice kind to the field holding its expected slice count; a null or unknown kind yields
   * "".
   */
  private String getCountKey(String kind) {
    return
        SliceKind.MAPPER.name().equals(kind) ? StatsFields.COUNT_MAPPERS :
        SliceKind.REDUCER.name().equals(kind) ? StatsFields.COUNT_REDUCERS :
        SliceKind.PARTITIONED.name().equals(kind) ? StatsFields.COUNT_PARTITIONS :
        SliceKind.SPLIT.name().equals(kind) ? StatsFields.COUNT_SPLITS : "";
  }

  /**
   * Sums counters per group and name, skipping "_Time" names, without tracking any maximum; the
   * five-argument calcAndAddMetricsFromSlices uses it.
   */
  private void addCountersInto( Map<String, Map<String, Object>> target, Map<String, Map<String, Object>> source )
    {
    for( Map.Entry<String, Map<String, Object>> entry : source.entrySet() )
      {
      if( !target.containsKey( entry.getKey() ) )
        target.put( entry.getKey(), new HashMap<String, Object>() );

      Map<String, Object> leafMap = target.get( entry.getKey() );

      for( Map.Entry<String, Object> leafEntry : entry.getValue().entrySet() )
        {
        if( leafEntry.getKey().endsWith( "_Time" ) )
          continue;
        long val = ((Number) leafEntry.getValue()).longValue();
        if( leafMap.containsKey( leafEntry.getKey() ) )
          {
          val += ((Number) leafMap.get( leafEntry.getKey() )).longValue();
          }
        leafMap.put( leafEntry.getKey(), val );
        }

      }
    }

  /**
   * Same duration, counter and tuple rules as the six-argument overload, but no countersMetrics
   * maximums are updated.
   */
  @SuppressWarnings("unchecked")
  private void calcAndAddMetricsFromSlices( boolean weAreSampling, Map<String, Object> resultMap, List<Map<String, Object>> slices, long currentTimeMillis, long appFinishedTime )
    {
    long minRunTime = Long.MAX_VALUE;
    long maxFinishTime = Long.MIN_VALUE;
    long tuplesRead = 0;
    long tuplesWritten = 0;
    Map<String, Map<String, Object>> accumCounters = new HashMap<String, Map<String, Object>>();
    if( slices != null )
      {

      for( Map<String, Object> slice : slices )
        {
        SliceMeta sliceMeta = new SliceMeta( slice );
        minRunTime = Math.min( minRunTime, sliceMeta.getLongAttribute( StatsFields.RUN_TIME, 0 ) );
        maxFinishTime = Math.max( maxFinishTime, sliceMeta.getLongAttribute( StatsFields.FINISHED_TIME, 0 ) );
        tuplesRead += sliceMeta.getLongAttribute( StatsFields.TUPLES_READ, 0 );
        tuplesWritten += sliceMeta.getLongAttribute( StatsFields.TUPLES_WRITTEN, 0 );

        Map<String, Map<String, Object>> sliceCounters = (Map<String, Map<String, Object>>) slice.get( StatsFields.COUNTERS );

        if( sliceCounters != null )
          {
          addCountersInto( accumCounters, sliceCounters );
          }

        }

      }
    if( minRunTime == 0 || minRunTime == Long.MAX_VALUE )
      {
      resultMap.put( StatsFields.DURATION, Integer.valueOf( 0 ) );
      }
    else
      resultMap.put( StatsFields.DURATION, (maxFinishTime == 0 ? (appFinishedTime == 0 ? currentTimeMillis : appFinishedTime) : maxFinishTime) - minRunTime );

    resultMap.put( StatsFields.COUNTERS, accumCounters );
    if( !weAreSampling )
      {
      resultMap.put( StatsFields.TUPLES_READ, tuplesRead );
      resultMap.put( StatsFields.TUPLES_WRITTEN, tuplesWritten );
      }
    }

  /**
   * Builds mapper and reducer entries for one step from slice lists and totals passed in; a null
   * slice list means no entry for that kind. Each entry is inserted at index 0, so when both exist
   * the reducer entry comes first.
   */
  private List<Map<String, Object>> makeStepNodesList( String stepName, List<Map<String, Object>> stepTraps, Long stepMapperTotalSlices, List<Map<String, Object>> stepMapperSlices, Long stepReducerTotalSlices, List<Map<String, Object>> stepReducerSlices, Map<String, Object> stepGraph, long appFinishedTime )
    {
    // This local set shadows the static field of the same name and holds the same two types.
    Set<String> partitionSpliceTypes = new HashSet<String>();
    partitionSpliceTypes.add( "CoGroup" );
    partitionSpliceTypes.add( "GroupBy" );
    List<Map<String, Object>> nodeList = new ArrayList<Map<String, Object>>();
    long currentTimeMillis = System.currentTimeMillis();

    if( stepMapperSlices != null )
      {
      Map<String, Object> resultMap = new HashMap<String, Object>();
      nodeList.add( 0, resultMap );
      resultMap.put( "name", "mappers_" + stepName );
      resultMap.put( "kind", SliceKind.MAPPER.toString() );
      resultMap.put( "slices", stepMapperSlices );
      // totalSlices is put only when a total is given.
      if( stepMapperTotalSlices != null )
        resultMap.put( "totalSlices", stepMapperTotalSlices );

      Map<String, Object> mapperGraph = ESGraphClient.bisectStepGraphBySpliceTypes( stepGraph, stepTraps, partitionSpliceTypes, true );
      resultMap.put( InfoFields.GRAPH, mapperGraph );
      calcAndAddMetricsFromSlices( stepMapperTotalSlices != stepMapperSlices.size(), resultMap, stepMapperSlices, currentTimeMillis, appFinishedTime );
      }

    if( stepReducerSlices != null )
      {
      Map<String, Object> reducerGraph = ESGraphClient.bisectStepGraphBySpliceTypes( stepGraph, stepTraps, partitionSpliceTypes, false );
      // Unlike the mapper entry, the reducer entry also needs a non-empty vertex list in its
      // graph.
      if( reducerGraph.get( "vertices" ) != null && ( (List<Map<String, Object>>) reducerGraph.get( "vertices" ) ).size() != 0 )
        {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        nodeList.add( 0, resultMap );
        resultMap.put( "name", "reducers_" + stepName );
        resultMap.put( "kind", SliceKind.REDUCER.toString() );
        resultMap.put( "slices", stepReducerSlices );
        if( stepReducerTotalSlices != null )
          resultMap.put( "totalSlices", stepReducerTotalSlices );
        resultMap.put( InfoFields.GRAPH, reducerGraph );
        calcAndAddMetricsFromSlices( stepReducerTotalSlices != stepReducerSlices.size(), resultMap, stepReducerSlices, currentTimeMillis, appFinishedTime );
        }
      }

    return nodeList;
    }
}
