/*
 * Base for query objects. It holds the result window as a start offset and a size, set through the
 * constructors, and requires each subclass to name the result fields to return. Equality and hash
 * code depend only on the window, so two queries of different classes with the same window are
 * equal here unless a subclass overrides them.
 */
package driven.common.es.query;

import javax.ws.rs.core.MultivaluedMap;

public abstract class Query {

    /**
     * Default result size, used by the no-arg constructor and by most subclasses.
     */
    public static final int RESULTS_MAX = 1_000_000;

    public Query() {
        resultFrom = 0;
        resultSize = RESULTS_MAX;
    }

    public Query(int resultFrom, int resultSize) {
        this.resultFrom = resultFrom;
        this.resultSize = resultSize;
    }

    public abstract String[] getResultFields();

    public static final String[] EMPTY_FIELDS = new String[0];
    final int resultSize;
    final int resultFrom;

    public int getResultSize() {
        return resultSize;
    }

    public int getResultFrom() {
        return resultFrom;
    }

    /**
     * A missing name yields the default, and a present but non-numeric first value makes
     * Integer.valueOf throw NumberFormatException. For example, params {size: ["50", "7"]} with
     * name "size" gives 50.
     */
    protected static int optionalIntFromMap(String name, MultivaluedMap<String, String> params, int defaultVal) {
        if (!params.containsKey(name)) {
            return defaultVal;
        }
        return Integer.valueOf(params.getFirst(name));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Query)) return false;
        Query query = (Query) object;
        if (resultSize != query.resultSize || resultFrom != query.resultFrom) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes by sum, so windows (0,10) and (10,0) share hash 10; equals still tells them
        // apart.
        return resultFrom + resultSize;
    }
}
