/*
 * Supplies the cascading YAML mapping file to DrivenMapper, makes routing required by default and
 * reports the cascading config name as its designation.
 */
package driven.common.es.index.cascading;

import driven.common.es.mapping.DrivenMapper;

public class CascadingMapper extends DrivenMapper {
    public static final String MAPPINGS_FILE_CASCADING = "/driven/common/es/mapping/cascading-es-mappings.yml";

    public CascadingMapper() {
        super(MAPPINGS_FILE_CASCADING);
    }

    @Override
    public Boolean getDefaultRoutingRequired() {
        return Boolean.TRUE;
    }
    
    @Override
    public String getIndexDesignation() {
        return CascadingIndex.CONFIG_NAME;
    }
}
