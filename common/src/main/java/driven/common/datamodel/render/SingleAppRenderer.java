package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.client.cascading.ESGraphClient;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.response.QueryResult;
import driven.common.util.DebugFlags;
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
 * Datamodel renderer for the ui that returns flows,steps and externalLinks of an app plus associated graphs.
 * The graph hang off a flowGraph structure. The query parameters are formatted such as to be able to 
 * differentiate between flows, steps and app properties. Each must be prefixed by it's entity:
 * 
 * graphType=element&appId=some-ID&app.status=succeeded&flows.status=running&steps.status=failed
 */
public class SingleAppRenderer extends Renderer
{
	protected SingleAppRenderer( RenderContext context, MultivaluedMap< String, String > params,
					DebugFlags debugFlags )
	{
		super( context, params, debugFlags );
	}

	//makes a renderable graph from flows of one app
	Map< String, Object > renderAppGraph( QueryResult flowsResult, String graphType )
	{
		Collection< Map< String, Object > > values = flowsResult.getResult().values();
		
		//collection contains flow sources and our owners to render flow level graph
		//just link flows into a app graph based on flow graph sources and sinks:
		//a flow is linked after each other, if the source of one flow is a sink of another flow in same app
		//start with a map of flows, keyed by our sources (list of flow id strings). This allows to later
		//find all flows that have a particular source (since that may well be multiple flows)
		//structure must be this: <sourceTableName:list<flowId>> 
		Map< String, List< String > > sourceIdentifierMap = new HashMap< String, List< String > >();
		
		// Summed over all flows. It picks the default graph type when none is requested and is
		// returned as totalVertexCount.
		long totalStartingVertexCount = 0;
		
		for( Map< String, Object > val : values )
		{
			// Runs before sources are read, so sourceIdentifierMap is built from the collapsed
			// source list.
			collapseSameUriSources( val );
			
			//process all our sources:
			List<Object> sourcesList = (List)val.get( InfoFields.SOURCES );
			String flowId = QueryResult.makeFlatResultString( val.get( InfoFields.ID ) );
			
			if ( sourcesList != null){
				for( Object o : sourcesList )
				{
					if(o == null) continue;
					
					Map<String,Object> source = (Map<String,Object>)o;
					
					// A URI read by several flows maps to all of them. A null uri becomes a null
					// key, which sinks with a null uri also match.
					if ( !sourceIdentifierMap.containsKey( source.get( "uri" ) ) )
					{
						sourceIdentifierMap.put( (String) source.get( "uri" ),
										new ArrayList< String >() );
					}
					
					sourceIdentifierMap.get( source.get( "uri" ) ).add( flowId );
				}
			}
			
			//must also update total vertex count
			if(val.containsKey(InfoFields.GRAPH) && val.get(InfoFields.GRAPH) != null){
				totalStartingVertexCount += ESGraphClient.getGraphVertexCount(val);
			}
		}
		
		List< Map< String, String >> flowEdges = new ArrayList<Map<String,String>>();
		
		Map< String, Map< String, Object >> finalFlows = new HashMap<String, Map<String,Object>>();
		
		//need to determine which graph variant to display at first:
		if(graphType == null){
			//display a full graph on client, only if we have no more than 1000 vertices:
			if(totalStartingVertexCount > 1000){
				graphType = APP_GRAPH_TYPE_CONTRACTED;
			}else{
				graphType = APP_GRAPH_TYPE_ASSEMBLY;
			}
		}
		
		// now cycle through again and fill in the flow ids
		for( Object key : flowsResult.getResult().keySet() )
		{
			// This second pass starts only after every source is indexed, so edges are found
			// whatever order the flows come in.
			Map< String, Object > val = flowsResult.get( (String) key );
			
			
			//need to enrich branch/element graph here before adding it to the result
			if(graphType.equals(APP_GRAPH_TYPE_ELEMENT)){
				Map<String,Object> elementGraph = ESGraphClient.narrowAndEnrichDocumentElement(val);
				// The graph is replaced inside flowsResult itself. doExecute later prunes it from
				// flowList because flowGraphs already carries it.
				val.put(InfoFields.GRAPH, elementGraph);
			}else if (graphType.equals(APP_GRAPH_TYPE_CONTRACTED)){
				Map<String,Object> contractedGraph = ESGraphClient.contractGraph(val); 
				val.put(InfoFields.GRAPH, contractedGraph);
			}else{
				Map<String,Object> branchGraph = ESGraphClient.narrowAndEnrichDocumentAssembly(val);
				val.put(InfoFields.GRAPH, branchGraph);
			}
			
			//now add in all flows
			finalFlows.put( (String)key, val );

			//process all our sinks:
			List< Object > sinksList = (List) val.get( InfoFields.SINKS );
			
			String flowId = QueryResult.makeFlatResultString( val.get( InfoFields.ID ) );
			
			// Flows without sinks stay in flows, just with no outgoing edges.
			if ( sinksList == null ) continue;
			
			for( Object o : sinksList )
			{
				
				if(o == null) continue;
				
				Map<String,Object> sink = (Map<String,Object>) o;
				
				String tapKey = (String) sink.get( "uri" );
				
				if ( sourceIdentifierMap.containsKey( tapKey ) )
				{
					//the tap is a known source, thus generate an edge for each target flow
					//(duplicate edges are skipped)
					for( String targetFlowId : sourceIdentifierMap.get( tapKey ) )
					{
						// Edges compare by map equality, so the contains check drops repeats when
						// sinks share a URI. The check is a linear scan over flowEdges.
						Map< String, String > edge = new HashMap< String, String >();
						// If a flow writes to a URI it also reads, this adds an edge from the flow
						// to itself.
						edge.put( "sourceID", flowId);
						edge.put( "targetID", targetFlowId );
						edge.put( "graphType", GraphType.app.toString() );
						
						if(!flowEdges.contains(edge)){
							flowEdges.add(edge);
						}
					}
				}
			}
		}
		
		// Insertion order of the result keys is kept.
		Map< String, Object > finalResult = new LinkedHashMap< String, Object >();
		
		finalResult.put( "flows", finalFlows );
		finalResult.put( "flowEdges", flowEdges );
		finalResult.put( "totalVertexCount", Long.valueOf( totalStartingVertexCount ));
		finalResult.put("graphType", graphType);
		
		return finalResult;
	}
	
	//steps must be passed in to identify the highest lastUpdateTime and store it in the app 
	Long getLastStepUpdate(QueryResult stepsResult){
		// Stays null when no step has a lastUpdateTime. The app's own value is then left as is.
		Long result = null;
		Collection< Map< String, Object > > values = stepsResult.getResult().values();
		
		for( Map< String, Object > val : values )
		{
			if(!val.containsKey(StatsFields.LAST_UPDATE_TIME) || val.get(StatsFields.LAST_UPDATE_TIME) == null) continue;
			
			Number number = (Number)val.get(StatsFields.LAST_UPDATE_TIME);
			
			Long l = Long.valueOf(number.longValue());
			
			if(result == null){
				result = l;
			}else{
				if(l > result){
					result = l;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Accepted values of the graphType request parameter.
	 */
	public static String APP_GRAPH_TYPE_ELEMENT = "element";
	public static String APP_GRAPH_TYPE_ASSEMBLY = "assembly";
	public static String APP_GRAPH_TYPE_CONTRACTED = "contracted";
	
  /**
   * Returns app specific info
   *
   * @return app data
   */
	@Override
	public Map< String, Object > doExecute( ESScopeClient client )
	{
		try
		{
			String appId = params.getFirst( "appId" );
	
			if ( appId == null )
				throw new DrivenException( "Single app renderer requires 'appId' parameter" );
			
			context.setAppId( appId );
			
			MultivaluedMap<String, String> appParams = new MultivaluedHashMap<String, String>();
			MultivaluedMap<String, String> flowsParams = new MultivaluedHashMap<String, String>();
			MultivaluedMap<String, String> stepsParams = new MultivaluedHashMap<String, String>();
	
			// Only prefixed parameters are forwarded, with the prefix cut off. For example,
			// flows.status=running becomes status=running on the flow query. graphType and appId
			// are not forwarded.
			for ( Map.Entry<String, List<String>> entry : params.entrySet() )
			{
				if ( entry.getKey().startsWith( "app." ) )
					appParams.put( entry.getKey().substring( "app.".length() ), entry.getValue() );
				else if ( entry.getKey().startsWith( "flows." ) )
					flowsParams.put( entry.getKey().substring( "flows.".length() ), entry.getValue() );
				else if ( entry.getKey().startsWith( "steps." ) )
					stepsParams.put( entry.getKey().substring( "steps.".length() ), entry.getValue() );
			}
			
			//disallow override of entity to avoid impossible queries:
			if(appParams.containsKey("entity") || flowsParams.containsKey("entity") || stepsParams.containsKey("entity")){
				throw new DrivenException("invalid query - entity cannot be specified from api");
			}
	
			// add appends, so these become extra values next to any the caller supplied.
			appParams.add( InfoFields.ID, appId );
			appParams.add( ScopeTarget.TYPE.toString(), ProcessType.app.toString() );
			
			//fields needed for the plugin version check and the status
			addAdditionalQueryFields( appParams, Arrays.asList( new String[] { "pluginVersion", "drivenOriginalSource", "modified", StatsFields.STATUS } ) );
			
			Map< String, Object > finalResults = new HashMap();
	
			QueryResult appResult = executeListQueryFromParams( client, appParams );
			
			// An unknown app id returns an empty map rather than an error.
			if(appResult.getResult().size() == 0){
				return finalResults;
			}
			
			AppMeta app = new AppMeta(appResult.get(appId));
			VersionUtil.setIsObsoletePluginData(app);
			
			//truncate name if needed:
			appResult.get(appId).put(InfoFields.NAME, truncateStringProperty((String)appResult.get(appId).get(InfoFields.NAME)));
			
			//make the app data
			Map<String, Object> finalAppObject = finalizeObjectQuery( "app", appResult, finalResults, new HashSet(), new HashSet( Arrays.asList( new String[] { "modified" } ) ) );
	
			// Flows are restricted to direct children of this app.
			flowsParams.add( "parent-id", appId );
			flowsParams.add( ScopeTarget.TYPE.toString(), ProcessType.flow.toString() );
			flowsParams.add( "parent-type", ProcessType.app.toString() );
	
			String[] requiredGraphFields = { InfoFields.GRAPH, InfoFields.SOURCES, InfoFields.SINKS, InfoFields.TRAPS, InfoFields.CHILDREN_DOT_ID };
			
			List<String> requiredGraphFieldsList = Arrays.asList( requiredGraphFields );
			addAdditionalQueryFields( flowsParams, requiredGraphFieldsList );
	
			QueryResult<?, ?> flowsResult = executeListQueryFromParams( client, flowsParams );
			
			//truncate names
			for(Map<String, Object> flowResultObj : flowsResult.getResult().values()){
				flowResultObj.put(InfoFields.NAME, truncateStringProperty((String)flowResultObj.get(InfoFields.NAME)));
			}
			
			String graphType = params.getFirst("graphType");
			
			Map< String, Object > appFlowGraphs = renderAppGraph( flowsResult, graphType );
	
			finalResults.put( "flowGraphs", appFlowGraphs );
	
			//external links for the new entity model
			finalResults.put( "externalLinks", getExternalLinksForApp( appId, context.getUserTeams(), client ) );
	
			// Graph, sources, sinks and traps already appear in flowGraphs, so they are pruned
			// from flowList. Child ids stay and are kept as a list.
			Set<String> pruneAttributes = new HashSet<>(requiredGraphFieldsList);
			
			pruneAttributes.remove(InfoFields.CHILDREN_DOT_ID);
			
			Set<String> dontFlattenAttributes = new HashSet<>();
			
			dontFlattenAttributes.add(InfoFields.CHILDREN_DOT_ID);
			
			// stuff flows into the result
			finalizeListQuery( "flowList", flowsResult, finalResults, pruneAttributes, dontFlattenAttributes );
	
			// get all steps - we perform a query for them, to flatten the result object here!
			stepsParams.add( "parent-id", appId );
			stepsParams.add( ScopeTarget.TYPE.toString(), ProcessType.step.toString() );
			stepsParams.add( "parent-type", ProcessType.app.toString() );
			
			
			String[] requiredStepFields = {StatsFields.LAST_UPDATE_TIME, InfoFields.PARENTS};
			
			List<String> requiredStepFieldsList = Arrays.asList(requiredStepFields);

			addAdditionalQueryFields( stepsParams, requiredStepFieldsList );
	
			QueryResult<?, ?> stepsResult = executeListQueryFromParams( client, stepsParams );
			
			//replace the parents by the ids of the parent flows
			for(Map<String, Object> step : stepsResult.getResult().values()){
				// The parents field is removed and replaced by parents.id, holding only the ids of
				// flow parents.
				step.put(InfoFields.PARENTS_DOT_ID, filterFlowIDs((Collection)step.remove(InfoFields.PARENTS)));
			}
			
			//use the latest step update time as the app's last update time:
			Long lastStepUpdateTime = getLastStepUpdate(stepsResult);
			
			if(lastStepUpdateTime != null){
				finalAppObject.put("lastUpdateTime", lastStepUpdateTime);
			}
			
			// Built after lastUpdateTime is set, so the failure check sees the updated app object.
			AppMeta theApp = new AppMeta(finalAppObject);
			
			// if necessary, will append failure details to finalAppObject
			if (theApp.getStringAttribute(StatsFields.STATUS).equals(Status.FAILED.toString()))
				appendFailureDetail(client, appId, stepsResult, finalAppObject);
			
			// create a new finalize to have a allSteps field
			finalizeListQuery( "allSteps", stepsResult, finalResults );
	
			return finalResults;
		}
		finally
		{
			// The client is closed on every exit, including the early return and exceptions, so it
			// cannot be used after doExecute.
			client.close();
		}
	}

	//keeps only the ids of the parents that are flows
	private List filterFlowIDs(Collection<Map<String,Object>> parents)
	{
		// Parents of any type other than flow are dropped, and order is kept.
		List flowIds = new ArrayList();
		for (Map<String,Object> parent:parents){
			if (ProcessType.flow.name().equals(parent.get(InfoFields.TYPE)))
				flowIds.add(parent.get(InfoFields.ID));
		}
		return flowIds;
	}

  /**
   * Variant without debug flags.
   */
  protected SingleAppRenderer(RenderContext context, MultivaluedMap<String, String> params) {
    super(context, params);
  }
	
}
