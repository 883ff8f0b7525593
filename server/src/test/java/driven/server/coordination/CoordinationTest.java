/*
 * Checks which node leads in two cases: the election service injected into the webapp, and two
 * Hazelcast services started in one JVM.
 */
package driven.server.coordination;

import com.hazelcast.core.Hazelcast;

import driven.server.WebappTestBase;

import org.junit.Test;

import static org.junit.Assert.*;

/** Leader election: the bound one through Elasticsearch, and Hazelcast's with two members on this machine. */
public class CoordinationTest extends WebappTestBase {

  @Test
  public void theEmbeddedElasticsearchNodeLeads() throws Exception {
    LeaderElection election = injector.getInstance(LeaderElection.class);
    assertTrue(election instanceof ElasticsearchCoordinationService);
    // The test webapp is the only node, so its election must make it leader.
    assertTrue(election.isLeader());
  }

  @Test
  public void ofTwoHazelcastMembersTheOldestLeads() throws Exception {
    try {
      // The first member started is the oldest, so it leads and the second does not. shutdownAll
      // in the finally block stops both, so no member outlives the test.
      HazelcastCoordinationService first = new HazelcastCoordinationService(props("driven.coordination.port.count", "3"));
      HazelcastCoordinationService second = new HazelcastCoordinationService(props("driven.coordination.port.count", "3"));
      assertTrue(first.isLeader());
      assertFalse(second.isLeader());
    } finally {
      Hazelcast.shutdownAll();
    }
  }
}
