/*
 * Reads cluster health, node info and cluster statistics through one cluster admin client, either
 * as objects or as pretty-printed JSON reports. The client is taken from the provider once, at
 * construction. Every request waits at most the configured system-status timeout, so a slow or
 * unreachable cluster shows up as an exception from the call.
 */
package driven.server.es;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.server.DrivenServerProps;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodes;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsRequest;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.client.ClusterAdminClient;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;

public class ESStatusService {
  final ClusterAdminClient client;
  final DrivenServerProps props;

  @Inject
  public ESStatusService(ESClientProvider client,
                         DrivenServerProps props) {
    // The provider is asked only once; all methods share this admin client.
    this.client = client.get().admin().cluster();
    this.props = props;
  }

  /**
   * return the cluster status (green, yellow, red)
   *
   * @return throws a runtime exception on error or if unable to  connect to cluster
   */
  public ClusterHealthStatus getStatus() throws Exception {

    ClusterStatsRequest request = client.prepareClusterStats().request();
    ClusterStatsResponse response
      = client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
    // The status comes from the cluster stats response, not from a separate health request.
    return response.getStatus();
  }

  /**
   * return the nodes info as a json string
   */
  public String nodesReport() throws Exception {

    // The builder must be closed after use; the finally block closes it whether the request
    // succeeds or throws.
    XContentBuilder builder = JsonXContent.contentBuilder()
      .prettyPrint()
      .humanReadable(true);

    try {

      NodesInfoRequest request = new NodesInfoRequestBuilder(client).all().request();
      NodesInfoResponse response
        = client.nodesInfo(request).actionGet(props.getSystemStatusTimeout());
      // toXContent writes fields only, so startObject and endObject wrap them in one enclosing
      // JSON object.
      builder.startObject();
      response.toXContent(builder, ToXContent.EMPTY_PARAMS);
      builder.endObject();

      // The string is read before the finally block closes the builder.
      return builder.string();
    } finally {
      builder.close();
    }

  }

  /**
   * return the cluster stats as a json string
   */
  public String statsReport() throws Exception {

    XContentBuilder builder = JsonXContent.contentBuilder()
      .prettyPrint()
      .humanReadable(true);

    try {

      // Same shape as nodesReport, but over cluster statistics.
      ClusterStatsRequest request = client.prepareClusterStats().request();
      ClusterStatsResponse response
        = client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
      builder.startObject();
      response.toXContent(builder, ToXContent.EMPTY_PARAMS);
      builder.endObject();

      return builder.string();
    } finally {
      builder.close();
    }

  }

  public List<NodeInfo> getClusterNodes() {
    NodesInfoRequest request = new NodesInfoRequestBuilder(client).all().request();
    NodesInfoResponse response
      = client.nodesInfo(request).actionGet(props.getSystemStatusTimeout());
    // Arrays.asList returns a fixed-size view of the response array, so callers cannot add or
    // remove nodes.
    return Arrays.asList(response.getNodes());
  }

  public ClusterStatsNodes getNodesStats() {
    ClusterStatsRequest request = client.prepareClusterStats().request();
    ClusterStatsResponse response
      = client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
    // Each of these methods sends its own stats request, so calling two of them fetches the stats
    // twice.
    return response.getNodesStats();
  }

  public ClusterStatsResponse getClusterStats() {
    ClusterStatsRequest request = client.prepareClusterStats().request();
    return client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
  }

}
