/*
 * Indexes a list of source maps in one blocking bulk request. Each map is stored under its own id,
 * and its type and index alias come from its type field.
 */
package driven.common.es.client.cascading;

import driven.common.es.client.ESBulkClient;
import driven.common.es.query.QueryUtils;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentFactory;

/** Writes whole scope documents, given as source maps, back by their id and type. */
public class ESCascadingXContentBulkClient extends ESCascadingClient implements ESBulkClient<Map<String, Object>> {

    public ESCascadingXContentBulkClient(Client client) {
        super(client);
    }

    @Override
    public BulkResponse put(List<Map<String, Object>> documents) throws Exception {
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

        for (Map<String, Object> document : documents) {
            String id = (String) document.get(InfoFields.ID);
            // The type string goes through ProcessType, and the constant's name becomes the
            // Elasticsearch type. Each document must therefore carry both an id field and a type
            // field.
            String esDocType = ProcessType.fromString((String) document.get(InfoFields.TYPE)).name();

            // An index request replaces any stored document with this whole map. Routing by id
            // keeps the document on its id's shard.
            bulkRequestBuilder.add(client.prepareIndex(QueryUtils.indexAlias(esDocType), esDocType, id)
                    .setRouting(id)
                    .setSource(XContentFactory.jsonBuilder().map(document)));
        }
        return bulkRequestBuilder.execute().actionGet();
    }

}
