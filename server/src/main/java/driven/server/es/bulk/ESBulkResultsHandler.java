package driven.server.es.bulk;

import driven.management.rest.PutItem;

import java.util.List;

import org.elasticsearch.action.bulk.BulkResponse;

/**
 * Failure strategy used by BulkManager for partial or total bulk failures. runTask is only
 * scheduled when hasRunnableAction returns true, on a single thread, once per second.
 */
public interface ESBulkResultsHandler {

	/**
	 * Processes a set of put item results
	 * @param putItems PutItems to process with their guids and payload
	 * @param bulkResponse Bulk Results which includes failures with their errors
	 * @return List of guids of successfully process items
	 */
	public List<String> processResults(List<PutItem> putItems, BulkResponse bulkResponse);

	/**
	 * This is called when the ES write call fails completely
	 * @param putItems PutItems to process with their guids and payload
	 * @param e Exception which describes the bulk insert failure
	 */
	public void handleOverallFailure(List<PutItem> putItems, Exception e);

	/**
	 * Indicates whether this handler will need a background thread to do processing
	 * @return boolean setting
	 */
	public boolean hasRunnableAction();

	/**
	 * If applicable - will run the background handling task once
	 */
	public void runTask();

}
