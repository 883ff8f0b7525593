/*
 * Inflates request bodies whose Content-Encoding names gzip. Only when Accept-Encoding names gzip,
 * it also wraps the response so that everything the chain writes is compressed. The response
 * wrapper opens its GZIPOutputStream on the first written byte, drops Content-Length because the
 * compressed size differs, and needs finish after the chain to write the gzip trailer.
 */
package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Reads gzip encoded request bodies (the plugin sends them) and gzips the responses of clients that accept gzip.
 */
public class GZIPResponseFilter extends AbstractHttpFilter {

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        String contentEncoding = request.getHeader("Content-Encoding");
        // The header is lower-cased and matched as a substring, so GZIP or x-gzip also trigger
        // inflating.
        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
            request = new GunzippedRequest(request);
        }

        String acceptEncoding = request.getHeader("Accept-Encoding");
        // Clients that do not name gzip get the original response, though a gzip request body is
        // still inflated for them.
        if (acceptEncoding == null || !acceptEncoding.toLowerCase().contains("gzip")) {
            chain.doFilter(request, response);
            return;
        }

        GzippedResponse gzipped = new GzippedResponse(response);
        chain.doFilter(request, gzipped);
        // Flushes pending text and closes the gzip stream; without this the compressed body would
        // lack its trailer.
        gzipped.finish();
    }

    static class GunzippedRequest extends HttpServletRequestWrapper {
        /**
         * Created by the first getInputStream and reused, so repeated calls keep reading the same
         * inflated stream.
         */
        private ServletInputStream input;

        GunzippedRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            if (input == null) {
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not gzip fails here with an IOException.
                final GZIPInputStream gzip = new GZIPInputStream(super.getInputStream());
                input = new ServletInputStream() {
                    boolean finished = false;

                    @Override
                    public int read() throws IOException {
                        int b = gzip.read();
                        // finished reflects only the last read; it becomes true once the inflated
                        // stream returns -1.
                        finished = b == -1;
                        return b;
                    }

                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        int count = gzip.read(buffer, offset, length);
                        finished = count == -1;
                        return count;
                    }

                    @Override
                    public boolean isFinished() {
                        return finished;
                    }

                    @Override
                    public boolean isReady() {
                        // Reads block, so the stream always reports ready and a read listener is
                        // refused.
                        return true;
                    }

                    @Override
                    public void setReadListener(ReadListener readListener) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            return input;
        }
    }

    static class GzippedResponse extends HttpServletResponseWrapper {
        /**
         * Stays null until the first byte is written, and finish and flushBuffer use that to see
         * whether a body exists.
         */
        private GZIPOutputStream gzip;
        private ServletOutputStream output;
        /**
         * The writer sits on the same gzip-backed output stream, so text and bytes both get
         * compressed.
         */
        private PrintWriter writer;

        GzippedResponse(HttpServletResponse response) {
            super(response);
            // Vary lets caches keep compressed and plain answers apart. It is added as soon as the
            // wrapper exists, even if no body follows.
            response.addHeader("Vary", "Accept-Encoding");
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (output == null) {
                output = new ServletOutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        gzip().write(b);
                    }

                    @Override
                    public void write(byte[] buffer, int offset, int length) throws IOException {
                        gzip().write(buffer, offset, length);
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setWriteListener(WriteListener writeListener) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            return output;
        }

        // the body is compressed from its first byte on, so a response without a body stays as it is
        private GZIPOutputStream gzip() throws IOException {
            if (gzip == null) {
                setHeader("Content-Encoding", "gzip");
                // super.getOutputStream is the container's real stream; calling this class's
                // getOutputStream here would wrap the wrapper again.
                gzip = new GZIPOutputStream(super.getOutputStream());
            }
            return gzip;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                // Encodes with the response's character encoding. The text stays in the writer's
                // buffer until finish or flushBuffer flushes it.
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
            }
            return writer;
        }

        /**
         * A length set by the servlet describes the uncompressed body, so it is ignored, as is the
         * long form below.
         */
        @Override
        public void setContentLength(int length) {
        }

        @Override
        public void setContentLengthLong(long length) {
        }

        @Override
        public void setHeader(String name, String value) {
            // Content-Length is dropped by name in any letter case, for the same reason; addHeader
            // does the same.
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.setHeader(name, value);
            }
        }

        @Override
        public void addHeader(String name, String value) {
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.addHeader(name, value);
            }
        }

        @Override
        public void flushBuffer() throws IOException {
            // Order matters: the writer first so its text reaches gzip, then gzip, then the
            // container's buffer.
            if (writer != null) {
                writer.flush();
            }
            if (gzip != null) {
                gzip.flush();
            }
            super.flushBuffer();
        }

        /**
         * Called once after the chain. Closing gzip writes the trailer and also closes the
         * container's stream. When no byte was written, only the writer is flushed.
         */
        void finish() throws IOException {
            if (writer != null) {
                writer.flush();
            }
            if (gzip != null) {
                gzip.close();
            }
        }
    }
}
