package driven.common.es.query;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The text search of a scope query: one clause for each search string. */
public class QueryUtilsTest
  {
  @Test
  public void everySearchStringMakesAClause()
    {
    // A field:value string shows up in the query text by its quoted value.
    String query = QueryUtils.makeQueryStringQuery( Arrays.asList( "wordcount", "owner:tester", "tags:nightly" ) ).toString();

    assertTrue( query, query.contains( "\"wordcount\"" ) );
    assertTrue( query, query.contains( "\"tester\"" ) );
    assertTrue( query, query.contains( "\"nightly\"" ) );
    }
  }
