/*
 * Holds the server's availability, starting ONLINE. isOffline() compares against OFFLINE, and each
 * setServerStatus() call logs the new value.
 */
package driven.server.management;

import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Server's current status.  Also provides methods to set availability
 * status.
 */
public class ServerStatusManager
{
  /**
   * Defaults to ONLINE, so the server counts as available until something sets it OFFLINE.
   */
  private ServerStatus serverStatus = ServerStatus.ONLINE;
  private Logger LOG = LoggerFactory.getLogger( getClass() );

  @Inject
  public ServerStatusManager()
  {
  }

  public ServerStatus getServerStatus()
  {
    return serverStatus;
  }

  public boolean isOffline()
  {
    return getServerStatus() == ServerStatus.OFFLINE;
  }

  public void setServerStatus( ServerStatus serverStatus )
  {
    this.serverStatus = serverStatus;
    LOG.info( "server status set to: {}", serverStatus );
  }
}
