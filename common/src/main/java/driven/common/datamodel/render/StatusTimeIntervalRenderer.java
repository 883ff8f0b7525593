package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.analytic.StatusTimeIntervalAnalytic;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Team;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import driven.management.meta.StatsFields;
import java.util.Collection;

public class StatusTimeIntervalRenderer extends Renderer {
	
	protected StatusTimeIntervalRenderer(RenderContext context,MultivaluedMap<String, String> params) {
		super( context, params );
	}

	/**
	 * Queries the apps of the selected teams, restricted to the fields the
	 * status time interval analytic needs, and returns the analytic's result
	 * as status_time_intervals.
	 */
	@Override
	protected Map<String, Object> doExecute(ESScopeClient client)
	{
		checkTeams("status time interval renderer requires session teams");
		
		if(params.containsKey("app.entity")){
			throw new DrivenException("invalid query - entity cannot be specified from api");
		}
		
		Map<String, Object> finalResults = new HashMap();
		
		// With no teams there is nothing to query, so a fixed empty result listing only the empty
		// team is returned.
		if(context.getUserTeamIds().isEmpty()){
			addEmptyListResult( "apps", finalResults );
			finalResults.put( "teams", makeResultTeamsList( client, Arrays.asList( new Team[] { Team.EMPTY } ) ) );
			finalResults.put("frequencyFieldsValues", new HashMap<String, Object>());
			addEmptyListResult( "status_time_intervals", finalResults );
			return finalResults;
		}
		
		List<String> entities = new ArrayList<>();
		
		//team selection code is used to determine user context teams, as well as permitted types through filterTeamIds
		List<Map<String, Object>> teamList = processTeamSelection(client, entities);
		finalResults.put( "teams", teamList );
		
		//no app source filtering is passed as parameters here, use apps from team selection for now
		MultivaluedHashMap<String, String> queryParams = new MultivaluedHashMap<>();
		
		//sorting is not passed on to the query:
		params.remove("sort");
		
		// sort was removed from params itself, so the analytic built from params does not see it
		// either.
		for ( Map.Entry<String, List<String>> entry : params.entrySet() )
		{	
			//the from parameter is not passed on either
			if(entry.getKey().equals("from")) continue;
			
			queryParams.put( entry.getKey(), entry.getValue() );
		}
		
		queryParams.put("entity" , entities);
		
		String[] textSearchErrors = handleAppTextSearch(queryParams);
		
		if(textSearchErrors != null){
			finalResults.put("textSearchErrors", textSearchErrors);
			return finalResults;
		}
		
		//result object needs to be extended by required fields to ensure analytic can access/modify the object:
		String[] requiredAnalyticFields = StatusTimeIntervalAnalytic.resolveScopeResultFields();
		
		// The analytic is built from params rather than queryParams, so its field list must be
		// replaced there too.
		params.put("fields", Arrays.asList(requiredAnalyticFields));
		queryParams.addAll("fields", Arrays.asList(requiredAnalyticFields));
		
		ScopeQueryParameters theScopeQuery;
		
		// With neither since nor till, the ScopeQueryParameters defaults decide the range.
		if(!queryParams.containsKey("since") && !queryParams.containsKey("till")){
			//default dates are inserted here:
			theScopeQuery = new ScopeQueryParameters(queryParams);
		}else{
			//specific user date range is inserted here:
			theScopeQuery = AllAppsRenderer.handleAppDateRange(queryParams);
		}
		
		QueryResult result = executeListQueryFromQueryParams( client, theScopeQuery);
		
		//resolve the last update times of the apps
		resolveAppLastUpdateTimes(client, result);
		
		long timezoneOffset = StringUtils.isNotEmpty(params.getFirst( "timezoneOffsetMs" ))
						? Long.valueOf( params.getFirst( "timezoneOffsetMs" ) ) : 0;

		// Receives params, so the analytic sees the caller's date range and the field list set
		// above.
		StatusTimeIntervalAnalytic analytic = new StatusTimeIntervalAnalytic(params, result, timezoneOffset);

		// now we have a reduced result with objects containing only needed fields, with correct granularity,
		// produce total and successful field based on managed full objects and return as list!
		QueryResult analyticResult = analytic.execute();

		finalizeListQuery( "status_time_intervals", analyticResult, finalResults );
		
		return finalResults;
	}

  /**
   * For apps whose finishedTime is 0, copies lastUpdateTime from the client lookup into the
   * matching result entry.
   */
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
