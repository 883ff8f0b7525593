/*
 * A query over the full result window that carries a set of configuration IDs. The no-arg form,
 * used for NULL, holds an immutable empty set. Result fields are always the empty array.
 */
package driven.common.es.query;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.elasticsearch.common.collect.Sets;

public class ConfigQuery extends Query {
    public static final ConfigQuery NULL = new ConfigQuery();
    private String[] resultFields = new String[0];
    private final Set<String> ids;

    public ConfigQuery() {
        super(0, RESULTS_MAX);
        ids = Collections.emptySet();
    }


    public ConfigQuery(Collection<String> ids) {
        super(0, RESULTS_MAX);
        // The IDs are copied into a hash set, so duplicate IDs collapse into one entry.
        this.ids = Sets.newHashSet(ids);
    }
    public ConfigQuery(String... ids) {
        super(0, RESULTS_MAX);
        this.ids = Sets.newHashSet(ids);
    }

    @Override public String[] getResultFields() { return resultFields; }


    public Collection<String> getIDs() { return ids; }
}
