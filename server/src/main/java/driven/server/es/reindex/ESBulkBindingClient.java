/*
 * Writes Bindings to the target index in a single bulk request. Each binding is serialised with
 * Jackson and indexed under the Binding type, with its own id and with its application id as
 * parent. The call blocks until Elasticsearch replies.
 */
package driven.server.es.reindex;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.ESBulkClient;
import driven.common.es.client.cascading.ESCascadingClient;
import driven.management.entity.Binding;

import java.util.List;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;

/**
 * ESClient with overrides to index bindings into a new index
 */
public class ESBulkBindingClient extends ESCascadingClient implements ESBulkClient<Binding> {

    private final ObjectMapper objectMapper = new ObjectMapper();

	public ESBulkBindingClient(Client client) {
		super(client);
	}

	@Override
	public BulkResponse put(List<Binding> bindingList) throws Exception {
		BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
		for (Binding binding : bindingList){
            // Using the binding id as the document id means indexing the same binding again
            // overwrites it rather than adding a copy. Setting the parent also routes the document
            // to its application's shard.
            IndexRequestBuilder request = client.prepareIndex(indexAlias(), Binding.class.getSimpleName(),binding.getId())
                    .setParent(binding.getAppId())
                    .setSource(objectMapper.writeValueAsString(binding));
			bulkRequestBuilder.add(request);
		}
		ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();
		// actionGet blocks until the bulk request finishes. Failures of single items are reported
		// inside the returned response and are not thrown.
		return listenableActionFuture.actionGet();
	}

}
