/*
 * Builds this process's Elasticsearch node and registers it with ESClientFactory as the shared
 * client source. The constructor turns server properties into node settings and adds the settings
 * from loadDiscoverySettings. It then either starts a full local node with a data path or joins a
 * remote cluster as a client-only node. It proves the cluster answers with one index-exists
 * request and fails construction otherwise. get and getNodeName read from that node afterwards.
 */
package driven.server.es;

import com.google.common.base.Throwables;
import com.google.inject.Inject;

import driven.DrivenException;
import driven.common.es.client.ESClientFactory;
import driven.common.es.client.ESClientProvider;
import driven.server.DrivenServerProps;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * elasticsearch node running within the jvm, either as a local server
 * or as a client of a remote cluster
 */
public class ESServer implements ESClientProvider {
  private static final Logger LOG = LoggerFactory.getLogger(ESServer.class);
  private Node node;

  @Inject
  public ESServer(DrivenServerProps serverProps, ESClientFactory esClientFactory) {
    // Any node already registered with the factory is disconnected first, so the factory does not
    // keep an earlier node alongside this one.
    if( ESClientFactory.isInitialized() ) {
      ESClientFactory.disconnect();
    }

    Map<String,String> esSettings = new HashMap<String, String>();

    esSettings.put("cluster.name", serverProps.getESClusterName());

    // node.name is left unset when not configured, so Elasticsearch picks a name itself.
    if( serverProps.getNodeName() != null ) {
      esSettings.put("node.name", serverProps.getNodeName());
    }

    esSettings.put("http.enabled", String.valueOf(serverProps.getESHttpEnabled()));

    esSettings.put("http.cors.enabled", String.valueOf(serverProps.getESHttpCORSEnabled()));

    // do NOT allow auto magic index auto creation
    esSettings.put("action.auto_create_index", "false");

    // Dynamic scripts are enabled, with groovy as the default script language.
    esSettings.put("script.disable_dynamic", "false");
    esSettings.put("script.default_lang", "groovy");

    // lock memory. you must configure elasticsearch unix user to have perm to lock memory
    esSettings.put("bootstrap.mlockall", serverProps.getESBootstrapMlockall());

    // Field data cache size and expiry are passed only when configured; otherwise Elasticsearch
    // defaults apply.
    if( serverProps.getStorageFieldDataCacheSize() != null ) {
      esSettings.put("indices.fielddata.cache.size", serverProps.getStorageFieldDataCacheSize());
    }

    if( serverProps.getStorageFieldDataCacheExpires() != null ) {
      esSettings.put("indices.fielddata.cache.expire", serverProps.getStorageFieldDataCacheExpires());
    }

    // Discovery settings are merged after the base ones and override any equal keys. This call
    // also throws when a remote cluster has no discovery method.
    esSettings.putAll(loadDiscoverySettings(serverProps));

    // AWS credentials are added whenever an access key is configured, whether or not EC2 discovery
    // is on.
    if( serverProps.getAwsAccessKey()!=null) {
      esSettings.put("cloud.aws.access_key", serverProps.getAwsAccessKey());
      esSettings.put("cloud.aws.secret_key", serverProps.getAwsSecretKey());
    }

    ImmutableSettings.Builder builder = ImmutableSettings.settingsBuilder().put(esSettings);

    // Only local mode sets path.home and the index buffer size.
    if( serverProps.isEsRunLocal()) {
      LOG.info("starting elasticsearch cluster '{}' within webapp", serverProps.getESClusterName());

      String path = serverProps.getESPath();
      LOG.info("data path: {}", path);
      builder.put("path.home", path);
      builder.put("indices.memory.index_buffer_size", serverProps.getESIndexBufferSize());

      try {
        Settings settings = builder.build();
        // Any failure, checked or not, is logged and rethrown through Throwables.propagate, which
        // wraps checked exceptions in a RuntimeException.
        node = NodeBuilder.nodeBuilder().settings(settings).node();
      } catch (Throwable e) {
        LOG.error("elasticsearch start failed with: {}", e.getMessage(), e);
        throw Throwables.propagate(e);
      }
      LOG.info("started elasticsearch Server");
    } else {
      LOG.info("connecting to remote elasticsearch cluster '{}' via servers: {}", serverProps.getESClusterName(), serverProps.getESUnicastHosts());
      Settings settings = builder.build();
      // client(true) builds a node that joins the cluster without holding data or becoming master;
      // it finds the cluster through the discovery settings built above.
      node = NodeBuilder.nodeBuilder().client(true).settings(settings).node();
    }

    // The node is registered before the reachability check, so a failed check still leaves the
    // factory holding this node.
    ESClientFactory.setNode(node);
    IndicesAdminClient indicesAdmin = node.client().admin().indices();

    // a simple request to verify the cluster is reachable
    try {
      // Only whether the request completes matters; the index name is arbitrary and the exists
      // answer is ignored.
      IndicesExistsResponse response = indicesAdmin.prepareExists("foobar").execute().actionGet();
      response.isExists();
      LOG.info("connected to elasticsearch cluster");
    } catch( Exception e ) {
      LOG.error("unable to connect to cluster elasticsearch", e);
      throw Throwables.propagate(e);
    }
  }

  @Override
  public Client get() {
    return this.node.client();
  }

  public String getNodeName() {
    // Reads the node's "name" setting, the same key ElasticsearchCoordinationService reads from
    // the client settings for leadership.
    return node.settings().get("name");
  }

  public void close() {
    LOG.info("stopping elasticsearch server");
    // Shutdown goes through the factory, which holds this node because the constructor registered
    // it.
    ESClientFactory.disconnect();
  }

  /**
   * return elastic search settings for discovery configuration.
   */
  private Map<String,String> loadDiscoverySettings(DrivenServerProps serverProps) {
    // discover by unicast and/or by EC2. multicast is always disabled.
    Map<String,String> settings = new HashMap<String, String>();
    boolean hasDiscovery = false;

    // Multicast is switched off before any other discovery choice, and nothing here turns it on
    // again.
    settings.put("discovery.zen.ping.multicast.enabled", "false");

    if( serverProps.isESUnicastEnabled() ) {
      // Writes "true", since this branch runs only when unicast is enabled.
      settings.put("discovery.zen.ping.unicast.enabled", String.valueOf(serverProps.isESUnicastEnabled()));
      settings.put("discovery.zen.ping.unicast.hosts", serverProps.getUnicastDiscoveryHosts());
      hasDiscovery = true;
    }

    if( serverProps.isESEC2DiscoveryEnabled() ) {
      settings.put("discovery.type", "ec2");
      settings.put("cloud.node.auto_attributes", serverProps.getAWSAutoAttributes());
      settings.put("discovery.ec2.host_type", serverProps.getHostType());
      settings.put("discovery.ec2.availability_zones", serverProps.getAvailabilityZones());
      settings.put("discovery.ec2.any_group", serverProps.getUseAnyGroup());
      settings.put("discovery.ec2.ping_timeout", serverProps.getPingTimeout());

      // At this point hasDiscovery can only be true because of the unicast branch.
      if( hasDiscovery ) {
        if( serverProps.isESUnicastEnabled() ) {
          LOG.warn("EC2 group discovery will not be used since unicast discovery is enabled");
        } else {
          LOG.error("EC2 group discovery configured and multicast configured. will use EC2 only since multicast does not work in EC2 environment");
          settings.put("discovery.zen.ping.multicast.enabled", "false");
          hasDiscovery =false;
        }
      }

      // EC2 counts as a discovery method only when groups are set. For example, EC2 on, unicast
      // off and no groups leaves hasDiscovery false: fatal for a remote cluster, but accepted when
      // running locally.
      if( DrivenServerProps.notEmpty(serverProps.getESEC2DiscoveryGroups()) ) {
        LOG.info("enabling EC2 discovery for group(s): " + serverProps.getESEC2DiscoveryGroups());
        settings.put("discovery.ec2.groups", serverProps.getESEC2DiscoveryGroups());
        hasDiscovery = true;
      } else {
        LOG.error("EC2 discovery enabled but discovery group not set");
      }

      if( DrivenServerProps.notEmpty(serverProps.getAwsAccessKey()) ) {
        settings.put("cloud.aws.access_key", serverProps.getAwsAccessKey());
      } else {
        LOG.warn("EC2 discovery enabled but AWS access key not set");
      }

      if( DrivenServerProps.notEmpty(serverProps.getAwsSecretKey()) ) {
        settings.put("cloud.aws.secret_key", serverProps.getAwsSecretKey());
      } else {
        LOG.warn("EC2 discovery enabled but AWS secret key not set");
      }
    }

    // minimum_master_nodes is applied only when some discovery method was set.
    if (hasDiscovery) {
      settings.put("discovery.zen.minimum_master_nodes", serverProps.getMinMasterNodes());
    }

    // a remote cluster can only be reached with a discovery method
    if (!hasDiscovery && !serverProps.isEsRunLocal()) {
      throw new DrivenException("elasticsearch configured for remote access but no valid discovery method set");
    }

    return settings;
  }
}
