/*
 * Tests FailoverHosts and FailoverHttpClient against JDK HttpServer instances on loopback. It
 * covers parsing the host list and rotating through it, failing over from a refused port to a live
 * server, FailoverExhaustedException when no host answers, and that a host answering 503 is still
 * tried first on later requests. The helpers serve and closedPort build the servers and refused
 * ports, and RESTClientTest reuses serve.
 */
package driven.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FailoverTest {

    @Test
    public void hostsAreParsedAndVisitedRoundRobin() {
        // The list is split on commas and whitespace, and the token with no scheme or port is
        // dropped, which leaves the count of 2 below.
        FailoverHosts hosts = new FailoverHosts("http://one:8080, not-a-url http://two:9090");

        assertEquals(2, hosts.getHostCount());
        assertEquals("http://one:8080", hosts.getActiveHost().toURI());
        // nextHost steps to the following host and wraps back to the first after the last.
        hosts.nextHost();
        assertEquals("http://two:9090", hosts.getActiveHost().toURI());
        hosts.nextHost();
        assertEquals("http://one:8080", hosts.getActiveHost().toURI());
    }

    @Test
    public void executeFailsOverFromRefusingHostToAnsweringHost() throws Exception {
        // Port 0 lets the system choose a free port; getAddress reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "answered".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        FailoverHttpClient client = new FailoverHttpClient(new HashMap<Object, Object>());
        try {
            int answering = server.getAddress().getPort();
            // The closed port is listed first, so the first attempt is refused and the client must
            // move on to the answering host.
            FailoverHosts hosts = new FailoverHosts("http://127.0.0.1:" + closedPort() + ",http://127.0.0.1:" + answering);

            HttpResponse response = client.execute(hosts, new HttpGet("/ping"));

            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("answered", EntityUtils.toString(response.getEntity()));
            // After execute, hosts points at the host that answered, not at the one that refused.
            assertEquals(answering, hosts.getActiveHost().getPort());
        } finally {
            client.shutdown();
            server.stop(0);
        }
    }

    @Test(expected = FailoverExhaustedException.class)
    public void executeThrowsWhenEveryHostFails() throws Exception {
        // Both ports refuse connections, so no host is left to try and the expected exception must
        // surface.
        FailoverHosts hosts = new FailoverHosts("http://127.0.0.1:" + closedPort() + ",http://127.0.0.1:" + closedPort());
        FailoverHttpClient client = new FailoverHttpClient(new HashMap<Object, Object>());
        try {
            client.execute(hosts, new HttpGet("/ping"));
        } finally {
            client.shutdown();
        }
    }

    @Test
    public void hostAnsweringWithAnErrorIsAskedAgainOnEachRequest() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer failing = serve(503, asked);
        HttpServer answering = serve(200, new AtomicInteger());
        Map<Object, Object> config = new HashMap<Object, Object>();
        // A pool of one connection and a one-second connect timeout. Each response body is
        // consumed below so that the single pooled connection is free for the next request.
        config.put(FailoverHttpClient.FAILOVER_HTTP_POOL_SIZE_PROPERTY, "1");
        config.put(FailoverHttpClient.FAILOVER_HTTP_CONNECTION_TIMEOUT_PROPERTY, "1000");
        FailoverHttpClient client = new FailoverHttpClient(config);
        try {
            String hosts = "http://127.0.0.1:" + failing.getAddress().getPort() + ",http://127.0.0.1:" + answering.getAddress().getPort();
            for (int i = 0; i < 3; i++) {
                // A fresh FailoverHosts each time starts at the failing host, so every request
                // first gets the 503 and must then fail over to the second host.
                HttpResponse response = client.execute(new FailoverHosts(hosts), new HttpGet("/ping"));
                assertEquals(200, response.getStatusLine().getStatusCode());
                EntityUtils.consume(response.getEntity());
            }
            // Three requests and three hits on the 503 server: an error answer does not make the
            // host be skipped on later requests.
            assertEquals(3, asked.get());
        } finally {
            client.shutdown();
            failing.stop(0);
            answering.stop(0);
        }
    }

    /**
     * Starts a server on a free loopback port that answers every path with the given status and
     * the body {}, counting each request in asked. The caller must stop it.
     */
    static HttpServer serve(final int status, final AtomicInteger asked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.incrementAndGet();
                byte[] body = "{}".getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Binds a free port and closes it again, so connecting to the returned port is refused while
     * nothing else binds it.
     */
    static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
