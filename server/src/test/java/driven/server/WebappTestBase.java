package driven.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.management.rest.PutItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.mail.internet.MimeMessage;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.commons.io.IOUtils;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/** Starts the real webapp once per JVM on a fresh data directory; tests call it over HTTP as a user would. */
public abstract class WebappTestBase {
  protected static String base;
  protected static GreenMail mail;
  /** What the local webhook receiver got, "path?query body" a request, and its URL. */
  protected static final List<String> hooks = Collections.synchronizedList(new ArrayList<String>());
  protected static String hookUrl;
  /** The lines of the last report the graphite and the logstash reporter sent. */
  protected static final List<String> graphiteLines = new ArrayList<String>(), logstashLines = new ArrayList<String>();
  /** The webapp's injector, to reach its services. */
  protected static Injector injector;

  @BeforeClass
  public static synchronized void startWebapp() throws Exception {
    // Runs once per JVM even when many test classes inherit this. Later calls return at once, and
    // synchronized keeps parallel classes from both starting.
    if (base != null) return;
    File data = Files.createTempDirectory("driven-test").toFile();
    // Every driven.* property has to be set before server.start. The webapp reads its settings
    // while starting, and the PagerDuty URL is fixed when that class first loads.
    System.setProperty("driven.es.path", data.getPath());
    File journal = new File(data, "journal");
    journal.mkdirs();
    System.setProperty("driven.journal.enabled", "true");
    System.setProperty("driven.journal.dir", journal.getPath());
    // Port 0 with dynamicPort lets the OS choose a free port; the real one is read back just
    // below.
    mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    mail.start();
    System.setProperty("driven.smtp.host", "127.0.0.1");
    System.setProperty("driven.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    System.setProperty("driven.access.member", "PROTECTED");
    System.setProperty("driven.access.leader", "PRIVATE");
    // background services and filters: a local webhook receiver (PagerDuty's URL too), graphite and logstash line
    // sinks reported to each second, JMX, cache control, the host header, the audit log, an fs snapshot repository
    HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    receiver.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        hooks.add(exchange.getRequestURI() + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
        // A length of -1 sends 200 with no body.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      }
    });
    receiver.start();
    hookUrl = "http://127.0.0.1:" + receiver.getAddress().getPort();
    System.setProperty("driven.webhooks.enabled", "true");
    System.setProperty("driven.webhooks.pagerduty.url", hookUrl + "/pagerduty");
    System.setProperty("driven.monitoring.graphite.host", "127.0.0.1");
    System.setProperty("driven.monitoring.graphite.port", String.valueOf(lineSink(graphiteLines)));
    System.setProperty("driven.monitoring.logstash.host", "127.0.0.1");
    System.setProperty("driven.monitoring.logstash.port", String.valueOf(lineSink(logstashLines)));
    System.setProperty("driven.monitoring.interval.seconds", "1");
    System.setProperty("driven.monitoring.jmx.enabled", "true");
    System.setProperty("driven.http.cache.control.enabled", "true");
    System.setProperty("driven.http.host.identifier", "true");
    System.setProperty("driven.audit.enabled", "true");
    System.setProperty("driven.backup.repository.name", "driven-test-backup");
    System.setProperty("driven.backup.path", new File(data, "backup").getPath());
    Server server = new Server(0);
    WebAppContext context = new WebAppContext("server/src/main/webapp", "/");
    // Parent-first loading makes the webapp use the test's classes. Without it the Injector cast
    // below could fail across two copies of the class.
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    // A webapp that fails to deploy does not make start throw, so the failure is checked here.
    if (context.getUnavailableException() != null) throw new IllegalStateException(context.getUnavailableException());
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    injector = (Injector) context.getServletContext().getAttribute(Injector.class.getName());
  }

  /** The body of an answer as JSON. */
  protected static JsonNode json(Answer answer) throws Exception {
    return new ObjectMapper().readTree(answer.body);
  }

  /** JSON written with single quotes, for short request bodies. */
  protected static String q(String singleQuoted) {
    // Every apostrophe becomes a double quote, so values written this way cannot contain one.
    return singleQuoted.replace('\'', '"');
  }

  /** A name no other test uses. */
  protected static String unique(String prefix) {
    return prefix + System.nanoTime();
  }

  /** Has admin create a user with password "secret" and mail address name@example.com; returns its id. */
  protected static String createUser(String name) throws Exception {
    Browser admin = new Browser();
    admin.login("admin", "admin");
    // The JSON is built by concatenation, so name must contain no quote or backslash.
    return json(admin.post("/user", q("{'name':'" + name + "','password':'secret','email':'" + name + "@example.com'}"))).get("id").asText();
  }

  /** A browser logged in as the user. */
  protected static Browser loggedIn(String name, String password) throws Exception {
    Browser browser = new Browser();
    if (browser.login(name, password).status != 200) throw new AssertionError("login failed for " + name);
    return browser;
  }

  /** The text of the last mail received for the address, or null. */
  protected static String mailTo(String address) throws Exception {
    String text = null;
    for (MimeMessage message : mail.getReceivedMessages())
      if (message.getAllRecipients()[0].toString().equals(address)) text = message.getSubject() + "\n" + message.getContent();
    return text;
  }

  /** A new id, 32 upper-case hex characters, as the plugin makes them. */
  protected static String newId() {
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  /**
   * The plugin's upload of one app: the app, a flow with a small graph (source tap, pipe, sink tap; the source tap has a property with a PUBLIC and a PRIVATE value), its step,
   * a slice and the two taps, as PutItems posted to /bulk; null apiKey binds to the Default team. Returns [app, flow, step, slice].
   */
  protected static String[] uploadApp(String apiKey, String name, String status) throws Exception {
    String app = newId(), flow = newId(), step = newId(), slice = newId(), source = newId(), sink = newId();
    long now = System.currentTimeMillis();
    // Times step back from now. Pending is 60000 ms before finish, start 50000, run 40000, so
    // pendingTimeFinishedTime is 60000.
    String common = "\"owner\":\"tester\",\"status\":\"" + status + "\",\"pendingTime\":" + (now - 60000)
      + ",\"startTime\":" + (now - 50000) + ",\"runTime\":" + (now - 40000) + ",\"finishedTime\":" + now
      + ",\"pendingTimeFinishedTime\":60000,\"lastUpdateTime\":" + now;
    String toApp = "{\"type\":\"app\",\"id\":\"" + app + "\"}", toFlow = "{\"type\":\"flow\",\"id\":\"" + flow + "\"}";
    String inStep = "\"stepID\":[\"" + step + "\"],";
    String sourceTap = "{\"id\":\"" + source + "\",\"name\":\"input\"," + inStep + "\"kind\":\"SOURCE\",\"role\":\"source\",\"graphType\":\"tap\","
      + "\"properties\":[{\"name\":\"path\",\"visibility\":\"PUBLIC\",\"values\":{\"PUBLIC\":\"/in\",\"PRIVATE\":\"/secret/in\"}}]}";
    String sinkTap = "{\"id\":\"" + sink + "\",\"name\":\"output\"," + inStep + "\"kind\":\"SINK\",\"role\":\"sink\",\"graphType\":\"tap\"}";
    // The pipe's id is "P" plus the flow id, and both edges refer to it by that id.
    String graph = "{\"vertices\":[" + sourceTap + ",{" + inStep + "\"id\":\"P" + flow + "\",\"name\":\"parse\",\"type\":\"Each\",\"graphType\":\"pipe\"}," + sinkTap
      + "],\"edges\":[{\"sourceID\":\"" + source + "\",\"targetID\":\"P" + flow + "\",\"graphType\":\"pipe\"},{\"sourceID\":\"P" + flow
      + "\",\"targetID\":\"" + sink + "\",\"graphType\":\"pipe\",\"resultResolved\":{\"names\":[\"line\"]}}]}";
    String tapDoc = "{\"type\":\"tap\",\"parentID\":\"" + flow + "\",";
    List<PutItem> batch = Arrays.asList(
      item(apiKey, app, "app", app, "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"" + name + "\",\"pluginVersion\":\"2.2.6-wip-1\",\"cascadingVersion\":\"3.1.0\",\"tags\":\"test\"," + common + "}"),
      item(apiKey, app, "flow", flow, "{\"id\":\"" + flow + "\",\"type\":\"flow\",\"name\":\"" + name + "-flow\",\"parents\":[" + toApp + "],\"sources\":[" + sourceTap
        + "],\"sinks\":[" + sinkTap + "],\"traps\":[],\"graph\":" + graph + "," + common + "}"),
      item(apiKey, app, "step", step, "{\"id\":\"" + step + "\",\"type\":\"step\",\"name\":\"" + name + "-step\",\"parents\":[" + toFlow + "," + toApp + "],\"processID\":\"job_1\",\"countMappers\":1," + common + "}"),
      item(apiKey, app, "slice", slice, "{\"id\":\"" + slice + "\",\"type\":\"slice\",\"kind\":\"MAPPER\",\"parents\":[{\"type\":\"step\",\"id\":\"" + step + "\"}," + toFlow + "," + toApp + "]," + common + "}"),
      item(apiKey, app, "tap", source, sourceTap.replaceFirst("\\{", tapDoc)),
      item(apiKey, app, "tap", sink, sinkTap.replaceFirst("\\{", tapDoc)));
    Answer answer = new Browser().post("/bulk", new ObjectMapper().writeValueAsString(batch));
    if (answer.status != 200) throw new IllegalStateException(answer.status + " " + answer.body);
    return new String[] {app, flow, step, slice};
  }

  /** Whether the answer to path holds text within a few seconds (bindings are made asynchronously, writes refresh each second). */
  protected static boolean eventually(Browser browser, String path, String text) throws Exception {
    // 40 tries 250 ms apart wait at most about 10 seconds.
    for (int i = 0; i < 40; i++) {
      Answer answer = browser.get(path);
      if (answer.status == 200 && answer.body.contains(text)) return true;
      Thread.sleep(250);
    }
    return false;
  }

  static PutItem item(String apiKey, String app, String scopeType, String key, String value) {
    // Version 1 and the current time for each item; the scope type is also passed as the item's
    // type.
    return PutItem.create(apiKey, app, 1, scopeType, key, null, scopeType, System.currentTimeMillis(), value);
  }

  /** Opens a local port where a daemon thread keeps the lines of the last connection in lines; returns the port. */
  static int lineSink(final List<String> lines) throws IOException {
    // Bound to loopback only; a backlog of 50 lets reporters connect while the last connection is
    // read.
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread reader = new Thread() {
      public void run() {
        while (true) {
          // Each connection's lines replace the previous ones, so the list holds one report only.
          // An accept error ends the thread.
          try (Socket socket = server.accept()) {
            List<String> received = IOUtils.readLines(socket.getInputStream(), "UTF-8");
            synchronized (lines) {
              lines.clear();
              lines.addAll(received);
            }
          } catch (IOException e) {
            return;
          }
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
    return server.getLocalPort();
  }

  /** Settings read with these driven.* values (name, value, ...) set for the while; the others stay as they are. */
  public static DrivenServerProps props(String... settings) {
    // Old values are stored at the name's index, so only the even slots are used. Names must come
    // in name/value pairs.
    String[] old = new String[settings.length];
    for (int i = 0; i < settings.length; i += 2) old[i] = System.setProperty(settings[i], settings[i + 1]);
    try {
      return new DrivenServerProps();
    } finally {
      // Runs even if construction throws. A setting that had no previous value is cleared, not set
      // to null.
      for (int i = 0; i < settings.length; i += 2) {
        if (old[i] == null) System.clearProperty(settings[i]);
        else System.setProperty(settings[i], old[i]);
      }
    }
  }

  /** An HTTP answer: the status, its body and the response headers' Location. */
  public static class Answer {
    public final int status;
    public final String body;
    public final String location;

    Answer(CloseableHttpResponse response) throws Exception {
      status = response.getStatusLine().getStatusCode();
      // No entity gives an empty body, not null.
      body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
      location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
    }
  }

  /** A user agent with its own cookies (its own session); it does not follow redirects. */
  public static class Browser {
    /**
     * Redirects are not followed, so tests see the 3xx status and its Location. Each Browser has
     * its own cookie store, hence its own session.
     */
    final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();

    public Answer call(String method, String path, String json, String... headers) throws Exception {
      RequestBuilder builder = RequestBuilder.create(method).setUri(base + path);
      if (json != null) builder.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
      // Headers come as name, value pairs.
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
      // Built by concatenation, so name and password must contain no quote or backslash.
      return post("/user/login", "{\"name\":\"" + name + "\",\"password\":\"" + password + "\"}");
    }
  }
}
