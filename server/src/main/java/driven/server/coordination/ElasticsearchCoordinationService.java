/*
 * Decides leadership from a snapshot of the Elasticsearch cluster state. A node whose local node
 * reports as master leads; otherwise leadership goes to the client node whose name sorts first.
 * Each isLeader call fetches fresh state, so the answer can change between calls as nodes join or
 * leave.
 */
package driven.server.coordination;

import com.google.common.collect.Lists;
import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.unit.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * leader election based on the elasticsearch cluster state
 */
public class ElasticsearchCoordinationService implements LeaderElection {
  private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchCoordinationService.class);
  final ESClientProvider provider;

  @Inject
  public ElasticsearchCoordinationService(ESClientProvider provider) {
    this.provider = provider;
    LOG.info("started");
  }

  @Override
  public boolean isLeader() {
    // Fetches the full cluster state and waits at most 1000 ms; a slower answer reaches the caller
    // as an exception, not as a false result.
    ClusterStateResponse clusterState = provider.get().admin().cluster().prepareState()
      .all().get(TimeValue.timeValueMillis(1000));
    ClusterState state = clusterState.getState();
    DiscoveryNodes nodes = state.getNodes();
    DiscoveryNode local = nodes.getLocalNode();
    if (local != null && local.isMasterNode()) {
      return true;
    }
    // otherwise the client node with the lowest name leads
    String name = provider.get().settings().get("name");
    List<String> names = Lists.newArrayList();
    for (DiscoveryNode node : state.getNodes()) {
      if (node.clientNode()) {
        names.add(node.name());
      }
    }
    // Sorting is plain string order. For example, client nodes "node-b" and "node-a" sort to
    // ["node-a", "node-b"], so only the node named "node-a" returns true. With no client nodes, no
    // one leads through this branch.
    Collections.sort(names);
    return names.size() > 0 ? names.get(0).equals(name) : false;
  }
}
