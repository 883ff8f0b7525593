/*
 * Serves two JSON GET endpoints under "ping": a health check that answers 200 with "OK" or a bare
 * 500, depending on the injected ServerHealthReporter, and a metrics summary read from the shared
 * MetricRegistry. The summary first puts every output key at zero. It then scans all registered
 * metrics and, for each name ending in a known suffix, overwrites the matching keys with that
 * meter's count and, for the bulk metrics, its mean and fifteen-minute rates. Last, it derives a
 * count of other requests from the totals. The three helpers read a metric only when it is Metered
 * and return null for any other kind.
 */
package driven.server.rest;

import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.server.management.ServerHealthReporter;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path( "ping" )
@Produces( "application/json" )
@RequestScoped
public class PingHandler {

    /**
     * Tells the ping endpoint whether to answer OK or server error.
     */
    protected ServerHealthReporter serverHealthReporter;
    /**
     * Registry whose full set of metrics is scanned on every metrics request.
     */
    protected MetricRegistry metricRegistry;

    /**
     * Equals the class path "ping" joined with the "/metrics" sub-path of getMetrics.
     */
    public static final String PING_METRICS_PATH = "/ping/metrics";

    @Inject
    public PingHandler( ServerHealthReporter serverHealthReporter, MetricRegistry metricRegistry ) {
        this.serverHealthReporter = serverHealthReporter;
        this.metricRegistry = metricRegistry;
    }

    @GET
    public Response ping() {
        // The health state is read on every call and is not cached, so each ping reflects the
        // reporter's current answer.
        if( serverHealthReporter.isHealthy() ) {
            return Response.ok( "OK" ).build();
        }else {
            // An unhealthy server gets a 500 with no body, not a JSON error object.
            return Response.serverError().build();
        }
    }

    @GET
    @Path("/metrics")
    public Response getMetrics() {
        // Pre-filling every key means the JSON always has the same fields even when no matching
        // metric is registered. It also means the Long casts in the subtraction below find a Long,
        // not null, for any suffix that never matched.
        Map<String,Object> simpleMetrics = new HashMap<String,Object>();
        // initialize all to zero
        simpleMetrics.put( "metricBulkPuts", 0l );
        simpleMetrics.put( "metricBulkPutsMeanRate", 0d );
        simpleMetrics.put( "metricBulkPuts15MinRate", 0d );
        simpleMetrics.put( "metricBulkDocs", 0l );
        simpleMetrics.put( "metricBulkDocsMeanRate", 0d );
        simpleMetrics.put( "metricBulkDocs15MinRate", 0d );
        simpleMetrics.put( "metricBulkDocErrors", 0l );
        simpleMetrics.put( "metricBulkDocErrorsMeanRate", 0d );
        simpleMetrics.put( "metricBulkDocErrors15MinRate", 0d );
        simpleMetrics.put( "metricTotalRequests", 0l );
        simpleMetrics.put( "metricOkRequests", 0l );
        simpleMetrics.put( "metricBadRequests", 0l );
        simpleMetrics.put( "metricNotFoundRequests", 0l );
        simpleMetrics.put( "metricServerErrorRequests", 0l );



        // Each metric name is checked against the suffixes in turn and takes the first branch it
        // matches. If several names end in the same suffix, whichever the iteration visits last
        // overwrites the earlier values.
        for( Map.Entry<String,Metric> entry : metricRegistry.getMetrics().entrySet() ) {
            if( entry.getKey().endsWith( ".requests" ) ) {
                // getMetricCount returns null for a metric that is not Metered, and that null then
                // replaces the zero.
                simpleMetrics.put( "metricTotalRequests", getMetricCount( entry.getValue() ) );
            }
            else if( entry.getKey().endsWith( ".ok" ) ) {
                simpleMetrics.put( "metricOkRequests", getMetricCount( entry.getValue() ) );
            }
            else if( entry.getKey().endsWith( ".badRequest" ) ) {
                simpleMetrics.put( "metricBadRequests", getMetricCount( entry.getValue() ) );
            }
            else if( entry.getKey().endsWith( ".notFound" ) ) {
                simpleMetrics.put( "metricNotFoundRequests", getMetricCount( entry.getValue() ) );
            }
            else if( entry.getKey().endsWith( ".serverError" ) ) {
                simpleMetrics.put( "metricServerErrorRequests", getMetricCount( entry.getValue() ) );
            }
            else if( entry.getKey().endsWith( ".BulkHandler.PUT.PUTs" ) ) {
                // The bulk branches store three values from the same meter: total count, mean rate
                // since creation, and the exponentially weighted fifteen-minute rate.
                simpleMetrics.put( "metricBulkPuts", getMetricCount( entry.getValue() ) );
                simpleMetrics.put( "metricBulkPutsMeanRate", getMetricMeanRate( entry.getValue() ) );
                simpleMetrics.put( "metricBulkPuts15MinRate", getMetric15MinRate( entry.getValue() ) );
            }
            else if( entry.getKey().endsWith( ".BulkHandler.DOC.DOCs" ) ) {
                simpleMetrics.put( "metricBulkDocs", getMetricCount( entry.getValue() ) );
                simpleMetrics.put( "metricBulkDocsMeanRate", getMetricMeanRate( entry.getValue() ) );
                simpleMetrics.put( "metricBulkDocs15MinRate", getMetric15MinRate( entry.getValue() ) );
            }
            else if( entry.getKey().endsWith( ".BulkHandler.DOC_ERROR.DOCs" ) ) {
                simpleMetrics.put( "metricBulkDocErrors", getMetricCount( entry.getValue() ) );
                simpleMetrics.put( "metricBulkDocErrorsMeanRate", getMetricMeanRate( entry.getValue() ) );
                simpleMetrics.put( "metricBulkDocErrors15MinRate", getMetric15MinRate( entry.getValue() ) );
            }
        }
        // Other requests is whatever the total leaves after the four named outcomes. For example,
        // a total of 100 with 80 ok, 5 bad, 10 not found and 2 server errors gives 3.
        Long otherRequests = ((Long) simpleMetrics.get( "metricTotalRequests" ))
                                -((Long) simpleMetrics.get( "metricOkRequests" ))
                                -((Long) simpleMetrics.get( "metricBadRequests" ))
                                -((Long) simpleMetrics.get( "metricNotFoundRequests" ))
                                -((Long) simpleMetrics.get( "metricServerErrorRequests" ));
        // Added after the scan because it depends on the final values of five other keys.
        simpleMetrics.put( "metricOtherRequests", otherRequests );
        return Response.ok( simpleMetrics ).build();
    }

    /**
     * Count of marked events for any Metered metric, such as a Meter or Timer. A gauge, counter or
     * histogram returns null.
     */
    Long getMetricCount( Metric theMetric ) {
        if( theMetric instanceof Metered ) {
            Metered theMeter = (Metered) theMetric;
            return theMeter.getCount();
        }else {
            return null;
        }
    }

    /**
     * Mean events per second since the meter was created, or null when the metric is not Metered.
     */
    Double getMetricMeanRate( Metric theMetric ) {
        if( theMetric instanceof Metered ) {
            Metered theMeter = (Metered) theMetric;
            return theMeter.getMeanRate();
        }else {
            return null;
        }
    }

    /**
     * Fifteen-minute exponentially weighted rate in events per second, or null when the metric is
     * not Metered.
     */
    Double getMetric15MinRate( Metric theMetric ) {
        if( theMetric instanceof Metered ) {
            Metered theMeter = (Metered) theMetric;
            return theMeter.getFifteenMinuteRate();
        }else {
            return null;
        }
    }
}
