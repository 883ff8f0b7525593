/*
 * Writes each PutItem of a batch as one JSON line through the "journal" logger. The constructor
 * configures that logger with a JournalistFileAppender on journal.log in the journal directory,
 * archiving into its "archive" subdirectory. It turns journaling off when the directory is
 * invalid. It then registers an S3 or no-op retainer with the mediator singleton, which the
 * appender's rollovers notify.
 */
package driven.server.journal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import driven.management.rest.PutItem;
import driven.server.DrivenServerProps;
import driven.server.journal.retention.NoOpJournalRetainer;
import driven.server.journal.retention.S3JournalRetainer;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs batches of {@link PutItem} objects as JSON in individual log records.
 * 
 *
 */
public class LoggingJournalist implements Journalist {

	private static final Logger SYSTEM_LOG = LoggerFactory.getLogger(LoggingJournalist.class);
	
	public static final String JOURNAL_LOGGER_NAME = "journal";
	
	private static final Logger JOURNAL_LOG = LoggerFactory.getLogger(JOURNAL_LOGGER_NAME);
	/**
	 * Indentation is off so each item serializes to a single line, one record per line.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	
	final DrivenServerProps props;
	/**
	 * Read on every journal call; set false when journaling is disabled or the directory is
	 * invalid.
	 */
	final AtomicBoolean journalEnabled;
	
	public static final String JOURNAL_LOG_NAME = "journal.log";
	
	public static final String ARCHIVE_SUB_DIR = "archive";
	
	static {
		mapper.configure(SerializationFeature.INDENT_OUTPUT, false);
	}
	
	@Inject
	public LoggingJournalist(DrivenServerProps props) {
		this.props = props;
		this.journalEnabled = new AtomicBoolean(props.getJournalEnabled());
		if (this.journalEnabled.get()) {
			String journalDir = props.getJournalDir();
			// Returns early, so in this case no retainer is registered with the mediator.
			if (!new File(journalDir).isDirectory()) {
				SYSTEM_LOG.error("!!! invalid journal directory {}, journaling will be disabled", journalDir);
				this.journalEnabled.set(false);
				return;
			}
			String journalLogFile = new File(journalDir, JOURNAL_LOG_NAME).getAbsolutePath();
			String archivePath = new File(journalDir, ARCHIVE_SUB_DIR).getAbsolutePath();
			SYSTEM_LOG.info("journal will be written to {}", journalLogFile);
			JournalistFileAppender journalistFileAppender = new JournalistFileAppender();
			journalistFileAppender.setFile(journalLogFile);
			// Writes only the message and a line break, with no timestamp or level.
			journalistFileAppender.setLayout(new PatternLayout("%m%n"));
			journalistFileAppender.setArchivePath(archivePath);
			journalistFileAppender.setArchiveEnabled(props.getArchiveEnabled());
			if (props.getArchiveEnabled()) {
				SYSTEM_LOG.info("archive will be written to {}", archivePath);
			} else {
				SYSTEM_LOG.info("archiving is not enabled");
			}

			// Must follow setFile and setArchivePath, since activation computes the first archive
			// name from them.
			journalistFileAppender.activateOptions();
			org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(JOURNAL_LOGGER_NAME);
			// Clearing appenders keeps repeated construction from stacking them; no additivity
			// keeps journal records out of the root logger's appenders.
			log4j.removeAllAppenders();
			log4j.addAppender(journalistFileAppender);
			log4j.setAdditivity(false);
			log4j.setLevel(Level.INFO);
		} else {
			SYSTEM_LOG.info("journal logging is not enabled");
		}

		// S3 is used only when bucket, access key and secret key are all non-empty; each missing
		// value is logged separately.
		boolean shouldUseS3archiving = props.getArchiveRetentionS3Enabled();

		if (shouldUseS3archiving){
			if (!DrivenServerProps.notEmpty(props.getArchiveRetentionS3Bucket())){
				SYSTEM_LOG.error("S3 archiving enabled but no S3 bucket specified. S3 archiving will not occur");
				shouldUseS3archiving = false;
			}
			if (!DrivenServerProps.notEmpty(props.getAwsAccessKey())){
				SYSTEM_LOG.error("S3 archiving enabled but no AWS access key provided. S3 archiving will not occur");
				shouldUseS3archiving = false;
			}
			if (!DrivenServerProps.notEmpty(props.getAwsSecretKey())){
				SYSTEM_LOG.error("S3 archiving enabled but no AWS secret key provided. S3 archiving will not occur");
				shouldUseS3archiving = false;
			}
		}

		// Replaces any retainer registered earlier by another instance.
		JournalistEventMediator.getInstance().register(shouldUseS3archiving ? new S3JournalRetainer(props) : new NoOpJournalRetainer(props));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void journal(Collection<PutItem> items) {
		if (!journalEnabled.get()) {
			return;
		}
		// A failed item is logged and skipped, and the rest of the batch is still written.
		for (PutItem item : items) {
			try {
				JOURNAL_LOG.info(mapper.writeValueAsString(item));
			} catch (Exception e) {
				SYSTEM_LOG.error("!!! error journaling PutItem", e);
			}
		}
	}
	
}
