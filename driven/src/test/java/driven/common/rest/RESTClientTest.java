/*
 * Checks that RESTClient.testConnectivity returns true twice in a row against one local server
 * that answers every path with 200 and {}.
 */
package driven.common.rest;

import com.sun.net.httpserver.HttpServer;

import driven.management.protocol.ProtocolConfigProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class RESTClientTest {

    @Test
    public void connectivityCanBeTestedAgainAfterTheHandshakeIsAcknowledged() throws Exception {
        HttpServer server = FailoverTest.serve(200, new AtomicInteger());
        Map<Object, Object> config = new HashMap<Object, Object>();
        // Only one pooled connection, so the second check can only succeed if the first has given
        // its connection back.
        config.put(FailoverHttpClient.FAILOVER_HTTP_POOL_SIZE_PROPERTY, "1");
        config.put(FailoverHttpClient.FAILOVER_HTTP_CONNECTION_TIMEOUT_PROPERTY, "1000");
        FailoverHttpClient failover = new FailoverHttpClient(config);
        try {
            FailoverHosts hosts = new FailoverHosts("http://127.0.0.1:" + server.getAddress().getPort());
            // Uses the version strings shown and a default ProtocolConfigProvider.
            RESTClient client = new RESTClient(hosts, failover, "1", "2.2.6-wip-1", new ProtocolConfigProvider());

            assertTrue(client.testConnectivity());
            assertTrue(client.testConnectivity());
        } finally {
            failover.shutdown();
            server.stop(0);
        }
    }
}
