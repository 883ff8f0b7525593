/*
 * Filters an input stream so that zero bytes are dropped and every other byte passes through in
 * order, in both single-byte and bulk reads.
 */
package driven.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NullEatingFilterInputStream extends FilterInputStream {

    public NullEatingFilterInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int value;
        // Skips zeros; end of stream (-1) ends the loop and is returned as is.
        while ((value = in.read()) == 0)
            ;
        return value;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int finalLen = 0;
        // Repeats the underlying read while a chunk held only zeros, so a result other than end of
        // stream is at least 1.
        do {
            int readLen = in.read(buffer, off, len);
            if (readLen == -1)
                return -1;
            // Moves kept bytes to the front of the range: reading [65, 0, 66] at off 0 leaves 65,
            // 66 in the first two slots and returns 2.
            for (int i = off; i < off + readLen; i++)
                if (buffer[i] != 0)
                    buffer[off + finalLen++] = buffer[i];
        } while (finalLen == 0);
        return finalLen;
    }

}
