/*
 * Turns a GraphQuery's ID list into an Elasticsearch search. Each constructor computes an IDs
 * filter on CascadingFields.ID once. createSearch wraps that filter in a match-all filtered query
 * and passes it, with "Info", to MetabaseQueryFactory. The resulting request, the only one in the
 * returned QuerySearch, asks for the ID field plus each entry of the inherited resultTerms.
 */
package driven.common.datamodel.graph;

import driven.common.es.client.ESClient;
import driven.common.es.query.Filter;
import driven.common.es.query.GraphQuery;
import driven.common.es.query.MetabaseQueryFactory;
import driven.common.es.query.QuerySearch;
import driven.common.es.query.QueryUtils;
import driven.management.meta.CascadingFields;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.facet.FacetBuilder;

public class GraphFilter extends Filter<GraphQuery>
  {
  /**
   * Built by build during construction and reused by every createSearch call, so each search sees
   * the IDs the query held at construction.
   */
  private FilterBuilder idsFilter;

  public GraphFilter( GraphQuery query )
    {
    super( query );

    build();
    }

  protected GraphFilter( GraphQuery query, String... resultFields )
    {
    super( query, resultFields );

    build();
    }

  private void build()
    {
    idsFilter = QueryUtils.makeIDsFilter( CascadingFields.ID, query.getIDs() );
    }

  @Override
  public QuerySearch createSearch( ESClient queryClient )
    {
    QuerySearch search = new QuerySearch();

    SearchRequestBuilder builder = new MetabaseQueryFactory().makeSearchFor( queryClient, "Info", QueryBuilders.filteredQuery( QueryBuilders.matchAllQuery(), idsFilter ), this );

    // The ID field is requested on every search, even when resultTerms is empty.
    builder.addField( CascadingFields.ID );

    for( String resultField : resultTerms )
      builder.addField( resultField );

    search.add( builder );

    return search;
    }

  @Override
  public void addFacet( String term, FacetBuilder builder )
    {

    }
  }
