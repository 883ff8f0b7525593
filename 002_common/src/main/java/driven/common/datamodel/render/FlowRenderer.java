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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

public class FlowRenderer extends Renderer
  {

  protected FlowRenderer( RenderContext context, MultivaluedMap<String, String> params )
    {
    super( context, params );
    }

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
    if( minRunTime == 0 )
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

  private List<Map<String, Object>> makeStepNodesList( String stepName, List<Map<String, Object>> stepTraps, Long stepMapperTotalSlices, List<Map<String, Object>> stepMapperSlices, Long stepReducerTotalSlices, List<Map<String, Object>> stepReducerSlices, Map<String, Object> stepGraph, long appFinishedTime )
    {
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
      if( stepMapperTotalSlices != null )
        resultMap.put( "totalSlices", stepMapperTotalSlices );

      Map<String, Object> mapperGraph = ESGraphClient.bisectStepGraphBySpliceTypes( stepGraph, stepTraps, partitionSpliceTypes, true );
      resultMap.put( InfoFields.GRAPH, mapperGraph );
      calcAndAddMetricsFromSlices( stepMapperTotalSlices != stepMapperSlices.size(), resultMap, stepMapperSlices, currentTimeMillis, appFinishedTime );
      }

    if( stepReducerSlices != null )
      {
      Map<String, Object> reducerGraph = ESGraphClient.bisectStepGraphBySpliceTypes( stepGraph, stepTraps, partitionSpliceTypes, false );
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

  public static String FLOW_RESULT = "flow";

  // hex id prefixes, taken in pairs from both ends of the range
  static char[] SLICE_SAMPLE_PREFIX =
    {
        '0', 'F',
        '1', 'E',
        '2', 'D',
        '3', 'C',
        '4', 'B',
        '5', 'A',
        '6', '9',
        '7', '8'
    };

  void applySamplePredicate( long countSlices, MultivaluedHashMap<String, String> slicesParams )
    {
    if( countSlices < context.flowRenderSampleThreshold )
      {
      return;
      }
    int i;
    for( i = 15; i > 0; i-- )
      {
      long x = countSlices * i / 16L;
      if( x <= context.flowRenderSampleThreshold )
        break;
      }
    for( int x = 0; x < i; x++ )
      {
      slicesParams.add( "id", Character.toString( SLICE_SAMPLE_PREFIX[x] ) );
      }
    }

  @Override
  public Map<String, Object> doExecute( ESScopeClient client )
    {
    try
      {
      String flowId = params.getFirst( "flowId" );
      if( flowId == null )
        {
        throw new DrivenException( "Flow renderer requires 'flowId' parameter" );
        }

      MultivaluedMap<String, String> flowParams = new MultivaluedHashMap<String, String>();
      MultivaluedMap<String, String> stepsParams = new MultivaluedHashMap<String, String>();
      MultivaluedHashMap<String, String> slicesParams = new MultivaluedHashMap<String, String>();

      for( Map.Entry<String, List<String>> entry : params.entrySet() )
        {
        if( entry.getKey().startsWith( "flow." ) )
          {
          flowParams.put( entry.getKey().substring( "flow.".length() ), entry.getValue() );
          }
        else if( entry.getKey().startsWith( "steps." ) )
          {
          stepsParams.put( entry.getKey().substring( "steps.".length() ), entry.getValue() );
          }
        else if( entry.getKey().startsWith( "slices." ) )
          {
          slicesParams.put( entry.getKey().substring( "slices.".length() ), entry.getValue() );
          }
        }

      flowParams.add( InfoFields.ID, flowId );
      flowParams.add( ScopeTarget.TYPE.toString(), ProcessType.flow.toString() );
      List<String> requiredFlowFieldsList = Arrays.asList( InfoFields.GRAPH, InfoFields.SOURCES, InfoFields.SINKS, InfoFields.TRAPS, InfoFields.PARENTS_DOT_ID );
      addAdditionalQueryFields( flowParams, requiredFlowFieldsList );

      Map<String, Object> finalResults = new HashMap<String, Object>();

      QueryResult flowResult = executeListQueryFromParams( client, flowParams );
      if( flowResult.getResult().size() == 0 )
        return finalResults;
      Map<String, Object> flowResultObj = flowResult.getSingleResultObject();
      flowResultObj.put( InfoFields.NAME, truncateStringProperty( (String) flowResultObj.get( InfoFields.NAME ) ) );
      FlowMeta theFlow = new FlowMeta( flowResultObj );

      context.setAppId( (String) theFlow.getStringListAttribute( InfoFields.PARENTS_DOT_ID ).get( 0 ) );

      MultivaluedMap<String, String> appParams = new MultivaluedHashMap<String, String>();
      appParams.add( InfoFields.ID, context.getAppId() );
      appParams.add( ScopeTarget.TYPE.toString(), ProcessType.app.toString() );
      addAdditionalQueryFields( appParams, Arrays.asList( "pluginVersion", StatsFields.FINISHED_TIME ) );
      QueryResult appResult = executeListQueryFromParams( client, appParams );
      appResult.get( context.getAppId() ).put( InfoFields.NAME, truncateStringProperty( (String) appResult.get( context.getAppId() ).get( InfoFields.NAME ) ) );
      finalizeObjectQuery( "app", appResult, finalResults, new HashSet<String>(), new HashSet<String>() );
      long appFinishedTime = appResult.get( context.getAppId() ).get( StatsFields.FINISHED_TIME ) != null ? ((Number) appResult.get( context.getAppId() ).get( StatsFields.FINISHED_TIME )).longValue() : 0;

      Map<String, Object> processedFlowObject = ESGraphClient.narrowAndEnrichDocumentElement( flowResult.getSingleResultObject() );
      Map<String, Object> finalFlowObject = finalizeObjectQuery( FLOW_RESULT, flowResult, finalResults, new HashSet<String>( requiredFlowFieldsList ) );
      ((Map<String, Object>) finalResults.get( FLOW_RESULT )).put( InfoFields.GRAPH, processedFlowObject );

      stepsParams.add( "parent-id", flowId );
      stepsParams.add( ScopeTarget.TYPE.toString(), ProcessType.step.toString() );
      stepsParams.add( "parent-type", ProcessType.flow.toString() );
      addAdditionalQueryFields( stepsParams, Arrays.asList( InfoFields.ID, InfoFields.NAME, StatsFields.COUNT_MAPPERS, StatsFields.COUNT_REDUCERS ) );
      QueryResult stepsResult = executeListQueryFromParams( client, stepsParams );

      slicesParams.addAll( "parent-id", stepsResult.getKeys() );
      slicesParams.add( ScopeTarget.TYPE.toString(), ProcessType.slice.toString() );
      slicesParams.add( "parent-type", ProcessType.step.toString() );
      long countStepSlices = 0;
      for( Object stepValue : stepsResult.getResult().values() )
        {
        Map<String, Object> stepResult = (Map<String, Object>) stepValue;
        if( stepResult.get( StatsFields.COUNT_MAPPERS ) != null )
          {
          countStepSlices += ((Number) stepResult.get( StatsFields.COUNT_MAPPERS )).longValue();
          }
        if( stepResult.get( StatsFields.COUNT_REDUCERS ) != null )
          {
          countStepSlices += ((Number) stepResult.get( StatsFields.COUNT_REDUCERS )).longValue();
          }

        }
      if( countStepSlices >= context.flowRenderSampleThreshold )
        {
        applySamplePredicate( countStepSlices, slicesParams );
        }
      List<String> requiredSliceFields = Arrays.asList( InfoFields.ID, InfoFields.PARENTS_DOT_ID, StatsFields.SLICE_KIND, StatsFields.RUN_TIME, StatsFields.FINISHED_TIME, StatsFields.TUPLES_READ, StatsFields.TUPLES_WRITTEN );
      addAdditionalQueryFields( slicesParams, requiredSliceFields );
      slicesParams.add( "limit", Long.toString( countStepSlices ) );
      QueryResult slicesResult = countStepSlices > 0 ? executeListQueryFromParams( client, slicesParams ) : null;

      Map<String, List<Map<String, Object>>> mapStepMapperSlices = new HashMap<String, List<Map<String, Object>>>();
      Map<String, List<Map<String, Object>>> mapStepReducerSlices = new HashMap<String, List<Map<String, Object>>>();
      long totalSlices = 0;

      while( slicesResult != null && slicesResult.size() != 0 )
        {
        for( Object obj : slicesResult.getResult().values() )
          {
          Map<String, Object> val = (Map<String, Object>) obj;
          SliceMeta theSlice = new SliceMeta( val );
          String parentId = (String) theSlice.getStringListAttribute( InfoFields.PARENTS_DOT_ID ).get( 0 );
          String sliceKind = theSlice.getStringAttribute( StatsFields.SLICE_KIND );
          Map<String, List<Map<String, Object>>> stepKindSlices = sliceKind.equals( SliceKind.MAPPER.toString() ) ? mapStepMapperSlices : mapStepReducerSlices;
          if( !stepKindSlices.containsKey( parentId ) )
            stepKindSlices.put( parentId, new ArrayList<Map<String, Object>>() );
          stepKindSlices.get( parentId ).add( val );
          }

        totalSlices += slicesResult.size();
        if( totalSlices < slicesResult.getTotalHits() )
          {
          slicesParams.remove( "from" );
          slicesParams.add( "from", Long.toString( totalSlices ) );
          slicesResult = executeListQueryFromParams( client, slicesParams );
          }
        else
          slicesResult = null;
        }

      List<Map<String, Object>> flowTraps = flowResult.getSingleResultObject().containsKey( InfoFields.TRAPS ) ? (List<Map<String, Object>>) flowResult.getSingleResultObject().get( InfoFields.TRAPS ) : new ArrayList<Map<String, Object>>();
      List<Map<String, Object>> finalizedSteps = new ArrayList<Map<String, Object>>();
      for( Object obj : stepsResult.getResult().values() )
        {
        Map<String, Object> val = (Map<String, Object>) obj;
        Map<String, Object> newVal = new HashMap<String, Object>( val );
        List<Map<String, Object>> stepMapperSlices = mapStepMapperSlices.get( newVal.get( InfoFields.ID ) );
        if( stepMapperSlices == null )
          stepMapperSlices = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> stepReducerSlices = mapStepReducerSlices.get( newVal.get( InfoFields.ID ) );
        if( stepReducerSlices == null )
          stepReducerSlices = new ArrayList<Map<String, Object>>();
        String stepId = (String) val.get( InfoFields.ID );
        String stepName = (String) val.get( InfoFields.NAME );
        Long stepMapperTotalSlices = val.get( StatsFields.COUNT_MAPPERS ) != null ? ((Number) val.get( StatsFields.COUNT_MAPPERS )).longValue() : 0L;
        Long stepReducerTotalSlices = val.get( StatsFields.COUNT_REDUCERS ) != null ? ((Number) val.get( StatsFields.COUNT_REDUCERS )).longValue() : 0L;

        Set<String> flowIdSet = new HashSet<String>();
        flowIdSet.add( stepId );
        Map<String, Object> stepGraph = ESGraphClient.filterGraphByStepIds( processedFlowObject, flowIdSet );
        newVal.put( "nodes", makeStepNodesList( stepName, flowTraps, stepMapperTotalSlices, stepMapperSlices, stepReducerTotalSlices, stepReducerSlices, stepGraph, appFinishedTime ) );
        finalizedSteps.add( newVal );
        }
      if( theFlow.getStringAttribute( StatsFields.STATUS ).equals( Status.FAILED.toString() ) )
        {
        Map clusterFailureInfo = getClusterFailureInfo( client, stepsResult );
        if( clusterFailureInfo != null )
          {
          finalFlowObject.put( "clusterSliceFailureInfo", clusterFailureInfo );
          }
        }

      finalResults.put( "steps", finalizedSteps );
      ((Map<String, Object>) finalResults.get( FLOW_RESULT )).put( "totalSlices", totalSlices );
      finalResults.put( "externalLinks", getExternalLinksForApp( context.getAppId(), context.getUserTeams(), client ) );
      return finalResults;
      }
    finally
      {
      client.close();
      }
    }

  }
