/*
 * A query with no result fields whose window must be given by the caller; it has no NULL instance.
 */
package driven.common.es.query;

public class ServerReplayQuery extends Query {

    public ServerReplayQuery(int resultFrom, int resultSize) {
        super(resultFrom, resultSize);
    }

    @Override public String[] getResultFields() { return new String[0]; }
}
