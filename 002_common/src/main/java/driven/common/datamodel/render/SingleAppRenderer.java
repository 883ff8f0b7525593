package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.client.cascading.ESGraphClient;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.StatsFields;
import driven.management.scope.AppMeta;
import driven.management.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Render the view for single app page.
 */
public class SingleAppRenderer extends Renderer {
  protected SingleAppRenderer(RenderContext context, MultivaluedMap<String, String> params) {
    super(context, params);
  }

  Map<String, Object> renderAppGraph(QueryResult flowsResult, String graphType) {

    //first, collect all the sources for all the flows
    Collection<Map<String, Object>> values = flowsResult.getResult().values();
    Map<String, List<String>> sourceIdentifierMap = new HashMap<>();
    long totalStartingVertexCount = 0L;
    for (Map<String, Object> val : values) {
      List<Object> sourcesList = (List<Object>) val.get(InfoFields.SOURCES);
      String flowId = QueryResult.makeFlatResultString(val.get(InfoFields.ID));

      if (sourcesList != null) {
        for (Object o : sourcesList) {
          if (o != null) {
            Map<String, Object> source = (Map<String, Object>) o;
            if (!sourceIdentifierMap.containsKey(source.get("uri"))) {
              sourceIdentifierMap.put((String) source.get("uri"), new ArrayList<String>());
            }
            sourceIdentifierMap.get(source.get("uri")).add(flowId);
          }
        }
      }
      // Add the vertex count
      if (val.containsKey(InfoFields.GRAPH) && val.get(InfoFields.GRAPH) != null) {
        totalStartingVertexCount += ESGraphClient.getGraphVertexCount(val);
      }
    }

    // now, resolve the edges. Meanwhile replace each flow graph according to the graph type
    List<Map<String, String>> flowEdges = new ArrayList<>();
    Map<String, Map<String, Object>> finalFlows = new HashMap<>();

    // if no graph type specified, pick a default one based on the total vertex count
    if (graphType == null) {
      if (totalStartingVertexCount > 1000L) {
        graphType = APP_GRAPH_TYPE_CONTRACTED;
      } else {
        graphType = APP_GRAPH_TYPE_ASSEMBLY;
      }
    }
    for (Object key : flowsResult.getResult().keySet()) {
      Map<String, Object> val = flowsResult.get((String) key);
      if (graphType.equals(APP_GRAPH_TYPE_ELEMENT)) {
        // construct the intra flow graph elements per flow
        Map<String, Object> elementGraph = ESGraphClient.narrowAndEnrichDocumentElement(val);
        val.put(InfoFields.GRAPH, elementGraph);
      } else if (graphType.equals(APP_GRAPH_TYPE_CONTRACTED)) {
        // construct the contracted flow graph elements per flow
        Map<String, Object> contractedGraph = ESGraphClient.contractGraph(val);
        val.put(InfoFields.GRAPH, contractedGraph);
      } else {
        // construct the inter flow graph elements per flow
        Map<String, Object> branchGraph = ESGraphClient.narrowAndEnrichDocumentAssembly(val);
        val.put(InfoFields.GRAPH, branchGraph);
      }
      finalFlows.put((String) key, val);
      List<Object> sinksList = (List<Object>) val.get(InfoFields.SINKS);
      String flowId = QueryResult.makeFlatResultString(val.get(InfoFields.ID));

      for (Object o : sinksList) {
        if (o != null) {
          Map<String, Object> sink = (Map<String, Object>) o;
          String tapKey = (String) sink.get("uri");

          if (sourceIdentifierMap.containsKey(tapKey)) {
            for (String targetFlowId : sourceIdentifierMap.get(tapKey)) {
              Map<String, String> edge = new HashMap<>();
              edge.put("sourceID", flowId);
              edge.put("targetID", targetFlowId);
              edge.put("graphType", GraphType.app.toString());
              if (!flowEdges.contains(edge)) flowEdges.add(edge);
            }
          }
        }
      }
    }
    Map<String, Object> finalResult = new LinkedHashMap<>();
    finalResult.put("flows", finalFlows);
    finalResult.put("flowEdges", flowEdges);
    finalResult.put("totalVertexCount", totalStartingVertexCount);
    finalResult.put("graphType", graphType);
    return finalResult;
  }

  Long getLastStepUpdate(QueryResult stepsResult) {
    Long result = null;
    Collection<Map<String, Object>> values = stepsResult.getResult().values();
    for (Map<String, Object> val : values) {
      if (!val.containsKey(StatsFields.LAST_UPDATE_TIME) || val.get(StatsFields.LAST_UPDATE_TIME) == null) {
        continue;
      }
      Long l = ((Number) val.get(StatsFields.LAST_UPDATE_TIME)).longValue();
      if (result == null) {
        result = l;
      } else {
        if (l > result) {
          result = l;
        }
      }
    }
    return result;
  }

  public static String APP_GRAPH_TYPE_ELEMENT = "element";
  public static String APP_GRAPH_TYPE_ASSEMBLY = "assembly";
  public static String APP_GRAPH_TYPE_CONTRACTED = "contracted";

  /**
   * Returns app specific info
   *
   * @return app data
   */
  @Override
  public Map<String, Object> doExecute(ESScopeClient client) {
    try {
      String appId = params.getFirst("appId");
      if (appId == null) {
        throw new DrivenException("Single app renderer requires 'appId' parameter");
      }
      context.setAppId(appId);

      // split parameters & validate before executing requests

      MultivaluedMap<String, String> appParams = new MultivaluedHashMap<>();
      MultivaluedMap<String, String> flowsParams = new MultivaluedHashMap<>();
      MultivaluedMap<String, String> stepsParams = new MultivaluedHashMap<>();

      for (Map.Entry<String, List<String>> entry : params.entrySet()) {
        if (entry.getKey().startsWith("app.")) {
          appParams.put(entry.getKey().substring("app.".length()), entry.getValue());
        } else if (entry.getKey().startsWith("flows.")) {
          flowsParams.put(entry.getKey().substring("flows.".length()), entry.getValue());
        } else if (entry.getKey().startsWith("steps.")) {
          stepsParams.put(entry.getKey().substring("steps.".length()), entry.getValue());
        }
      }

      if (appParams.containsKey("entity") || flowsParams.containsKey("entity") || stepsParams.containsKey("entity")) {
        throw new DrivenException("invalid query - entity cannot be specified from api");
      }

      // app query

      appParams.add(InfoFields.ID, appId);
      appParams.add(ScopeTarget.TYPE.toString(), ProcessType.app.toString());

      addAdditionalQueryFields(appParams, Arrays.asList("pluginVersion", "drivenOriginalSource", "modified"));

      Map<String, Object> finalResults = new HashMap<>();

      QueryResult appResult = executeListQueryFromParams(client, appParams);
      if (appResult.getResult().size() == 0) {
        return finalResults;
      }

      AppMeta app = new AppMeta(appResult.get(appId));
      VersionUtil.setIsObsoletePluginData(app);

      // truncate name
      appResult.get(appId).put(InfoFields.NAME, truncateStringProperty((String) appResult.get(appId).get(InfoFields.NAME)));

      Map<String, Object> finalAppObject = finalizeObjectQuery("app", appResult, finalResults, new HashSet<String>(), new HashSet<>(Arrays.asList(new String[]{"modified"})));

      // flows query

      flowsParams.add("parent-id", appId);
      flowsParams.add(ScopeTarget.TYPE.toString(), ProcessType.flow.toString());
      flowsParams.add("parent-type", ProcessType.app.toString());

      // result mapify each flow individually
      String[] requiredGraphFields = {InfoFields.GRAPH, InfoFields.SOURCES, InfoFields.SINKS, InfoFields.TRAPS, InfoFields.CHILDREN_DOT_ID};
      List<String> requiredGraphFieldsList = Arrays.asList(requiredGraphFields);
      addAdditionalQueryFields(flowsParams, requiredGraphFieldsList);

      QueryResult flowsResult = executeListQueryFromParams(client, flowsParams);

      for (Map<String, Object> flowResultObj : (Collection<Map<String, Object>>) flowsResult.getResult().values()) {
        // truncate name
        flowResultObj.put(InfoFields.NAME, truncateStringProperty((String) flowResultObj.get(InfoFields.NAME)));
      }

      String graphType = params.getFirst("graphType");
      Map<String, Object> appFlowGraphs = renderAppGraph(flowsResult, graphType);
      finalResults.put("flowGraphs", appFlowGraphs);
      finalResults.put("externalLinks", getExternalLinksForApp(appId, context.getUserTeams(), client));

      // remove graph fields from the flow list
      Set<String> pruneAttributes = new HashSet<>(requiredGraphFieldsList);
      pruneAttributes.remove(InfoFields.CHILDREN_DOT_ID);
      Set<String> dontFlattenAttributes = new HashSet<>();
      dontFlattenAttributes.add(InfoFields.CHILDREN_DOT_ID);

      finalizeListQuery("flowList", flowsResult, finalResults, pruneAttributes, dontFlattenAttributes);

      // steps query: last before processing due to lastStepUpdateTime logic

      stepsParams.add("parent-id", appId);
      stepsParams.add(ScopeTarget.TYPE.toString(), ProcessType.step.toString());
      stepsParams.add("parent-type", ProcessType.app.toString());

      String[] requiredStepFields = {StatsFields.LAST_UPDATE_TIME, InfoFields.PARENTS};
      List<String> requiredStepFieldsList = Arrays.asList(requiredStepFields);
      addAdditionalQueryFields(stepsParams, requiredStepFieldsList);

      QueryResult stepsResult = executeListQueryFromParams(client, stepsParams);
      for (Map<String, Object> step : (Collection<Map<String, Object>>) stepsResult.getResult().values()) {
        // filter out all parents that are not flows
        step.put(InfoFields.PARENTS_DOT_ID, filterFlowIDs((Collection<Map<String, Object>>) step.remove(InfoFields.PARENTS)));
      }

      // lastUpdateTime
      Long lastStepUpdateTime = getLastStepUpdate(stepsResult);
      if (lastStepUpdateTime != null) {
        finalAppObject.put("lastUpdateTime", lastStepUpdateTime);
      }

      // app failure info
      AppMeta theApp = new AppMeta(finalAppObject);
      if (theApp.getStringAttribute(StatsFields.STATUS).equals(Status.FAILED.toString())) {
        Map clusterFailureInfo = getClusterFailureInfo(client, stepsResult);
        if(clusterFailureInfo != null) {
          finalAppObject.put("clusterSliceFailureInfo", clusterFailureInfo);
        }
      }

      finalizeListQuery("allSteps", stepsResult, finalResults);

      return finalResults;
    } finally {
      client.close();
    }
  }

  private List filterFlowIDs(Collection<Map<String, Object>> parents) {
    List flowIds = new ArrayList<>();
    for (Map<String, Object> parent : parents) {
      if (ProcessType.flow.name().equals(parent.get(InfoFields.TYPE))) {
        flowIds.add(parent.get(InfoFields.ID));
      }
    }
    return flowIds;
  }

}
