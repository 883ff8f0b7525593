/*
 * Coordinates Elasticsearch reindexing for the cascading, entity and slice indexes that
 * ESInitializer supplies. The start methods build a reindex job for a target index, call its init,
 * and then hand it to a shared ten-thread scheduler that runs it every second. Running jobs report
 * back through the record methods. These write statuses to IndexStatusManager and update the found
 * and processed counters held here. getReindexStatus gathers those statuses and counters into one
 * ServerReindexStatus snapshot.
 */
package driven.server.es.reindex;

import com.google.inject.Inject;

import driven.DrivenException;
import driven.common.es.index.Index;
import driven.common.es.index.cascading.CascadingIndex;
import driven.common.es.index.entity.EntityIndex;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.ReindexCompleted;
import driven.common.es.status.reindex.ReindexDataTransformationDone;
import driven.common.es.status.reindex.ReindexStarted;
import driven.common.reindex.ReindexStatus;
import driven.common.reindex.ReindexUtil;
import driven.common.reindex.ServerReindexStatus;
import driven.common.util.HostUtil;
import driven.server.DrivenServerProps;
import driven.server.es.ESInitializer;
import driven.server.es.ESStatusService;
import driven.server.management.ServerStatus;
import driven.server.management.ServerStatusManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReindexManager {
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private final ESInitializer esInitializer;
	private final Index cascadingIndex;
	private final Index entityIndex;
	private final Index sliceIndex;
	/**
	 * The core pool has ten threads and is shared by every job started from this manager; a job
	 * scheduled at a fixed rate keeps running until it is cancelled or one of its runs throws.
	 */
	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
	private final ESStatusService esStatusService;
	private final ServerStatusManager serverStatusManager;
	private final IndexStatusManager indexStatusManager;
	private final DrivenServerProps drivenServerProps;
	/**
	 * There is one counter pair for the whole manager, not one per job: recordReindexStarted
	 * overwrites recordsFound and zeroes recordsProcessed, so a job that starts later resets the
	 * progress reported for an earlier one.
	 */
	private Long recordsFound = 0L;
	private Long recordsProcessed = 0L;
	/**
	 * It is only set through setRestartNeeded and read back into the status snapshot; nothing in
	 * this class acts on it.
	 */
	private boolean restartNeeded = false;

	@Inject
	public ReindexManager(ESInitializer esInitializer, DrivenServerProps drivenServerProps,
			ESStatusService esStatusService, ServerStatusManager serverStatusManager) {

		this.esInitializer = esInitializer;
		this.drivenServerProps = drivenServerProps;
		this.serverStatusManager = serverStatusManager;
		this.indexStatusManager = esInitializer.getIndexStatusManager();
		this.esStatusService = esStatusService;

		// All three indexes are fixed at construction, and every method here works on these
		// instances rather than asking the initializer again.
		this.cascadingIndex = esInitializer.getCascadingIndex();
		this.entityIndex = esInitializer.getEntityIndex();
		this.sliceIndex = esInitializer.getSliceIndex();
		this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(10);
	}

	/**
	 * The order is entity, then cascading, then slice. Each index is fetched or created first and
	 * only then marked REINDEX_NEEDED with its creation flag set, so an exception partway through
	 * leaves the later indexes untouched.
	 */
	public void createAllIndexes() throws Exception {
		boolean isProductionMode = drivenServerProps.isProductionMode();

		esInitializer.getOrCreateIndex(entityIndex, isProductionMode, true);
		indexStatusManager.setReindexStatus(entityIndex, ReindexStatus.REINDEX_NEEDED);
		indexStatusManager.setIndexCreationStatus(entityIndex, true);

		esInitializer.getOrCreateIndex(cascadingIndex, isProductionMode, true);
		indexStatusManager.setReindexStatus(cascadingIndex, ReindexStatus.REINDEX_NEEDED);
		indexStatusManager.setIndexCreationStatus(cascadingIndex, true);

		esInitializer.getOrCreateIndex(sliceIndex, isProductionMode, true);
		indexStatusManager.setReindexStatus(sliceIndex, ReindexStatus.REINDEX_NEEDED);
		indexStatusManager.setIndexCreationStatus(sliceIndex, true);
	}

	public void startReindex(Index toIndex, Date startDate) throws Exception {
		if (startDate != null) {
			LOG.info("request for reindex into {} starting on {}", toIndex.indexName(),
					new SimpleDateFormat("yyyy-MM-dd").format(startDate));
		} else {
			LOG.info("request for reindex into {}", toIndex.indexName());
		}
		// This runs before the try block, so a failure here propagates without taking the server
		// offline.
		indexStatusManager.setUpdateMessage(toIndex, new ReindexStarted(HostUtil.getHostname(), startDate));

		ESReindexJob esReindexJob;
		String fromIndex = ReindexUtil.getPreviousActiveIndexName(toIndex);
		try {
			// The job is chosen by exact class, not instanceof: subclasses of CascadingIndex or
			// EntityIndex, and any other Index type, fall through to SliceReindexJob.
			if (toIndex.getClass() == CascadingIndex.class) {
				esReindexJob = new CascadingReindexJob(fromIndex, toIndex, startDate,
						drivenServerProps.reindexScrollSize(), drivenServerProps.reindexWaitMinutes(), this,
						indexStatusManager, drivenServerProps.reindexUsesFlush(),
						drivenServerProps.isForceReindexSet(), esStatusService);
			} else if (toIndex.getClass() == EntityIndex.class) {
				esReindexJob = new EntityReindexJob(fromIndex, toIndex, startDate, drivenServerProps.reindexScrollSize(),
						drivenServerProps.reindexWaitMinutes(), this, indexStatusManager,
						drivenServerProps.reindexUsesFlush(), drivenServerProps.isForceReindexSet(), esStatusService);
			} else {
				esReindexJob = new SliceReindexJob(fromIndex, toIndex, startDate, drivenServerProps.reindexScrollSize(),
						drivenServerProps.reindexWaitMinutes(), this, indexStatusManager,
						drivenServerProps.reindexUsesFlush(), drivenServerProps.isForceReindexSet(), esStatusService);
			}
			esReindexJob.init();

			// The first run comes after five seconds, then one run follows every second.
			scheduledThreadPoolExecutor.scheduleAtFixedRate(esReindexJob, 5000, 1000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			LOG.error("unable to perform ESindex upgrade on: " + toIndex.indexName(), e);
			// Any failure while building, initialising or scheduling the job marks the server
			// OFFLINE before the exception is rethrown to the caller.
			serverStatusManager.setServerStatus(ServerStatus.OFFLINE);
			throw e;
		}

	}

	/**
	 * This always targets the cascading index, and a null fromIndex falls back to the previous
	 * active name for that index. Unlike startReindex, it starts with no delay, posts no start
	 * message and does not take the server offline on failure.
	 */
	public void startBindingReindex(String fromIndex, Date startDate) throws Exception {
		if (fromIndex == null) {
			fromIndex = ReindexUtil.getPreviousActiveIndexName(cascadingIndex);
		}
		ESReindexJob bindingReindexJob = new BindingReindexJob(fromIndex, cascadingIndex, startDate,
				drivenServerProps.reindexScrollSize(), drivenServerProps.reindexWaitMinutes(), this, indexStatusManager,
				drivenServerProps.reindexUsesFlush(), drivenServerProps.isForceReindexSet(), esStatusService);
		bindingReindexJob.init();
		scheduledThreadPoolExecutor.scheduleAtFixedRate(bindingReindexJob, 0, 1000, TimeUnit.MILLISECONDS);
	}

	public void startGenealogyReindex(Date startDate, Integer daysToIndex) throws Exception {
		// A day count needs a start date to count from; a start date alone, or neither value, is
		// accepted.
		if (daysToIndex != null && startDate == null) {
			throw new DrivenException("days to index can not be specified without a start date");
		}

		GenealogyReindexJob genealogyReindexJob = new GenealogyReindexJob(cascadingIndex, drivenServerProps.reindexScrollSize(),
				drivenServerProps.reindexWaitMinutes(), this, indexStatusManager, drivenServerProps.reindexUsesFlush(),
				drivenServerProps.isForceReindexSet(), esStatusService, startDate, daysToIndex) {

		};
		genealogyReindexJob.init();
		scheduledThreadPoolExecutor.scheduleAtFixedRate(genealogyReindexJob, 0, 1000, TimeUnit.MILLISECONDS);
	}

	public Long getRecordsFound() {
		return recordsFound;
	}

	public Long getRecordsProcessed() {
		return recordsProcessed;
	}

	public boolean isRestartNeeded() {
		return restartNeeded;
	}

	public void setRestartNeeded(boolean restartNeeded) {
		this.restartNeeded = restartNeeded;
	}

	/**
	 * A job calls this once it knows its document count; it resets the processed counter and moves
	 * the index to IN_PROGRESS.
	 */
	protected void recordReindexStarted(Index index, Long recordsFound) {
		LOG.info("starting reindex {}' ", index.indexName());
		this.recordsFound = recordsFound;
		this.recordsProcessed = 0L;
		indexStatusManager.setReindexStatus(index, ReindexStatus.IN_PROGRESS);
	}

	protected void recordReindexProgress(String indexName, long recordsProcessed, long recordsRemaining,
			long recordsTotal) {
		// This is the share of the total already done, in integer arithmetic: a total of 200 with
		// 50 remaining gives (150 * 100) / 200 = 75. A total of zero makes this division throw
		// ArithmeticException.
		long reindexPercent = ((recordsTotal - recordsRemaining) * 100) / recordsTotal;
		LOG.info("reindexed {} docs into '{}', {} remaining of {} ( about {}% )", recordsProcessed, indexName,
				recordsRemaining, recordsTotal, reindexPercent);
		// The parameter is the batch count from this call, and it is added to the running total
		// rather than replacing it.
		this.recordsProcessed += recordsProcessed;
	}

	public void recordDataTransformationStarted(String source, Index index) {
		LOG.info("starting data {}' ", index.indexName());
		// The status is keyed by source name, not by index, matching the keys getReindexStatus
		// reads back.
		indexStatusManager.setDataTransformationStatus(source, ReindexStatus.IN_PROGRESS);
	}

	public void recordDataTransformationDone(String source, Index index) throws Exception {
		LOG.info("{} done transforming data in '{}'", source, index.indexName());
		indexStatusManager.setUpdateMessage(index, new ReindexDataTransformationDone(HostUtil.getHostname()));
		// The completion message is posted before the source moves to RUNNING_CURRENT, so a
		// failure posting it leaves the status unchanged.
		indexStatusManager.setDataTransformationStatus(source, ReindexStatus.RUNNING_CURRENT);
	}

	public void recordReindexDone(String source, Index index) throws Exception {
		LOG.info("{} done reindexing into '{}'", source, index.indexName());
		indexStatusManager.setUpdateMessage(index, new ReindexCompleted(HostUtil.getHostname()));
		// As with data transformation, the message with this host's name goes first, then the
		// index status becomes RUNNING_CURRENT.
		indexStatusManager.setReindexStatus(index, ReindexStatus.RUNNING_CURRENT);
	}

	public ServerReindexStatus getReindexStatus() {
		ServerReindexStatus serverReindexStatus = new ServerReindexStatus();
		serverReindexStatus.reindexStatusMap.put(cascadingIndex.indexName(),
				indexStatusManager.getReindexStatus(cascadingIndex.indexName()));
		serverReindexStatus.reindexStatusMap.put(entityIndex.indexName(),
				indexStatusManager.getReindexStatus(entityIndex.indexName()));
		serverReindexStatus.reindexStatusMap.put(sliceIndex.indexName(),
				indexStatusManager.getReindexStatus(sliceIndex.indexName()));

		serverReindexStatus.bindingStatus = indexStatusManager.getBindingReindexStatus();

		// Only these three source names are reported; a transformation recorded under any other
		// source does not appear in the snapshot.
		serverReindexStatus.dataMigrationStatusMap.put("Genealogy",
				indexStatusManager.getDataTransformationStatus("Genealogy"));
		serverReindexStatus.dataMigrationStatusMap.put("entity_4",
				indexStatusManager.getDataTransformationStatus("entity_4"));
		serverReindexStatus.dataMigrationStatusMap.put("slice_4",
				indexStatusManager.getDataTransformationStatus("slice_4"));

		serverReindexStatus.hasNewIndexes = ReindexUtil.hasAllIndexes(indexStatusManager);
		// This is true when any one of the three indexes still has an older index.
		serverReindexStatus.hasPriorIndexes = ReindexUtil.hasOldIndex(cascadingIndex)
				|| ReindexUtil.hasOldIndex(entityIndex) || ReindexUtil.hasOldIndex(sliceIndex);
		serverReindexStatus.recordsFound = this.getRecordsFound();
		serverReindexStatus.recordsProcessed = this.getRecordsProcessed();
		serverReindexStatus.restartNeeded = this.isRestartNeeded();

		return serverReindexStatus;
	}

}
