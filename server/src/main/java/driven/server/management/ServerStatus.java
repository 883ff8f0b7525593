package driven.server.management;

/**
 * Enum to track the Server's availability status.
 */
public enum ServerStatus
{
  ONLINE,
  /**
   * The only state for which isOffline() returns true.
   */
  OFFLINE
}
