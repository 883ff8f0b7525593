/*
 * Binds the Elasticsearch client base class to the cascading index alias, for subclasses to share.
 */
package driven.common.es.client.cascading;

import driven.common.es.client.ESClient;
import driven.common.es.index.cascading.CascadingIndex;

import org.elasticsearch.client.Client;

public class ESCascadingClient extends ESClient {

    public ESCascadingClient(Client client) {
        super(CascadingIndex.ALIAS, client);
    }

}
