package driven.server.journal;

import driven.server.journal.retention.JournalRetainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes journal rollover events to a single JournalRetainer. Calling register replaces any
 * earlier one, and with none registered, events do nothing.
 */
public class JournalistEventMediator {

    private static final Logger LOG = LoggerFactory.getLogger(JournalistEventMediator.class);

    private JournalistEventMediator() {
        // Private constructor
    }

    private static JournalistEventMediator instance;

    /*
    * Returns the singleton instance of the mediator, creating it on first use.
    *
    * @return the JournalistEventMediator singleton
    */
    public synchronized static JournalistEventMediator getInstance() {
        if (instance==null) {
            instance = new JournalistEventMediator();
        }
        return instance;
    }

    private JournalRetainer journalArchiver;

    public void register(JournalRetainer journalArchiver) {
        this.journalArchiver = journalArchiver;
    }

    /**
     * Notify the mediator to run on current thread.  This will block the log appending until
     * retention is complete.
     */
    public void blockingEvent() {
        LOG.info("blocking journal rollover initiated");

        // Both paths lock this instance, so retain() never runs twice at the same time.
        synchronized (this) {
            if (this.journalArchiver != null) {
                this.journalArchiver.retain();
            }
        }
    }

    /**
     * Returns at once and starts a new thread per event. Overlapping events wait on the monitor
     * and run one after another.
     */
    public void event() {
        LOG.info("journal rollover event initiated");

        /* Immediately kick off a thread to notify */
        new Thread() {
            public void run() {

                synchronized (JournalistEventMediator.this) {
                    if (JournalistEventMediator.this.journalArchiver != null) {
                        JournalistEventMediator.this.journalArchiver.retain();
                    }
                }
            }
        }.start();

    }
}
