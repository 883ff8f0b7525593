/*
 * Wraps a non-null query and can look up its class's static NULL instance by reflection.
 */
package driven.common.es.query;

public class Request<Q extends Query> {
    protected final Q query;

    public Request(Q query) {
        if (query == null) {
            throw new IllegalArgumentException("query may not be null");
        }
        this.query = query;
    }

    public Q getQuery() {
        return query;
    }

    protected Q getNull() {
        try {
            // getDeclaredField finds only fields declared on the runtime class itself. A class
            // without its own NULL, such as CLIHandlerQuery or ServerReplayQuery, ends in the
            // RuntimeException.
            return (Q)query.getClass().getDeclaredField("NULL").get(null);
        } catch (Exception exception) {
            throw new RuntimeException("unable to get NULL instance for: " + query.getClass().getName());
        }
    }
}
