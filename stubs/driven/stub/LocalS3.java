// Stand-in for Amazon S3, for the journal archive retention (S3JournalRetainer) on this machine: a path-style HTTP
// server that does only the two calls the retainer makes, "does the object exist?" (HEAD /bucket/key) and "put the
// object" (PUT /bucket/key, plain or aws-chunked body), on files under a local directory. No signature is checked.
// Run: java -cp <classpath> driven.stub.LocalS3 <directory> <port>, then set driven.journal.archive.s3.endpoint.
package driven.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalS3 implements HttpHandler {
  final File directory;
  final HttpServer server;

  public LocalS3(File directory, int port) throws IOException {
    this.directory = directory;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    new LocalS3(new File(args[0]), Integer.parseInt(args[1]));
  }

  /** The endpoint to give the S3 client. */
  public String endpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The file that holds an object. */
  public File object(String bucket, String key) {
    return new File(new File(directory, bucket), key);
  }

  public void stop() {
    server.stop(0);
  }

  public void handle(HttpExchange exchange) throws IOException {
    File file = new File(directory, exchange.getRequestURI().getPath());
    if ("PUT".equals(exchange.getRequestMethod())) {
      String sha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
      byte[] content = sha256 != null && sha256.startsWith("STREAMING-") ? unchunk(exchange.getRequestBody()) : IOUtils.toByteArray(exchange.getRequestBody());
      FileUtils.writeByteArrayToFile(file, content);
      exchange.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
      exchange.sendResponseHeaders(200, -1);
    } else if ("HEAD".equals(exchange.getRequestMethod()) && file.isFile()) {
      exchange.sendResponseHeaders(200, -1);
    } else {
      exchange.sendResponseHeaders(404, -1);
    }
    exchange.close();
  }

  // aws-chunked: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" until a chunk of size 0
  static byte[] unchunk(InputStream body) throws IOException {
    DataInputStream in = new DataInputStream(body);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int size; (size = Integer.parseInt(line(in).split(";")[0], 16)) > 0; line(in)) {
      byte[] chunk = new byte[size];
      in.readFully(chunk);
      out.write(chunk);
    }
    return out.toByteArray();
  }

  static String line(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) != '\n' && c != -1; )
      if (c != '\r') line.append((char) c);
    return line.toString();
  }

  static String md5(byte[] content) throws IOException {
    try {
      return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(content));
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
}
