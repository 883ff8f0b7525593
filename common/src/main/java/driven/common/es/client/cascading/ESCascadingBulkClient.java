/*
 * Sends a list of items as one blocking bulk request of upserts. Each upsert goes to the index
 * alias chosen by its document type, not to the alias the base client holds. An optional flag
 * makes every write wait for all replicas.
 */
package driven.common.es.client.cascading;

import driven.common.es.client.ESBulkClient;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.common.es.query.QueryUtils;
import driven.management.rest.PutItem;

import java.util.List;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.replication.ReplicationType;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;

/** Upserts the plugin's documents, slices into the slice index and all others into the cascading index. */
public class ESCascadingBulkClient extends ESCascadingClient implements ESBulkClient<PutItem> {

    private boolean forceConsistency = false;

    public ESCascadingBulkClient(Client client) {
        super(client);
    }

    @Override
    public BulkResponse put(List<PutItem> putItems) throws Exception {
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

        for (PutItem putItem : putItems) {
            String esDocType = ESDataFormatConverter.getESDocType(putItem);

            // Routing by the key keeps a document on the same shard on every write. docAsUpsert
            // creates the document when it is absent and merges the value into it otherwise.
            UpdateRequestBuilder request = client.prepareUpdate(QueryUtils.indexAlias(esDocType),
                    esDocType, putItem.getKey())
                    .setRouting(putItem.getKey())
                    .setDoc(putItem.getValue()).setDocAsUpsert(true);

            // The flag is set through setForceConsistency, which returns this so the call can be
            // chained after the constructor.
            if (forceConsistency) {
                request.setConsistencyLevel(WriteConsistencyLevel.ALL).setReplicationType(ReplicationType.SYNC);
            }

            bulkRequestBuilder.add(request);
        }
        return bulkRequestBuilder.execute().actionGet();
    }

    public ESCascadingBulkClient setForceConsistency(boolean forceConsistency) {
        this.forceConsistency = forceConsistency;
        return this;
    }

}
