/*
 * Answers whether the local server should run leader-only work right now.
 */
package driven.server.coordination;

public interface LeaderElection {
  boolean isLeader();
}
