/*
 * Log4j file appender that archives its live file once per hour of day and passes the result on to
 * retention. Each append, at most once per minute, compares a freshly computed archive name with
 * the stored one. When they differ, the live file is closed, renamed to the stored name, split
 * into gzip fragments by FileSplitter, and reopened for appending. Then the stored name advances
 * and the JournalistEventMediator singleton gets an asynchronous event. activateOptions must run,
 * after the file and archive path are set, before the first append, because it sets the node name
 * and the first archive name.
 */
package driven.server.journal;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalistFileAppender extends FileAppender {

    private static final Logger LOG = LoggerFactory.getLogger(JournalistFileAppender.class);

    /**
     * Used only by nextCheckMillis to cut a time down to whole minutes.
     */
    private final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);

    /**
     * Starts one millisecond in the past, so the very first append runs a rollover check.
     */
    private long nextCheck = System.currentTimeMillis() - 1;
    /**
     * Reused holder for the time of the latest check; rollOver builds the new archive name from
     * it.
     */
    private Date now = new Date();

    /**
     * Archive path the live file will be renamed to at the next rollover; it holds the hour in
     * which the current contents were written.
     */
    private String nextFileName;

    /**
     * Day directories plus an hour file name; for archive path "/j/archive" and hour 14, the name
     * is "/j/archive/<yyyy>/<MM>/<dd>/14-NODE.log".
     */
    private SimpleDateFormat subPathFormat = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat fileFormat = new SimpleDateFormat("HH");

    private String archivePath;
    private boolean archiveEnabled;

    private String nodeName;

    public JournalistFileAppender() {
        super();
    }

    /**
     * Opens the file for appending and activates at once, unlike the no-argument constructor,
     * whose caller must set options and call activateOptions.
     */
    public JournalistFileAppender(Layout layout, String filename) throws IOException {
        super(layout, filename, true);
        activateOptions();
    }


    /**
     * Falls back to seven upper-case hex characters of a random UUID when the host lookup throws
     * or yields "localhost", so such a name differs on each activation.
     */
    private void lookupNodeName(){

        try {
            nodeName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            //seatbelt
        }

        if(nodeName == null || nodeName.equals("localhost")){
            nodeName = UUID.randomUUID().toString().substring(0, 7).toUpperCase();
        }

    }


    public String getNodeName() {
        return nodeName;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchiveEnabled(boolean enabled){
        this.archiveEnabled = enabled;
    }
    public boolean isArchiveEnabled(){
        return this.archiveEnabled;
    }

    public void activateOptions() {

        super.activateOptions();

        lookupNodeName();

        now.setTime(System.currentTimeMillis());
        File file = new File(fileName);
        // super.activateOptions has already opened the file, so it exists here; using its
        // last-modified time means leftover contents are archived under the hour they were last
        // written.
        nextFileName = computeNextFileName(new Date(file.lastModified()));

    }

    String computeNextFileName(Date date) {
        // The archive path must be set first, since a null path makes the File constructor throw.
        File archive = new File(getArchivePath());
        return String.format("%s/%s/%s-%s.log",archive.getAbsolutePath(),subPathFormat.format(date),
                                               fileFormat.format(date),getNodeName());
    }


    protected void subAppend(LoggingEvent event) {

        long currentMillis = System.currentTimeMillis();
        // The event that crosses the minute boundary triggers the rollover before it is written,
        // so it lands in the reopened file.
        if (currentMillis >= nextCheck) {
            now.setTime(currentMillis);
            nextCheck = nextCheckMillis(now);

            try {
                rollOver();
            } catch (IOException ioe) {
                LOG.error("rollOver() failed", ioe);
            }
        }

        super.subAppend(event);
    }

    /**
     * <p>Rollover the current file to a new file.</p>
     */
    void rollOver() throws IOException {

        /* Compute filename */
        if (getArchivePath() == null) {
            // Without an archive path the appender never rolls over and the live file keeps
            // growing.
            return;
        }

        String currentNextFileName = computeNextFileName(now);

        if (currentNextFileName.equals(nextFileName)) {	// Same destination archive file to roll over
            return;
        }

        // Closes the live file before the rename.
        closeFile();

        /* Determine if any subdirectories need to be created before journal rename */
        File nextFile = new File(nextFileName);
        File targetDir = nextFile.getParentFile();

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        /* Perform Rename */
        File target  = new File(targetDir, nextFile.getName());
        if (target.exists()) {
            // An existing archive file with the same name is replaced.
            target.delete();
        }

        File file = new File(fileName);
        boolean result = file.renameTo(target);
        // A failed rename leaves the contents in the live file, which is then reopened for
        // appending.
        if (!result) {
            LOG.error("Failed to rename [" + fileName + "] to [" + target.getAbsolutePath() + "].");
        } else {
            // Fragments of at most 100mb are written beside the target, named like
            // "14-NODE.log-0000.gz".
            FileSplitter splitter = new FileSplitter(target);
            Collection<File> splits = null;
            try {
                splits = splitter.splitZip();
            } catch (IOException e) {
                LOG.error("could not split [" + target.getAbsolutePath() + "] into gzip fragments", e);
            }
            if (splits!=null) {
                LOG.info("created " + splits.size() + " gzip fragments from [" + target.getAbsolutePath() + "]");
                // The plain log is removed only when splitting succeeded; after a split error it
                // stays in place.
                if (!target.delete()) {
                    LOG.error("could not delete intermediate file [" + target.getAbsolutePath() + "]");
                }
            }
        }

        // After reopening, the stored name advances and the event fires even when the rename
        // failed.
        try {
            // This will also close the file. This is OK since multiple close operations are safe.
            // Appends, so a journal that could not be renamed keeps its lines.
            this.setFile(fileName, true, bufferedIO, bufferSize);
        }
        catch (IOException e) {
            errorHandler.error("setFile(" + fileName + ", true) call failed.");
        }

        /* Update filename */
        nextFileName = currentNextFileName;

        /* Notify listeners of the rollover */
        JournalistEventMediator.getInstance().event();
    }

    /**
     * From 10:15:42.300 this returns 10:16:00.000.
     */
    private long nextCheckMillis(Date from) {
        cal.setTime(from);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 1);

        return cal.getTime().getTime();
    }

}
