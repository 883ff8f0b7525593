/*
 * Runs one pass of the results handler's background task each time it is invoked. It catches every
 * Throwable and logs it, because a scheduled task that throws has its later runs cancelled by the
 * executor.
 */
package driven.server.es.bulk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkHandlingThread implements Runnable {

	protected Logger LOG = LoggerFactory.getLogger(getClass());

	private final ESBulkResultsHandler esBulkResultsHandler;

	public BulkHandlingThread(ESBulkResultsHandler esBulkResultsHandler) {
		this.esBulkResultsHandler = esBulkResultsHandler;
	}

	@Override
	public void run() {

		try {
			esBulkResultsHandler.runTask();
		} catch (Throwable e) {

			LOG.error("error with bulk handling ", e);
		}

	}
}
