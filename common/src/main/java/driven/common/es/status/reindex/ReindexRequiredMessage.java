package driven.common.es.status.reindex;

/**
 * Signals that a reindex is required when upgrading from one version to another.
 */
public class ReindexRequiredMessage extends ReindexMessage {

	protected final String upgradeFrom;
	protected final String upgradeTo;
	
	/**
	 * Both versions are stored as given. Nothing checks that they differ.
	 */
	public ReindexRequiredMessage(String server, String upgradeFrom, String upgradeTo) {
		super(server);
		this.upgradeFrom = upgradeFrom;
		this.upgradeTo = upgradeTo;
	}
}
