/*
 * Sends requests through one pool of HTTP connections and retries them across a FailoverHosts
 * list. Timeouts and pool size come from a config map when the object is built. Each call to
 * getHttpClient wraps the same pool in a new client that asks for gzip and unzips gzipped replies.
 * The host-list execute tries the active host. On an exception, or on a status that HttpUtil does
 * not count as available, it clears idle pooled connections and moves the shared FailoverHosts to
 * its next host, so the next call starts where this one left off.
 */
package driven.common.rest;

import driven.management.util.ConfigurationUtils;
import driven.management.util.HttpUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverHttpClient {
    static final Logger LOG = LoggerFactory.getLogger(FailoverHttpClient.class);

    private final PoolingHttpClientConnectionManager connectionManager;
    /**
     * Defaults kept when the config map has no value for the matching property below; both
     * timeouts are in milliseconds.
     */
    private int socketTimeout = 10000;
    private int connectionTimeout = 10000;
    private int maxConnectionsPerRoute = 5;

    public static final String FAILOVER_HTTP_SOCKET_TIMEOUT_PROPERTY = "driven.http.socket.timeout";
    public static final String FAILOVER_HTTP_CONNECTION_TIMEOUT_PROPERTY = "driven.http.connection.timeout";
    public static final String FAILOVER_HTTP_POOL_SIZE_PROPERTY = "driven.http.pool.size";

    public FailoverHttpClient(Map<Object, Object> config) {
        socketTimeout = ConfigurationUtils.getNumericPropertyWithDefault(config, FAILOVER_HTTP_SOCKET_TIMEOUT_PROPERTY, socketTimeout).intValue();
        connectionTimeout = ConfigurationUtils.getNumericPropertyWithDefault(config, FAILOVER_HTTP_CONNECTION_TIMEOUT_PROPERTY, connectionTimeout).intValue();
        maxConnectionsPerRoute = ConfigurationUtils.getNumericPropertyWithDefault(config, FAILOVER_HTTP_POOL_SIZE_PROPERTY, maxConnectionsPerRoute).intValue();

        // One pool per object, shared by every client that getHttpClient builds, so a connection
        // opened for one request can be reused by the next request to the same host.
        connectionManager = new PoolingHttpClientConnectionManager();
        // Caps open connections per host, 5 by default; a request beyond the cap waits for a free
        // connection for up to connectionTimeout.
        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        connectionManager.setDefaultSocketConfig(
                SocketConfig.custom().setSoTimeout(socketTimeout).build());
    }

    public void shutdown(){
        if (connectionManager!=null){
            connectionManager.shutdown();
        }
    }

    /**
     * A new client is built on each call, but over the shared pool; connectionTimeout is applied
     * as the time to wait for a pooled connection, not as a connect timeout.
     */
    protected HttpClient getHttpClient() {
        return HttpClientBuilder.create().setConnectionManager(connectionManager)
                .setDefaultRequestConfig(
                        RequestConfig.custom().setConnectionRequestTimeout(connectionTimeout).build()
                )
                // add request interceptor to accept gzip content
                .addInterceptorFirst(new GZIPRequestInterceptor())
                        // add response interceptor to discompress gzipped content
                .addInterceptorFirst(new GZIPResponseInterceptor())
                .build();
    }

    public HttpResponse execute(FailoverHosts hosts, HttpRequest request) throws Exception {
        // Makes at most one attempt per host, starting at whichever host is active. With three
        // hosts all failing: attempt 0 moves to host 2, attempt 1 moves to host 3, and attempt 2
        // meets the i >= 2 check and throws FailoverExhaustedException with "attempts: 2".
        for (int i = 0; i < hosts.getHostCount(); i++) {
            try {
                // attempt to retrieve a connection to target server
                HttpResponse response = execute(hosts.getActiveHost(), request);
                int responseStatus = response.getStatusLine().getStatusCode();
                if (HttpUtil.httpCodeShowsServerIsAvailable(responseStatus)) {
                    return response;
                } else {
                    // this is very weird. host reply with some problematic http status code
                    // lets hope after reseting connection pool it will come back and answer
                    EntityUtils.consumeQuietly(response.getEntity());
                    resetConnections();
                    // Thrown inside the try so the catch below treats a bad status the same way as
                    // a network error and fails over.
                    throw new IOException(String.format("send request failed. HTTP code %s: %s", responseStatus, response.getStatusLine().getReasonPhrase()));
                }
            } catch (Exception exception) {
                resetConnections();

                // With one host there is nothing to fail over to, so the error is wrapped in a
                // plain Exception naming the host rather than in FailoverExhaustedException.
                if (hosts.getHostCount() == 1) {
                    throw new Exception("failed connection to: " + hosts.getActiveHost() + ": " + exception.getMessage(), exception);
                }

                if (i >= hosts.getHostCount() - 1) {
                    throw new FailoverExhaustedException(
                            "too many failover attempts: " + i + " ( " + exception.getMessage() + " )",
                            exception
                    );
                }

                HttpHost currentHost = hosts.getActiveHost();
                // nextHost changes the FailoverHosts object passed in, so the switch lasts beyond
                // this call for every user of that object.
                hosts.nextHost();
                LOG.warn("failing over {} -> {}", currentHost, hosts.getActiveHost());
            }
        }
        // The last pass of the loop always returns or throws, so this line is reached only with
        // zero hosts, which the FailoverHosts constructor rejects.
        throw new IllegalStateException("unhandled failover condition");
    }

    /**
     * Sends to one fixed host with no retry and no failover; IO errors go straight to the caller.
     */
    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException {
        return getHttpClient().execute(host, request);
    }


    /**
     * Reset connection pool. Meant to be called upon failover.
     */
    protected void resetConnections() {
        // Expired connections are dropped first, then a zero idle time closes every remaining idle
        // connection; connections that are leased at the moment are not touched.
        connectionManager.closeExpiredConnections();
        connectionManager.closeIdleConnections(0, TimeUnit.SECONDS);
    }

    // ---- implementation of gzip decompression
    static class GZIPRequestInterceptor implements HttpRequestInterceptor {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            // An Accept-Encoding header already set by the caller is kept as is.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }

    static class GZIPResponseInterceptor implements HttpResponseInterceptor {
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return;
            }
            Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding != null) {
                // Content-Encoding can list several codecs; the first one named gzip, in any case,
                // makes the entity a decompressing wrapper, so readers get plain bytes.
                HeaderElement[] codecs = contentEncoding.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(
                                new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    }
}
