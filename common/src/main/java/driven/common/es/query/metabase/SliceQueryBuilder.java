/*
 * Binds the generic metabase query builder to slice scope metadata and the slice process type,
 * with or without a wrapped base query.
 */
package driven.common.es.query.metabase;

import driven.management.meta.ProcessType;
import driven.management.scope.SliceMeta;

import org.elasticsearch.index.query.QueryBuilder;

public class SliceQueryBuilder extends MetaBaseQueryBuilder<SliceMeta> {


    public SliceQueryBuilder() {
        super(new SliceMeta(),ProcessType.slice);
    }

    public SliceQueryBuilder(QueryBuilder queryBuilder) {
        super(new SliceMeta(), ProcessType.slice,queryBuilder);
    }
}
