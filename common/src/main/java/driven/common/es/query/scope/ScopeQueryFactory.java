/*
 * Turns ScopeQueryParameters into Elasticsearch filtered queries. Base queries and the text search
 * form the query part, and the criteria filters are combined with must into the filter part.
 * makeQueries also builds separate queries for other process types from explicit per-type
 * parameters or level queries and filters.
 */
package driven.common.es.query.scope;

import com.google.common.collect.Lists;

import driven.DrivenException;
import driven.common.es.client.ESClient;
import driven.common.es.query.MetabaseQueryFactory;
import driven.common.es.query.QuerySearch;
import driven.common.es.query.QueryUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class ScopeQueryFactory extends MetabaseQueryFactory {

    /*
     * builds one query per process type that has explicit or level parameters, plus the query for the requested type
    */
    public static Map<ProcessType, QueryBuilder> makeQueries(ScopeQueryParameters query){
        // Example: asking for flows with level filters for step yields a step query built only
        // from those filters plus the flow query, while explicit parameters for flow itself would
        // throw.
        Map<ProcessType, QueryBuilder> result = new HashMap<>();

        Map<ProcessType, MultivaluedMap<String, String>> typeParams = query.getProcessTypeParametersMap();

        for(ProcessType type : ProcessType.values()){
            ScopeQueryParameters typeQueryParams = null;
            // Explicit per-type parameters win; otherwise an empty parameter set is made only for
            // a type other than the requested one that has level queries or filters.
            if(typeParams.get(type) != null){
                typeQueryParams = new ScopeQueryParameters(typeParams.get(type));
            } else if(!type.equals(query.getType()) && (!query.getLevelQueries(type.name()).isEmpty() || !query.getLevelFilters(type.name()).isEmpty())){
                typeQueryParams = new ScopeQueryParameters();
            }

            if(typeQueryParams != null){
                // Level queries and filters are added as base clauses on top of any explicit
                // parameters for that type.
                typeQueryParams.addBaseQueries(query.getLevelQueries(type.name()));
                typeQueryParams.addBaseFilters(query.getLevelFilters(type.name()));
                result.put(type, makeQuery(typeQueryParams));
            }
        }

        // Only explicit parameters can put the requested type in the map at this point, since the
        // level branch excludes that type.
        if(result.containsKey(query.getType())){
            throw new DrivenException("invalid query parameters - mixing default and explicit scope parameters");
        }

        // The requested type always gets a query built from the full parameter set.
        result.put(query.getType(), makeQuery(query));
        return result;
    }

    public static QueryBuilder makeQueryBuilderPart(ScopeQueryParameters query) {
        // Combines the base queries and a query string made from the text search into one must
        // query.
        return QueryUtils.mustQuery(query.getBaseQueries(),QueryUtils.makeQueryStringQuery(query.getTextSearch()));
    }

    public static FilterBuilder makeFilterBuilderPart(ScopeQueryParameters query) {
        // Adds the not-null status filter to the filters derived from the criteria.
        return QueryUtils.mustFilter(query.getBaseFilters(),
                QueryUtils.makeProcessKindFilter(query.getKind()),
                QueryUtils.makeDurationRangeFilter(query.getDurationInterval()),
                QueryUtils.makeStringFilter(InfoFields.NAME,query.getName()),
                QueryUtils.makeStatusFilter(query.getStatus()),
                QueryUtils.makeStatusDateFilter(query.getStatusInterval()),
                QueryUtils.makeTermsFilter(InfoFields.TAGS, query.getTags()),
                QueryUtils.makeStringFilter(CascadingFields.OWNER,query.getOwner()),
                QueryUtils.makeParentIDsFilter(query.getScopeParentIDs()),
                QueryUtils.makeChildEntityIDsFilter(query.getEntityIDs()),
                QueryUtils.makeIDsFilter(InfoFields.ID,query.getIDs()),
                QueryUtils.makeNotNullStatusFilter()
        );
    }

    public static QueryBuilder makeQuery(ScopeQueryParameters query){
        return makeQuery(makeQueryBuilderPart(query),makeFilterBuilderPart(query));
    }

    public static QueryBuilder makeQuery(QueryBuilder queryBuilderPart,FilterBuilder filterBuilderPart) {
        return QueryBuilders.filteredQuery(queryBuilderPart,filterBuilderPart);
    }

    public ScopeQueryParameters getQuery(ProcessType type){
        return new ScopeQueryParameters(type);
    }

    /**
     * Wraps the single id in a one-element list for the id-based parameter constructor.
     */
    public static ScopeQueryParameters getQuery(ProcessType type, String id) {
        return new ScopeQueryParameters(type, Lists.newArrayList(id));
    }

    public QuerySearch createSearch(ESClient queryClient, ScopeFilter scopeFilter) {
        return null;
    }
}
