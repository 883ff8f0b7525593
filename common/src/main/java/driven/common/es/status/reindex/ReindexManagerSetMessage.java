package driven.common.es.status.reindex;

/**
 * Indicates that a reindex manager has been set.
 */
public class ReindexManagerSetMessage extends ReindexMessage {

	/**
	 * Carries only the sender. The class name becomes messageType.
	 */
	public ReindexManagerSetMessage(String hostname) {
		super(hostname);
	}


}
