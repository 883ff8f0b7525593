/*
 * Pages through an Elasticsearch scroll as an Enumeration of hit pages. It tracks how many hits it
 * has returned against the total reported by the first response. Callers loop on hasMoreElements,
 * and each nextElement call issues a blocking scroll request.
 */
package driven.common.es;

import java.util.Enumeration;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.SearchHits;

public class ScrollableSearchResults implements Enumeration<SearchHits>
  {
  private String scrollId;
  private final long totalResults;
  private long processedResults = 0;
  private boolean exhausted = false;
  private final Client client;
  /**
   * Keep-alive sent with every scroll request. A null constructor argument leaves it at 30
   * minutes.
   */
  private Long keepMinutes = 30L;

  /**
   * Hits carried in searchResponse itself are neither returned nor counted. The first nextElement
   * fetches the page after it.
   */
  public ScrollableSearchResults( SearchResponse searchResponse, Client client, Long keepMinutes )
    {
    this.scrollId = searchResponse.getScrollId();
    this.totalResults = searchResponse.getHits().getTotalHits();
    this.client = client;
    if( keepMinutes != null )
      this.keepMinutes = keepMinutes;
    }

  @Override
  public SearchHits nextElement()
    {
    SearchResponse searchResponse = client.prepareSearchScroll( scrollId )
      .setScroll( TimeValue.timeValueMinutes( keepMinutes ) )
      .execute().actionGet();
    // A response may carry a new scroll ID, and the next request must use the latest one.
    scrollId = searchResponse.getScrollId();
    processedResults += searchResponse.getHits().getHits().length;
    exhausted = searchResponse.getHits().getHits().length == 0;
    return searchResponse.getHits();
    }

  @Override
  public boolean hasMoreElements()
    {
    // Stops on an empty page or once the counted hits reach the total. For example, 250 total hits
    // in pages of 100 end after the third call.
    return !exhausted && getRemainingRecords() > 0;
    }

  public long getRemainingRecords()
    {
    return totalResults - processedResults;
    }

  public long getProcessedResults()
    {
    return processedResults;
    }

  public long getTotalResults()
    {
    return totalResults;
    }
  }
