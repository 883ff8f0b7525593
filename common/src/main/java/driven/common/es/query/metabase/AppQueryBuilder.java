/*
 * Binds the generic metabase query builder to app scope metadata and the app process type, with or
 * without a wrapped base query.
 */
package driven.common.es.query.metabase;

import driven.management.meta.ProcessType;
import driven.management.scope.AppMeta;

import org.elasticsearch.index.query.QueryBuilder;

public class AppQueryBuilder extends MetaBaseQueryBuilder<AppMeta> {
    public AppQueryBuilder() {
        super(new AppMeta(),ProcessType.app);
    }

    public AppQueryBuilder(QueryBuilder queryBuilder) {
        super(new AppMeta(), ProcessType.app,queryBuilder);
    }
}
