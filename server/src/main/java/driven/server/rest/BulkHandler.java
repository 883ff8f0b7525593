/*
 * Accepts a POSTed JSON batch of plugin upload items, records it in the journal, stores it through
 * the bulk manager, binds each item's app id to its API key, and answers with counts of stored and
 * failed documents. Three meters track requests, documents received and documents that failed to
 * store. They come from the shared metric registry, which returns the existing meter for a name,
 * so every request-scoped instance marks the same three meters.
 */
package driven.server.rest;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.management.rest.PutItem;
import driven.server.binding.BindingService;
import driven.server.es.bulk.BulkManager;
import driven.server.journal.Journalist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;

/**
 * Receives the plugin's uploads: journals each batch, stores it and binds its apps to the team of their API key.
 */
@RequestScoped
@Path("bulk")
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class BulkHandler {
    private final BulkManager bulkManager;
    private final Journalist journalist;
    private final BindingService bindingService;
    private final Meter puts;
    private final Meter docs;
    private final Meter docErrors;

    @Inject
    public BulkHandler(BulkManager bulkManager, Journalist journalist, BindingService bindingService, MetricRegistry metricRegistry) {
        this.bulkManager = bulkManager;
        this.journalist = journalist;
        this.bindingService = bindingService;
        this.puts = metricRegistry.meter(MetricRegistry.name(BulkHandler.class, "PUT", "PUTs"));
        this.docs = metricRegistry.meter(MetricRegistry.name(BulkHandler.class, "DOC", "DOCs"));
        this.docErrors = metricRegistry.meter(MetricRegistry.name(BulkHandler.class, "DOC_ERROR", "DOCs"));
    }

    @POST
    public Response put(List<PutItem> putItems) throws Exception {
        puts.mark();
        docs.mark(putItems.size());
        // Journaling comes before storing, so a batch is recorded even if the store call then
        // throws.
        journalist.journal(putItems);

        BulkResponse response = bulkManager.put(putItems);
        // Failures are counted item by item only when a response exists and reports failures; a
        // null response counts as zero failed.
        int failed = 0;
        if (response != null && response.hasFailures()) {
            for (BulkItemResponse item : response.getItems()) {
                if (item.isFailed()) failed++;
            }
        }
        docErrors.mark(failed);

        // Items whose store failed are still bound, and an app id repeated in the batch is bound
        // once per item.
        for (PutItem putItem : putItems) {
            if (putItem.getAppId() != null) {
                bindingService.bind(putItem.getAppId(), putItem.getApiKey());
            }
        }

        Map<String, Integer> stored = new HashMap<String, Integer>();
        // For example, 10 items with 2 failed give stored 8 and failed 2.
        stored.put("stored", putItems.size() - failed);
        stored.put("failed", failed);
        return Response.ok(stored).build();
    }
}
