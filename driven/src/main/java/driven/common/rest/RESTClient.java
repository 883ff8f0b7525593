/*
 * Sends JSON requests to a failover host list and runs a handshake with each server to agree on
 * protocol settings. doRequest does the core work: a null message means GET and any other message
 * a gzip-compressed JSON POST. It returns the reply body as a string, which the typed variants map
 * with Jackson. testConnectivity posts a handshake to every host directly. It merges the server's
 * protocol parameters into the shared ProtocolConfigProvider through
 * handleServerHandshakeResponse, then sends the result back as an ack. Subclasses can hook into
 * respondToFirstSuccess and doPostShutDown.
 */
package driven.common.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.rest.HandshakeData;
import driven.management.util.HttpUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTClient performs document-oriented JSON serialization and deserialization of http responses.
 * It relies on Jackson to serialize/deserialize JSON datatypes.
 */
public class RESTClient {
    /**
     * Paths only; the target host is passed separately to the failover client.
     */
    public static final String BULK_HANDSHAKE_URI = "/handshake";
    public static final String BULK_HANDSHAKE_ACK_URI = "/handshake/ack";

    /**
     * Compared by exact string with a handshake message body; a match marks the host as refusing
     * communication.
     */
    public static final String COMMUNICATION_DISALLOWED_MESSAGE = "configuration incompatibility with server";

    protected final Logger LOG = LoggerFactory.getLogger(getClass());
    protected final ObjectReader handshakeReader;
    protected final ObjectMapper objectMapper;
    protected final FailoverHosts hosts;
    protected final FailoverHttpClient failoverClient;
    protected final ProtocolConfigProvider protocolConfigProvider;
    protected final String messagingProtocolVersion;
    protected final String pluginVersion;

    // simple attribute to track previous communications status
    protected AtomicBoolean successfulCommunication = new AtomicBoolean(false);

    public RESTClient(FailoverHosts hosts, FailoverHttpClient failoverClient, String messagingProtocolVersion, String pluginVersion, ProtocolConfigProvider protocolConfigProvider) {
        this.hosts = hosts;
        this.failoverClient = failoverClient;
        this.messagingProtocolVersion = messagingProtocolVersion;
        this.pluginVersion = pluginVersion;
        this.protocolConfigProvider = protocolConfigProvider;

        objectMapper = new ObjectMapper();
        // Reader bound to HandshakeData, reused for every handshake reply.
        handshakeReader = objectMapper.reader(HandshakeData.class);
    }

    public String GET(String path) throws Exception {
        return doRequest(null, path);
    }


    /**
     * Passes a null message, so despite calling POST this sends a GET and maps the JSON reply onto
     * type.
     */
    public <T> T GET(String path, Class<T> type) throws Exception {
        return POST(null, path, type);
    }

    /**
     * An empty message is not null, so this sends a POST with an empty JSON body.
     */
    public String POST(String path) throws Exception {
        return doRequest("", path);
    }


    public <T> T POST(String path, Class<T> type) throws Exception {
        return POST("", path, type);
    }

    public <T> T POST(String message, String path, Class<T> type) throws Exception {
        String json = doRequest(message, path);
        // A new reader is built on each call; json is null when the status check in doRequest
        // fails.
        return objectMapper.reader(type).readValue(json);
    }

    public String doRequest(String message, String path) throws Exception {
        HttpUriRequest method;

        if (message != null) {
            method = new HttpPost(path);
            ((HttpPost) method).setEntity(new GzipCompressingEntity(new StringEntity(message, ContentType.APPLICATION_JSON)));
        } else {
            method = new HttpGet(path);
        }

        String responseData = null;
        try {
            // Failover happens inside execute, which returns only responses that pass the same
            // availability test as below; other statuses arrive here as exceptions.
            HttpResponse response = failoverClient.execute(hosts, method);
            if (HttpUtil.httpCodeShowsServerIsAvailable(response.getStatusLine().getStatusCode())) {
                // On the first success the flag is set and respondToFirstSuccess runs; later
                // successes skip the hook.
                if (!successfulCommunication.get()) {// first successful communication
                    successfulCommunication.set(true);
                    respondToFirstSuccess();
                }

                HttpEntity entity = response.getEntity();
                // The body is read in full here, before the finally block hands the connection
                // back.
                responseData = EntityUtils.toString(entity);
            }
        } finally {
            // Runs on success and on failure so the pooled connection is returned; without it the
            // per-host pool could run dry and later requests would wait out connectionTimeout.
            if (method instanceof HttpPost) {
                ((HttpPost) method).releaseConnection();
            } else {
                ((HttpGet) method).reset();
            }
        }

        return responseData;
    }


    /**
     * Default implementation is noop.
     */
    protected void respondToFirstSuccess() {

    }

    /**
     * Unlike doRequest, contacts every host directly with no failover. Returns true only when each
     * host answers with an available status and does not send the disallowed message; a null host
     * list counts as online.
     */
    public boolean testConnectivity() {
        if (hosts == null) return true; // no hosts configured

        boolean allHostsOnline = true;

        for (HttpHost curHost : hosts.getHosts()) {
            HttpPost httpPost = new HttpPost(BULK_HANDSHAKE_URI);
            try {
                // Sends the provider's current config, which may already hold values merged from
                // an earlier host's handshake, because handleServerHandshakeResponse stores its
                // result back.
                HandshakeData handshakeData = new HandshakeData(messagingProtocolVersion, null, pluginVersion, null, null, protocolConfigProvider.get().getConfig());
                String messageContents = objectMapper.writeValueAsString(handshakeData);
                httpPost.setEntity(new StringEntity(messageContents, ContentType.APPLICATION_JSON));
                HttpResponse response = failoverClient.execute(curHost, httpPost);
                int httpStatus = response.getStatusLine().getStatusCode();
                if (!HttpUtil.httpCodeShowsServerIsAvailable(httpStatus)) {
                    allHostsOnline = false;
                    LOG.warn("inappropriate HTTP response {} from {}", httpStatus, curHost.toURI());
                } else {
                    // read and log message contents
                    HttpEntity entity = response.getEntity();
                    String handshakeResponse = EntityUtils.toString(entity);

                    HandshakeData handshakeResponseData = handshakeReader.readValue(handshakeResponse);
                    // handle handshake data (decide whether send it or not)
                    handshakeData = handleServerHandshakeResponse(handshakeResponseData);
                    // send ack back to server

                    String ackMessageContents = objectMapper.writeValueAsString(handshakeData);
                    HttpPost httpAckPost = new HttpPost(BULK_HANDSHAKE_ACK_URI);
                    httpAckPost.setEntity(new StringEntity(ackMessageContents, ContentType.APPLICATION_JSON));
                    HttpResponse ackResponse = failoverClient.execute(curHost, httpAckPost);

                    if (!HttpUtil.httpCodeShowsServerIsAvailable(ackResponse.getStatusLine().getStatusCode())) {
                        LOG.info("ack of handshake failed with http status {}.", ackResponse.getStatusLine().getStatusCode());
                    }
                    // The ack body is drained even when its status is bad; a failed ack is only
                    // logged and does not count against the host.
                    EntityUtils.consumeQuietly(ackResponse.getEntity());

                    if (!COMMUNICATION_DISALLOWED_MESSAGE.equals(handshakeData.getMessageBody())) {
                        LOG.info("available {}", curHost.toURI());
                    } else {
                        allHostsOnline = false;
                    }
                }
            } catch (Exception exception) {
                allHostsOnline = false;
                LOG.warn("host {} not available: {}", curHost.toURI(), exception.getMessage());
            } finally {
                // Releases the handshake POST whether the exchange succeeded or threw.
                httpPost.releaseConnection();
            }
        }
        return allHostsOnline;
    }


    /**
     * Extract handshake data necessary for evaluation of the mess protocol that should be used
     * and return appropriate ack to server (by filling response message).
     *
     * @param serverHandshakeData handshake body
     */
    protected HandshakeData handleServerHandshakeResponse(HandshakeData serverHandshakeData) {

        HttpUtil.logHandshakeAtLevel(serverHandshakeData, LOG);

        // A disallowing server gets its own data echoed back, and the client config is left
        // unmerged.
        if (COMMUNICATION_DISALLOWED_MESSAGE.equals(serverHandshakeData.getMessageBody())) {
            return serverHandshakeData;
        }

        Map<String, String> messageParameters = serverHandshakeData.getMessageParameters();
        ProtocolConfig serverProtocolConfig = new ProtocolConfig(messageParameters);
        ProtocolConfig clientProtocolConfig = protocolConfigProvider.get();

        // merge server configuration into client configuration
        clientProtocolConfig.merge(serverProtocolConfig.getConfig(), false);
        LOG.info("resolved protocol config: {}", clientProtocolConfig.getConfig());

        // update protocol config in the provider, so it gets everything resolved
        protocolConfigProvider.set(clientProtocolConfig);

        String responseMessage = null;

        // Uses the merged client flag: when it is unset, responseMessage stays null and the ack
        // carries no note; when it is set, the note depends on whether the server itself asked for
        // suppression.
        if (clientProtocolConfig.isSuppressSlices()) {
            if (serverProtocolConfig.isSuppressSlices()) {
                responseMessage = "suppressing slice info at server request";
                LOG.info(responseMessage);
            } else {// explicitly configured client flag that affects condition takes precedence
                responseMessage = "server requested slice data suppression but client is explicitly configured to send that data";
                LOG.warn(responseMessage);
            }
        }

        // create and return an "ack" of handshake
        return new HandshakeData(
                messagingProtocolVersion,
                null,
                pluginVersion,
                null,
                responseMessage,
                clientProtocolConfig.getConfig()
        );
    }

    /**
     * Return URL of a host that is currently being used.
     *
     * @return URL of currently active host
     */
    public String getActiveHost() {
        return hosts.getActiveHost().toString();
    }

    /**
     * Shutdown failover client.
     */
    public synchronized void shutdown() {
        // Shuts the connection pool, after which requests through failoverClient fail;
        // doPostShutDown runs even when there is no client.
        if (failoverClient != null) failoverClient.shutdown();
        doPostShutDown();
    }

    /**
     * Empty hook for subclasses, called at the end of shutdown.
     */
    public void doPostShutDown() {
    }

}
