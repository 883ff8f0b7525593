/*
 * Handles bulk results by logging each failed item with its payload and collecting the keys of the
 * items that succeeded. A failure of the whole call is only logged, and no background task is
 * needed.
 */
package driven.server.es.bulk;

import driven.management.rest.PutItem;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESClientLoggingResultsHandler implements ESBulkResultsHandler {

	protected Logger LOG = LoggerFactory.getLogger(getClass());

	@Override
	public List<String> processResults(List<PutItem> putItems, BulkResponse response) {
		List<String> resultSuccess = new ArrayList<>(putItems.size());
		int curPos = 0;
		// Response items are matched to putItems by position. This relies on the response listing
		// items in request order; if the response has more items than putItems, get throws.
		for (BulkItemResponse curBulkItemResponse : response.getItems()) {
			if (curBulkItemResponse.isFailed()) {   // Failures are only logged
				LOG.error("failure {} writing item: {}", curBulkItemResponse.getFailureMessage(), putItems.get(curPos).getValue());
			} else {
				resultSuccess.add(putItems.get(curPos).getKey());
			}
			curPos++;
		}
		return resultSuccess;
	}

	@Override
	public void handleOverallFailure(List<PutItem> putItems, Exception e) {
		LOG.error("general failure on put() call", e);
	}

	@Override
	public boolean hasRunnableAction() {
		return false;  // Default does not have a runnable action
	}

	@Override
	public void runTask() {  // Do nothing
	}
}
