/*
 * Turns failed bulk writes into retries. Failed items, or the whole list when the entire call
 * fails, are stored as one batch in a bounded priority queue. The scheduled runTask removes one
 * batch per pass and resends it through BulkManager.put, so a batch that fails again comes back as
 * a new batch. Version-conflict failures are logged at debug level only and are never retried.
 */
package driven.server.es.bulk;

import com.google.common.collect.MinMaxPriorityQueue;

import driven.management.rest.PutItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;

public class ESClientRetryingResultsHandler extends ESClientLoggingResultsHandler implements ESBulkResultsHandler {

	protected final BulkManager bulkManager;

	/**
	 * Holds at most 100 batches. When the queue is full, adding a batch evicts the greatest
	 * element, which under compareTo is the oldest batch.
	 */
	private final MinMaxPriorityQueue<BulkUploadErrorContents> contentsPriorityQueue =
			MinMaxPriorityQueue.maximumSize(100).create();

	/**
	 * Handle draining the queue
	 */
	public void runTask(){
		// Exceptions from put are caught here after handleOverallFailure has already put the batch
		// back in the backlog.
		try{ drainOneBacklogBatch(); } catch(Exception e){
			LOG.error("unable to drain batch", e);
		}
	}

	public ESClientRetryingResultsHandler(BulkManager bulkManager){
		this.bulkManager = bulkManager;
	}

	public List<String> processResults(List<PutItem> putItems, BulkResponse response) {
		List<String> itemResults = new ArrayList<>(putItems.size());
		List<PutItem> itemsToRetry = new ArrayList<>(putItems.size());
		int curPos = 0;
		for (BulkItemResponse curBulkItemResponse : response.getItems()) {
			if (curBulkItemResponse.isFailed()) {
				// Version conflicts are neither retried nor counted as successes, so their keys
				// are missing from the returned list.
				if (!curBulkItemResponse.getFailure().getMessage().contains("VersionConflictEngineException")) {
					LOG.error("failure {} writing item: {}", curBulkItemResponse.getFailureMessage(), putItems.get(curPos).getValue());
					itemsToRetry.add(putItems.get(curPos));  // Retry
				} else {
					// Keep quiet about version conflict failures
					LOG.debug("failure {} writing item: {}", curBulkItemResponse.getFailureMessage(), putItems.get(curPos).getValue());
				}
			} else {
				itemResults.add(putItems.get(curPos).getKey());
			}
			curPos++;
		}

		// All items to retry from one response form a single backlog batch.
		if (itemsToRetry.size() > 0)
			addToBacklog(itemsToRetry);

		return itemResults;
	}

	@Override
	public void handleOverallFailure(List<PutItem> putItems, Exception e) {
		super.handleOverallFailure(putItems, e);
		addToBacklog(putItems);
	}

	public void addToBacklog(List<PutItem> putItems){
		BulkUploadErrorContents bulkUploadErrorContents = new BulkUploadErrorContents(
				UUID.randomUUID().toString(), System.currentTimeMillis(), putItems);
		// put callers and the scheduler thread share the queue, so every add and poll locks on
		// this handler.
		synchronized (this) {
			contentsPriorityQueue.add(bulkUploadErrorContents);
		}
	}

	public void drainOneBacklogBatch() throws Exception {
		BulkUploadErrorContents bulkUploadErrorContents;
		synchronized (this) {
			// poll removes the least element, which is the newest batch, so the most recent
			// failures are retried first.
			bulkUploadErrorContents = contentsPriorityQueue.poll();
		}
		if (bulkUploadErrorContents != null)
			this.bulkManager.put(bulkUploadErrorContents.putItems);
	}

	@Override
	public boolean hasRunnableAction() {
		return true;
	}

	public static class BulkUploadErrorContents implements Comparable<BulkUploadErrorContents> {

		final protected String guid;
		protected long creationTime;
		protected long errorCount;
		protected List<PutItem> putItems;

		public BulkUploadErrorContents(String guid, long creationTime, List<PutItem> putItems) {
			this.guid = guid;
			this.creationTime = creationTime;
			this.errorCount = 1;
			this.putItems = putItems;
		}

		@Override
		public int compareTo(BulkUploadErrorContents that) {
			// Newer batches compare as smaller. For example, with this.creationTime 2000 and
			// that.creationTime 1000, the result is -1000, so this batch sorts ahead of the other.
			return (int) (-1L * (this.creationTime - that.creationTime));
		}

	}

}
