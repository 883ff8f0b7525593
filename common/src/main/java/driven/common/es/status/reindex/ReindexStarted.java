/*
 * A reindex message that records the start of the date range being reindexed.
 */
package driven.common.es.status.reindex;

import java.util.Date;

public class ReindexStarted extends ReindexMessage {

	public Date daterangeStart;
	
	public ReindexStarted(String hostname, Date daterangeStart) {
		super(hostname);
		this.daterangeStart = daterangeStart;
	}
}
