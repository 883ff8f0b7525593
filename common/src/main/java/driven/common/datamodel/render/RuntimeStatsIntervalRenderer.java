/*
 * Builds the runtime-statistics view of application runs in up to three scope queries. First, an
 * optional histogram pass over the whole range runs RuntimeStatsIntervalAnalytic to produce
 * buckets and summary statistics, and it picks the app window from the latest bucket. Second,
 * unless the request asks for the table only, a runs pass lists the runs in that window and in
 * preceding history buckets and flags stale running apps. Third, a final paged query lists apps
 * within the window. The parameters are built up in one shared queryParams map that each stage
 * adjusts in turn.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.analytic.RuntimeStatsIntervalAnalytic;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.StatsFields;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

/*
 * Application run information
 */
public class RuntimeStatsIntervalRenderer extends AllAppsRenderer{


	/**
	 * One hour in milliseconds, 3,600,000. A run with no finished time whose last update is older
	 * than this is flagged as a zombie.
	 */
	static final long ONE_HOUR_CUT_OFF = 1000 * 60 * 60;
	
	/**
	 * Extra fields requested for the runs pass, including colon-joined pairs of time fields, on
	 * top of the fields the analytic needs.
	 */
	String[] app_run_fields = new String[]{
			StatsFields.DURATION,
			StatsFields.ID,
			StatsFields.NAME,
			StatsFields.TYPE,
			StatsFields.STATUS,
			"pluginVersion",
			StatsFields.PENDING_TIME,
			StatsFields.RUN_TIME,
			StatsFields.SUBMIT_TIME,
			StatsFields.START_TIME,
			StatsFields.FINISHED_TIME,
			"pendingTime:finishedTime",
			"pendingTime:runTime",
			"pendingTime:startTime",
			"pendingTime:submitTime",
			"runTime:finishedTime",
			"startTime:finishedTime",
			"startTime:runTime",
			"startTime:submitTime",
			"submitTime:finishedTime",
			"submitTime:runTime"
	};
	
	protected RuntimeStatsIntervalRenderer(RenderContext context,
			MultivaluedMap<String, String> params) {
		super(context, params);
	}

	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> doExecute(ESScopeClient client) {
		//what teams can we see?
	    checkTeams("Runtime stats renderer requires session teams");
	    
	    // The entity filter comes only from the team selection below, so a caller cannot widen the
	    // query by passing one.
	    if(params.containsKey("app.entity")){
			throw new DrivenException("invalid query - entity cannot be specified from api");
		}
		
	    Map<String, Object> finalResults = new HashMap<String,Object>();
		//check if user has no teams and no search ID
		if(context.getUserTeamIds().isEmpty() && !params.containsKey("searchId")){
			//just return basic results
			finalResults.put("skip_buckets", true);
			// With no teams and no searchId, the response carries the same keys as a full response
			// but with empty contents, and it is marked table-only with no buckets.
			finalResults.put("table_apps_only", true);
			finalResults.put("metrics", new HashMap());
			addEmptyListResult("apps", finalResults);
			addEmptyListResult("buckets", finalResults);
			addEmptyListResult("bucket_runs", finalResults);
			finalResults.put("summary", new HashMap());
			addEmptyListResult("buckets_options", finalResults);
			return finalResults;
		}
	    // The list starts empty and is then used as the entity filter, so it holds only what
	    // processTeamSelection adds.
	    List<String> entities= new ArrayList<String>();
	    
	    List<Map<String,Object>> teamList = processTeamSelection(client,entities);
	    
		//construct our entity based query
		MultivaluedHashMap<String,String> queryParams = new MultivaluedHashMap<String,String>();
		// Paging, sorting and field selection are held back here because the histogram pass needs
		// every matching run sorted by pending time. They are restored before the final apps
		// query.
		for(Map.Entry<String,List<String>> entry : params.entrySet()){
			if(entry.getKey().equals("from") ||
					entry.getKey().equals("sort") ||
					entry.getKey().equals("fields") ||
					entry.getKey().equals("limit")
					){
				continue;
			}
 			queryParams.put(entry.getKey(), entry.getValue());
		}
		queryParams.put("entity",entities);
		
		queryParams.putSingle("sort", StatsFields.PENDING_TIME);
		
	    //handle text search
		String[] textSearchErrors = handleAppTextSearch(queryParams);
		// A text-search error ends the request early, and the response holds only the error list.
		if(textSearchErrors != null){
			finalResults.put("textSearchErrors", textSearchErrors);
			return finalResults;
		}
		
		//constrain fields for slice execution
		String[] requiredAnalyticFields = RuntimeStatsIntervalAnalytic.resolveScopeResultFields();
		// Restricts the histogram query to the fields the analytic reads.
		queryParams.addAll("fields",Arrays.asList(requiredAnalyticFields));
		
		String apps_since =  params.getFirst("apps_since");
		String apps_till =  params.getFirst("apps_till");
		
		// The caller's original since and till values are captured here, before the date-range
		// handling below can change queryParams.
		List<String> since = queryParams.get("since");
		List<String> till = queryParams.get("till");
		ScopeQueryParameters theScopeQuery;
		// The histogram pass is skipped only when the request is table-only or skip-buckets and
		// also supplies both apps_since and apps_till; the window is then taken from those two
		// values as given.
		if((params.containsKey("skip_buckets") || params.containsKey("table_apps_only")) && params.containsKey("apps_since") && params.containsKey("apps_till")){
			finalResults.put("skip_buckets", true);
		}else{
			if (! (queryParams.containsKey("since") || queryParams.containsKey("till"))){
				theScopeQuery = new ScopeQueryParameters(queryParams);
			} else {
				theScopeQuery = handleAppDateRange(queryParams);
			}
			QueryResult result = executeListQueryFromQueryParams(client, theScopeQuery);
			//put user since, till query time back in
			if(since != null)
				queryParams.put("since", since);
			if(till != null)
				queryParams.put("till", till);

			resolveAppLastUpdateTimes(client, result);
			long timezoneOffset = 0;
			if(StringUtils.isNotEmpty(params.getFirst("timezoneOffsetMs"))){
				// The offset is passed to the analytic, and a non-numeric value makes Long.valueOf
				// throw NumberFormatException.
				timezoneOffset = Long.valueOf(params.getFirst("timezoneOffsetMs"));
			}
			RuntimeStatsIntervalAnalytic analytic = new RuntimeStatsIntervalAnalytic(queryParams, result, timezoneOffset);
			// execute analytic
			QueryResult bucketResult = analytic.execute();
			
			finalResults.put("buckets", bucketResult.getResult().values());

			finalResults.put("pagination", analytic.getPaginationSummary());
			finalResults.put("summary", analytic.getSummaryStats());
			finalResults.put("bucket_sizes_ms", analytic.getBucketIntervals());
			finalResults.put("limit_bucket_size_ms",analytic.getBaseInterval());
			finalResults.put("eff_bucket_size_ms",analytic.getEffectiveInterval());
			finalResults.put("metrics", analytic.getMetrics());
			// If either bound of the app window is missing, the window becomes the start and end
			// of the last bucket key in string order. When there are no buckets, the summary
			// statistics, which cover the whole range, are used instead.
			if(!params.containsKey("apps_since") || !params.containsKey("apps_till")){
				//update user view range based on histogram analytic
				SortedSet<String> buckets = new TreeSet<String>(bucketResult.getResult().keySet());
				Map<String, Map<String,Object>> mostRecentBucket = !buckets.isEmpty() ? (Map<String, Map<String, Object>>) bucketResult
						.getResult().get(buckets.last()) : (Map) analytic.getSummaryStats(); // no bucket: the whole range
		      
				apps_since=String.valueOf(mostRecentBucket.get("start"));
				apps_till=String.valueOf(mostRecentBucket.get("end"));
			}
				
		}
		
		if(!params.containsKey("table_apps_only")){
			// A blank or absent runs_hist_buckets_num defaults to 0, so no history window is added
			// before apps_since.
			long histBucketsNum=!org.apache.commons.lang.StringUtils.isBlank(params.getFirst("runs_hist_buckets_num"))?Long.valueOf(params.getFirst("runs_hist_buckets_num")):0;
			loadAppRuns(finalResults,client,queryParams,Long.valueOf(apps_since),Long.valueOf(apps_till),histBucketsNum);
		}else{
			finalResults.put("table_apps_only", true);
		}
		boolean loadSliceRates = false;
		// If the caller's field list contains sliceRate, it is removed from that list (which
		// changes params itself) and sets a flag to load sparkline data after the apps query.
		if(params.containsKey("fields")){
			if(params.get("fields").contains("sliceRate")){
				loadSliceRates = true;
				params.get("fields").remove("sliceRate");
			}
			queryParams.put("fields", params.get("fields"));
		}
		if(params.containsKey("from")){
			queryParams.put("from", params.get("from"));
		}
		// Without a limit, the final apps page holds 25 entries.
		queryParams.putSingle("limit", (params.containsKey("limit"))
				? params.getFirst("limit")
				: "25");
		if(params.containsKey("sort")){
			queryParams.put("sort", params.get("sort"));
		}
		// The final apps query is narrowed to the app window, not to the user's whole range.
		queryParams.putSingle("since", apps_since);
			queryParams.putSingle("till", apps_till);
		//parameters all set, finalize query
		theScopeQuery = handleAppDateRange(queryParams);
		QueryResult result = executeListQueryFromQueryParams(client, theScopeQuery);
		
		finalizeListQuery("apps",result, finalResults);
		if(loadSliceRates){

			Map<String, Object> sparklineData = loadSparklineData(result.getResult().values(), client);
			if(sparklineData != null){
				finalResults.put("sliceRates", sparklineData);
			}
		}

		// Team information is looked up only for the apps on the returned page.
		MultivaluedHashMap<String, Map<String,String>> appTeams = getTeamsByAppIDs(result.getResult().keySet(), teamList, client);
		finalResults.put("appTeams", appTeams);
		return finalResults;
	}
	
	
	/**
	 * Fills bucket_runs with the runs that were still active after apps_since, and
	 * hist_bucket_runs with the runs that started before it inside the history window. A single
	 * run can appear in both lists.
	 */
	private void loadAppRuns(Map<String,Object> finalResults,ESScopeClient client,MultivaluedHashMap<String,String> queryParams,long apps_since,long apps_till,long histBucketsNum ){
		
		// The history window reaches back histBucketsNum window-widths. For example, with
		// apps_since=1000, apps_till=1600 and 2 buckets, it starts at 1000 - 2*600 = -200.
		long histRunsSince=apps_since-histBucketsNum*(apps_till-apps_since);
		if(queryParams.containsKey("since")){
			if(org.apache.commons.lang.StringUtils.isNotBlank(queryParams.getFirst("since"))){
				// The history start is clamped so it never goes earlier than the request's overall
				// since date.
				long sinceWholeRange=QueryUtils.getSinceOrTillDate(params.getFirst("since")).getMillis();
				histRunsSince = histRunsSince<sinceWholeRange?sinceWholeRange:histRunsSince;
			}
		}
		// The runs fields are added on top of the fields already in queryParams, and since and
		// till are overwritten with the history window.
		queryParams.addAll("fields",Arrays.asList(app_run_fields));
		queryParams.putSingle("since", String.valueOf(histRunsSince));
		queryParams.putSingle("till", String.valueOf(apps_till));
		ScopeQueryParameters theScopeQuery = handleAppDateRange(queryParams);
		Collection<Map<String,Object>> bucketRuns=new ArrayList<Map<String,Object>>();
		Collection<Map<String,Object>> histBucketRuns=new ArrayList<Map<String,Object>>();
		QueryResult result = executeListQueryFromQueryParams(client, theScopeQuery);
		resolveAppLastUpdateTimes(client,result);
		long zombieAppsCutOff=System.currentTimeMillis()-ONE_HOUR_CUT_OFF;
		for(Map<String,Object> appRun:(Collection<Map<String,Object>>)result.getResultOrderedFlat().values()){
			long latestTime=getNumberOrDefault(appRun.get(StatsFields.FINISHED_TIME),0l).longValue();
			boolean zombie=false;
			// A run's latest time is its finished time. A run without one counts as still running
			// or pending, and its last update time is used instead.
			if(latestTime==0){//if no finished time use last update time (application is running or pending)
				latestTime=getNumberOrDefault(appRun.get(StatsFields.LAST_UPDATE_TIME),0l).longValue();
				//if last update was more than hour ago assume it is zombie
				if(latestTime < zombieAppsCutOff){
					zombie=true;
				}
			}
			appRun.put("zombie", zombie);
			// Runs that ended before the history window starts are left out of both lists.
			if(latestTime<histRunsSince)continue;
			long startTime=getNumberOrDefault(appRun.get(StatsFields.START_TIME),0l).longValue();
			// History runs are collected only when a history window exists, that is, when
			// histRunsSince differs from apps_since.
			if(histRunsSince!=apps_since&&startTime<apps_since)histBucketRuns.add(appRun);
			if( latestTime>apps_since)bucketRuns.add(appRun);
		}
		
		finalResults.put("bucket_runs", bucketRuns);
		finalResults.put("hist_bucket_runs", histBucketRuns);
		
	}


}
