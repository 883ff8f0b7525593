/*
 * A query with no result fields over offsets 0 to RESULTS_MAX, with a shared NULL instance.
 */
package driven.common.es.query;

public class AdminQuery extends Query {
    public AdminQuery() {
        super(0, RESULTS_MAX);
    }
    public static final AdminQuery NULL = new AdminQuery();

    @Override public String[] getResultFields() { return new String[0]; }

}
