/*
 * Writes one audit line per request to the AUDIT_LOG logger when auditing or dev mode is on, then
 * always passes the request down the chain.
 */
package driven.server.filter;

import com.google.common.base.Joiner;
import com.google.inject.Inject;

import driven.common.http.filter.AbstractHttpFilter;
import driven.server.DrivenServerProps;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessAuditFilter extends AbstractHttpFilter {

    private final DrivenServerProps drivenServerProps;
    private final Logger AUDIT_LOG = LoggerFactory.getLogger("AUDIT_LOG");
    private final String MESSAGE_DELIM = ",";

    @Inject
    public AccessAuditFilter(DrivenServerProps drivenServerProps) {
        this.drivenServerProps = drivenServerProps;
    }

    @Override
    public void doFilter(HttpServletRequest request,
                         HttpServletResponse response,
                         FilterChain chain)
            throws IOException, ServletException {

        // Logging happens before the chain runs, so requests that later filters reject are still
        // recorded.
        if (this.drivenServerProps.isAuditEnabled() || this.drivenServerProps.isDevMode()) {
            AUDIT_LOG.info(getLogString(request));
        }

        chain.doFilter(request, response);
    }

    public String getLogString(HttpServletRequest request) {
        // Nulls become empty fields, so each line keeps four fields: with no remote user or query
        // string, BASIC auth and URI /api/apps, the line is ",BASIC,/api/apps,".
        Joiner joiner = Joiner.on(MESSAGE_DELIM).useForNull("");
        return joiner.join(request.getRemoteUser(),
                request.getAuthType(),
                request.getRequestURI(),
                request.getQueryString());
    }
}
