package driven.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FailoverTest {

    @Test
    public void hostsAreParsedAndVisitedRoundRobin() {
        FailoverHosts hosts = new FailoverHosts("http://one:8080, not-a-url http://two:9090");

        assertEquals(2, hosts.getHostCount());
        assertEquals("http://one:8080", hosts.getActiveHost().toURI());
        hosts.nextHost();
        assertEquals("http://two:9090", hosts.getActiveHost().toURI());
        hosts.nextHost();
        assertEquals("http://one:8080", hosts.getActiveHost().toURI());
    }

    @Test
    public void executeFailsOverFromRefusingHostToAnsweringHost() throws Exception {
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
            FailoverHosts hosts = new FailoverHosts("http://127.0.0.1:" + closedPort() + ",http://127.0.0.1:" + answering);

            HttpResponse response = client.execute(hosts, new HttpGet("/ping"));

            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("answered", EntityUtils.toString(response.getEntity()));
            assertEquals(answering, hosts.getActiveHost().getPort());
        } finally {
            client.shutdown();
            server.stop(0);
        }
    }

    @Test(expected = FailoverExhaustedException.class)
    public void executeThrowsWhenEveryHostFails() throws Exception {
        FailoverHosts hosts = new FailoverHosts("http://127.0.0.1:" + closedPort() + ",http://127.0.0.1:" + closedPort());
        FailoverHttpClient client = new FailoverHttpClient(new HashMap<Object, Object>());
        try {
            client.execute(hosts, new HttpGet("/ping"));
        } finally {
            client.shutdown();
        }
    }

    static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
