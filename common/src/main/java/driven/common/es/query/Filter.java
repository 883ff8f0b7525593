/*
 * Base for building searches from a query. It keeps the query and a mutable set of result terms,
 * seeded from the query's result fields or from the terms given. Subclasses turn this state into a
 * QuerySearch and decide how facets are attached. addTermFacet builds a term facet through
 * QueryUtils and hands it to that hook.
 */
package driven.common.es.query;

import com.google.common.collect.Sets;

import driven.common.es.client.ESClient;

import java.util.Set;

import org.elasticsearch.search.facet.FacetBuilder;

public abstract class Filter<Q extends Query> {
    protected final Set<String> resultTerms;
    protected final Q query;

    protected Filter(Q query) {
        this.query = query;
        // Copying into a hash set drops duplicate field names and lets addResultTerms grow the set
        // without touching the query's array.
        this.resultTerms = Sets.newHashSet(query.getResultFields());
    }

    protected Filter(Q query, String... resultTerms) {
        this.query = query;
        this.resultTerms = Sets.newHashSet(resultTerms);
    }

    /**
     * Returns this so calls can be chained.
     */
    public Filter<Q> addResultTerms(String... resultTerms) {
        this.resultTerms.addAll(Sets.newHashSet(resultTerms));
        return this;
    }

    public void addTermFacet(String name, String term, boolean allTerms) {
        // The term, not the name, is passed as addFacet's name argument; the name goes only into
        // the facet built by makeFacet.
        addFacet(term, QueryUtils.makeFacet(name, term, allTerms));
    }

    /**
     * Create a query search that includes all requests.
     */
    public abstract QuerySearch createSearch(ESClient queryClient);

    public abstract void addFacet(String name, FacetBuilder builder);

    public Q getQuery() {
        return query;
    }
}
