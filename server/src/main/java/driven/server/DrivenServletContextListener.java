/*
 * Builds the web application's injector and publishes the metrics and health-check registries to
 * the servlet context. On startup both registries are stored as context attributes, and then the
 * Guice listener builds the injector from getInjector. The same registry instances are given to
 * MetricsModule, so the instrumented filter, the health-check servlet and injected code all share
 * them. On shutdown the Guice teardown runs first, and then ESClientFactory's client is
 * disconnected.
 */
package driven.server;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.servlet.InstrumentedFilter;
import com.codahale.metrics.servlets.HealthCheckServlet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceServletContextListener;

import driven.common.es.client.ESClientFactory;
import driven.server.coordination.CoordinationModule;
import driven.server.es.ESStatusModule;
import driven.server.license.LicenseModule;
import driven.server.management.MetricsModule;
import driven.server.smtp.SMTPModule;

import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivenServletContextListener extends GuiceServletContextListener {

    private static final Logger LOG = LoggerFactory.getLogger(DrivenServletContextListener.class);

    /**
     * Created with the listener, so one registry pair exists per web application and is handed
     * both to the context and to MetricsModule.
     */
    private MetricRegistry metricRegistry = new MetricRegistry();
    private HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();

    @Override
    protected Injector getInjector() {
        return Guice.createInjector(new Module[]{
                new MetricsModule(metricRegistry, healthCheckRegistry),
                new DrivenServletModule(),
                new ESStatusModule(),
                new SMTPModule(),
                new LicenseModule(),
                new CoordinationModule()
            });
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        LOG.info("context initializing");
        // Set before super.contextInitialized builds the injector, so the instrumented filter and
        // health servlet find these exact instances under their well-known attribute names.
        servletContextEvent.getServletContext()
            .setAttribute(InstrumentedFilter.REGISTRY_ATTRIBUTE, metricRegistry);
        servletContextEvent.getServletContext()
            .setAttribute(HealthCheckServlet.HEALTH_CHECK_REGISTRY, healthCheckRegistry);

        super.contextInitialized(servletContextEvent);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        LOG.info("context destroyed");
        super.contextDestroyed(servletContextEvent);
        // Runs after the Guice teardown, so the client connection is the last thing closed.
        ESClientFactory.disconnect();
    }
}
