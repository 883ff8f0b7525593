/*
 * Checks that the webapp's request metrics reach Graphite and logstash listeners, are registered
 * on the platform MBean server, and are served only to admins at /system/metricsData. A /ping
 * request makes the servlet filter count an ok response.
 */
package driven.server.management;

import driven.server.WebappTestBase;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.*;

/** Metrics reporting: Graphite and logstash lines on local sockets, JMX, and /system/metricsData for admins. */
public class MetricsTest extends WebappTestBase {

  @Test
  public void graphiteAndLogstashReceiveThePrefixedMetrics() throws Exception {
    assertEquals(200, new Browser().get("/ping").status);
    assertTrue(reported(graphiteLines));
    assertTrue(reported(logstashLines));
  }

  @Test
  public void theMetricsAreOnJmx() throws Exception {
    new Browser().get("/ping");
    assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("metrics:name=*InstrumentedFilter*"), null).isEmpty());
  }

  @Test
  public void metricsDataIsForAdminsOnly() throws Exception {
    // An anonymous caller gets 404 here, not 401.
    assertEquals(404, new Browser().get("/system/metricsData").status);
    Answer answer = loggedIn("admin", "admin").get("/system/metricsData");
    assertEquals(200, answer.status);
    assertTrue(json(answer).get("meters").has("com.codahale.metrics.servlet.InstrumentedFilter.responseCodes.ok"));
  }

  /** Whether a report with the requests' meter (name value epoch-seconds) arrives within a few seconds. */
  static boolean reported(List<String> lines) throws Exception {
    // Up to 40 polls, 250 ms apart, give the reporters about ten seconds.
    for (int i = 0; i < 40; i++) {
      // The scan holds the list's own lock, so it cannot interleave with writers that synchronize
      // on the same list.
      synchronized (lines) {
        for (String line : lines)
          if (line.matches("driven\\.com\\.codahale\\.metrics\\.servlet\\.InstrumentedFilter\\.responseCodes\\.ok\\.count \\d+ \\d+")) return true;
      }
      Thread.sleep(250);
    }
    return false;
  }
}
