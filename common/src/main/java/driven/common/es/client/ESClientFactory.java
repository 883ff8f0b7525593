/*
 * Keeps one process-wide Elasticsearch `Client` in static state, set either from an embedded
 * `Node` or by building a transport client for localhost:9300 in the "driven" cluster. All methods
 * are synchronized on the class. `client()` throws until one of the two setters has run.
 * `disconnect` closes and clears the client and then the node, after which `setNode` can be called
 * again.
 */
package driven.common.es.client;

import driven.DrivenException;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESClientFactory {
	private static final Logger LOG = LoggerFactory.getLogger(ESClientFactory.class);

	public static final int DEFAULT_PORT = 9300;

	/** Default host name. */
	public static final String DEFAULT_HOST = "localhost";
	public static final String DEFAULT_CLUSTER = "driven";

	public static final String BOGUS_INDEX = "foobar";

	private static Client client = null;
	private static Node esNode = null;

	/**
	 * Refuses to run once any client is set, whether by an earlier `setNode` or by
	 * `createSetRemoteClient`; the node's own client becomes the shared one.
	 */
	public static synchronized void setNode(Node node) {
		if (ESClientFactory.client != null)
			throw new DrivenException("cannot initialize ESClientFactory, it has been previously initialized");

		LOG.info("setting elasticsearch client");

		esNode = node;
		ESClientFactory.client = esNode.client();
	}

	public static synchronized Client client() {
		if (client != null)
			return client;

		throw new DrivenException("cannot return a client, ESClientFactory has not been initialized yet");
	}

	public static synchronized void createSetRemoteClient() {

		// Sniffing is off, so the client talks only to the address added below and does not
		// discover other nodes.
		ImmutableSettings.Builder builder = ImmutableSettings.settingsBuilder().put("cluster.name", DEFAULT_CLUSTER)
				.put("client.transport.sniff", false).put("client.transport.ping_timeout", 5000);
		// connects to the local host only
		Settings settings = builder.build();
		TransportClient client = new TransportClient(settings);
		InetSocketTransportAddress address = new InetSocketTransportAddress(DEFAULT_HOST, DEFAULT_PORT);
		client.addTransportAddress(address);
		ESClientFactory.client = client;

	}

	public static synchronized boolean isInitialized() {
		return client != null;
	}

	/**
	 * Either part may already be null; that case is logged at debug level and shutdown continues.
	 */
	public static synchronized void disconnect() {
		LOG.info("disconnecting elasticsearch client and shutting down node");

		if (client != null) {
			client.close();
			client = null;
		} else {
			LOG.debug("client is already null. shutdown order may be wrong");
		}

		if (esNode != null) {
			esNode.close();
			esNode = null;
		} else {
			LOG.debug("node is already null. shutdown order may be wrong");
		}

	}
}
