package driven.server.journal;

import driven.server.journal.retention.JournalRetainer;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

    private WeakReference<JournalRetainer> journalArchiverReference = new WeakReference<JournalRetainer>(null);

    public void register(JournalRetainer journalArchiver) {
        this.journalArchiverReference = new WeakReference<JournalRetainer>(journalArchiver);
    }

    /**
     * Notify the mediator to run on current thread.  This will block the log appending until
     * retention is complete.
     */
    public void blockingEvent() {
        LOG.info("blocking journal rollover initiated");

        synchronized (this) {
            if (this.journalArchiverReference.get() != null) {
                this.journalArchiverReference.get().retain();
            }
        }
    }

    public void event() {
        LOG.info("journal rollover event initiated");

        /* Immediately kick off a thread to notify */
        new Thread() {
            public void run() {

                synchronized (this) {
                    if (JournalistEventMediator.this.journalArchiverReference.get() != null) {
                        JournalistEventMediator.this.journalArchiverReference.get().retain();
                    }
                }
            }
        }.start();

    }
}
