package driven.server.es.reindex;

import driven.common.es.ScrollableSearchResults;
import driven.common.es.client.cascading.ESCascadingXContentBulkClient;
import driven.common.es.index.Index;
import driven.common.es.status.IndexStatusManager;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.server.es.ESStatusService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

/**
 * re-indexes data so that genealogy rollups work.
 * <p>
 * adds the app and flow parents to step and slice records.
 */
public class GenealogyReindexJob extends ESReindexJob<Map<String, Object>>
{
    /**
     * Starting capacity for each parent lookup map, sized to avoid rehashing during the parent
     * phase.
     */
    protected static final int INITIAL_INDEX_SIZE = 500000;

    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    public static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Phase switch: false while the parent maps are built from the parent scroll, true once run
     * moves on to updating step and slice records.
     */
    protected boolean parentMapsPopulated = Boolean.FALSE;

    private final Integer daysToIndex;

    /**
     * Step id to flow id, filled from step documents. Both maps hold every flow and step in memory
     * for the life of the job.
     */
    Map<String, String> stepToFlowIdMap = new HashMap<String, String>(INITIAL_INDEX_SIZE);

    /**
     * Flow id to app id, filled from flow documents.
     */
    Map<String, String> flowToAppIdMap = new HashMap<String, String>(INITIAL_INDEX_SIZE);

    /**
     * scrolling search results for parent records.
     * <p>
     * used for determining parents
     */
    ScrollableSearchResults parentDocRecordSearch;

    /**
     * use the parents list to write top level "app", and "flow" parents into the list.
     * @param index index pair
     * @param hitsPerPage number of hits per page
     * @param keepMinutes scroll keep-alive in minutes
     * @param reindexManager reindex state manager
     * @param indexStatusManager index status manager
     * @param doFlush set true to do periodic flush
     * @param forceReindex forces re-indexing
     * @param startDate if not null start reindex from this date
     * @param daysToIndex if not null number of days to re-index
     */
    public GenealogyReindexJob(Index index, Integer hitsPerPage, Long keepMinutes, ReindexManager reindexManager, IndexStatusManager indexStatusManager,
            Boolean doFlush, Boolean forceReindex, ESStatusService esStatusService, Date startDate, Integer daysToIndex)
    {
        // Source and destination are the same index, so documents are updated in place.
        super(index.indexName(), index, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager, doFlush, new ESCascadingXContentBulkClient(
                index.getClient()), forceReindex, esStatusService);
        // Here null from convert means the document already has its parents, so it is skipped
        // without an error.
        this.logConvertNullAsError = false;
        this.daysToIndex = daysToIndex;
        // Must follow the daysToIndex assignment, because buildRangeRestriction reads it.
        this.rangeInclusion = buildRangeRestriction();
    }

    /**
     * override to run parent map creation
     */
    public void run()
    {
        // Every call goes to the parent phase until it completes. Only then do the base job's
        // reindex pages start.
        if (parentMapsPopulated)
        {
            super.run();
        }
        else
        {
            runParentPopulation();
        }
    }

    /**
     * override - initialize both reindex and create parent maps
     */
    @Override
    protected void init() throws Exception
    {
        // The base init opens the reindex scroll and records the transformation start. The parent
        // scroll is opened after that.
        super.init();
        this.parentDocRecordSearch = getParentSearchResults();
    }

    /**
     * bulk update needs to add the app and flow nodes to the parents list for proper querying.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> convert(SearchHit searchHit) throws Exception
    {
        List<Object> allParents = new ArrayList<Object>();
        Map<String, Object> contents = searchHit.sourceAsMap();
        // determine the parents
        if (!contents.containsKey(InfoFields.PARENTS))
        {
            // A document with no parents field is left unchanged.
            return null;
        }
        allParents.addAll((List<Object>)contents.get(InfoFields.PARENTS));
        List<Map> newParents = getParentsToAppend(searchHit);
        // don't add if no parents to add
        if (newParents.size() == 0)
        {
            return null;
        }
        int countParentsBefore = allParents.size();
        for (Map parentMap : newParents)
        {
            // Map.equals is used, so an existing entry only counts as present when its keys and
            // values match exactly.
            if (!allParents.contains(parentMap))
            {
                allParents.add(parentMap);
            }
        }
        // Nothing new was appended, so the document is not rewritten.
        if (countParentsBefore == allParents.size())
        {
            // this is not needing update
            return null;
        }
        contents.put(InfoFields.PARENTS, allParents);
        return contents;
    }

    protected List<Map> getParentsToAppend(SearchHit searchHit)
    {
        List<Map> newParents = new ArrayList<Map>();
        // figure out the step id
        String stepId = null;
        // A step uses its own id. A slice uses the id of its step parent; if it has several step
        // parents, the last one wins.
        if (searchHit.getType().equals(ProcessType.step.toString()))
        {
            stepId = searchHit.getId();
        }
        else if (searchHit.getType().equals(ProcessType.slice.toString()))
        {
            // look for the parent step type
            Map<String, Object> source = searchHit.sourceAsMap();
            List<Object> parents = (List<Object>)source.get(InfoFields.PARENTS);
            for (Object parent : parents)
            {
                if (ProcessType.step.name().equals(((Map)parent).get(InfoFields.TYPE)))
                {
                    stepId = (String)((Map)parent).get(InfoFields.ID);
                }
            }
        }
        else
        {
            LOG.error("{} _type can't be used in genealogy processing", searchHit.getType());
            return newParents;
        }
        if (stepId == null)
        {
            LOG.error("no slice parent found in slice: {}", searchHit.getId());
            return newParents;
        }
        // get the flow id
        String flowId = stepToFlowIdMap.get(stepId);
        // The lookups only succeed if the parent phase saw the step's and flow's documents. A miss
        // returns an empty list and the document is skipped.
        if (flowId == null)
        {
            LOG.error("no flowId found in map for step: {}", stepId);
            return newParents;
        }
        // get the app id
        String appId = flowToAppIdMap.get(flowId);
        if (appId == null)
        {
            LOG.error("no appId found in map for flow: {}", flowId);
            return newParents;
        }
        // create flow map
        Map<String, Object> flowParentMap = new HashMap<String, Object>();
        // For step s1, flow f1 and app a1, the new entries are {type: flow, id: f1} and {type:
        // app, id: a1}.
        flowParentMap.put(InfoFields.TYPE, ProcessType.flow.toString());
        flowParentMap.put(InfoFields.ID, flowId);
        newParents.add(flowParentMap);
        // create app map
        Map<String, Object> appParentMap = new HashMap<String, Object>();
        appParentMap.put(InfoFields.TYPE, ProcessType.app.toString());
        appParentMap.put(InfoFields.ID, appId);
        newParents.add(appParentMap);
        return newParents;
    }

    /**
     * take care of arranging parents before reindexing starts.<p>
     * 
     */
    protected void runParentPopulation()
    {
        // Returning early here lets a halted job stop during the parent phase as well.
        if (parentMapsPopulated || halted)
        {
            return;
        }
        try
        {
            if (parentDocRecordSearch.hasMoreElements())
                processNextParentBatch();
            else
            {
                // Once the parent scroll is exhausted, the next run call starts the reindex phase.
                client.admin().indices().flush(new FlushRequest(esBulkClient.indexAlias())).actionGet();
                parentMapsPopulated = Boolean.TRUE;
            }
        }
        catch (Throwable t)
        {
            if (t.getClass() == InterruptedException.class)
            {
                // An interrupt ends the parent phase with whatever maps were built, so later calls
                // move on to the reindex phase.
                parentMapsPopulated = true;
                // allow end process to happen
            }
            else
            {
                LOG.error("failed to re-index records", t);
            }
        }
    }

    /**
     * operate on parent scroll list
     */
    protected void processNextParentBatch()
    {
        // make sure cluster is OK
        if (!isClusterHealthy())
        {
            LOG.info("reindex parent calculation waiting until cluster is online");
            return;
        }
        try
        {
            @SuppressWarnings("unchecked")
            final SearchHits searchHits = parentDocRecordSearch.nextElement();
            final int currentBatchSize = searchHits.getHits().length;
            // An empty page also ends the parent phase, not only hasMoreElements returning false.
            if (currentBatchSize > 0)
            {
                for (final SearchHit searchHit : searchHits.getHits())
                {
                    try
                    {
                        Map<String, Object> source = searchHit.sourceAsMap();
                        @SuppressWarnings("unchecked")
                        List<Map<String, String>> parents = (List<Map<String, String>>)source.get(InfoFields.PARENTS);
                        if (parents == null)
                        {
                            LOG.error("found no parents for object {} - skipping", searchHit.getId());
                        }
                        else if (ProcessType.flow.name().equals(searchHit.getType()))
                        {
                            // store the flow->app relationship
                            for (Map<String, String> parent : parents)
                            {
                                if (ProcessType.app.name().equals(parent.get(InfoFields.TYPE)))
                                {
                                    // If a flow has several app parents, the last one wins.
                                    flowToAppIdMap.put(searchHit.getId(), parent.get(InfoFields.ID));
                                }
                            }
                            if (!flowToAppIdMap.containsKey(searchHit.getId()))
                            {
                                LOG.error("flow {} does not have an app parent", searchHit.getId());
                            }
                        }
                        else if (ProcessType.step.name().equals(searchHit.getType()))
                        {
                            // store the step->flow relationship
                            for (Map<String, String> parent : parents)
                            {
                                if (ProcessType.flow.name().equals(parent.get(InfoFields.TYPE)))
                                {
                                    // If a step has several flow parents, the last one wins.
                                    stepToFlowIdMap.put(searchHit.getId(), parent.get(InfoFields.ID));
                                }
                            }
                            if (!stepToFlowIdMap.containsKey(searchHit.getId()))
                            {
                                LOG.error("step {} does not have a flow parent", searchHit.getId());
                            }
                        }
                        else
                        {
                            LOG.error("_type {} should not be in parent list", searchHit.getType());
                        }
                    }
                    catch (Throwable throwable)
                    {
                        // A failing document is logged and skipped, and the rest of the page
                        // continues.
                        LOG.error("unable to process _type: {}, id: {}. skipping. error:\n{}\n _source:\n{}", searchHit.getType(), searchHit.getId(),
                                throwable.getStackTrace(), searchHit.sourceAsString());
                    }
                }
                LOG.info("processed {} docs into parent lookup maps ", currentBatchSize);
            }
            else
            {
                // no results mean all processed
                parentMapsPopulated = Boolean.TRUE;
            }
        }
        catch (Exception exception)
        {
            // The error is recorded and the next call moves on to the next parent page.
            LOG.error("reindexing error", exception);
            indexStatusManager.recordReindexError(toIndex, exception);
        }
    }

    @Override
    protected void recordReindexDone() throws Exception
    {
        // The base records completion of the "Genealogy" transformation before the restart flag is
        // set.
        super.recordReindexDone();
        // flag that a restart is needed
        reindexManager.setRestartNeeded(true);
    }

    @Override
    protected String[] getIncludedTypes()
    {
        // Only step and slice documents are fetched for update. The base SKIP_TYPES still apply as
        // must_not clauses.
        return new String[] { ProcessType.step.toString(), ProcessType.slice.toString() };
    }

    @Override
    protected Boolean isDataTransformationOnly()
    {
        // True makes init and recordReindexDone record a data transformation rather than a
        // reindex, and skips marking transformation steps.
        return Boolean.TRUE;
    }

    @Override
    protected String getJobName()
    {
        // A fixed name, so the recorded status does not depend on the class name.
        return "Genealogy";
    }

    // filter on submitTime from startDate, optionally limited to daysToIndex days
    protected RangeFilterBuilder buildRangeRestriction()
    {
        // With no start date there is no range clause, and every step and slice is processed.
        if (startDate == null)
        {
            LOG.info("re-indexing all records");
            return null;
        }
        long startEpoch = startDate.getTime();
        // The start is inclusive and any end is exclusive. With daysToIndex 3, the end is start +
        // 259,200,000 ms.
        RangeFilterBuilder rangeFilterBuilder = FilterBuilders.rangeFilter("submitTime").from(startEpoch);
        // only do end if asked
        if (daysToIndex == null)
        {
            LOG.info("re-indexing from {} to today", startDate.toString());
        }
        else
        {
            // The product is computed as a long because MILLISECONDS_PER_DAY is a long, so large
            // day counts do not overflow an int.
            long endEpoch = startEpoch + (daysToIndex * MILLISECONDS_PER_DAY);
            rangeFilterBuilder.lt(endEpoch);
            LOG.info("re-indexing {} days starting with {}", daysToIndex, startDate.toString());
        }
        return rangeFilterBuilder;
    }

    /**
     * @return flow and step records used to build the parent lookup maps
     */
    protected ScrollableSearchResults getParentSearchResults()
    {
        // only flow and step records are needed for the parent maps, all of them: a step or slice in the date range
        // may have a flow or step submitted before its start
        BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();
        // The parent search has no date range and no excluded types, so lookups also cover parents
        // submitted before startDate.
        boolFilterBuilder.should(FilterBuilders.termFilter("_type", ProcessType.flow.toString()));
        boolFilterBuilder.should(FilterBuilders.termFilter("_type", ProcessType.step.toString()));
        // Only _source and _type are requested. The hit id is still available through getId.
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(fromIndex).setIndices(fromIndex).setSize(scrollSize).setSearchType(SearchType.SCAN)
                .addFields(new String[] { "_source", "_type" }).setScroll(TimeValue.timeValueMinutes(keepMinutes))
                .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), boolFilterBuilder));
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        LOG.info("found {} records for genealogy update'", searchResponse.getHits().getTotalHits(), fromIndex, toIndex);
        return new ScrollableSearchResults(searchResponse, client, keepMinutes);
    }
}
