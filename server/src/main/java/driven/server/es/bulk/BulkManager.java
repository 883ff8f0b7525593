/*
 * Writes lists of PutItems to Elasticsearch in bulk and passes any failures to a results handler
 * chosen once, from the configured error strategy. If the strategy name equals "retry", the
 * manager builds a retrying handler around itself and starts a single-thread scheduler that runs
 * that handler's task. The task feeds backlogged batches back through put, so a batch that fails
 * again is queued again by the same handler. Any other strategy value selects the logging handler
 * and starts no thread.
 */
package driven.server.es.bulk;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESCascadingBulkClient;
import driven.management.rest.PutItem;
import driven.server.DrivenServerProps;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.bulk.BulkResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkManager  {

	protected Logger LOG = LoggerFactory.getLogger(getClass());

	private final ESClientProvider esClientProvider;
	private final ESBulkResultsHandler esBulkResultsHandler;
	private final DrivenServerProps drivenServerProps;
	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	public static enum ErrorStrategy {
		retry, log
	}


	@Inject
	public BulkManager(DrivenServerProps drivenServerProps,ESClientProvider esClientProvider){

		this.drivenServerProps = drivenServerProps;
		this.esClientProvider = esClientProvider;

		// Configure according to selected strategy
		if (this.drivenServerProps.getEsErrorHandlingStrategy().equals(ErrorStrategy.retry.name()))
			this.esBulkResultsHandler = new ESClientRetryingResultsHandler(this);
		else
			this.esBulkResultsHandler = new ESClientLoggingResultsHandler();

		// Start the processing thread if needed
		if (this.esBulkResultsHandler.hasRunnableAction()) {
			// One worker thread runs every pass. The first pass starts 5000 ms after construction
			// and later passes follow every 1000 ms, each draining at most one backlog batch.
			scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
			scheduledThreadPoolExecutor.scheduleAtFixedRate(
					new BulkHandlingThread(this.esBulkResultsHandler),  5000, 1000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Builds a new client over the provider's current connection on every call. Force consistency
	 * follows the blockOnBulkInsert setting.
	 */
	protected ESCascadingBulkClient getBulkClient(){
		return new ESCascadingBulkClient(esClientProvider.get())
				.setForceConsistency(drivenServerProps.blockOnBulkInsert());
	}


	public BulkResponse put(final List<PutItem> putItems) throws Exception {

		// An empty list returns null without contacting Elasticsearch, so callers must handle a
		// null response.
		if (putItems.size() == 0)
			return null;  // No work to do

		try {
			// Put the items to bulk
			BulkResponse response = getBulkClient().put(putItems);

			if (response == null || !response.hasFailures())
				return response;  // No problems!

			// If we have failures, lets process them with our custom handling
			this.esBulkResultsHandler.processResults(putItems,response);

			return  response;

		} catch (Exception e){
			// This is a total failure
			this.esBulkResultsHandler.handleOverallFailure(putItems,e);
			// The handler sees the exception first (the retrying handler puts the whole list in
			// its backlog), and then the exception still reaches the caller.
			throw e;
		}

	}

}
