/*
 * Runs app-status processing once a minute on a daemon timer, but only on the node that leader
 * election picks and only when web messaging is enabled. It keeps a time watermark in
 * processedUpTo, starting fifteen minutes back. After each pass it replaces the watermark with
 * whatever the messaging service returns.
 */
package driven.server.coordination;

import com.google.inject.Inject;

import driven.server.DrivenServerProps;
import driven.server.webhooks.AppStatusMessagingService;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a task driven is executing
 */
public class PeriodicAppWatcher extends TimerTask {
  private static final Logger LOG = LoggerFactory.getLogger(PeriodicAppWatcher.class);
  private Timer timer;

  private final DrivenServerProps properties;
  final long ONE_MINUTE = 60 * 1000;
  /**
   * Watermark in milliseconds; zero means it has not been set yet.
   */
  private long processedUpTo = 0l;
  private final LeaderElection leaderElection;
  private final AppStatusMessagingService appMsgService;

  @Inject
  public PeriodicAppWatcher(DrivenServerProps properties,
                            LeaderElection leaderElection,
                            AppStatusMessagingService appMsgService) {
    this.properties = properties;
    this.leaderElection = leaderElection;
    this.appMsgService = appMsgService;

    // The timer thread is a daemon, so it does not keep the JVM alive. The first run comes one
    // minute after construction, then one every minute.
    this.timer = new Timer(PeriodicAppWatcher.class.getSimpleName()+"_timer", true);
    timer.scheduleAtFixedRate(this, ONE_MINUTE, ONE_MINUTE);
    LOG.info("scheduled");
  }

  @Override
  public void run() {
    try {
      // A TimerTask that throws cancels its Timer, so every Throwable is caught here to keep later
      // runs coming.
      execute();
    } catch(Throwable e) {
      LOG.error("error executing", e);
    }
  }

  private void execute() {
    try {
      if( leaderElection.isLeader() ) {
        LOG.debug("executing as leader");

        if( properties.getWebMessagingEnabled() ) {
          // by default look back 15 minutes for items to process.
          if( processedUpTo <= 0 ) {
            // Example: with the current time at 10,000,000 ms, the watermark becomes 10,000,000 -
            // 900,000 = 9,100,000. If processApps returns zero or less, the next run starts this
            // look-back again.
            processedUpTo = System.currentTimeMillis() - (15 * ONE_MINUTE);
          }

          // The watermark persists when leadership moves away, so if this node leads again it
          // resumes from its own last value.
          processedUpTo = appMsgService.processApps(processedUpTo);
        }
      } else {
        LOG.debug("not leader");
      }
    } catch(Throwable e) {
      LOG.error("{}", e);
    }
  }
}
