package driven.common.es.status.reindex;

/**
 * Indicates that the data transformation step of a reindex has finished.
 */
public class ReindexDataTransformationDone extends ReindexMessage {

	/**
	 * Carries only the sender. The class name becomes messageType.
	 */
	public ReindexDataTransformationDone(String hostname) {
		super(hostname);
	}
	
}
