/*
 * Adds a response header naming the host that served the request when the host identifier property
 * is on, then passes the request on.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.HostUtil;
import driven.server.DrivenServerProps;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DrivenIdentifierFilter extends AbstractHttpFilter {

    public static final String HOST_IDENTIFIER_HEADER = "X-DrivenHostname";

    private final boolean useIdentifier;
    private final String serverIdentifier;

    @Inject
    public DrivenIdentifierFilter(DrivenServerProps drivenServerProps) {
        this.useIdentifier = drivenServerProps.useHostIdentifier();

        // The hostname is looked up once, at construction. When the feature is off, the
        // placeholder is kept but never sent, because doFilter checks the same flag.
        String hostname = "UNSET_HOST";
        if (useIdentifier) {
            hostname = HostUtil.getHostname();
        }
        this.serverIdentifier = hostname;
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        if (this.useIdentifier) {
            response.setHeader(HOST_IDENTIFIER_HEADER, this.serverIdentifier);
        }
        chain.doFilter(request, response);
    }
}
