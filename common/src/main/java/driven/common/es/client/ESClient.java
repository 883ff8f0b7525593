/*
 * A base for Elasticsearch clients bound to one index alias, holding the shared `Client` and the
 * alias that every search is sent to. Multi-searches go through `executeAction`, which blocks for
 * the result and turns any failed item or connection error into a project exception. The remaining
 * helpers reshape responses into insertion-ordered maps: hits keyed by document id or by a source
 * field, facets keyed by term, bucket or statistic name. `merge` combines two such hit maps.
 */
package driven.common.es.client;

import com.google.common.collect.Maps;

import driven.DrivenException;
import driven.common.HostNotFoundException;
import driven.common.es.query.Filter;
import driven.common.es.query.QuerySearch;
import driven.management.meta.CascadingFields;
import driven.management.meta.MetaBase;
import driven.management.meta.ScopeTerms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.search.MultiSearchRequestBuilder;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.facet.Facet;
import org.elasticsearch.search.facet.Facets;
import org.elasticsearch.search.facet.datehistogram.DateHistogramFacet;
import org.elasticsearch.search.facet.histogram.HistogramFacet;
import org.elasticsearch.search.facet.statistical.StatisticalFacet;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ESClient implements NetworkClient
{

  public static final int ID_LENGTH = 32;

  private static final Logger LOG = LoggerFactory.getLogger( ESClient.class );

  protected Client client;

  protected String indexAlias;

  public ESClient( String indexAlias, Client client )
    {
    this.indexAlias = indexAlias;
    this.client = client;
    }

  public SearchResponse executeQuery( QueryBuilder queryBuilder, String... fieldNames )
    {
    return executeQuery( queryBuilder, false, fieldNames );
    }

  /**
   * Blocks on `actionGet` and searches only the index alias. Calling with no field names passes an
   * empty array rather than null, so `addFields` still runs; it is skipped only when a caller
   * passes null explicitly.
   */
  public SearchResponse executeQuery( QueryBuilder queryBuilder, boolean explain, String... fieldNames )
    {
      SearchRequestBuilder searchRequestBuilder = client.prepareSearch( indexAlias() )
    .setQuery( queryBuilder )
    .setExplain( explain );

    if( fieldNames != null )
      searchRequestBuilder.addFields( fieldNames );

    ListenableActionFuture<SearchResponse> listenableActionFuture = searchRequestBuilder.execute();

    return listenableActionFuture.actionGet();
    }

  /**
   * Get-or-create a nested map under `fieldName`, so repeated calls with the same name return the
   * same child. For example, two calls with "a" on an empty node add one child and return it both
   * times. An existing value is cast to `Map` as is.
   */
  public static Map createPutMap( Map node, String fieldName )
    {
    if( node.containsKey( fieldName ) )
      return (Map) node.get( fieldName );

    LinkedHashMap childMap = Maps.newLinkedHashMap();

    node.put( fieldName, childMap );

    return childMap;
    }

  /**
   * Builds the multi-search from `search.createSearch(this)`, waits for it, then checks every
   * item. The first failed item is logged with its message and becomes a `DrivenException`, so
   * callers never receive a partially failed response.
   */
  public MultiSearchResponse executeAction( QuerySearch search )
    {
      long time = System.currentTimeMillis();
      try
      {
      // The guard avoids serializing every search to JSON when debug logging is off.
      if( LOG.isDebugEnabled() )
      LOG.debug( client.getClass().getName() + " query: {}", toFlatString( search ) );

      MultiSearchRequestBuilder multiSearchRequestBuilder = search.createSearch( this );

      ListenableActionFuture<MultiSearchResponse> listenableActionFuture = multiSearchRequestBuilder.execute();

      MultiSearchResponse multiResponse = listenableActionFuture.actionGet();

      // Items are checked in response order, and only the first failure's message is logged.
      for( MultiSearchResponse.Item item : multiResponse.getResponses() )
        {
        if( !item.isFailure() )
          continue;

        LOG.error( "partial failure executing es query: " + item.getFailureMessage() );
        throw new DrivenException( "partial failure executing es query - details written to server logs" );
        }

      return multiResponse;
      }
    catch( NoNodeAvailableException exception )
      {
      throw new HostNotFoundException( "unable to connect to host: " + client.toString(), exception );
      }
    catch( ElasticsearchException exception )
      {
      throw new DrivenException( "failed executing query", exception );
      }
    finally
      {
      // Runs on success and on every exception, so the duration covers failed requests too.
      if( LOG.isDebugEnabled() )
        LOG.debug( "request duration: {}", Long.valueOf( System.currentTimeMillis() - time ) );
      }
    }

  /**
   * Collects the ids of all hits across items into a set, so an id found by several searches
   * appears once. At the first item with no response it logs and returns only the ids gathered so
   * far; later items are not read.
   */
  public static Set<String> getIDsFromResponse( MultiSearchResponse items )
    {
    Set<String> ids = new HashSet<String>(  );

    for( MultiSearchResponse.Item item : items )
      {
      SearchResponse searchResponse = item.getResponse();
      if( searchResponse == null )
        {
        LOG.error( "failed search response looking for {}", items );
        return ids;
        }

      SearchHits hits = item.getResponse().getHits();

      for( SearchHit hit : hits )
        ids.add( hit.getId() );
      }

    return ids;
    }

  public String indexAlias()
    {
    return indexAlias;
    }

  public void flushIndex( boolean refresh )
    {
    getClient().admin().indices().prepareFlush( indexAlias() ).execute().actionGet();
    }

  /**
   * Writes the source of each search in turn into one JSON builder, so the result is the searches'
   * JSON back to back. The builder is closed in `finally` whether or not writing failed.
   */
  private static String toFlatString( QuerySearch search )
    {
    XContentBuilder builder = null;
    try
      {
      builder = XContentFactory.contentBuilder( XContentType.JSON );

      for( SearchRequestBuilder searchBuilder : search.getSearches() )
        searchBuilder.internalBuilder().toXContent( builder, ToXContent.EMPTY_PARAMS );

      return builder.string();
      }
    catch( IOException exception )
      {
      throw new DrivenException( "count not print query", exception );
      }
    finally
      {
      if( builder != null )
        builder.close();
      }
    }

  /**
   * All items feed one map. A later hit with a key already present replaces the value but keeps
   * the key's first position, because `LinkedHashMap` keeps insertion order on overwrite.
   */
  protected LinkedHashMap<String, Map<String, Object>> makeOrderedMapObjectWith( MultiSearchResponse hits, String keyField, String... valueFields )
    {
    LinkedHashMap resultMap = Maps.newLinkedHashMap();

    for( MultiSearchResponse.Item item : hits )
      {
      makeOrderedMapForItem( resultMap, item, keyField, valueFields );
      }
    return resultMap;
    }

  /**
   * A null `resultMap` starts a new map. An item without a response adds nothing and returns the
   * map unchanged.
   */
  protected LinkedHashMap makeOrderedMapForItem( LinkedHashMap resultMap, MultiSearchResponse.Item item, String keyField, String... valueFields )
    {
    resultMap = resultMap != null ? resultMap : Maps.newLinkedHashMap();

    if( item.getResponse() == null )
      return resultMap;

    for( SearchHit hit : item.getResponse().getHits() )
      {
      Map<String, Object> sources = hit.getSource();

      // When `keyField` is the ID field, the key comes from the hit id and the source may be null.
      // Otherwise hits whose source lacks the key field are skipped.
      if( !CascadingFields.ID.equals( keyField ) && ( sources == null || !sources.containsKey( keyField ) ) )
        continue;

      LinkedHashMap newSourceMap = Maps.newLinkedHashMap();
      // Every requested value field gets an entry, holding whatever `getSourceAttribute` returns
      // for it, so the value maps all have the same keys in the order of `valueFields`.
      for( String resultField : valueFields )
        newSourceMap.put( resultField, MetaBase.getSourceAttribute( resultField, sources ) );

      resultMap.put( CascadingFields.ID.equals( keyField ) ? hit.getId() : sources.get( keyField ), newSourceMap );
      }

    return resultMap;
    }

  /**
   * Maps each hit id to its version in hit order; a repeated id keeps its first position and takes
   * the last version seen.
   */
  protected Map<String, Long> makeIDVersionMap( MultiSearchResponse hits )
    {
    LinkedHashMap<String, Long> map = Maps.newLinkedHashMap();

    for( MultiSearchResponse.Item item : hits )
      {
      for( SearchHit hit : item.getResponse().getHits() )
        {
        map.put( hit.getId(), hit.getVersion() );
        }
      }

    return map;
    }

  protected String toStringSafe( Object value )
    {
    if( value == null )
      return null;

    return value.toString();
    }

  public Client getClient()
    {
    return client;
    }

  /**
   * Each `Facets` in the list may supply a "facet" and a "stats" result. A later non-empty result
   * replaces the earlier one whole, with no merging. For example, {a} then {b} leaves {b}, and {a}
   * then {} leaves {a}.
   */
  protected Map makeMapObjectWith( List<Facets> facetList, String fieldName )
    {
    Map root = Maps.newLinkedHashMap();

    for( Facets facets : facetList )
      {
      putFacet( root, facets, "facet", fieldName );
      putFacet( root, facets, "stats", fieldName );
      }

    return root;
    }

  /**
   * A `Facets` without `facetName` changes nothing. An empty result is stored only when that name
   * has no result yet.
   */
  private void putFacet( Map root, Facets facets, String facetName, String fieldName )
    {
    if( facets.facet( facetName ) == null )
      return;

    Map value = makeMapObjectWith( facets, facetName, fieldName );

    // keep an existing result instead of overwriting it with an empty one
    if( root.containsKey( facetName ) && value.isEmpty() )
      return;

    root.put( facetName, value );
    }

  /**
   * The output shape depends on the facet type. Terms and histogram facets give one node per term
   * or bucket, holding `fieldName` and `count`. Date histograms key by epoch millis as a string,
   * for example "1000". Statistical facets give a flat map of statistics. Any other type yields an
   * empty map.
   */
  protected Map makeMapObjectWith( Facets facets, String facetName, String fieldName )
    {
    Map root = Maps.newLinkedHashMap();
    Facet facet = facets.facet( facetName );

    if( facet instanceof TermsFacet )
      {
      for( TermsFacet.Entry entry : ( (TermsFacet) facet ).getEntries() )
        {
        // `createPutMap` reuses the node if a term key repeats, so the later entry's values
        // overwrite the earlier ones.
        Map node = createPutMap( root, entry.getTerm().string() );
        node.put( fieldName, entry.getTerm().string() );
        node.put( "count", entry.getCount() );
        }
      }
    else if( facet instanceof DateHistogramFacet )
      {
      for( DateHistogramFacet.Entry entry : ( (DateHistogramFacet) facet ).getEntries() )
        {
        String time = Long.toString( entry.getTime() );
        Map node = createPutMap( root, time );
        node.put( fieldName, time );
        node.put( "count", entry.getCount() );
        }
      }
    else if( facet instanceof HistogramFacet )
      {
      for( HistogramFacet.Entry entry : ( (HistogramFacet) facet ).getEntries() )
        {
        String time = Long.toString( entry.getKey() );
        Map node = createPutMap( root, time );
        node.put( fieldName, time );
        node.put( "count", entry.getCount() );
        }
      }
    else if( facet instanceof StatisticalFacet )
      {
      StatisticalFacet statisticalFacet = (StatisticalFacet) facet;
      root.put( "count", statisticalFacet.getCount() );
      root.put( "max", statisticalFacet.getMax() );
      root.put( "min", statisticalFacet.getMin() );
      root.put( "mean", statisticalFacet.getMean() );
      root.put( "std_deviation", statisticalFacet.getStdDeviation() );
      root.put( "sum_of_squares", statisticalFacet.getSumOfSquares() );
      root.put( "variance", statisticalFacet.getVariance() );
      root.put( "total", statisticalFacet.getTotal() );
      }

    return root;
    }

  /**
   * Mutates and returns `result`. Ids found only in `more` are added with `more`'s own map object.
   * For ids in both, non-null values from `more` overwrite, except keys in `COMMON_TERMS`, which
   * are only filled when missing. Example: result {k:1}, more {k:2}: k stays 1 if k is a common
   * term, else becomes 2. Null values never copy.
   */
  protected Map<String, Map<String, Object>> merge( LinkedHashMap<String, Map<String, Object>> result, Map<String, Map<String, Object>> more )
    {
    for( String id : more.keySet() )
      {
      Map<String, Object> moreMap = more.get( id );
      if( result.containsKey( id ) )
        {
        for( Map.Entry<String,Object> entry : moreMap.entrySet() )
          {
          if( entry.getValue() != null && ( !ScopeTerms.COMMON_TERMS.contains( entry.getKey() ) || !result.get( id ).containsKey( entry.getKey() ) ) )
            result.get( id ).put( entry.getKey(), entry.getValue() );
          }
        }
      else
        {
        result.put( id, moreMap );
        }
      }
    return result;
    }

  /**
   * Runs the filter's searches through `executeAction`, so failed items throw before any facet is
   * read. It then gathers each response's facets and folds them into "facet" and "stats" entries
   * keyed by `termName`.
   */
  protected Map<String, Map<String, Object>> getFacetsInternal( Filter filter, String termName )
    {
    List<Facets> facets = new ArrayList<Facets>();

      MultiSearchResponse items = executeAction( filter.createSearch( this ) );

    for( MultiSearchResponse.Item item : items )
      {
      SearchResponse response = item.getResponse();

      if( response == null )
        continue;

      Facets responseFacet = response.getFacets();

      if( responseFacet != null )
      facets.add( responseFacet );
      }

    return makeMapObjectWith( facets, termName );
    }

  /**
   * Closes the underlying client and is a no-op when none is set.
   */
  public void close()
    {
    if( client != null )
      client.close();
    }

  @Override
  public String toString()
    {
    // Transport addresses can only be listed for a `TransportClient`; any other client shows as
    // "unknown" in the "[ addresses, alias ]" text.
    String addresses = client instanceof TransportClient ? ( (TransportClient) client ).transportAddresses().toString() : "unknown";

    return String.format( "[ %s, %s ]", addresses, indexAlias );
    }
  }
