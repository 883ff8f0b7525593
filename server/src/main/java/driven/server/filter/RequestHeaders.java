/*
 * Logs every request header, tagged with the session id, when the driven.http.request.headers
 * system property is set, then always continues the chain.
 */
package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enable logging of all request headers.
 */
public class RequestHeaders extends AbstractHttpFilter {
    private static final Logger LOG = LoggerFactory.getLogger(RequestHeaders.class);
    public static final String ENABLE_REQUEST_HEADER_LOGGING = "driven.http.request.headers";

    /**
     * Boolean.getBoolean is true only for the value "true", ignoring case. It is read once when
     * the class loads, so changing the property later has no effect.
     */
    private static final boolean enabled = Boolean.getBoolean(ENABLE_REQUEST_HEADER_LOGGING);

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (enabled) {
            // getSession creates a session when none exists, so with logging on every request gets
            // one.
            String session = request.getSession().getId();

            Enumeration e = request.getHeaderNames();
            while (e.hasMoreElements()) {
                String elem = String.valueOf(e.nextElement());
                // credentials are never written to the log
                String value = "Authorization".equalsIgnoreCase(elem) ? "****" : request.getHeader(elem);
                LOG.info("{} :: {} = {}", session, elem, value);
            }
        }

        chain.doFilter(request, response);
    }
}
