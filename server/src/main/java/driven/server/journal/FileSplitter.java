package driven.server.journal;

import driven.common.util.NullEatingFilterInputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits large input files into smaller fragments
 *
 */
public class FileSplitter {

    static final Logger LOG = LoggerFactory.getLogger(FileSplitter.class);

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes of uncompressed text.
     */
    final long DEFAULT_MAX_BYTES = 100 * 1024 * 1024; // 100mb

    final File file;
    final long maxBytes;
    final File outputDir;

    /**
     * Constructs a {@link FileSplitter} that will split the provided {@code file}
     * into fragments of a default size (100mb) in the directory where the {@code file} resides.
     *
     * @param file input file to split
     */
    public FileSplitter(File file) {
        this.file = file;
        this.maxBytes = DEFAULT_MAX_BYTES;
        this.outputDir = file.getParentFile();
    }

    /**
     * Constructs a {@link FileSplitter} that will split the provided {@code file}
     * into fragments of a default size (100mb) in the provided {@code outputDir}.
     *
     * @param file input file to split
     * @param outputDir output directory for file fragments
     */
    public FileSplitter(File file, File outputDir) {
        this.file = file;
        this.maxBytes = DEFAULT_MAX_BYTES;
        this.outputDir = outputDir;
    }

    /**
     * Constructs a {@link FileSplitter} that will split the provided {@code file}
     * into {@code maxBytes} fragments into the provided {@code outputDir}.
     *
     * @param file input file to split
     * @param maxBytes maximum size for each fragment
     * @param outputDir output directory for file fragments
     */
    public FileSplitter(File file, long maxBytes, File outputDir) {
        this.file = file;
        this.maxBytes = maxBytes;
        this.outputDir = outputDir;
    }

    /**
     * Returns the input file for splitting.
     *
     * @return input file
     */
    public File getFile() {
        return file;
    }

    /**
     * Splits the input file into fragments
     *
     * @return list of fragment files
     *
     * @throws java.io.IOException if there is an IOException reading or writing files
     */
    public Collection<File> splitZip() throws IOException {

        // Initialize fragment files to return
        List<File> files = new ArrayList<File>();

        LineIterator lineIterator;

        lineIterator = IOUtils.lineIterator(new NullEatingFilterInputStream(new FileInputStream(file)), "UTF-8");

        File currentFile = null;
        BufferedWriter writer = null;

        try {

            String line; // Current line

            int counter = 0;
            long written = 0l;

            while (lineIterator.hasNext()) {

                // The fragment is opened lazily, so an empty input creates no file and returns an
                // empty list.
                if (currentFile==null) {
                    currentFile = File.createTempFile("archive", "temp", outputDir);
                    writer = openWriter(currentFile);
                }

                line = lineIterator.next();
                // Counts uncompressed bytes in the platform charset, without line separators.
                // Because the check runs after the write, a fragment can pass maxBytes by one
                // line. With maxBytes 100, lines of 60 and 60 bytes share one fragment.
                written += line.getBytes().length;
                writer.write(line);
                writer.newLine();

                // Keeps filling the fragment until the limit is reached or the last line has been
                // written.
                if (written<maxBytes&&lineIterator.hasNext()) {
                    continue;
                }

                if (writer!=null) {
                    writer.flush();
                    writer.close();
                }

                if (currentFile!=null) {
                    try {
                        // nextFile skips names that already exist, so earlier fragments are never
                        // overwritten. The counter only grows.
                        File archiveFile = nextFile(file, counter++);
                        FileUtils.moveFile(currentFile, archiveFile);
                        files.add(archiveFile);
                    } catch (Exception e) {
                        throw new IOException("error moving temp file to archive file", e);
                    }

                    // After a successful move the temp file no longer exists, so this normally
                    // does nothing.
                    FileUtils.deleteQuietly(currentFile);

                    currentFile = null;
                    written = 0l;
                }

            }

        } finally {
            // Closing an already closed writer is harmless. A temp file left by a failure is
            // removed here.
            lineIterator.close();
            IOUtils.closeQuietly(writer);
            FileUtils.deleteQuietly(currentFile);
        }

        return files;
    }

    private BufferedWriter openWriter(File file) throws IOException {
        GZIPOutputStream zip = new GZIPOutputStream(new FileOutputStream(file));
        return new BufferedWriter(new OutputStreamWriter(zip, "UTF-8"));
    }

    private File nextFile(File file, int counter) {
        // Example: file "06-NODE.log" with counter 3 gives "06-NODE.log-0003.gz" in outputDir.
        File current = new File(outputDir, String.format("%s-%04d.gz", file.getName(), counter));
        if (!current.exists()) {
            return current;
        }

        // Recurses once per existing name, so depth grows with the number of fragments already
        // present.
        return nextFile(file, counter+1);
    }

}
