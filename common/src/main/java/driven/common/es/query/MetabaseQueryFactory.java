/*
 * Builds Elasticsearch search requests against a client's index alias for one mapping type, using
 * query-then-fetch and a from/size result window. The Filter overload takes that window from the
 * filter's query. verify rejects scope parameters equal to the NULL instance.
 */
package driven.common.es.query;

import driven.common.es.client.ESClient;
import driven.common.es.query.scope.ScopeQueryParameters;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Utility class to create Metabase related queries.
 */
public class MetabaseQueryFactory {
    /**
     * Rejection relies on ScopeQueryParameters.equals reporting the given parameters equal to
     * NULL.
     */
    protected void verify(ScopeQueryParameters scopeQueryParameters) {
        if (ScopeQueryParameters.NULL.equals(scopeQueryParameters)) {
            throw new IllegalArgumentException("all values are null");
        }
    }

    /**
     * resultFrom and resultSize become the request's from and size; for example, 0 and RESULTS_MAX
     * ask for up to 1,000,000 hits in one request.
     */
    public SearchRequestBuilder makeSearchFor(ESClient queryClient, String type, QueryBuilder queryBuilder, int resultFrom, int resultSize) {
        return queryClient.getClient()
                .prepareSearch(queryClient.indexAlias())
                .setSearchType(SearchType.QUERY_THEN_FETCH)
                .setTypes(type)
                .setQuery(queryBuilder)
                .setFrom(resultFrom)
                .setSize(resultSize);
    }

    public SearchRequestBuilder makeSearchFor(ESClient queryClient, String type, QueryBuilder queryBuilder, Filter filterQuery) {
        // For example, a filter over a ConfigQuery yields the window 0 and RESULTS_MAX.
        return makeSearchFor(queryClient, type, queryBuilder, filterQuery.getQuery().getResultFrom(), filterQuery.getQuery().getResultSize());
    }
}
