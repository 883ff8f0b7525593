package driven.server.journal;

import driven.management.rest.PutItem;

import java.util.Collection;

/**
 * {@link Journalist}s accept batches of items for journaling.
 *
 */
public interface Journalist {

	/**
	 * Journals a batch of {@link PutItem} requests
	 * 
	 * @param batch batch of {@link PutItem} requests
	 */
	void journal(Collection<PutItem> batch);

}
