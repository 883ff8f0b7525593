/*
 * Exercises ESConfigClient on the shared node: storing, looking up by name, resolving a child over
 * its parent, counting tags, and paging through a user's configurations while they are deleted.
 * The paging test wraps the node client with beforeSecondSearch, which EntityClientTest also uses.
 * The delete therefore runs exactly between the first and the second page of search results.
 */
package driven.common.es.client;

import driven.common.es.ESNodeTestBase;
import driven.management.config.Configuration;
import driven.management.config.Property;
import driven.management.config.UpdateMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.FilterClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Configurations stored in the cascading index: a child read back resolved over its parent, the tags counted, and a
 * user's configurations paged while they are deleted.
 */
public class ESConfigClientTest extends ESNodeTestBase
  {
  @Test
  public void storeResolveAndCountTags() throws Exception
    {
    ESConfigClient configs = new ESConfigClient( client );
    // The parent's four properties cover four update methods: append, prepend, a plain value and
    // an immutable one.
    Configuration parent = configs.createRecord( Configuration.builder().withName( "hadoop-defaults" ).withUserId( "u1" ).addTag( "hadoop" )
      .addProperty( Property.builder( "classpath" ).updateMethod( UpdateMethod.append ).withValues( "a.jar" ).build() )
      .addProperty( Property.builder( "opts" ).updateMethod( UpdateMethod.prepend ).withValues( "-Xmx1g" ).build() )
      .addProperty( Property.builder( "queue" ).withValues( "default" ).build() )
      .addProperty( Property.builder( "user" ).immutable( true ).withValues( "hdfs" ).build() )
      .build() );

    Configuration child = configs.createRecord( Configuration.builder().withName( "nightly" ).withUserId( "u1" ).addParent( parent.getId() ).addTag( "batch" )
      .addProperty( Property.builder( "classpath" ).withValues( "b.jar" ).build() )
      .addProperty( Property.builder( "opts" ).withValues( "-ea" ).build() )
      .addProperty( Property.builder( "queue" ).withValues( "night" ).build() )
      .addProperty( Property.builder( "user" ).withValues( "etl" ).build() )
      .build() );
    assertTrue( configs.exists( "nightly" ) );
    assertEquals( child.getId(), configs.forName( "nightly" ).getId() );

    // Resolving merges the parent's properties under the child's: append puts the parent's values
    // first, prepend puts the child's first, a plain value takes the child's, and an immutable one
    // keeps the parent's.
    Configuration resolved = configs.resolve( child.getId() );
    assertEquals( Arrays.asList( "a.jar", "b.jar" ), resolved.get( "classpath" ).getValue() );
    assertEquals( Arrays.asList( "-ea", "-Xmx1g" ), resolved.get( "opts" ).getValue() );
    assertEquals( Arrays.asList( "night" ), resolved.get( "queue" ).getValue() );
    assertEquals( Arrays.asList( "hdfs" ), resolved.get( "user" ).getValue() );
    // The child's tags come first, then the parent's.
    assertEquals( Arrays.asList( "batch", "hadoop" ), new ArrayList<String>( resolved.getTags() ) );
    assertEquals( Arrays.asList( parent.getId() ), resolved.getParentIds() );

    // Each tag is used by one configuration here, so each counts 1.
    Map<String, Integer> tags = configs.findAllTags();
    assertEquals( Integer.valueOf( 1 ), tags.get( "hadoop" ) );
    assertEquals( Integer.valueOf( 1 ), tags.get( "batch" ) );
    }

  /**
   * The timeout turns a paging loop that never ends into a failure.
   */
  @Test(timeout = 60000)
  public void forUserIdStopsWhenConfigurationsVanishWhilePaging() throws Exception
    {
    ESConfigClient configs = new ESConfigClient( client );
    // Eleven records, one more than the ten the first page is expected to hold, so a second page
    // is needed.
    for( int i = 0; i < 11; i++ )
      configs.createRecord( Configuration.builder().withName( "paged-" + i ).withUserId( "pager" ).build() );
    refresh();

    // Deletes every pager configuration once the first page has been read, so the second search
    // finds none.
    Client deleting = beforeSecondSearch( () -> client.prepareDeleteByQuery( configs.indexAlias() ).setTypes( ESConfigClient.TYPE )
      .setQuery( QueryBuilders.termQuery( "userId", "pager" ) ).execute().actionGet() );

    // Only the first page's ten come back, which shows that forUserId stops at an empty page
    // instead of looping or failing.
    assertEquals( 10, new ESConfigClient( deleting ).forUserId( "pager" ).size() );
    }

  /** A client on the test node that runs 'between' just before its second search, i.e. between a first and a second page. */
  public static Client beforeSecondSearch( final Runnable between )
    {
    // Wraps the static node client, so the deletion runs on the real node; the search counter
    // belongs to this instance alone.
    return new FilterClient( client )
      {
      int searches = 0;

      @Override
      public <Request extends ActionRequest, Response extends ActionResponse, RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder, Client>> void execute(
        Action<Request, Response, RequestBuilder, Client> action, Request request, ActionListener<Response> listener )
        {
        // Only search requests are counted, so gets, index writes and deletes in between do not
        // change which call counts as the second page.
        if( request instanceof SearchRequest && ++searches == 2 )
          {
          between.run();
          // The refresh makes the deletion visible to the second search; without it, the second
          // page could still return the deleted hits.
          client.admin().indices().prepareRefresh().execute().actionGet();
          }
        super.execute( action, request, listener );
        }
      };
    }
  }
