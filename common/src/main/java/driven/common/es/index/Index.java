/*
 * Abstract base for a managed Elasticsearch index that holds a concrete index name plus the alias
 * it is served under, and drives its setup. doIndexCreation builds the shard, replica and analyzer
 * settings, creates the index, then moves the alias off every prior index onto this one, applies
 * all DrivenMapper type mappings and seeds initial data unless a reindex is pending. The other
 * methods are blocking admin helpers for existence polling, flush and refresh, health waits,
 * delete, close and reopen, and the lookup of reindex status messages. Subclasses supply the
 * config name, the prior index names, the completion-message check and, optionally, transformation
 * steps and initial data.
 */
package driven.common.es.index;

import driven.common.es.client.ESClient;
import driven.common.es.mapping.DrivenMapper;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.common.es.mapping.HierarchicalFieldMapping;
import driven.common.es.mapping.TypeMapping;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.MappingUpdated;
import driven.common.reindex.ReindexUtil;
import driven.common.util.HostUtil;

import java.io.IOException;
import java.util.Set;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.ClusterAdminClient;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Index extends ESClient {

    static final Logger LOG = LoggerFactory.getLogger(Index.class);

    /**
     * Stays 0 until setIndexNumShards is called, so it must be set before doIndexCreation passes
     * it on as index.number_of_shards.
     */
    private int indexNumShards;

    private int indexNumReplicas;

    

    /**
     * Supplies the type mappings that are applied, checked for and deleted on this index.
     */
    protected final DrivenMapper drivenMapper;

    /**
     * Concrete index name; admin calls target it, while the alias held by ESClient is only added
     * or removed.
     */
    private final String indexName;

    /**
     * Token length cap for the truncate_max filter; a 20000-character keyword value is indexed as
     * its first 16000 characters.
     */
    static final int MAX_DRIVEN_ES_FIELD_LENGTH = 16000;

    public Index(String indexName, String indexAlias, Client client,
            DrivenMapper drivenMapper) {
        // The alias goes to ESClient, which exposes it as indexAlias for getAlias.
        super(indexAlias, client);
        this.indexName = indexName;
        
        this.drivenMapper = drivenMapper;
    }

    public abstract String getConfigName();

    

    /**
     * Returns false with no alias, mapping or data changes when the create is not acknowledged;
     * exceptions from the cluster propagate to the caller.
     */
    public boolean doIndexCreation() throws Exception {

        IndicesAdminClient indicesAdmin = client.admin().indices();
        ImmutableSettings.Builder settingsBuilder = ImmutableSettings
                .settingsBuilder();

        settingsBuilder.put("index.number_of_shards", getIndexNumShards());
        settingsBuilder.put("index.number_of_replicas", getIndexNumReplicas());
        LOG.info("using num shards: {}, num replicas: {}", getIndexNumShards(),
                getIndexNumReplicas());

        appendAnalyzers(settingsBuilder);

        if (!createIndex(indicesAdmin, settingsBuilder)) {
            return false;
        }

        // Alias removal runs before applyAlias, so after creation the alias points here and no
        // longer at any index listed by getAllPriorIndexNames.
        for (String oldIndexName : getAllPriorIndexNames()) {
            removeAlias(getAlias(), oldIndexName);
        }

        applyAlias();

        // Mapping failures are only logged inside applyAllMappings, so creation still reports true
        // when some types did not map.
        applyAllMappings();

        // Initial data is skipped whenever ReindexUtil reports that this index needs an
        // Elasticsearch reindex.
        if (!ReindexUtil.needsESReindex(this)) {
            applyInitialData();
        }

        return true;
    }

    // registers the csv and truncating keyword analyzers used by the mappings
    public final void appendAnalyzers(ImmutableSettings.Builder settingsBuilder) {

        // The csv analyzer splits on commas, so "a,b,c" is indexed as the tokens a, b and c.
        settingsBuilder.put("index.analysis.analyzer.csv.type", "pattern");
        settingsBuilder.put("index.analysis.analyzer.csv.pattern", ",");

        settingsBuilder.put("index.analysis.filter.truncate_max.type",
                "truncate");
        settingsBuilder.put("index.analysis.filter.truncate_max.length",
                Integer.toString(MAX_DRIVEN_ES_FIELD_LENGTH));

        // The keyword tokenizer keeps the whole value as one token, which is lowercased and then
        // truncated, so "Foo Bar" matches only the exact term "foo bar".
        settingsBuilder.put("index.analysis.analyzer.lower_keyword_trunc.type",
                "custom");
        settingsBuilder
                .putArray("index.analysis.analyzer.lower_keyword_trunc.filter",
                        new String[] { "lowercase", "truncate_max" });
        settingsBuilder.put(
                "index.analysis.analyzer.lower_keyword_trunc.tokenizer",
                "keyword");

        // Same as lower_keyword_trunc without lowercasing, so matches on these fields are
        // case-sensitive.
        settingsBuilder.put("index.analysis.analyzer.keyword_trunc.type",
                "custom");
        settingsBuilder.put("index.analysis.analyzer.keyword_trunc.tokenizer",
                "keyword");
        settingsBuilder.putArray("index.analysis.analyzer.keyword_trunc.filter",
                new String[] { "truncate_max" });

    }

    /**
     * Queries the concrete index for the single type and treats any non-empty mappings result as
     * present.
     */
    public boolean hasMapping(TypeMapping typeMapping) {

        GetMappingsResponse getMappingsResponse = client.admin().indices()
                .prepareGetMappings(indexName())
                .setTypes(typeMapping.getType()).execute().actionGet();

        return getMappingsResponse.getMappings().size() != 0;

    }

    /**
     * Sends up to four put-mapping calls in order (flat fields, multifields, nested fields,
     * dynamic templates), skipping a kind that has no entries; skipped kinds count as success and
     * later calls still run after an earlier one fails. A type with nested fields but no
     * multifields or templates therefore makes two calls, and the result is true only if both are
     * acknowledged.
     */
    public final boolean applyMapping(TypeMapping typeMapping) throws Exception {

        LOG.info("creating per-type field mappings for: {}",
                typeMapping.getType());

        XContentBuilder xContentBuilder = null;
        boolean mappingSuccess, nestedMappingSuccess, multiFieldMappingSuccess, dynamicTemplateSuccess;

        xContentBuilder = ESDataFormatConverter.toFlatFieldContentBuilder(
                typeMapping, drivenMapper);
        mappingSuccess = runMappingQuery(typeMapping, xContentBuilder);

        multiFieldMappingSuccess = true;
        if (typeMapping.getMultifieldMappings().size() > 0) {

            xContentBuilder = ESDataFormatConverter
                    .toHierarchicalFieldContentBuilder(typeMapping,
                            HierarchicalFieldMapping.Hierarchy.MULTIFIELD);
            multiFieldMappingSuccess = runMappingQuery(typeMapping,
                    xContentBuilder);

        }

        nestedMappingSuccess = true;
        if (typeMapping.getNestedFieldMappings().size() > 0) {

            xContentBuilder = ESDataFormatConverter
                    .toHierarchicalFieldContentBuilder(typeMapping,
                            HierarchicalFieldMapping.Hierarchy.NESTED);
            nestedMappingSuccess = runMappingQuery(typeMapping, xContentBuilder);

        }

        dynamicTemplateSuccess = true;
        if (typeMapping.getTemplateMappings().size() > 0) {

            xContentBuilder = ESDataFormatConverter
                    .toDynamicTemplateContentBuilder(typeMapping);
            dynamicTemplateSuccess = runMappingQuery(typeMapping,
                    xContentBuilder);

        }
        
        return mappingSuccess && nestedMappingSuccess
                && multiFieldMappingSuccess && dynamicTemplateSuccess;

    }

    /**
     * setIgnoreConflicts(true) lets a put that conflicts with existing fields go through instead
     * of failing; the result reflects only the cluster's acknowledgement.
     */
    protected boolean runMappingQuery(TypeMapping typeMapping,
            XContentBuilder xContentBuilder) {

        return client.admin().indices()
                .preparePutMapping(indexName())
                .setType(typeMapping.getType()).setIgnoreConflicts(true)
                .setSource(xContentBuilder).execute().actionGet()
                .isAcknowledged();

    }

    /**
     * Records a MappingUpdated message tagged with this host's name only when at least one mapping
     * was added.
     */
    public void updateMissingMappings(IndexStatusManager indexStatusManager) throws Exception {

        boolean mappingsUpdated = applyMissingMappings();
        
        if(mappingsUpdated) {
            indexStatusManager.setUpdateMessage(this, new MappingUpdated(HostUtil.getHostname()));
        }
        
        
    }

    /**
     * Only types that hasMapping reports as absent are sent; the result is true as soon as any was
     * sent, whatever applyMapping returned for it.
     */
    public final boolean applyMissingMappings() throws Exception {

        boolean mappingAltered = false;
        
        for (TypeMapping curTypeMapping : drivenMapper.getTypeMappings()) {

            if (!hasMapping(curTypeMapping)) {
                applyMapping(curTypeMapping);
                mappingAltered = true;
            }

        }
        
        return mappingAltered;
        
        
    }

    /**
     * Each type is tried independently: an exception is logged as an error and the loop moves on,
     * and both an exception and a non-acknowledged put also log the warning below.
     */
    public final void applyAllMappings() {

        for (TypeMapping curTypeMapping : drivenMapper.getTypeMappings()) {

            boolean mappingApplied = false;
            try {
                mappingApplied = applyMapping(curTypeMapping);

            } catch (Exception e) {
                LOG.error("elasticsearch creation of type-level {} failed",
                        curTypeMapping.getType(), e);
            }

            if (!mappingApplied) {
                LOG.warn("elasticsearch creation of type-level {} not successful",
                        curTypeMapping.getType());
            }

        }

    }

    public final Set<TypeMapping> getDefinedTypeMappings() {
        return drivenMapper.getTypeMappings();
    }

    /**
     * Deletes the types one by one by name, each call blocking until the cluster answers; an
     * exception stops the loop.
     */
    public final void deleteMappings() {

        for (String curMappingName : drivenMapper.getTypeMappingNames()) {
            deleteMapping(curMappingName);
        }

    }

    public final void deleteMapping(String mappingName) {

        IndicesAdminClient indicesAdmin = client.admin().indices();
        new DeleteMappingRequestBuilder(indicesAdmin).setIndices(indexName())
                .setType(mappingName).execute().actionGet();

    }

    /**
     * The base step list is empty, so this is false unless a subclass returns at least one step
     * name.
     */
    public final boolean hasDataTransformationStep() {

        return getDataTransformationStepNames().length > 0;

    }

    public String[] getDataTransformationStepNames() {
        return new String[] {};
    }

    public abstract boolean hasDataTransformationCompleteMessage();

    /**
     * Hook for subclasses to seed documents after the mappings exist; doIndexCreation calls it
     * only when no reindex is needed.
     */
    public void applyInitialData() throws Exception {
        // base => no data
    }

    public final void applyAlias() {
        addAlias(getAlias());
    }

    public int getIndexNumReplicas() {
        return indexNumReplicas;
    }

    public int getIndexNumShards() {
        return indexNumShards;
    }

    public void setIndexNumShards(int indexNumShards) {
        this.indexNumShards = indexNumShards;
    }

    public void setIndexNumReplicas(int indexNumReplicas) {
        this.indexNumReplicas = indexNumReplicas;
    }

    public boolean indexExists() {
        return indexExists(indexName());
    }

    /**
     * Takes a name so that removeAlias can check indices other than this one.
     */
    public boolean indexExists(String indexName) {
        IndicesAdminClient indicesAdmin = client.admin().indices();
        return indicesAdmin.prepareExists(indexName).execute().actionGet()
                .isExists();

    }

    @Override
    public String toString() {
        // Renders as the client, then "[ name -> alias ]", for example "[ idx_2 -> idx ]".
        return String.format("%s [ %s -> %s ]", client, indexName(), getAlias());
    }

    public abstract String[] getAllPriorIndexNames();

    public boolean addAlias(String alias) {
        return client
                .admin()
                .indices()
                .prepareAliases()
                .addAlias(indexName(), alias)
                .execute()

                .actionGet().isAcknowledged();
    }

    /**
     * Does nothing when the index is missing or the alias is not on it; any exception is logged
     * and swallowed, so doIndexCreation goes on through all prior names.
     */
    public void removeAlias(String alias, String indexName) {

        LOG.info("removing alias of {} to {}", alias, indexName);
        try {
            if (indexExists(indexName)) {

                if (client.admin().indices().prepareAliasesExist(alias)
                        .addIndices(indexName).execute().actionGet().exists()) {
                    client.admin().indices().prepareAliases()
                            .removeAlias(indexName, alias).execute().actionGet()
                            .isAcknowledged();
                }
            } else {
                LOG.info("alias of {} to {} does not need to be removed", alias,
                        indexName);
            }
        } catch (Exception e) {
            LOG.error("removal of alias of {} to {} failed", alias, indexName, e);
        }

    }

    /**
     * Polls up to 30 times one second apart, about 30 seconds in all, and returns true on the
     * first check that finds the index. Once the thread is interrupted, each sleep returns at once
     * and sets the flag again, so the remaining checks run without waiting.
     */
    public boolean indexExistsSafe() throws IOException {

        boolean result = false;
        for (int i = 0; i < 30; i++) {
            if (indexExists()) {
                result = true;
                break;
            }
            sleepSafe(1000);

        }

        return result;
    }

    /**
     * Mirror of indexExistsSafe that waits up to about 30 seconds for the index to disappear.
     */
    public boolean indexNotExistsSafe() throws IOException {

        boolean result = false;
        for (int i = 0; i < 30; i++) {
            if (!indexExists()) {
                result = true;
                break;
            }
            sleepSafe(1000);

        }

        return result;
    }

    /**
     * The flush result is discarded; delay is in milliseconds and is slept through even if the
     * flush had failed shards.
     */
    public void flushRefresh(int delay) throws IOException {

        flushRefresh();
        sleepSafe(delay);

    }

    /**
     * Full flush of the concrete index; true only when no shard reported a failure.
     */
    public boolean flushRefresh() throws IOException {

        IndicesAdminClient indicesAdmin = client.admin().indices();

        int failed = indicesAdmin.prepareFlush(indexName()).setFull(true)
                .execute().actionGet().getFailedShards();
        return failed == 0;

    }

    public boolean refresh() throws IOException {
        IndicesAdminClient indicesAdmin = client.admin().indices();

        int failed = indicesAdmin.prepareRefresh(indexName()).execute()
                .actionGet().getFailedShards();
        return failed == 0;
    }

    /**
     * Blocks until neededShards are active and no shards are relocating, or until the health
     * call's wait ends, so the count returned can be below neededShards.
     */
    public int waitForActiveShards(int neededShards) throws IOException {

        ClusterAdminClient clusterAdmin = client.admin().cluster();

        return clusterAdmin.prepareHealth(indexName())
                .setWaitForActiveShards(neededShards)
                .setWaitForRelocatingShards(0).execute().actionGet()
                .getActiveShards();

    }

    /**
     * Compares the status reported when the health wait ends with the requested one and returns
     * true only on an exact match.
     */
    public boolean waitForStatus(ClusterHealthStatus clusterHealthStatus) {

        ClusterAdminClient clusterAdmin = client.admin().cluster();
        LOG.info("waiting for cluster status");

        ClusterHealthStatus status = clusterAdmin.prepareHealth(indexName())
                .setWaitForStatus(clusterHealthStatus).execute().actionGet()
                .getStatus();

        LOG.info("status: {}, with configured shards: {}", status,
                getIndexNumShards());
        return status == clusterHealthStatus;
    }

    public boolean waitForStatus() throws IOException {

        ClusterHealthStatus waitForStatus = getIndexNumShards() == 1 ? ClusterHealthStatus.YELLOW
                : ClusterHealthStatus.YELLOW;
        return waitForStatus(waitForStatus);

    }

    /**
     * Protected so subclasses can change how the index is created; blocks and returns only the
     * acknowledgement.
     */
    protected boolean createIndex(IndicesAdminClient indicesAdmin,
            ImmutableSettings.Builder settingsBuilder) {

        LOG.info("will create index: {}", indexName());

        return indicesAdmin.prepareCreate(indexName()).setSettings(settingsBuilder)
                .execute().actionGet().isAcknowledged();

    }

    public boolean destroyIndex() throws IOException {

        IndicesAdminClient indicesAdmin = client.admin().indices();

        boolean acknowledged = indicesAdmin.prepareDelete(indexName())
                .execute().actionGet().isAcknowledged();
        // Besides the delete acknowledgement, waits up to about 30 seconds for the index to stop
        // existing.
        return acknowledged && indexNotExistsSafe();
    }

    /**
     * Closes and then reopens the index; true only if both are acknowledged and the index is seen
     * again within about 30 seconds.
     */
    public boolean stopStartIndex() throws IOException {

        IndicesAdminClient indicesAdmin = client.admin().indices();

        boolean closed = indicesAdmin.prepareClose(indexName()).execute()
                .actionGet().isAcknowledged();
        boolean opened = indicesAdmin.prepareOpen(indexName()).execute()
                .actionGet().isAcknowledged();

        return closed && opened && indexExistsSafe();

    }

    /**
     * Re-sets the interrupt flag instead of throwing, so callers keep running and can still see
     * the interrupt.
     */
    private void sleepSafe(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Counts documents of type DrivenReindexMessage whose messageType equals the class's simple
     * name, such as MappingUpdated; routing on the constant type name sends every such message to
     * one shard, so one shard is searched.
     */
    public boolean hasReindexStatusMessage(Class clazz) {

        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.must(QueryBuilders.termQuery("_type",
                "DrivenReindexMessage"));
        boolQueryBuilder.must(QueryBuilders.termQuery("messageType", clazz.getSimpleName()));

        SearchRequestBuilder searchRequestBuilder = getClient()
                .prepareSearch(indexName()).addFields("_source")
                .setRouting("DrivenReindexMessage").setQuery(boolQueryBuilder);

        searchRequestBuilder.toString();

        SearchResponse searchResponse = searchRequestBuilder.execute()
                .actionGet();

        return searchResponse.getHits().getTotalHits() != 0;

    }

    @Override
    public final Client getClient() {
        return client;
    }

    public final String getAlias() {
        // The alias passed to the constructor and stored by ESClient.
        return indexAlias;
    }

    public final String indexName() {
        return indexName;
    }

}
