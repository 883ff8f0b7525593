/*
 * Binds the generic metabase query builder to flow scope metadata and the flow process type, with
 * or without a wrapped base query.
 */
package driven.common.es.query.metabase;

import driven.management.meta.ProcessType;
import driven.management.scope.FlowMeta;

import org.elasticsearch.index.query.QueryBuilder;

public class FlowQueryBuilder extends MetaBaseQueryBuilder<FlowMeta> {
    public FlowQueryBuilder() {
        super(new FlowMeta(), ProcessType.flow);
    }


    public FlowQueryBuilder(QueryBuilder queryBuilder) {
        super(new FlowMeta(), ProcessType.flow,queryBuilder);
    }
}
