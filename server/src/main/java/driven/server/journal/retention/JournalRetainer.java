/*
 * Runs the subclass's retain() every 15 minutes on a private Timer when archiving is enabled, and
 * once more at JVM shutdown after cancelling that timer. Scheduled passes go through run(), which
 * logs any Throwable so one failed pass does not end the Timer thread. The shutdown pass calls
 * retain() directly, without that catch.
 */
package driven.server.journal.retention;

import driven.server.DrivenServerProps;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JournalRetainer extends TimerTask implements Runnable
{
  protected final Logger LOG = LoggerFactory.getLogger( getClass() );

  protected final DrivenServerProps drivenServerProps;
  private final Timer timer;

  protected JournalRetainer( DrivenServerProps drivenServerProps )
  {
    this.drivenServerProps = drivenServerProps;
    this.timer = new Timer();

    if( drivenServerProps.getArchiveEnabled() )
    {
      // 15 × 60 × 1000 = 900,000 ms, used as both delay and period, so the first pass comes 15
      // minutes after construction.
      long period = 15 * 60 * 1000; // 15 minutes
      timer.schedule( this, period, period );

      Runtime.getRuntime().addShutdownHook( new Thread()
      {
        @Override
        public void run()
        {
          timer.cancel();
          retain();
        }
      } );
    }
  }

  @Override
  public void run()
  {
    try
      {
      retain();
      }
    catch( Throwable throwable )
      {
      LOG.error( "log retention failed", throwable );
      }
  }

  public abstract void retain();
}
