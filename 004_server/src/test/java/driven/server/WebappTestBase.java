package driven.server;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/** Starts the real webapp once per JVM on a fresh data directory; tests call it over HTTP as a user would. */
public abstract class WebappTestBase {
  protected static String base;

  @BeforeClass
  public static synchronized void startWebapp() throws Exception {
    if (base != null) return;
    File data = Files.createTempDirectory("driven-test").toFile();
    System.setProperty("driven.es.path", data.getPath());
    Server server = new Server(0);
    WebAppContext context = new WebAppContext("004_server/src/main/webapp", "/");
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    if (context.getUnavailableException() != null) throw new IllegalStateException(context.getUnavailableException());
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** An HTTP answer: the status, its body and the response headers' Location. */
  public static class Answer {
    public final int status;
    public final String body;
    public final String location;

    Answer(CloseableHttpResponse response) throws Exception {
      status = response.getStatusLine().getStatusCode();
      body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
      location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
    }
  }

  /** A user agent with its own cookies (its own session); it does not follow redirects. */
  public static class Browser {
    final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();

    public Answer call(String method, String path, String json, String... headers) throws Exception {
      RequestBuilder builder = RequestBuilder.create(method).setUri(base + path);
      if (json != null) builder.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
      for (int i = 0; i < headers.length; i += 2) builder.addHeader(headers[i], headers[i + 1]);
      try (CloseableHttpResponse response = client.execute(builder.build())) {
        return new Answer(response);
      }
    }

    public Answer get(String path) throws Exception {
      return call("GET", path, null);
    }

    public Answer post(String path, String json) throws Exception {
      return call("POST", path, json);
    }

    public Answer login(String name, String password) throws Exception {
      return post("/user/login", "{\"name\":\"" + name + "\",\"password\":\"" + password + "\"}");
    }
  }
}
