/*
 * Turns a DirectoryQuery into an Elasticsearch search over tap documents. Each criterion set on
 * the query becomes one sub-query while the instance is being created. createSearch then combines
 * these, adds the optional parentID filter, limits returned source fields to the result terms, and
 * attaches facets registered through addFacet. Criteria are captured at construction, so later
 * changes to the query object are not seen.
 */
package driven.common.es;

import driven.common.datamodel.scope.StatusTime;
import driven.common.es.client.ESClient;
import driven.common.es.query.DirectoryQuery;
import driven.common.es.query.Filter;
import driven.common.es.query.MetabaseQueryFactory;
import driven.common.es.query.QuerySearch;
import driven.common.es.query.QueryUtils;
import driven.management.meta.CascadingFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.HasParentQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.facet.FacetBuilder;
import org.joda.time.Instant;

public class DirectoryFilter extends Filter<DirectoryQuery>
  {
  /**
   * Filled by addFacet and applied to every search that createSearch builds afterwards.
   */
  private List<FacetBuilder> facets = new ArrayList<FacetBuilder>();
  /**
   * Field initializers run after the superclass constructor returns and before the constructor
   * body. So buildFilters runs once per instance here, and it also sets parentIdsFilter as a side
   * effect.
   */
  final QueryBuilder[] queries = buildFilters();
  /**
   * Must stay without an initializer. An initializer here would run after queries is built and
   * reset the value that buildFilters just assigned.
   */
  FilterBuilder parentIdsFilter;

  public DirectoryFilter( DirectoryQuery query )
    {
    super( query );
    }

  public DirectoryFilter( DirectoryQuery query, String... resultTerms )
    {
    super( query, resultTerms );
    }

  /**
   * Adds one sub-query for each non-null criterion, so a query with no criteria yields an empty
   * array. Parent IDs are kept out of the array as a separate filter.
   */
  protected QueryBuilder[] buildFilters()
    {
    List<QueryBuilder> queryList = new ArrayList<QueryBuilder>();

    if( query.getParentIDs() != null )
      parentIdsFilter = QueryUtils.makeIDsFilter( "parentID", query.getParentIDs() );

    if( query.getOwner() != null )
      queryList.add( QueryUtils.makeStringQuery( CascadingFields.OWNER, query.getOwner() ) );

    if( query.getTags() != null )
      queryList.add( QueryUtils.makeTermsQuery( "tags", query.getTags() ) );

    if( query.getProtocol() != null )
      queryList.add( QueryBuilders.termQuery( "protocol", query.getProtocol() ) );

    if( query.getTapType() != null )
      queryList.add( QueryBuilders.termQuery( "tapType", query.getTapType() ) );

    if( query.getSchemeType() != null )
      queryList.add( QueryBuilders.termQuery( "schemeType", query.getSchemeType() ) );

    if( query.getKind() != null )
      queryList.add( QueryBuilders.termQuery( "kind", query.getKind() ) );

    if( query.getMinSize() != null )
      queryList.add( makeMinSizeQuery( query.getMinSize() ) );

    if( query.getUri() != null )
      queryList.add( makeURIQuery( query.getUri() ) );

    // Only the status decides whether this branch runs. enteredStatusFrom must then be non-null,
    // because its millis are read without a check.
    if( query.getEnteredStatus() != null )
      queryList.add( makeEnteredStatusQuery( query.getEnteredStatus(), query.getEnteredStatusFrom(), query.getEnteredStatusTo() ) );

    return queryList.toArray( new QueryBuilder[ queryList.size() ] );
    }

  @Override
  public QuerySearch createSearch( ESClient queryClient )
    {
    QuerySearch querySearch = new QuerySearch();

    QueryBuilder filter = QueryUtils.mustQuery( Collections.EMPTY_LIST, queries );

    // The parent-ID filter wraps the combined query, so a hit must satisfy both.
    if( parentIdsFilter != null )
      filter = QueryBuilders.filteredQuery( filter, parentIdsFilter );

    SearchRequestBuilder search = new MetabaseQueryFactory().makeSearchFor( queryClient, "tap", filter, this );

    // Only the result-term fields of each hit's source are returned; a null exclude list means
    // nothing is excluded.
    search.setFetchSource( resultTerms.toArray( new String[ 0 ] ), null );

    for( FacetBuilder facet : facets )
      search.addFacet( facet );

    querySearch.add( search );

    return querySearch;
    }

  @Override
  public void addFacet( String term, FacetBuilder facet )
    {
    // The facet and its term take effect on the next createSearch call.
    addResultTerms( term );
    facets.add( facet );
    }

  private QueryBuilder makeEnteredStatusQuery( StatusTime enteredStatus, Instant enteredStatusFrom, Instant enteredStatusTo )
    {
    if( enteredStatus == null )
      return null;

    // Builds a range on the status's stats field; for example, started ranges over the field named
    // by StatsFields.START_TIME, starting at the given instant. With no enteredStatusTo, the range
    // has no upper end.
    RangeQueryBuilder statsQuery = new RangeQueryBuilder( enteredStatus.field ).from( enteredStatusFrom.getMillis() );

    if( enteredStatusTo != null )
      statsQuery.to( enteredStatusTo.getMillis() );

    // the stats document is the parent of the info document, which is the parent of the tap
    QueryBuilder infoQuery = new HasParentQueryBuilder( "Stats", statsQuery );

    return new HasParentQueryBuilder( "Info", infoQuery );
    }

  private QueryBuilder makeURIQuery( String uri )
    {
    if( uri == null )
      return null;

    // A * makes this a pattern query. Any other URI must match the stored value exactly as a
    // single term.
    if( uri.contains( "*" ) )
      return QueryUtils.makeStringQuery( "uri", uri );
    else
      return QueryBuilders.termQuery( "uri", uri );
    }

  private QueryBuilder makeMinSizeQuery( Long minSize )
    {
    if( minSize == null )
      return null;

    RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery( "size" );
    // Matches sizes at or above minSize, with no upper bound. For example, 1024 keeps a size of
    // 1024 and drops 1023.
    return rangeQuery.from( minSize );
    }
  }
