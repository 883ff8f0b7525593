/*
 * A reindex message that also carries the failure text.
 */
package driven.common.es.status.reindex;

public class ReindexFailed extends ReindexMessage {
	protected final String failureMessage;
	
	public ReindexFailed(String hostname, String failureMessage) {
		super(hostname);
		this.failureMessage = failureMessage;
	}

	public String getFailureMessage() {
		return failureMessage;
	}
	
}
