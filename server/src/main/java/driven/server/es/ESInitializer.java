/*
 * Prepares the Elasticsearch indices at server startup, all inside the constructor. It first
 * compares each cluster node's version with the expected one. It then builds the entity, cascading
 * and slice indices in that order by reflection, sizes each from configuration and runs each
 * through loadIndex. loadIndex waits for enough active shards, refreshes reindex status, creates
 * or opens the index depending on production mode, adds missing mappings and marks upgraded
 * indices current. Any failure ends construction with a DrivenServerStartupException.
 */
package driven.server.es;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.Index;
import driven.common.es.index.cascading.CascadingIndex;
import driven.common.es.index.entity.EntityIndex;
import driven.common.es.index.slice.SliceIndex;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.common.reindex.ReindexUtil;
import driven.server.DrivenServerProps;
import driven.server.DrivenServerStartupException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Set;

import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodes;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsRequest;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.ClusterAdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ensure all needed ES indices exist
 */
public class ESInitializer {
  private static final Logger LOG = LoggerFactory.getLogger(ESInitializer.class);
  private final ESClientProvider esClientProvider;
  private final DrivenServerProps serverProps;
  private final Index cascadingIndex;
  private final Index entityIndex;
  private final Index sliceIndex;

  private final IndexStatusManager indexStatusManager;

  @Inject
  public ESInitializer(ESClientProvider esClientProvider,
                       DrivenServerProps serverProps,
                       IndexStatusManager indexStatusManager) throws DrivenServerStartupException {
    this.esClientProvider = esClientProvider;
    this.serverProps = serverProps;
    this.indexStatusManager = indexStatusManager;

    // A version mismatch stops startup unless the mismatch override is set; with the override it
    // is only logged.
    if (!isESVersionCorrect()) {
      if (!serverProps.allowESMismatch()) {
        throw new DrivenServerStartupException("\ndriven elasticsearch client version does not match cluster's elasticsearch version. see previous errors.\n");
      } else {
        LOG.error("\ndriven elasticsearch client version does not match cluster's elasticsearch version. see previous errors.\n");
      }
    }

    try {
      // A failure stops the remaining steps: if the entity index fails, the cascading and slice
      // indices are never built.
      entityIndex = getInitialIndex(getEntityIndexClass());
      cascadingIndex = getInitialIndex(getCascadingIndexClass());
      sliceIndex = getInitialIndex(getSliceIndexClass());
    } catch (Exception e) {
      throw new DrivenServerStartupException("unable to start server: " + e.getMessage(), e);
    }
  }

  protected Index getInitialIndex(Class indexClazz) throws Exception {
    // Each index class must declare a constructor taking a Client; setAccessible lets that
    // constructor be non-public. If it is missing, a NoSuchMethodException is thrown, and the
    // constructor turns it into a startup exception.
    Constructor ctor = indexClazz.getDeclaredConstructor(Client.class);
    ctor.setAccessible(true);

    Index retVal = (Index) ctor.newInstance(esClientProvider.get());
    LOG.info("processing index '{}'", retVal.indexName());
    // Shard and replica counts are looked up by the index's config name and set before loadIndex,
    // because waitForESOnline derives the needed shard count from them.
    retVal.setIndexNumShards(serverProps.getIndexShards(retVal.getConfigName()));
    retVal.setIndexNumReplicas(serverProps.getIndexReplicas(retVal.getConfigName()));

    loadIndex(retVal);

    return retVal;
  }

  /**
   * ensure the given index exists. this method creates (if appropriate). logs errors
   * and throws a startup exception.
   */
  public void loadIndex(Index index) throws DrivenServerStartupException {
    try {
      waitForESOnline(index);

      ReindexUtil.updateExistingStatus(index, indexStatusManager);

      // When creation is allowed, production mode forbids it and a missing index is fatal.
      // Otherwise creation is off: a missing index just yields false, and an index is opened only
      // if it already exists.
      if (ReindexUtil.canCreateIndex(index)) {
        getOrCreateIndex(index, serverProps.isProductionMode(), true);
      } else {
        // opening in case we need it
        getOrCreateIndex(index, true, false);
      }

      // Missing type mappings are added only when ReindexUtil permits mapping updates for this
      // index.
      if (ReindexUtil.canUpdateTypeMappings(index)) {
        if (!ReindexUtil.hasAllTypeMappings(index)) {
          index.updateMissingMappings(indexStatusManager);
        }
      }

      // if index has 'upgrade complete' then treat it as current.
      if (ReindexUtil.hasUpgradeCompleteMessage(index)) {
        // An index carrying the upgrade-complete message is recorded as RUNNING_CURRENT, so its
        // status reflects the finished upgrade.
        indexStatusManager.setReindexStatus(index, ReindexStatus.RUNNING_CURRENT);
        LOG.info("{} is running latest update and old index. delete old index after a backup.", index.indexName());
        return;
      }

    } catch (Exception e) {
      // Every failure is rewrapped here with the index name in the message, including the
      // production-mode startup exception from getOrCreateIndex.
      LOG.error("error loading index '{}'", index.indexName(), e);
      throw new DrivenServerStartupException(String.format("io error loading index '%s'", index.indexName()), e);
    }
  }

  /**
   * @return false if the index is missing and was not created, otherwise whether the index exists
   */
  public boolean getOrCreateIndex(Index index, boolean preventCreation, boolean creationExpected) throws Exception {
    // Outcomes for a missing index: if creation is prevented and expected, it throws; if prevented
    // and not expected, it returns false. If creation is allowed but doIndexCreation returns
    // false, it returns false; if created, up-to-date status and creation data are recorded. An
    // existing index skips all of this.
    if (!index.indexExists()) {
      if (preventCreation) {
        if (creationExpected) {
          throw new DrivenServerStartupException("index: '" + index.indexName() + "' does not exist but 'driven.productionmode' is set. index creation not allowed");
        } else {
          return false;
        }
      }

      if (!index.doIndexCreation()) {
        return false;
      }

      indexStatusManager.setStatusAsUpToDate(index);
      // The creation data stores the current messaging protocol version with the new index.
      indexStatusManager.setIndexCreationData(index, serverProps.getMessagingProtocolVersion());
    }

    LOG.info("opening index: '{}' as: '{}'", index.indexName(), index.getAlias());
    // indexExistsSafe gives the final answer, so even a freshly created index is checked again.
    return index.indexExistsSafe();
  }

  public void waitForESOnline(Index index) throws IOException {
    // Strict and moderate integrity are checked separately, so both waits can apply on the same
    // start.
    if (serverProps.useStrictESIntegrity()) {
      // wait for cluster to go green
      index.waitForStatus(ClusterHealthStatus.GREEN);
    }

    // wait for the index to have enough active shards to function. all modes, will do
    // a wait shards.
    int neededShards = index.getIndexNumShards();
    if (serverProps.useModerateESIntegrity()) {
      // Moderate mode waits for every copy: 5 primaries with 1 replica need 5 * (1 + 1) = 10
      // active shards; otherwise only the 5 primaries are needed.
      neededShards = (index.getIndexNumShards() * (index.getIndexNumReplicas() + 1));
    }

    index.waitForActiveShards(neededShards);
  }

  /**
   * ensure the ES the driven client code is running against matches the
   * version the driven server cluster will be running.
   */
  public boolean isESVersionCorrect() throws DrivenServerStartupException {
    ClusterAdminClient client = esClientProvider.get().admin().cluster();
    ClusterStatsRequest request = client.prepareClusterStats().request();
    ClusterStatsNodes clusterStatsNodes = client.clusterStats(request).actionGet().getNodesStats();
    String expectedESVersion = serverProps.getDrivenElasticsearchVersion();

    // The set holds each distinct node version once. Every mismatching version is logged before
    // the result is returned, so all mismatches appear in the log. An empty set yields true.
    Set<Version> versions = clusterStatsNodes.getVersions();
    boolean allVersionsMatch = true;
    for (Version version : versions) {
      if (!expectedESVersion.equals(version.number().trim())) {
        LOG.error("FATAL VERSION ERROR: driven needs ES version: '{}' but a node is running version: '{}'", expectedESVersion, version.number());
        allVersionsMatch = false;
      }
    }

    return allVersionsMatch;
  }

  /**
   * Subclasses can override these three hooks to substitute index classes, which still need the
   * Client constructor that getInitialIndex looks up.
   */
  protected Class getCascadingIndexClass() {
    return CascadingIndex.class;
  }

  protected Class getEntityIndexClass() {
    return EntityIndex.class;
  }

  protected Class getSliceIndexClass() {
    return SliceIndex.class;
  }

  public Index getCascadingIndex() {
    return cascadingIndex;
  }

  public Index getEntityIndex() {
    return entityIndex;
  }

  public Index getSliceIndex() {
    return sliceIndex;
  }

  public IndexStatusManager getIndexStatusManager() {
    return indexStatusManager;
  }
}
