package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.ESBulkClient;
import driven.management.entity.Entity;

import java.util.List;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;

/**
 * Bulk client that writes each Entity under its own document type in indexAlias().
 */
public class ESEntityBulkClient extends ESEntityClient implements ESBulkClient<Entity> {

	private final ObjectMapper objectMapper = new ObjectMapper();

	public ESEntityBulkClient(final Client client) {
		super(client);
	}

	/**
	 * Bulk upsert given entity items
	 * When items exist, it causes the doc (records) to received updated content. 
	 * When items does not exist, it causes the doc (records) to get created with the given content.
	 */
	@Override
	public BulkResponse put(final List<Entity> entityItems) throws Exception {
		final BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
		for (final Entity curEntityItem : entityItems) {
			final String insertData = objectMapper.writeValueAsString(curEntityItem);
			// With docAsUpsert, a missing document is created from this JSON. An existing one has
			// these fields merged in, and its other fields keep their values.
			UpdateRequestBuilder request = client.prepareUpdate(this.indexAlias(), curEntityItem.getESDocumentType(), curEntityItem.getId()).setDoc(insertData).setDocAsUpsert(true);
			bulkRequestBuilder.add(request);
		}
		final ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();
		// This blocks until the bulk completes. Per-item failures appear only in the returned
		// response.
		return listenableActionFuture.actionGet();
	}

}
