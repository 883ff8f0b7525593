/*
 * Collects single search requests in order and bundles them into one multi-search request on the
 * given client. Requests are added one at a time, then createSearch copies all of them into a new
 * multi-search builder.
 */
package driven.common.es.query;

import driven.common.es.client.ESClient;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.MultiSearchRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;

public class QuerySearch {

    /**
     * getSearches returns this list itself, so changes made through it affect later createSearch
     * calls.
     */
    private List<SearchRequestBuilder> searches = new ArrayList<SearchRequestBuilder>();

    public List<SearchRequestBuilder> getSearches() {
        return searches;
    }

    public void add(SearchRequestBuilder searchRequestBuilder) {
        searches.add(searchRequestBuilder);
    }

    /**
     * Each call builds a fresh multi-search from the current list and does not clear it.
     */
    public MultiSearchRequestBuilder createSearch(ESClient esClient) {
        MultiSearchRequestBuilder multiSearch = esClient.getClient().prepareMultiSearch();
        for (SearchRequestBuilder search : searches) {
            multiSearch.add(search);
        }
        return multiSearch;
    }
}
