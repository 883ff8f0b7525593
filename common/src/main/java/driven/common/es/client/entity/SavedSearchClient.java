/*
 * Reads and counts saved-search documents of the SavedSearch type in Elasticsearch, building on
 * EntityClient. Both list methods build a paged search on getAlias(), with optional sorting, and
 * pass it to the inherited load method, which turns the hits into SavedSearch objects.
 * getESRecordsCount runs a count request instead, so it returns a number without loading any
 * documents.
 */
package driven.common.es.client.entity;

import driven.management.entity.SavedSearch;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedSearchClient extends EntityClient<SavedSearch> {

    private static final Logger LOG = LoggerFactory.getLogger(SavedSearchClient.class);

    public SavedSearchClient(Client client) {
        super(client, "entity_4", "current_entity", SavedSearch.class.getSimpleName());
    }

    @Override
    public SavedSearch emptyObject() {
        return SavedSearch.EMPTY;
    }

    /**
     * Returns saved searches created by the user; with all, also public ones and those with the given ids
     *
     * @param userId user id
     * @return list of saved searches
     * @throws IOException if I/O error occured
     */
    public List<SavedSearch> list(String userId, String sortBy, boolean ascending, int from, int count, boolean all, Set<String> ids) throws IOException {
        QueryBuilder qb = QueryBuilders.termQuery("createdById", userId);

        // With all set, the owner term becomes one should clause of a bool query that has no must
        // clause. A saved search then matches if any clause holds: it was created by userId, it is
        // public, or its id is in ids.
        if (all) {
            BoolQueryBuilder bqb = QueryBuilders.boolQuery();

            // created by the user
            bqb.should(qb);

            // find public
            bqb.should(QueryBuilders.termQuery("publicAccess", true));

            // A null or empty ids set adds no id clause, so only the user's own and public
            // searches match.
            if (ids != null && !ids.isEmpty()) {
                bqb.should(QueryBuilders.idsQuery(getType()).ids(ids.toArray(new String[ids.size()])));
            }

            qb = bqb;
        }

        SearchRequestBuilder builder = getClient()
                .prepareSearch(getAlias())
                .setTypes(getType())
                .setQuery(qb)
                .setSize(count)
                .setFrom(from);

        // A null sortBy adds no sort, so ascending has no effect and the search engine's default
        // order applies.
        if (sortBy != null) {
            builder.addSort(sortBy, ascending ? SortOrder.ASC : SortOrder.DESC);
        }

        return super.load(builder);
    }

    /**
     * Get saved searches list size by specified ids list
     *
     * @param ids    saved search ids
     * @param userId user id
     * @return number of saved searches with specified ids
     */
    public long getESRecordsCount(Set<String> ids, String userId) {
        // Both clauses are must, so an id counts only if its search also belongs to userId. For
        // example, ids {a, b} where only a was created by the user gives 1.
        CountRequestBuilder builder = getClient()
                .prepareCount(getAlias())
                .setTypes(getType())
                .setQuery(QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("createdById", userId))
                        .must(QueryBuilders.idsQuery(getType()).ids(ids.toArray(new String[]{}))));

        CountResponse response = builder.execute().actionGet();

        return response.getCount();
    }

    /**
     * Gives the same result as the longer list with all false: only searches created by userId,
     * paged by from and count.
     */
    public List<SavedSearch> list(String userId, String sortBy, boolean ascending, int from, int count) throws IOException {
        SearchRequestBuilder builder = getClient().prepareSearch(getAlias())
                .setTypes(getType())
                .setQuery(QueryBuilders.termQuery("createdById", userId))
                .setSize(count)
                .setFrom(from);

        if (sortBy != null) {
            builder.addSort(sortBy, ascending ? SortOrder.ASC : SortOrder.DESC);
        }
        return super.load(builder);
    }
}
