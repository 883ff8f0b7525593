/*
 * Binds the base ESClient to the name current_slice for the given client.
 */
package driven.common.es.client.slice;

import driven.common.es.client.ESClient;

import org.elasticsearch.client.Client;

public class ESSliceClient extends ESClient {

    public ESSliceClient(Client client) {
        super("current_slice", client);
    }

}
