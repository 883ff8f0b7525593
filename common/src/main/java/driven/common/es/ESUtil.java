/*
 * Flattens Elasticsearch aggregation results into nested maps keyed by aggregation name and bucket
 * key. parseAggregations is the entry point: it dispatches on each aggregation's concrete type to
 * a converter. The terms, missing and multi-bucket converters call back into it, or into each
 * other, for nested sub-aggregations. Leaf buckets become a count entry, and metric aggregations
 * become named values.
 */
package driven.common.es;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.bucket.InternalSingleBucketAggregation;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.InternalHistogram;
import org.elasticsearch.search.aggregations.bucket.missing.InternalMissing;
import org.elasticsearch.search.aggregations.bucket.terms.InternalTerms;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.max.InternalMax;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.stats.extended.InternalExtendedStats;

public class ESUtil
  {

  /**
   * Maps each bucket's numeric key to its document count. Being a HashMap, the result keeps no
   * bucket order.
   */
  public static Map<Number, Number> dateHistogramToMap( DateHistogram histogram )
    {
    Map<Number, Number> map = Maps.newHashMap();

    for( DateHistogram.Bucket bucket : histogram.getBuckets() )
      map.put( bucket.getKeyAsNumber(), bucket.getDocCount() );

    return map;
    }

  /**
   * Converts one {@code StringTerms} to Map<String, Number>, mapping each term to its document count.
   */
  public static Map<String, Number> stringTermToMap( StringTerms stringTerms )
    {
    // A HashMap, so the term order returned by Elasticsearch is lost.
    Map<String, Number> map = Maps.newHashMap();

    for( Terms.Bucket bucket : stringTerms.getBuckets() )
      {
      String key = bucket.getKey();
      long count = bucket.getDocCount();

      map.put( key, count );
      }

    return map;
    }

  public static Map<String, Object> maxToMap( Max aggrInternalMax )
    {
    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
    // The double is truncated toward zero, so 12.7 becomes 12. It is stored under the
    // aggregation's own name.
    resultMap.put( aggrInternalMax.getName(), Double.valueOf( aggrInternalMax.getValue() ).longValue() );

    return resultMap;
    }

  /**
   * Writes into the caller's map, replacing any count already held for the same term. Being a raw
   * Map, it accepts any contents.
   */
  public static void populateMap( StringTerms stringTerms, Map map )
    {
    for( Terms.Bucket bucket : stringTerms.getBuckets() )
      {
      String key = bucket.getKey();
      long count = bucket.getDocCount();

      map.put( key, count );
      }
    }


  /**
   * Converts one {@code InternalTerms} to Map<String, Map<String, ? extends Object>>
   */
  public static Map<String, Map<String, Object>> internalTermsToMap( InternalTerms aggrInternalTerms )
    {

    // LinkedHashMap keeps buckets in the order Elasticsearch returned them.
    LinkedHashMap<String, Map<String, Object>> aggResultMap = new LinkedHashMap<String, Map<String, Object>>();

    for( Terms.Bucket bucket : aggrInternalTerms.getBuckets() )
      {
      LinkedHashMap<String, Object> bucketMap = new LinkedHashMap<String, Object>();
      // Only a bucket's first sub-aggregation is read; any others are ignored.
      if( bucket.getAggregations() != null && bucket.getAggregations().asList().size() != 0 )
        {
        Map<String, Map<String, Object>> subMap = new HashMap<String, Map<String, Object>>();
        // A single-bucket sub-aggregation is stepped over, and only its StringTerms and Max
        // children are converted.
        if( bucket.getAggregations().asList().get( 0 ) instanceof InternalSingleBucketAggregation )
          {
          InternalSingleBucketAggregation subAgg = (InternalSingleBucketAggregation) bucket.getAggregations().asList().get( 0 );

          subMap = internalAggsToMap( subAgg.getAggregations() );
          }
        else if( bucket.getAggregations().asList().get( 0 ) instanceof InternalMax )
          {
          InternalMax subAgg = (InternalMax) bucket.getAggregations().asList().get( 0 );

          // A Max sub-aggregation named m with value 7.0 makes the bucket {m={m=7}}, because
          // maxToMap keys the value by name again.
          subMap.put( subAgg.getName(), maxToMap( subAgg ) );
          }
        else
          {
          // Any other first sub-aggregation must be a terms aggregation, or this cast throws
          // ClassCastException.
          InternalTerms subAgg = (InternalTerms) bucket.getAggregations().asList().get( 0 );
          subMap = internalTermsToMap( subAgg );
          }

        bucketMap.putAll( subMap );
        }
      else
        {
        // A leaf bucket, for example term RUNNING with 3 documents, becomes RUNNING -> {count=3}.
        bucketMap.put( "count", bucket.getDocCount() );
        }
      aggResultMap.put( bucket.getKey(), bucketMap );
      }

    return aggResultMap;
    }


  /**
   * Converts one {@code InternalMissing} to Map<String, Map<String, ? extends Object>>
   */
  public static Map<String, Map<String, Object>> internalMissingToMap( InternalMissing aggrInternalMissing )
    {

    LinkedHashMap<String, Map<String, Object>> aggResultMap = new LinkedHashMap<String, Map<String, Object>>();

    LinkedHashMap<String, Object> bucketMap = new LinkedHashMap<String, Object>();

    bucketMap.put( "count", aggrInternalMissing.getDocCount() );


    // The outer key is the missing aggregation's name, so the result has exactly one entry.
    aggResultMap.put( aggrInternalMissing.getName(), bucketMap );

    // Multi-bucket children are nested under their own names, beside the count of documents that
    // lack the field. Other child types are dropped.
    for( Aggregation entry : aggrInternalMissing.getAggregations().asList() )
      {
      if( entry instanceof MultiBucketsAggregation )
        {
        bucketMap.put( entry.getName(), multiBucketsAggregationsToMap( (MultiBucketsAggregation) entry ) );
        }
      }

    return aggResultMap;
    }

  /**
   * Converts {@code InternalAggregations} to Map<String, Map<String, ? extends Object>>
   */
  public static Map<String, Map<String, Object>> internalAggsToMap( InternalAggregations aggrInternalTerms )
    {

    Map<String, Map<String, Object>> aggResultMap = new LinkedHashMap<String, Map<String, Object>>();

    // Only StringTerms and Max entries are converted; other types are skipped. Each result is
    // copied into a new HashMap, which does not keep insertion order.
    for( Map.Entry<String, Aggregation> bucket : aggrInternalTerms.getAsMap().entrySet() )
      {
      if( bucket.getValue() != null && bucket.getValue() instanceof StringTerms )
        {
        Map<String, Object> res = new HashMap<String, Object>();
        res.putAll( stringTermToMap( (StringTerms) bucket.getValue() ) );
        aggResultMap.put( bucket.getKey(), res );
        }
      else if( bucket.getValue() != null && bucket.getValue() instanceof Max )
        {
        Map<String, Object> res = new HashMap<String, Object>();
        res.putAll( maxToMap( (Max) bucket.getValue() ) );
        aggResultMap.put( bucket.getKey(), res );
        }

      }
    return aggResultMap;
    }


  /**
   * Converts one {@code MultiBucketsAggregation} to Map<String, Map<String, ? extends Object>>
   */
  public static Map<String, Map<String, Object>> multiBucketsAggregationsToMap( MultiBucketsAggregation aggrInternalTerms )
    {

    LinkedHashMap<String, Map<String, Object>> resultMap = new LinkedHashMap<String, Map<String, Object>>();

    for( MultiBucketsAggregation.Bucket b : aggrInternalTerms.getBuckets() )
      {
      LinkedHashMap<String, Object> bucketMap = new LinkedHashMap<String, Object>();
      // Each bucket records its key under the aggregation's name, plus its count. For example,
      // histogram h with bucket key 5 and 2 documents yields 5 -> {h=5, count=2}.
      bucketMap.put( aggrInternalTerms.getName(), b.getKey() );
      bucketMap.put( "count", b.getDocCount() );

      resultMap.put( b.getKey(), bucketMap );

      // Parsed sub-aggregations are merged last, so a child named count, or named like the
      // aggregation, replaces that entry.
      if( b.getAggregations() != null && b.getAggregations().iterator().hasNext() )
        bucketMap.putAll( parseAggregations( b.getAggregations() ) );
      }

    return resultMap;
    }


  public static Map<String, Map<String, Map<String, Object>>> parseAggregations( Aggregations aggregations )
    {
    Map<String, Map<String, Map<String, Object>>> collectMap = Maps.newHashMap();
    // Null input yields an empty map.
    if( aggregations == null )
      {
      return collectMap;
      }
    // collectMap is a HashMap, so the result keys carry no order.
    for( Aggregation aggregation : aggregations.getAsMap().values() )
      {
      Map<String, Map<String, Object>> termsMap = Maps.newHashMap();

      // An aggregation matching none of these types still gets an entry under its name, holding an
      // empty map.
      if( aggregation instanceof InternalTerms )
        {
        termsMap.putAll( internalTermsToMap( (InternalTerms) aggregation ) );
        }
      else if( aggregation instanceof InternalHistogram )
        {
        termsMap.putAll( multiBucketsAggregationsToMap( (InternalHistogram) aggregation ) );
        }
      else if( aggregation instanceof InternalMissing )
        {
        termsMap.putAll( internalMissingToMap( (InternalMissing) aggregation ) );
        }
      else if( aggregation instanceof InternalExtendedStats )
        {
        termsMap.putAll( internalExtendedStatsToMap( (InternalExtendedStats) aggregation ) );
        }
      else if( aggregation instanceof InternalSingleBucketAggregation )
        {
        // single bucket aggregations are flattened into the enclosing result
        collectMap.putAll( parseAggregations( ( (InternalSingleBucketAggregation) aggregation ).getAggregations() ) );
        // Skips the put below, so the single-bucket aggregation's own name never appears. A child
        // sharing a name with a sibling either overwrites it or is overwritten, depending on
        // iteration order.
        continue;
        }

      collectMap.put( aggregation.getName(), termsMap );
      }

    return collectMap;
    }


  public static Map<String, Map<String, Object>> internalExtendedStatsToMap( InternalExtendedStats stats )
    {
    Map<String, Map<String, Object>> resultMap = new LinkedHashMap<String, Map<String, Object>>();

    LinkedHashMap<String, Object> statsMap = new LinkedHashMap<String, Object>();
    // Keys follow insertion order. mean comes from getAvg and total comes from getSum, so the
    // output names differ from the getter names.
    statsMap.put( "count", stats.getCount() );
    statsMap.put( "max", stats.getMax() );
    statsMap.put( "min", stats.getMin() );
    statsMap.put( "mean", stats.getAvg() );
    statsMap.put( "std_deviation", stats.getStdDeviation() );
    statsMap.put( "sum_of_squares", stats.getSumOfSquares() );
    statsMap.put( "variance", stats.getVariance() );
    statsMap.put( "total", stats.getSum() );

    resultMap.put( stats.getName(), statsMap );

    return resultMap;
    }
  }
