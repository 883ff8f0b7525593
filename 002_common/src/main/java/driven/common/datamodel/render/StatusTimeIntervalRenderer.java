package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.analytic.StatusTimeIntervalAnalytic;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Team;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class StatusTimeIntervalRenderer extends Renderer {
  protected StatusTimeIntervalRenderer(RenderContext context, MultivaluedMap<String, String> params) {
    super(context, params);
  }

  @Override
  protected Map<String, Object> doExecute(ESScopeClient client) {
    checkTeams("status time interval renderer requires session teams");

    if (params.containsKey("app.entity")) {
      throw new DrivenException("invalid query - entity cannot be specified from api");
    }

    Map<String, Object> finalResults = new HashMap<>();

    if (context.getUserTeamIds().isEmpty()) {
      addEmptyListResult("apps", finalResults);
      finalResults.put("teams", makeResultTeamsList(client, Team.EMPTY));
      finalResults.put("frequencyFieldsValues", new HashMap<>());
      addEmptyListResult("status_time_intervals", finalResults);
      return finalResults;
    }

    // process team selection

    List<String> entities = new ArrayList<>();
    List<Map<String, Object>> teamList = processTeamSelection(client, entities);
    finalResults.put("teams", teamList);

    // app query

    MultivaluedHashMap<String, String> queryParams = new MultivaluedHashMap<>();

    params.remove("sort");
    for (Map.Entry<String, List<String>> entry : params.entrySet()) {
      if (entry.getKey().equals("from")) {
        continue;
      }
      queryParams.put(entry.getKey(), entry.getValue());
    }

    queryParams.put("entity", entities);

    // search

    String textSearchErrors[] = handleAppTextSearch(queryParams);
    if (textSearchErrors != null) {
      finalResults.put("textSearchErrors", textSearchErrors);
      return finalResults;
    }

    // date range

    String[] requiredAnalyticFields = StatusTimeIntervalAnalytic.resolveScopeResultFields();
    params.put("fields", Arrays.asList(requiredAnalyticFields));
    queryParams.addAll("fields", Arrays.asList(requiredAnalyticFields));

    ScopeQueryParameters theScopeQuery;
    if (!queryParams.containsKey("since") && !queryParams.containsKey("till")) {
      theScopeQuery = new ScopeQueryParameters(queryParams);
    } else {
      theScopeQuery = AllAppsRenderer.handleAppDateRange(queryParams);
    }

    QueryResult result = executeListQueryFromQueryParams(client, theScopeQuery);

    resolveLastUpdateTimes(client, result);

    StatusTimeIntervalAnalytic analytic = new StatusTimeIntervalAnalytic(params, result);
    QueryResult analyticResult = analytic.execute();

    finalizeListQuery("status_time_intervals", analyticResult, finalResults);
    return finalResults;
  }

  private void resolveLastUpdateTimes(ESScopeClient client, QueryResult result) {
    List<String> runningAppIds = new ArrayList<>();
    for (Map<String, Object> appEntry : (Collection<Map<String, Object>>) result.getResult().values()) {
      if (((Number) appEntry.get(StatsFields.FINISHED_TIME)).longValue() == 0L) {
        runningAppIds.add((String) appEntry.get(StatsFields.ID));
      }
    }
    if (runningAppIds.isEmpty()) {
      return;
    }
    Map<String, Object> lastUpdateTimes = client.getAppsLastUpdateTime(runningAppIds);
    for (Map.Entry<String, Object> lastUpdateTime : lastUpdateTimes.entrySet()) {
      ((Map) result.getResult().get(lastUpdateTime.getKey())).put(StatsFields.LAST_UPDATE_TIME, ((Map) ((Map) lastUpdateTime.getValue()).get(StatsFields.LAST_UPDATE_TIME)).get(StatsFields.LAST_UPDATE_TIME));
    }
  }
}
