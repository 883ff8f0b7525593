/*
 * Exercises the journal's hourly rollover, the splitting of a journal into numbered gzip pieces,
 * and the retention step that copies archived pieces to S3 or leaves them in place. The rollover
 * tests build a journal dated two hours back, attach a JournalistFileAppender to a dedicated log4j
 * logger, and log one line so the appender decides whether to archive. The retention tests prepare
 * a piece with FileSplitter under the archive directory and build a LoggingJournalist from
 * properties. They then fire the shared JournalistEventMediator's blocking event, so retention has
 * run before the assertions.
 */
package driven.server.journal;

import driven.server.DrivenServerProps;
import driven.server.journal.retention.NoOpJournalRetainer;
import driven.stub.LocalS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static driven.server.WebappTestBase.props;
import static org.junit.Assert.*;

/** The journal of received batches: rolled hourly into the archive in gzip pieces, the archive kept on S3 (the local stand-in) or left alone. */
public class JournalTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void theJournalOfAnEarlierHourRollsIntoTheArchiveAsGzip() throws Exception {
    // The archive directory does not exist yet, so the appender has to create it, and the listing
    // must then find exactly one piece.
    File journal = journalOfAnEarlierHourLogged(new File(folder.getRoot(), "archive"));

    Collection<File> archived = FileUtils.listFiles(new File(folder.getRoot(), "archive"), null, true);
    assertEquals(1, archived.size());
    assertTrue(archived.iterator().next().getName().endsWith(".log-0000.gz"));
    assertEquals("[{\"hour\":\"earlier\"}]", lines(archived.iterator().next()).toString());
    // After rollover the live journal holds only the line logged in this hour.
    assertEquals("{\"hour\":\"this\"}\n", FileUtils.readFileToString(journal, "UTF-8"));
  }

  @Test
  public void aJournalThatCannotBeArchivedKeepsItsLines() throws Exception {
    File journal = journalOfAnEarlierHourLogged(folder.newFile("archive")); // no archive directory can be made in a file
    // Both lines remain in the one journal, so the earlier hour's line is kept, not dropped, when
    // archiving fails.
    assertEquals("{\"hour\":\"earlier\"}\n{\"hour\":\"this\"}\n", FileUtils.readFileToString(journal, "UTF-8"));
  }

  /** A journal written in an earlier hour, after a line of this hour is logged to it with the archive path given. */
  File journalOfAnEarlierHourLogged(File archive) throws Exception {
    File journal = folder.newFile("journal.log");
    FileUtils.write(journal, "{\"hour\":\"earlier\"}\n", "UTF-8");
    // Two hours is 7,200,000 ms, so the file's time falls in an earlier hour than the line about
    // to be logged, whatever the current minute.
    journal.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
    JournalistFileAppender appender = new JournalistFileAppender();
    appender.setFile(journal.getPath());
    appender.setLayout(new PatternLayout("%m%n"));
    appender.setArchivePath(archive.getPath());
    appender.activateOptions();
    Logger log = Logger.getLogger("journal-test");
    // With additivity off, the test line stays out of the root logger's appenders. Removing and
    // closing the appender afterwards keeps it from catching lines of later tests on the same
    // logger.
    log.setAdditivity(false);
    log.addAppender(appender);
    log.info("{\"hour\":\"this\"}");
    log.removeAppender(appender);
    appender.close();
    return journal;
  }

  @Test
  public void theSplitterCutsPiecesAtTheSizeLimit() throws Exception {
    File log = folder.newFile("12-host.log");
    FileUtils.write(log, "0123456789\nabcdefghij\nABCDEFGHIJ\n", "UTF-8");
    // Each line is 11 bytes with its newline. With a limit of 15, the first piece holds 11 bytes
    // after one line, still under the limit, takes the second line to reach 22 and is cut, so the
    // third line starts piece two.
    List<File> pieces = new ArrayList<File>(new FileSplitter(log, 15, folder.getRoot()).splitZip());
    assertEquals(2, pieces.size());
    assertEquals("[0123456789, abcdefghij]", lines(pieces.get(0)).toString());
    // Pieces are named after the source file plus a four-digit sequence that starts at 0000.
    assertEquals("12-host.log-0001.gz", pieces.get(1).getName());
    assertEquals("[ABCDEFGHIJ]", lines(pieces.get(1)).toString());
  }

  @Test(expected = IOException.class)
  public void aPieceThatCannotBeMovedToItsNameIsAnError() throws Exception {
    // The 246 letters plus ".log" make 250 characters, and the piece name adds eight more.
    File log = folder.newFile(StringUtils.repeat("j", 246) + ".log"); // a name the file system takes, but not with "-0000.gz" after it
    FileUtils.write(log, "0123456789\n", "UTF-8");
    // The two-argument constructor applies the splitter's own size limit, and the failed move must
    // surface as an IOException.
    new FileSplitter(log, folder.getRoot()).splitZip();
  }

  @Test
  public void theArchiveIsCopiedToS3AndDeletedLocally() throws Exception {
    File piece = archivedPiece();
    LocalS3 s3 = new LocalS3(folder.newFolder("s3"), 0);
    try {
      new LoggingJournalist(retention("true", s3.endpoint()));
      // blockingEvent runs the retainer the journalist registered before it returns, so the S3
      // object and the deleted local file can be checked at once.
      JournalistEventMediator.getInstance().blockingEvent();
      // The S3 key is the piece's path relative to the archive directory.
      assertEquals("[{\"archived\":true}]", lines(s3.object("journal-archive", "2016/01/02/03-host.log-0000.gz")).toString());
      assertFalse(piece.exists());
    } finally {
      s3.stop();
      // The mediator from getInstance is shared, so a no-op retainer is registered again to keep
      // the S3 retainer and its stopped endpoint out of later tests.
      JournalistEventMediator.getInstance().register(new NoOpJournalRetainer(new DrivenServerProps()));
    }
  }

  @Test
  public void withoutS3TheArchiveStaysLocal() throws Exception {
    File piece = archivedPiece();
    new LoggingJournalist(retention("false", ""));
    JournalistEventMediator.getInstance().blockingEvent();
    assertTrue(piece.exists());
  }

  File archivedPiece() throws Exception {
    // The piece sits under folder/archive because the journal dir property points at the temporary
    // folder.
    File piece = new File(folder.getRoot(), "archive/2016/01/02/03-host.log-0000.gz");
    piece.getParentFile().mkdirs();
    FileUtils.write(new File(folder.getRoot(), "03-host.log"), "{\"archived\":true}\n", "UTF-8");
    // Splitting the one-line file into the piece's directory produces 03-host.log-0000.gz, the
    // very file returned.
    new FileSplitter(new File(folder.getRoot(), "03-host.log"), piece.getParentFile()).splitZip();
    return piece;
  }

  // the journal itself stays off, so the journal logger of a webapp in the same JVM keeps its file
  DrivenServerProps retention(String s3, String endpoint) {
    // Archiving with local delete is on in both cases. Only the S3 switch and its endpoint vary,
    // and the credentials are fixed values for the local S3 server.
    return props("driven.journal.enabled", "false", "driven.journal.dir", folder.getRoot().getPath(), "driven.journal.archive.enabled", "true",
      "driven.journal.archive.s3.enabled", s3, "driven.journal.archive.s3.endpoint", endpoint, "driven.journal.archive.s3.bucket", "journal-archive",
      "driven.aws.access.key", "id", "driven.aws.secret.key", "secret", "driven.journal.archive.local.delete", "true");
  }

  static List<String> lines(File gzip) throws Exception {
    // Try-with-resources closes the gzip stream even when decoding fails.
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gzip))) {
      return IOUtils.readLines(in, "UTF-8");
    }
  }
}
