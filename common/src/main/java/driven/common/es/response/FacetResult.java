package driven.common.es.response;

import driven.common.es.query.scope.ScopeQueryParameters;
import driven.management.meta.MetaBase;

import java.util.LinkedHashMap;
import java.util.Map;

/** Facet and statistics buckets of a scope query, with the same figures per kind as partial results. */
public class FacetResult extends QueryResult<ScopeQueryParameters, MetaBase> {
    /**
     * Keyed by kind in insertion order; adding the same kind again replaces the earlier partial
     * result.
     */
    private final Map<String, FacetResult> partialResults = new LinkedHashMap<String, FacetResult>();

    public FacetResult(ScopeQueryParameters query, Map<String, Map<String, Object>> result) {
        super(query, result);
    }

    public void addPartialResult(String kind, FacetResult partial) {
        partialResults.put(kind, partial);
    }

    /**
     * Returns the live map, so callers' changes show up here.
     */
    public Map<String, FacetResult> getPartialResults() {
        return partialResults;
    }
}
