/*
 * Binds the generic metabase query builder to step scope metadata and the step process type, with
 * or without a wrapped base query.
 */
package driven.common.es.query.metabase;

import driven.management.meta.ProcessType;
import driven.management.scope.StepMeta;

import org.elasticsearch.index.query.QueryBuilder;

public class StepQueryBuilder  extends MetaBaseQueryBuilder<StepMeta> {
    public StepQueryBuilder(){
        super(new StepMeta(),ProcessType.step);
    }

    public StepQueryBuilder(QueryBuilder queryBuilder) {
        super(new StepMeta(), ProcessType.step,queryBuilder);
    }
}
