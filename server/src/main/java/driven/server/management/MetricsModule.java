/*
 * Servlet module that hands the caller's metric and health-check registries to Guice. It eagerly
 * creates MetricsReporting so reporters start when the injector is built, and serves
 * MetricsHandler at /system/metricsData. The init parameters give the handler the metrics, ping,
 * threads and health-check URIs and turn on JVM metrics.
 */
package driven.server.management;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import driven.server.rest.system.MetricsHandler;

import java.util.HashMap;
import java.util.Map;

public class MetricsModule extends ServletModule {
  
  public static final String PING_URI = "/system/metricsPing";
  public static final String THREADS_URI = "/system/metricsThread";
  public static final String HEALTHCHECK_URI = "/system/metricsHealth";

  private final MetricRegistry metricRegistry;
  private final HealthCheckRegistry healthCheckRegistry;
  
  
  public MetricsModule( MetricRegistry metricRegistry, HealthCheckRegistry healthCheckRegistry ) {
    this.metricRegistry = metricRegistry;
    this.healthCheckRegistry = healthCheckRegistry;
  }
  
  @Override
  public void configureServlets() {  
    
    // toInstance makes every injected consumer share the exact registries passed to the
    // constructor.
    bind( MetricRegistry.class ).toInstance( metricRegistry );
    bind( HealthCheckRegistry.class ).toInstance( healthCheckRegistry );
    
    // kick off the reporters
    bind( MetricsReporting.class ).asEagerSingleton();
    
    // expose admin endpoints
    final Map<String,String> initParams = new HashMap<>();
    initParams.put( "metrics-uri", "/system/metricsData" );
    initParams.put( "ping-uri", PING_URI );
    initParams.put( "threads-uri", THREADS_URI );
    initParams.put( "healthcheck-uri", HEALTHCHECK_URI );
    initParams.put( "show-jvm-metrics", "true" );
    
    // expose the metrics in json
    bind( MetricsHandler.class ).in( Singleton.class );    
    // Only the metrics-data path is mapped in this module; the other URIs reach the handler as
    // parameters.
    serve( "/system/metricsData" ).with( MetricsHandler.class, initParams );
  }
  
}
