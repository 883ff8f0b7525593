/*
 * Runs a CRUDClient subclass against an in-process HTTP server that records each request's raw
 * query and answers by path and method. start binds the server on a free loopback port before each
 * test and stop shuts it down afterwards, so each test gets its own server and client. The tests
 * check that an error response raises DrivenException without spoiling a later call, that query
 * values are percent-encoded, and that a POST body survives a round trip as UTF-8.
 */
package driven.common.es.client;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import driven.DrivenException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The REST client against a local server: a failed get, then a list read with a query value, and a post of a non-Latin name. */
public class CRUDClientTest
  {
  public static class Item
    {
    public String name;
    }

  static class ItemClient extends CRUDClient<Item>
    {
    ItemClient( String endpoint )
      {
      super( endpoint, createContext() );
      }
    }

  HttpServer server;
  ItemClient items;
  String rawQuery;

  @Before
  public void start() throws IOException
    {
    // Port 0 lets the OS pick a free port, and the client's endpoint is built from the port
    // actually bound.
    server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/items", this::answer );
    server.start();
    items = new ItemClient( "http://127.0.0.1:" + server.getAddress().getPort() + "/items" );
    }

  @After
  public void stop()
    {
    server.stop( 0 );
    }

  // a missing item answers 404 with a text, a post is echoed as created, a list get answers one item
  void answer( HttpExchange exchange ) throws IOException
    {
    // Kept in a field so the test can inspect the last request's encoded query after the call
    // returns.
    rawQuery = exchange.getRequestURI().getRawQuery();
    boolean post = "POST".equals( exchange.getRequestMethod() );
    int status = exchange.getRequestURI().getPath().endsWith( "/missing" ) ? 404 : post ? 201 : 200;
    String body = status == 404 ? "no such item" : post ? IOUtils.toString( exchange.getRequestBody(), "UTF-8" ) : "[{\"name\":\"a\"}]";
    byte[] bytes = body.getBytes( "UTF-8" );
    exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
    // The byte length is sent, not the string length, since each non-ASCII character takes more
    // than one UTF-8 byte.
    exchange.sendResponseHeaders( status, bytes.length );
    exchange.getResponseBody().write( bytes );
    exchange.close();
    }

  @Test
  public void listGetAfterAFailedGet() throws Exception
    {
    try
      {
      // The handler answers 404 for this path, so the client must raise DrivenException instead of
      // returning.
      items.get( "missing" );
      fail();
      }
    catch( DrivenException expected )
      {
      }

    Multimap<String, Object> params = ArrayListMultimap.create();
    // A space, an ampersand, an equals sign and a non-ASCII letter would each corrupt the query if
    // sent unencoded.
    params.put( "name", "a b&c=é" );
    List<Item> list = items.get( params );

    assertEquals( "a", list.get( 0 ).name );
    // Splits on the first '=' only, so the name and its encoded value come apart cleanly.
    String[] pair = rawQuery.split( "=", 2 );
    assertEquals( "name", pair[ 0 ] );
    assertEquals( "a b&c=é", URLDecoder.decode( pair[ 1 ], "UTF-8" ) );
    }

  @Test
  public void postSendsUtf8() throws Exception
    {
    Item item = new Item();
    item.name = "Zoë 東京";

    // The server echoes the posted body, so the name that comes back equals the one sent only if
    // both directions use UTF-8.
    assertEquals( "Zoë 東京", items.post( item ).name );
    }
  }
