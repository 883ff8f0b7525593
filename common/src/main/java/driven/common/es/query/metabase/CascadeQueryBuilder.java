/*
 * Binds the generic metabase query builder to cascade scope metadata and the cascade process type,
 * optionally around a wrapped base query.
 */
package driven.common.es.query.metabase;

import driven.management.meta.ProcessType;
import driven.management.scope.CascadeMeta;

import org.elasticsearch.index.query.QueryBuilder;

public class CascadeQueryBuilder extends MetaBaseQueryBuilder<CascadeMeta> {


    public CascadeQueryBuilder() {
        super(new CascadeMeta(),ProcessType.cascade);
    }

    public CascadeQueryBuilder(QueryBuilder queryBuilder) {
        super(new CascadeMeta(), ProcessType.cascade,queryBuilder);
    }
}
