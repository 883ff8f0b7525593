package driven.server.es.reindex;

import driven.common.es.ScrollableSearchResults;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.cascading.ESCascadingBulkClient;
import driven.common.es.index.Index;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.server.es.ESStatusService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * generic elastic search index migration job.
 * <p>
 * extend this method for real, specific implementations of a migration job
 */
public abstract class ESReindexJob<T> implements Runnable
{
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final String fromIndex;
    protected final String toIndex;
    protected final Date startDate;
    protected final Integer scrollSize;
    protected final Long keepMinutes;
    protected final Boolean doFlush;
    protected final Client client;
    protected final ESBulkClient<T> esBulkClient;
    protected final ReindexManager reindexManager;
    protected final IndexStatusManager indexStatusManager;
    protected final ESStatusService esStatusService;
    protected final Index index;
    protected final Boolean forceReindex;
    /**
     * Null means no range clause is added to the search. A subclass may set these in its
     * constructor, before init builds the query.
     */
    protected RangeFilterBuilder rangeInclusion = null;
    protected RangeFilterBuilder rangeOmission = null;
    protected ScrollableSearchResults reindexSearchResults;
    /**
     * Set only after the final flush and completion recording succeed, or on interrupt. After
     * that, run does nothing.
     */
    private Boolean doneReindex = Boolean.FALSE;
    protected Boolean halted = Boolean.FALSE;
    /**
     * When false, a null from convert is skipped silently, so subclasses can use null to mean "no
     * update needed".
     */
    protected Boolean logConvertNullAsError = true;

    /**
     * generic search reindexer.
     * @param fromIndex source index name
     * @param toIndex destination index
     * @param startDate start date to reindex from
     * @param scrollSize number of hits per page
     * @param keepMinutes scroll keep-alive in minutes
     * @param reindexManager reindex state manager
     * @param indexStatusManager index status manager
     * @param doFlush set true to do periodic flush
     * @param esBulkClient bulk doc writer
     * @param forceReindex forces re-indexing
     */
    protected ESReindexJob(String fromIndex, Index toIndex, Date startDate, Integer scrollSize, Long keepMinutes, ReindexManager reindexManager,
            IndexStatusManager indexStatusManager, Boolean doFlush, ESBulkClient<T> esBulkClient, Boolean forceReindex,
            ESStatusService esStatusService)
    {
        // The destination Index supplies the client. The same client runs the search on fromIndex
        // and the flushes.
        this.fromIndex = fromIndex;
        this.toIndex = toIndex.indexName();
        this.startDate = startDate;
        this.scrollSize = scrollSize;
        this.keepMinutes = keepMinutes;
        this.client = toIndex.getClient();
        this.reindexManager = reindexManager;
        this.indexStatusManager = indexStatusManager;
        this.doFlush = doFlush;
        this.esBulkClient = esBulkClient;
        this.index = toIndex;
        this.forceReindex = forceReindex;
        this.esStatusService = esStatusService;
    }

    /**
     * search criteria to find records that need re-index.<p>
     * <p>
     * if you replace me,  make sure to adjust setIndices or you
     * might find yourself re-indexing the '_river' records
     * too which will throw your job off sync,  on what 'should' have been indexed in
     * toIndex
     * @return records to re-index
     */
    protected ScrollableSearchResults getRecordsToUpdate()
    {
        // build the "NOT types to ignore" filter pieces
        BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();
        for (String skipType : getExcludedTypes())
        {
            // Excluded types become must_not clauses. These apply whatever the included types are.
            boolFilterBuilder.mustNot(FilterBuilders.termFilter("_type", skipType));
        }
        // add any specific types to only re-index
        for (String includeType : getIncludedTypes())
        {
            // An empty included list adds no should clause, so every type that is not excluded is
            // matched.
            boolFilterBuilder.should(FilterBuilders.termFilter("_type", includeType));
        }
        if (getRangeInclusion() != null)
        {
            boolFilterBuilder.must(getRangeInclusion());
        }
        if (getRangeOmission() != null)
        {
            boolFilterBuilder.mustNot(getRangeOmission());
        }
        // A SCAN search returns no hits in its first response, only the total and the scroll id.
        // Size applies per shard, so one page can hold up to scrollSize hits per shard.
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(fromIndex).setIndices(fromIndex).setSize(scrollSize)
                .setSearchType(SearchType.SCAN).addFields(getReindexFields()).setScroll(TimeValue.timeValueMinutes(keepMinutes))
                .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), boolFilterBuilder));
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        LOG.info("found {} records to reindex from '{}' to '{}'", searchResponse.getHits().getTotalHits(), fromIndex, toIndex);
        return new ScrollableSearchResults(searchResponse, client, keepMinutes);
    }

    /**
     * prepare for searching and reindexing.
     * @throws Exception bad things happened
     */
    protected void init() throws Exception
    {
        // init must run before run(), which reads reindexSearchResults without a null check.
        reindexSearchResults = getRecordsToUpdate();
        // do the recording
        if (!isDataTransformationOnly())
        {
            // The total is recorded here so later progress reports have a denominator.
            reindexManager.recordReindexStarted(index, reindexSearchResults.getTotalResults());
        }
        else
        {
            reindexManager.recordDataTransformationStarted(getJobName(), index);
        }
        LOG.info("getting upgrade records");
        // Cascading bulk writers are switched to forced consistency for the whole job.
        if (esBulkClient instanceof ESCascadingBulkClient)
        {
            ((ESCascadingBulkClient)esBulkClient).setForceConsistency(true);
        }
    }

    /**
     * grab the next group of records to re-index.
     * @param searchHits search results to operate on
     * @return converted objects to re-index
     */
    protected List<T> getNextReindexBatch(SearchHits searchHits)
    {
        // A hit that converts to null or throws is skipped and the rest of the page continues. A
        // batch can therefore be smaller than the page, or empty.
        List<T> retVal = new ArrayList<T>(searchHits.getHits().length);
        for (SearchHit searchHit : searchHits.getHits())
        {
            try
            {
                T reindexObject = convert(searchHit);
                if (reindexObject != null)
                {
                    retVal.add(reindexObject);
                }
                else if (logConvertNullAsError)
                {
                    LOG.error("failed to convert object. skipping document _type: {} \n\t _source: {}", searchHit.getType(), searchHit.sourceAsString());
                }
            }
            catch (Exception exception)
            {
                LOG.error("exception parsing object. skipping document _type: {} \n\t _source: {}", searchHit.getType(), searchHit.sourceAsString());
            }
        }
        return retVal;
    }

    /**
     * A transformation job records only its own completion. A full reindex also marks every
     * transformation step of the index REINDEX_NEEDED, so those steps rerun against the new data.
     */
    protected void recordReindexDone() throws Exception
    {
        if (isDataTransformationOnly())
        {
            reindexManager.recordDataTransformationDone(getJobName(), index);
        }
        else
        {
            reindexManager.recordReindexDone(getJobName(), index);
            if (index.hasDataTransformationStep())
            {
                for (String curJob : index.getDataTransformationStepNames())
                {
                    indexStatusManager.setDataTransformationStatus(curJob, ReindexStatus.REINDEX_NEEDED);
                }
            }
        }
    }

    /**
     * do the re-index work. This should be called at periodic intervals
     */
    public void run()
    {
        // Meant to be called repeatedly, for example on a schedule. Each call handles at most one
        // page, or the final completion.
        if (doneReindex || halted)
        {
            return;
        }
        try
        {
            // check if still have things to update
            if (reindexSearchResults.hasMoreElements())
            {
                reindexRecordSet();
            }
            else
            {
                // nothing left to re-index
                client.admin().indices().flush(new FlushRequest(esBulkClient.indexAlias())).actionGet();
                // The alias is flushed before completion is recorded. If the recording throws,
                // doneReindex stays false and the next call repeats the flush and the recording.
                recordReindexDone();
                doneReindex = true;
            }
        }
        catch (Throwable t)
        {
            // This is an exact class match, so a subclass of InterruptedException is only logged.
            // An interrupt ends the job without recording completion. Any other error leaves the
            // job to try again on the next call.
            if (t.getClass() == InterruptedException.class)
            {
                doneReindex = true;
                // allow end process to happen
            }
            else
            {
                LOG.error("failed to re-index records", t);
            }
        }
    }

    /**
     * re-index the next set of records.
     */
    @SuppressWarnings("unchecked")
    protected void reindexRecordSet()
    {
        // make sure cluster is OK
        if (!isClusterHealthy())
        {
            // No page has been taken yet, so the next call starts from the same scroll position.
            LOG.info("reindex waiting until cluster is online");
            return;
        }
        try
        {
            SearchHits searchHits = reindexSearchResults.nextElement();
            List<T> updateItems = getNextReindexBatch(searchHits);
            if (updateItems.size() > 0)
            {
                // update the database
                BulkResponse bulkResponse = esBulkClient.put(updateItems);
                // deal with failures
                if (bulkResponse.hasFailures())
                {
                    LOG.error("processing failures with reindex: {}", bulkResponse.buildFailureMessage());
                }
                // log operations
                BulkItemResponse[] bulkItemResponses = bulkResponse.getItems();
                Map<String, Long> opTypes = new HashMap<String, Long>();
                // The position into updateItems assumes the bulk response has one item per
                // request, in request order.
                int originalListPos = 0;
                for (BulkItemResponse bulkItemResponse : bulkItemResponses)
                {
                    String opType = bulkItemResponse.getOpType();
                    // Counts responses per operation type, for example {index=480, create=20}, for
                    // the summary log line.
                    if (opTypes.containsKey(opType))
                    {
                        opTypes.put(opType, (opTypes.get(opType) + 1));
                    }
                    else
                    {
                        opTypes.put(opType, (long)1);
                    }
                    if (bulkItemResponse.isFailed())
                    {
                        LOG.error("reindex failed with {} for:\n {}", bulkItemResponse.getFailureMessage(), updateItems.get(originalListPos).toString());
                    }
                    originalListPos++;
                }
                LOG.info("reindex operations: {}", opTypes);
            }
            // do the flush
            if (doFlush)
            {
                // The per-page flush is optional. The final flush in run happens regardless of
                // doFlush.
                client.admin().indices().flush(new FlushRequest(esBulkClient.indexAlias())).actionGet();
            }
            // record progress
            reindexManager.recordReindexProgress(toIndex, updateItems.size(), reindexSearchResults.getRemainingRecords(),
                    reindexSearchResults.getTotalResults());
        }
        catch (Exception exception)
        {
            // The error is stored against the target index and the job keeps going. The page taken
            // before the failure is not fetched again.
            LOG.error("reinidexing error", exception);
            indexStatusManager.recordReindexError(toIndex, exception);
        }
    }

    /**
     * @return true if cluster is ready to have documents re-indexed
     */
    public boolean isClusterHealthy()
    {
        ClusterHealthStatus clusterHealthStatus = null;
        try
        {
            clusterHealthStatus = esStatusService.getStatus();
        }
        catch (Exception exception)
        {
            LOG.error("unable to get cluster health", exception);
            return false;
        }
        // GREEN and YELLOW both allow work. Only RED, or failure to read the status, pauses the
        // job.
        if (clusterHealthStatus != ClusterHealthStatus.RED)
        {
            return true;
        }
        LOG.error("can not determine reindex manager when cluster health is {}", clusterHealthStatus);
        return false;
    }

    /**
     * by default uses the class name as the job name.
     * <p>
     * this should be overridden to particular name
     * @return job name
     */
    protected String getJobName()
    {
        // This name is what start and completion are recorded under, so changing it changes which
        // job the records refer to.
        return getClass().getSimpleName();
    }

    /**
     * do the work of turning the record into the reindex format.
     * @param hit - search result to parse
     * @return parsed object
     * @throws Exception
     */
    abstract protected T convert(SearchHit hit) throws Exception;

    /**
     * _source and _type are what the convert implementations here read.
     */
    public final String[] REINDEX_FIELDS = { "_id", "_source", "_version", "_type" };

    protected String[] getReindexFields()
    {
        return REINDEX_FIELDS;
    }

    /**
     * Excluded from every job's search unless getExcludedTypes is overridden.
     */
    public final String[] SKIP_TYPES = { "DrivenIndexCreationData", "DrivenReindexMessage" };

    /**
     * types of records to NOT bring back from search service.
     * @return array of type names to skip
     */
    protected String[] getExcludedTypes()
    {
        return SKIP_TYPES;
    }

    /**
     * types of records to bring back from search service. Generally should be left empty.
     * @return array of types to ONLY re-index
     */
    protected String[] getIncludedTypes()
    {
        return new String[0];
    }

    /**
     * @return true if this job is transforming data rather than re-indexing
     */
    protected Boolean isDataTransformationOnly()
    {
        // False selects the full-reindex recording path in init and recordReindexDone.
        return Boolean.FALSE;
    }

    /**
     * @return only include these date range values
     */
    protected RangeFilterBuilder getRangeInclusion()
    {
        return rangeInclusion;
    }

    /**
     * @return omit from all date range values
     */
    protected FilterBuilder getRangeOmission()
    {
        return rangeOmission;
    }
}
