/*
 * Elects a leader through an embedded Hazelcast member that joins the configured hosts over
 * TCP/IP, with multicast off. The instance is started once in the constructor and kept for the
 * object's life. isLeader then asks whether this member is the first, and so oldest, in the
 * cluster's member set.
 */
package driven.server.coordination;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.Member;

import driven.DrivenException;
import driven.server.DrivenServerProps;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * leader election based on a hazelcast cluster
 */
public class HazelcastCoordinationService implements LeaderElection {
  private static final Logger LOG = LoggerFactory.getLogger(HazelcastCoordinationService.class);
  private HazelcastInstance instance;

  @Inject
  public HazelcastCoordinationService(DrivenServerProps properties) {
    List<String> members = properties.getCoordinationHosts();

    // An empty host list falls back to the loopback address, so a lone server still forms a
    // one-member cluster and leads it.
    if( members.size() == 0 ) {
      LOG.info("driven.coordination.hosts not set, adding self IP for coordination");
      members.add("127.0.0.1");
    }
    LOG.info("coordination members: {}", members);

    JoinConfig join = new JoinConfig();
    join.getMulticastConfig().setEnabled(false);
    join.getTcpIpConfig().setEnabled(true);
    join.getTcpIpConfig().setMembers(members);

    NetworkConfig network = new NetworkConfig();
    network.setJoin(join);
    network.setPort(properties.getCoordinationInitialPort());
    // Hazelcast tries ports from the initial port upward, covering port-count ports, so several
    // members can share one host.
    network.setPortCount(properties.getCoordinationPortCount());
    network.setPortAutoIncrement(true);

    Config config = new Config();
    config.setProperty("hazelcast.health.monitoring.level", "OFF");
    config.setNetworkConfig(network);

    try {
      // Any start failure is logged and rethrown as a DrivenException, so construction of this
      // class, and its injection, fails.
      instance = Hazelcast.newHazelcastInstance(config);
    } catch (Exception e) {
      LOG.error("{}", e);
      throw new DrivenException(e);
    }
  }

  @Override
  public boolean isLeader() {
    try {
      // Hazelcast keeps the member set in join order, so the first entry is the oldest member, and
      // members of one cluster agree on the same leader.
      Member oldestMember = instance.getCluster().getMembers().iterator().next();
      return oldestMember.localMember();
    } catch (HazelcastInstanceNotActiveException e) {
      LOG.error("coordination is not active");
      return false;
    }
  }
}
