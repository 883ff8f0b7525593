package driven.common.es.status.reindex;

/**
 * Like ReindexStarted. Indicates that the server has updated the mappings successfully.
 */
public class MappingUpdated extends ReindexMessage {

	/**
	 * Carries only the sender. The class name becomes messageType.
	 */
	public MappingUpdated(String hostname) {
		super(hostname);
	}


}
