/*
 * A query with no result fields whose window is set by the caller or defaults to offset 0 and
 * RESULTS_MAX results.
 */
package driven.common.es.query;

public class CLIHandlerQuery extends Query {
    public CLIHandlerQuery(int resultFrom, int resultSize) {
        super(resultFrom, resultSize);
    }

    public CLIHandlerQuery() {
        this(0, RESULTS_MAX);
    }

    @Override public String[] getResultFields() { return new String[0]; }
}
