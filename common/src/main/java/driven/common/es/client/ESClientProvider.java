/*
 * Supplies an Elasticsearch `Client` to whoever needs one.
 */
package driven.common.es.client;

import org.elasticsearch.client.Client;

public interface ESClientProvider {
	Client get();
}
