/*
 * Sends a batch of PutItems to Elasticsearch as one bulk request of upserts into the fixed index
 * slice_4, with each document's type taken from ESDataFormatConverter and its routing set to its
 * key. When forceConsistency is switched on through its setter, every request in later batches
 * also asks for ALL-replica write consistency and synchronous replication. put blocks until the
 * whole bulk response comes back and returns it to the caller.
 */
package driven.common.es.client.slice;

import driven.common.es.client.ESBulkClient;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.management.rest.PutItem;

import java.util.List;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.replication.ReplicationType;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;

public class ESSliceBulkClient extends ESSliceClient implements ESBulkClient<PutItem> {

    public ESSliceBulkClient(Client client) {
        super(client);
    }
    
    /**
     * Starts false; it is read on every put, so a change affects only batches sent after it.
     */
    private boolean forceConsistency = false;

    @Override
    public BulkResponse put(List<PutItem> putItems) throws Exception {
        
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

        for (PutItem putItem : putItems) {

            String esDocType = ESDataFormatConverter.getESDocType(putItem);

            // Upserting means the value becomes the whole document when the key is new and is
            // merged as a partial document when the key exists; routing by the key sends every
            // write for that key to the same shard.
            UpdateRequestBuilder request = client.prepareUpdate("slice_4",
                    esDocType, putItem.getKey())
                    .setRouting(putItem.getKey())
                    .setDoc(putItem.getValue()).setDocAsUpsert(true);

            if(forceConsistency) {
                request.setConsistencyLevel(WriteConsistencyLevel.ALL).setReplicationType(ReplicationType.SYNC);
            }
                    
            // An empty list adds no requests, which Elasticsearch rejects when it validates the
            // bulk.
            bulkRequestBuilder.add(request);

        }
        ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();
        // Blocks until the bulk finishes; failures of single items are reported inside the
        // BulkResponse instead of being thrown.
        return listenableActionFuture.actionGet();
    }
    
    public void setForceConsistency(boolean forceConsistency) {
        this.forceConsistency = forceConsistency;
    }

}
