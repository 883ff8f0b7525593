/*
 * A reindex message reporting that a reindex finished.
 */
package driven.common.es.status.reindex;

public class ReindexCompleted extends ReindexMessage {

	public ReindexCompleted(String hostname) {
		super(hostname);
	}
	
}
