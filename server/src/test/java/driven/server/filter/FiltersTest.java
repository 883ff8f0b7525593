/*
 * Exercises servlet filters against the shared webapp through plain HTTP connections, and one
 * filter on a standalone Jetty server. Each test checks a single header, encoding or side effect.
 */
package driven.server.filter;

import driven.common.util.HostUtil;
import driven.server.WebappTestBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.DispatcherType;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import static org.junit.Assert.*;

/** The servlet filters with a visible effect: cache control, gzip, the host header, the audit log, the required session. */
public class FiltersTest extends WebappTestBase {

  @Test
  public void staticFilesMayBeCached() throws Exception {
    HttpURLConnection page = open(base + "/404.html");
    assertEquals(200, page.getResponseCode());
    // WebappTestBase turns cache control on, so a static page gets a one-hour public cache header.
    assertEquals("max-age=3600, public", page.getHeaderField("Cache-Control"));
  }

  @Test
  public void answersAreGzippedWhenAccepted() throws Exception {
    HttpURLConnection ping = open(base + "/ping");
    // The request header must be set before any response call, because getHeaderField is what
    // sends the request.
    ping.setRequestProperty("Accept-Encoding", "gzip");
    assertEquals("gzip", ping.getHeaderField("Content-Encoding"));
    // The body is only readable after gunzipping, and it must still hold the ping answer.
    assertTrue(IOUtils.toString(new GZIPInputStream(ping.getInputStream()), "UTF-8").contains("OK"));
  }

  @Test
  public void answersNameTheirHost() throws Exception {
    assertEquals(HostUtil.getHostname(), open(base + "/ping").getHeaderField("X-DrivenHostname"));
  }

  @Test
  public void theAuditLogHasEachRequest() throws Exception {
    // The list is synchronized because the appender runs on a server request thread while the test
    // thread reads the list.
    final List<String> audit = Collections.synchronizedList(new ArrayList<String>());
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        audit.add(event.getRenderedMessage());
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    };
    Logger.getLogger("AUDIT_LOG").addAppender(appender);
    try {
      // A fresh id in the query makes the expected audit line unique to this request.
      String query = "audited=" + newId();
      assertEquals(200, new Browser().get("/ping?" + query).status);
      // The whole rendered message must match, ending in the path and then the query.
      assertTrue(audit.contains(",,/ping," + query));
    } finally {
      // Removing the appender in the finally block keeps it from collecting messages for later
      // tests.
      Logger.getLogger("AUDIT_LOG").removeAppender(appender);
    }
  }

  // the webapp runs with it off (it would redirect its own /user/login), so the filter runs here on its own
  @Test
  public void aRequiredSessionSendsTheAnonymousToTheLogin() throws Exception {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    // The filter gets settings with the session requirement on. The context has no servlet, so
    // only the filter can produce the redirect.
    context.addFilter(new FilterHolder(new RequiredSessionFilter(props("driven.http.requires.session", "true"))), "/*", EnumSet.of(DispatcherType.REQUEST));
    Server server = new Server(0);
    server.setHandler(context);
    server.start();
    try {
      HttpURLConnection teams = open("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/team");
      // The redirect shows up as a 302 because open turns redirect following off.
      assertEquals(302, teams.getResponseCode());
      assertTrue(teams.getHeaderField("Location").endsWith("/index.html?view=login"));
    } finally {
      server.stop();
    }
  }

  /**
   * Redirects are left unfollowed so tests can read 3xx statuses and their Location header.
   */
  static HttpURLConnection open(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(false);
    return connection;
  }
}
