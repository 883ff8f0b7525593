/*
 * Looks up, reports on and lists User documents on top of the generic entity client. Lookups by
 * name or email return the first hit, or User.EMPTY when nothing matches or the search fails. The
 * two weekly reports share one date histogram helper, which searches the alias rather than the
 * index. addedSince pages through all matching hits by rerunning one search at a growing offset.
 */
package driven.common.es.client.entity;

import driven.management.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserClient extends EntityClient<User> {
    private static final Logger LOG = LoggerFactory.getLogger(UserClient.class);

    public UserClient(Client client) {
        super(client, "entity_4", "current_entity", User.class.getSimpleName());
    }

    /**
     * The term query means the name must match the stored term exactly. Any exception is logged
     * and turned into the empty user rather than thrown.
     */
    public User named(String name) {
        try {
            SearchResponse search = getClient().prepareSearch(getIndex())
                    .setTypes(getType())
                    .setQuery(QueryBuilders.termQuery("name", name))
                    .execute().actionGet();

            long hits = search.getHits().getTotalHits();
            if (hits == 0) {
                return emptyObject();
            }
            if (hits > 1) {
                LOG.warn("more than one use with name {}", name);
            }
            return reader.readValue(search.getHits().getAt(0).sourceAsString());
        } catch (Exception e) {
            LOG.error("error getting user by name", e);
        }
        return emptyObject();
    }

    /**
     * A post filter replaces the query here, so hits are unscored. As with named, a failure yields
     * the empty user.
     */
    public User withEmail(String email) {
        try {
            SearchResponse search = getClient().prepareSearch(getIndex())
                    .setTypes(getType())
                    .setPostFilter(FilterBuilders.termFilter("email", email))
                    .setFrom(0)
                    .execute().actionGet();

            long hits = search.getHits().getTotalHits();
            if (hits == 0) {
                return emptyObject();
            }
            if (hits > 1) {
                LOG.warn("more than one user with email {}", email);
            }
            return reader.readValue(search.getHits().getAt(0).sourceAsString());
        } catch (Exception e) {
            LOG.error("error getting user by email", e);
        }
        return emptyObject();
    }

    @Override
    public User emptyObject() {
        return User.EMPTY;
    }

    public DateHistogram creationReport() {
        return dateHistogram("created", DateHistogram.Interval.WEEK);
    }

    public DateHistogram lastLoginReport() {
        return dateHistogram("lastLogin", DateHistogram.Interval.WEEK);
    }

    /**
     * Matches every document and buckets it by the given date field. The aggregation is named
     * after the field so that it can be fetched back under that same name.
     */
    public DateHistogram dateHistogram(String dateField, DateHistogram.Interval interval) {

        SearchResponse response = getClient().prepareSearch(getAlias())
                .setTypes(getType())
                .setQuery(QueryBuilders.matchAllQuery())
                .addAggregation(AggregationBuilders.dateHistogram(dateField).field(dateField).interval(interval))
                .execute().actionGet();

        return (DateHistogram)response.getAggregations().get(dateField);
    }

    /**
     * Collects users whose created date is from the given date onward. Unlike the lookups, search
     * and parsing failures reach the caller.
     */
    public List<User> addedSince(Date date) throws IOException {
        List<User> list = new ArrayList<User>();
        RangeFilterBuilder filterDateRange = FilterBuilders.rangeFilter("created").from(date);
        SearchRequestBuilder builder = getClient().prepareSearch(getIndex())
                                                  .setTypes(getType())
                                                  .setPostFilter(filterDateRange)
                                                  .setFrom(0);

        SearchResponse response = builder.execute().actionGet();
        long total = response.getHits().getTotalHits();
        int count = 0;
        // Stops when count reaches the total from the first response, or when a page comes back
        // empty. If each page holds 10 hits and the total is 25, searches run at from 0, 10 and
        // 20, and count ends at 10, 20 and 25.
        while (count < total && response.getHits().getHits().length > 0) {
            Iterator<SearchHit> iterator = response.getHits().iterator();
            while (iterator.hasNext()) {
                count++;
                String source = iterator.next().getSourceAsString();
                User user = reader.readValue(source);
                list.add(user);
            }
            // The next page starts at the number of hits already read, reusing the builder with
            // only its offset changed.
            if (count < total) {
                response = builder.setFrom(count)
                                  .execute().actionGet();
            }
        }
        return list;
    }

}
