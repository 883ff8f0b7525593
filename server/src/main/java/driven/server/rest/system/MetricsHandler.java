package driven.server.rest.system;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.servlets.MetricsServlet;
import com.google.inject.Inject;

/**
 * Serves the server's metrics registry as JSON.
 */
public class MetricsHandler extends MetricsServlet {

    /**
     * Guice supplies the registry, and the servlet writes its current metrics on each request.
     */
    @Inject
    public MetricsHandler(MetricRegistry registry) {
        super(registry);
    }
}
