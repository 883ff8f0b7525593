package driven.server;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.management.rest.PutItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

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
  protected static GreenMail mail;

  @BeforeClass
  public static synchronized void startWebapp() throws Exception {
    if (base != null) return;
    File data = Files.createTempDirectory("driven-test").toFile();
    System.setProperty("driven.es.path", data.getPath());
    File journal = new File(data, "journal");
    journal.mkdirs();
    System.setProperty("driven.journal.enabled", "true");
    System.setProperty("driven.journal.dir", journal.getPath());
    mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    mail.start();
    System.setProperty("driven.smtp.host", "127.0.0.1");
    System.setProperty("driven.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    Server server = new Server(0);
    WebAppContext context = new WebAppContext("004_server/src/main/webapp", "/");
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    if (context.getUnavailableException() != null) throw new IllegalStateException(context.getUnavailableException());
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** The body of an answer as JSON. */
  protected static JsonNode json(Answer answer) throws Exception {
    return new ObjectMapper().readTree(answer.body);
  }

  /** JSON written with single quotes, for short request bodies. */
  protected static String q(String singleQuoted) {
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
   * The plugin's upload of one app: the app, a flow with a small graph (source tap, pipe, sink tap), its step,
   * a slice and the two taps, as PutItems posted to /bulk; null apiKey binds to the Default team. Returns [app, flow, step, slice].
   */
  protected static String[] uploadApp(String apiKey, String name, String status) throws Exception {
    String app = newId(), flow = newId(), step = newId(), slice = newId(), source = newId(), sink = newId();
    long now = System.currentTimeMillis();
    String common = "\"owner\":\"tester\",\"status\":\"" + status + "\",\"pendingTime\":" + (now - 60000)
      + ",\"startTime\":" + (now - 50000) + ",\"runTime\":" + (now - 40000) + ",\"finishedTime\":" + now
      + ",\"pendingTimeFinishedTime\":60000,\"lastUpdateTime\":" + now;
    String toApp = "{\"type\":\"app\",\"id\":\"" + app + "\"}", toFlow = "{\"type\":\"flow\",\"id\":\"" + flow + "\"}";
    String sourceTap = "{\"id\":\"" + source + "\",\"name\":\"input\",\"kind\":\"SOURCE\",\"role\":\"source\",\"parentID\":\"" + flow + "\",\"graphType\":\"tap\"}";
    String sinkTap = "{\"id\":\"" + sink + "\",\"name\":\"output\",\"kind\":\"SINK\",\"role\":\"sink\",\"parentID\":\"" + flow + "\",\"graphType\":\"tap\"}";
    String graph = "{\"vertices\":[" + sourceTap + ",{\"id\":\"P" + flow + "\",\"name\":\"parse\",\"type\":\"Each\",\"graphType\":\"pipe\"}," + sinkTap
      + "],\"edges\":[{\"sourceID\":\"" + source + "\",\"targetID\":\"P" + flow + "\",\"graphType\":\"pipe\"},{\"sourceID\":\"P" + flow
      + "\",\"targetID\":\"" + sink + "\",\"graphType\":\"pipe\"}]}";
    List<PutItem> batch = Arrays.asList(
      item(apiKey, app, "app", app, "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"" + name + "\",\"pluginVersion\":\"2.2.6-wip-1\",\"cascadingVersion\":\"3.1.0\",\"tags\":\"test\"," + common + "}"),
      item(apiKey, app, "flow", flow, "{\"id\":\"" + flow + "\",\"type\":\"flow\",\"name\":\"" + name + "-flow\",\"parents\":[" + toApp + "],\"sources\":[" + sourceTap
        + "],\"sinks\":[" + sinkTap + "],\"graph\":" + graph + "," + common + "}"),
      item(apiKey, app, "step", step, "{\"id\":\"" + step + "\",\"type\":\"step\",\"name\":\"" + name + "-step\",\"parents\":[" + toFlow + "," + toApp + "],\"processID\":\"job_1\"," + common + "}"),
      item(apiKey, app, "slice", slice, "{\"id\":\"" + slice + "\",\"type\":\"slice\",\"kind\":\"MAPPER\",\"parents\":[{\"type\":\"step\",\"id\":\"" + step + "\"}," + toFlow + "," + toApp + "]," + common + "}"),
      item(apiKey, app, "tap", source, sourceTap.replace("{", "{\"type\":\"tap\",")),
      item(apiKey, app, "tap", sink, sinkTap.replace("{", "{\"type\":\"tap\",")));
    Answer answer = new Browser().post("/bulk", new ObjectMapper().writeValueAsString(batch));
    if (answer.status != 200) throw new IllegalStateException(answer.status + " " + answer.body);
    return new String[] {app, flow, step, slice};
  }

  static PutItem item(String apiKey, String app, String scopeType, String key, String value) {
    return PutItem.create(apiKey, app, 1, scopeType, key, null, scopeType, System.currentTimeMillis(), value);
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
