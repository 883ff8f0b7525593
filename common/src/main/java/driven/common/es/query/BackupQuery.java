/*
 * A query with no result fields over offsets 0 to RESULTS_MAX, with a shared NULL instance for
 * Request.getNull.
 */
package driven.common.es.query;

public class BackupQuery extends Query {
    public static final BackupQuery NULL = new BackupQuery();

    public BackupQuery() {
        super(0, RESULTS_MAX);
    }

    @Override
    public String[] getResultFields() { return new String[0]; }
}
