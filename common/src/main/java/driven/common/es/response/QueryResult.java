/*
 * Holds a query's documents keyed by id, together with optional meta, facets, aggregations and a
 * hit count, and offers flattened copies for output. The two shorter constructors leave meta,
 * facets, aggregations and the hit count null.
 */
package driven.common.es.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import driven.common.es.query.Query;
import driven.management.meta.MetaBase;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** The documents a query found, by id in the order found; callers work on the live map. */
public class QueryResult<Q extends Query, M extends MetaBase> {
    private M meta;
    private Q query;
    private Map<String, Object> facets;
    private Map<String, Object> aggregations;
    private Map<String, Map<String, Object>> result;
    /**
     * Boxed so that null can mean the count was never set; getTotalHits then falls back to the
     * size of the map.
     */
    private Long totalHits;

    public QueryResult() {
        // An insertion-ordered map keeps the documents in the order they are added.
        this(null, new LinkedHashMap<String, Map<String, Object>>());
    }

    public QueryResult(Q query, Map<String, Map<String, Object>> result) {
        this.query = query;
        this.result = result;
    }

    public QueryResult(M meta, Q query, Map<String, Object> facets, Map<String, Object> aggregations,
                       Map<String, Map<String, Object>> result, long totalHits) {
        this.meta = meta;
        this.query = query;
        this.facets = facets;
        this.aggregations = aggregations;
        this.result = result;
        this.totalHits = totalHits;
    }

    public M getMeta() {
        return meta;
    }

    public Q getQuery() {
        return query;
    }

    public void setQuery(Q query) {
        this.query = query;
    }

    public Map<String, Object> getFacets() {
        return facets;
    }

    public Map<String, Object> getAggregations() {
        return aggregations;
    }

    public Map<String, Map<String, Object>> getResult() {
        return result;
    }

    /** The hits ES counted, else the size of the result. */
    public long getTotalHits() {
        // A result of 10 documents built without a count reports 10, while one built with
        // totalHits 250 reports 250.
        return totalHits != null ? totalHits : result.size();
    }

    public Map<String, Object> get(String id) {
        return result.get(id);
    }

    public int size() {
        return result.size();
    }

    @JsonIgnore
    public boolean isNoResults() {
        return result.isEmpty();
    }

    @JsonIgnore
    public Set<String> getKeys() {
        // This is the live key set, so removing a key here also removes its document.
        return result.keySet();
    }

    @JsonIgnore
    public Map<String, Object> getSingleResultObject() {
        // Returns the first document in the map's iteration order, or null when the map is empty.
        return result.isEmpty() ? null : result.values().iterator().next();
    }

    @JsonIgnore
    public Map<String, Map<String, Object>> getResultOrderedFlat() {
        return getResultOrderedFlat(null, null);
    }

    /** A copy of the result without the pruned attributes, with each list made flat unless named in dontFlatten. */
    public Map<String, Map<String, Object>> getResultOrderedFlat(Set<String> prune, Set<String> dontFlatten) {
        Map<String, Map<String, Object>> flat = new LinkedHashMap<String, Map<String, Object>>();
        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            Map<String, Object> document = new LinkedHashMap<String, Object>();
            // Each document gets a fresh map, but its values, nested maps included, are shared
            // with the result.
            for (Map.Entry<String, Object> attribute : entry.getValue().entrySet()) {
                String name = attribute.getKey();
                Object value = attribute.getValue();
                // Pruned names are dropped before any flattening; a null set prunes nothing.
                if (prune != null && prune.contains(name)) {
                    continue;
                }
                // A one-element list becomes its element unchanged, so [5] gives the Integer 5.
                // Longer or empty lists become strings: [x, y] gives x,y and [] gives an empty
                // string.
                if (value instanceof List && (dontFlatten == null || !dontFlatten.contains(name))) {
                    value = ((List) value).size() == 1 ? ((List) value).get(0) : makeFlatResultString(value);
                }
                document.put(name, value);
            }
            flat.put(entry.getKey(), document);
        }
        return flat;
    }

    /** A value as one string: a list becomes its single element or its elements joined by commas. */
    public static String makeFlatResultString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            Collection values = (Collection) value;
            // Unlike the flattening above, this turns even a single element into a string.
            return values.size() == 1 ? String.valueOf(values.iterator().next()) : StringUtils.join(values, ',');
        }
        return value.toString();
    }
}
