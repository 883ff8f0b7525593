/*
 * A servlet filter that answers every request reaching it with a redirect to /index.html, keeping
 * any query string. It never passes the request on down the chain.
 */
package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects the root to the default page.
 */
public class DefaultPageRedirect extends AbstractHttpFilter {
    public static final String DEFAULT_PAGE = "/index.html";

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        String query = request.getQueryString();
        // For example, a query of flow=a redirects to /index.html?flow=a, and no query gives plain
        // /index.html.
        response.sendRedirect(query == null ? DEFAULT_PAGE : DEFAULT_PAGE + "?" + query);
    }
}
