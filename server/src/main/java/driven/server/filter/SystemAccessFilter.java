package driven.server.filter;

import com.google.inject.Inject;

import driven.common.http.filter.AbstractHttpFilter;
import driven.management.entity.User;
import driven.server.DrivenServerProps;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that disables access to REST services under /system except for the
 * established system user or UI-based login.
 */
public class SystemAccessFilter extends AbstractHttpFilter {
    protected static final Logger LOG = LoggerFactory.getLogger(SystemAccessFilter.class);
    protected final DrivenServerProps drivenServerProps;

    @Inject
    public SystemAccessFilter(DrivenServerProps drivenServerProps) {
        this.drivenServerProps = drivenServerProps;
    }

    /**
     * Verifies access to /system paths.
     * @param request HTTP request
     * @param response HTTP response
     * @param chain filter chain
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (isAuthorized(request)) {
            chain.doFilter(request, response);
        } else {
            // Unauthorized callers get 404 rather than 401 or 403, so the response matches that of
            // a missing path, and their session is dropped.
            request.getSession().invalidate();
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            LOG.warn("unauthorized access to {}", request.getServletPath());
        }
    }

    /**
     * Verifies access to /system paths.
     * @param request HTTP request
     */
    public boolean isAuthorized(HttpServletRequest request) {
        boolean authorized = false;
        User user = (User) request.getSession().getAttribute(User.class.getName());
        // A container-authenticated remote user takes precedence: if one is present, only the
        // system user name authorizes, and a session admin is not consulted.
        if (request.getRemoteUser() != null) {
            authorized = request.getRemoteUser().equals(drivenServerProps.getSystemUserName());
        } else if (user != null) {
            authorized = user.getIsAdmin();
        }

        // Dev mode overrides both checks and authorizes every request.
        if (drivenServerProps.isDevMode()) {
            authorized = true;
        }

        return authorized;
    }
}
