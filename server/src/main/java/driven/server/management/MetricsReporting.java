/*
 * Sets up to three reporters over the shared MetricRegistry. Two use the Graphite sender, one
 * aimed at a Graphite host and one at a logstash host, and each starts only when both its host and
 * port are configured. A JMX reporter is added when JMX monitoring is enabled. Both network
 * reporters share the configured prefix and interval, with rates per second and durations in
 * milliseconds. Reporters are kept in fields, and nothing here stops them.
 */
package driven.server.management;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.google.inject.Inject;

import driven.server.DrivenServerProps;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsReporting
  {
  static final Logger LOG = LoggerFactory.getLogger( MetricsReporting.class );

  protected DrivenServerProps drivenServerProps;
  protected MetricRegistry metricRegistry;

  protected GraphiteReporter graphiteReporter;
  protected GraphiteReporter logstashReporter;
  protected JmxReporter jmxReporter;


  @Inject
  public MetricsReporting( DrivenServerProps drivenServerProps, MetricRegistry metricRegistry )
    {
    this.drivenServerProps = drivenServerProps;
    this.metricRegistry = metricRegistry;

    initializeGraphiteReporter();

    initializeLogstashReporter();

    if( drivenServerProps.isJMXMonitoringEnabled() )
      initializeJmxReporter();
    }


  protected void initializeGraphiteReporter()
    {
    String monitoringHostname = drivenServerProps.getGraphiteMonitoringHostname();
    // Integer rather than int, so an unset port arrives as null and disables the reporter.
    Integer monitoringHostPort = drivenServerProps.getGraphiteMonitoringHostPort();

    if( monitoringHostname != null && monitoringHostPort != null)
      {
      LOG.info( "graphite monitoring data will be sent to {}:{}", monitoringHostname, monitoringHostPort );
      // A port outside 0–65535 throws IllegalArgumentException here, failing construction of the
      // whole class.
      Graphite graphite = new Graphite( new InetSocketAddress( monitoringHostname, monitoringHostPort ) );
      graphiteReporter = GraphiteReporter.forRegistry( metricRegistry )
        .prefixedWith( drivenServerProps.getMonitoringPrefix() )
        .convertRatesTo( TimeUnit.SECONDS )
        .convertDurationsTo( TimeUnit.MILLISECONDS )
        .filter( MetricFilter.ALL )
        .build( graphite );

      // The interval is in seconds, so a value of 60 sends one report a minute from the reporter's
      // own thread.
      graphiteReporter.start( drivenServerProps.getMonitoringIntervalSeconds(), TimeUnit.SECONDS );
      }
   else {
        LOG.info( "graphite monitor broadcasting disabled" );
      }
    }


  protected void initializeLogstashReporter()
    {
    String monitoringHostname = drivenServerProps.getLogstashMonitoringHostname();
    Integer monitoringHostPort = drivenServerProps.getLogstashMonitoringHostPort();

    if( monitoringHostname != null && monitoringHostPort != null)
      {
      LOG.info( "logstash monitoring data will be sent to {}:{}", monitoringHostname, monitoringHostPort );
      // Uses the Graphite sender, so the logstash host receives Graphite plaintext lines.
      Graphite graphite = new Graphite( new InetSocketAddress( monitoringHostname, monitoringHostPort ) );

      logstashReporter = GraphiteReporter.forRegistry( metricRegistry )
        .prefixedWith( drivenServerProps.getMonitoringPrefix() )
        .convertRatesTo( TimeUnit.SECONDS )
        .convertDurationsTo( TimeUnit.MILLISECONDS )
        .filter( MetricFilter.ALL )
        .build( graphite );

      logstashReporter.start( drivenServerProps.getMonitoringIntervalSeconds(), TimeUnit.SECONDS );
      }
    else
      {
      LOG.info( "logstash monitor broadcasting disabled" );
      }
    }

    /**
     * Configures a {@link JmxReporter} for exposing metrics for this server's
     * instance of the {@link MetricRegistry}.
     */
  protected void initializeJmxReporter()
    {
    LOG.info( "enabling driven metrics to JMX" );

    // Unlike the network reporters there is no interval; start() registers the metrics as MBeans.
    jmxReporter = JmxReporter.forRegistry( metricRegistry ).convertRatesTo( TimeUnit.SECONDS ).convertDurationsTo( TimeUnit.MILLISECONDS ).filter( MetricFilter.ALL ).build();
    jmxReporter.start();
    }
 }
