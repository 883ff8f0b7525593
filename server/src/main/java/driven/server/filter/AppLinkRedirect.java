/*
 * Turns short application links into redirects to the web UI's deep link for that application,
 * with an optional flow id. It checks the id and asks Elasticsearch whether an application with
 * that id exists. An invalid id redirects to one error page and an unknown id to another. Paths
 * with at most one slash go down the chain unchanged.
 */
package driven.server.filter;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.cascading.ESCascadingClient;
import driven.common.es.query.metabase.MetaBaseQueryBuilder;
import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.ScopeUtil;
import driven.management.meta.CascadingFields;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.action.search.SearchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLinkRedirect extends AbstractHttpFilter {

    public static final String DEEP_LINK_PATTERN = "/index.html#/apps/%s";
    public static final String NOT_FOUND_PAGE = "/404.html";
    public static final String NEVER_WILL_BE_FOUND = "/410.html";

    private static final Logger LOG = LoggerFactory.getLogger(AppLinkRedirect.class);
    private ESCascadingClient esCascadingClient;

    @Inject
    public AppLinkRedirect(ESClientProvider client) {
        this.esCascadingClient = new ESCascadingClient(client.get());
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        String path = request.getServletPath();
        // A last slash past index zero means the path has a second slash, so the split below
        // yields at least three parts and parts[2] exists.
        if (path != null && path.lastIndexOf("/") > 0) {
            // With limit 4, "/app/abc/flow1" gives ["", "app", "abc", "flow1"], and anything after
            // a third slash stays inside parts[3].
            String[] parts = path.split("/", 4);

            String appId = parts[2];
            if (!ScopeUtil.validId(appId)) {
                LOG.warn("invalid application id [{}]", appId);
                response.sendRedirect(NEVER_WILL_BE_FOUND);
                return;
            }

            MetaBaseQueryBuilder appQuery = MetaBaseQueryBuilder.getAppQueryBuilder(CascadingFields.ID, appId);
            SearchResponse searchResponse = this.esCascadingClient.executeQuery(appQuery);
            if (searchResponse.getHits().getTotalHits() == 0) {
                LOG.warn("app id {} does not exist", appId);
                response.sendRedirect(NOT_FOUND_PAGE);
                return;
            }

            String flowId = (parts.length == 4) ? parts[3] : null;
            // For that example the result is "/index.html#/apps/abc/flow1". A flow id that fails
            // validId is dropped, and the link points at the application alone.
            String deepLink = String.format(DEEP_LINK_PATTERN, appId);
            if (flowId != null && ScopeUtil.validId(flowId)) {
                deepLink = String.format("%s/%s", deepLink, flowId);
            }

            LOG.info("{} -> {}", path, deepLink);
            response.sendRedirect(deepLink);
        } else {
            chain.doFilter(request, response);
        }
    }

}
