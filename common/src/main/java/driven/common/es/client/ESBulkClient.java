/*
 * Contract for bulk-writing a list of objects and naming an index alias.
 */
package driven.common.es.client;

import java.util.List;

import org.elasticsearch.action.bulk.BulkResponse;

public interface ESBulkClient <T> {
    BulkResponse put(List<T> objects) throws Exception;
    String indexAlias();
}
