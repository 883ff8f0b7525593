/*
 * Sets up the inherited client with the name current_entity and the given Elasticsearch client.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClient;

import org.elasticsearch.client.Client;

public class ESEntityClient extends ESClient {

	public ESEntityClient(final Client client) {
		super("current_entity", client);
	}

}
