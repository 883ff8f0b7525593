/*
 * Ties the cascading index to its Index base class through a versioned physical name ("cascading_"
 * plus the version), a fixed alias, a CascadingMapper and the config name.
 */
package driven.common.es.index.cascading;

import driven.common.es.index.Index;

import org.elasticsearch.client.Client;

public class CascadingIndex extends Index {
    public static final String ALIAS = "current_cascading";
    public static final String INDEX_VERSION = "4";
    public static final String INDEX = "cascading_" + INDEX_VERSION;

    public static final String CONFIG_NAME = "cascading";
    public static final String BINDING_NAME = "Binding";

    public CascadingIndex(Client client) {
        super(INDEX, ALIAS, client, new CascadingMapper());
    }

    /**
     * Uses the given name as both index and alias, so this instance addresses that one index
     * directly.
     */
    public CascadingIndex(String index, Client client) {
        super(index, index, client, new CascadingMapper());
    }

    @Override
    public String getConfigName() {
        return CONFIG_NAME;
    }

    @Override
    public String[] getAllPriorIndexNames() {
        // Names of earlier index generations; the current INDEX is not among them.
        return new String[] {"cascading", "cascading_1", "cascading_2", "cascading_3"};
    }

    @Override
    public boolean hasDataTransformationCompleteMessage() {
        return false;
    }
}
