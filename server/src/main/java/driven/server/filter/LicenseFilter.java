/*
 * Checks the installed license on every request before letting it through. LicenseService first
 * verifies the license. An optional maxCount in the license's extra data then caps how many
 * applications may have started since the license's start date, counted with an Elasticsearch
 * query on the app type. Any exception along the way, including the one thrown for an exceeded
 * count, invalidates the session and redirects to the license page instead of continuing the
 * chain.
 */
package driven.server.filter;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESCascadingClient;
import driven.common.http.filter.AbstractHttpFilter;
import driven.management.meta.ProcessType;
import driven.server.license.LicenseService;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.truelicense.core.License;

import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify and validate the server's installed license.
 */
public class LicenseFilter extends AbstractHttpFilter {
    static final Logger LOG = LoggerFactory.getLogger(LicenseFilter.class);
    public static final String REDIRECT = "/license.html";

    final LicenseService service;
    final ESCascadingClient client;

    @Inject
    public LicenseFilter(LicenseService service, ESClientProvider clientProvider) {
        this.service = service;
        this.client = new ESCascadingClient(clientProvider.get());
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            service.verify();

            // verify the number of applications started since the license period began
            License license = service.view();
            Object extra = service.view().getExtra();
            // Extra data that is not a Map, or a map without maxCount, skips the count check
            // entirely.
            if (extra instanceof Map) {
                Map m = (Map) extra;

                if (m.containsKey("maxCount")) {
                    // Going through String.valueOf accepts a number or a numeric string. Anything
                    // else throws NumberFormatException, which the catch below turns into a
                    // redirect.
                    Long maxCount = Long.valueOf(String.valueOf(m.get("maxCount")));

                    Date periodStart = license.getNotBefore();
                    // Counts app documents whose startTime is strictly later than the license's
                    // not-before time.
                    CountResponse countResponse = client.getClient()
                            .prepareCount(client.indexAlias())
                            .setTypes(ProcessType.app.name())
                            .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),
                                    FilterBuilders.rangeFilter("startTime").gt(periodStart.getTime())))
                            .execute().actionGet();

                    long currentCount = countResponse.getCount();
                    LOG.debug("max app count per period = {}, current count = {}", maxCount, countResponse.getCount());
                    // Only a count above the limit fails: with maxCount 10, a count of 10 passes
                    // and a count of 11 redirects.
                    if (currentCount > maxCount) {
                        throw new Exception(String.format("Max application count (%d) exceeded", maxCount));
                    }
                }
            }
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage());

            request.getSession().invalidate();
            response.sendRedirect(REDIRECT);
            return;
        }

        chain.doFilter(request, response);
    }
}
