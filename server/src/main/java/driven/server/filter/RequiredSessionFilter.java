/*
 * When the server properties require a session, blocks requests whose session holds no logged-in
 * user by invalidating the session and redirecting to the login view.
 */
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
 * Filter that disables access to REST services when a user session is not present.
 * This should be used when anonymous access is not required.
 */
public class RequiredSessionFilter extends AbstractHttpFilter {
    static final Logger LOG = LoggerFactory.getLogger(RequiredSessionFilter.class);
    public static final String REDIRECT = "/index.html?view=login";

    final boolean requireUserSession;

    @Inject
    public RequiredSessionFilter(DrivenServerProps props) {
        // Read once, at construction; when it is false the filter passes everything.
        this.requireUserSession = props.getRequiresHttpSessionEnabled();
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (requireUserSession) {
            // This is the attribute PreemptiveAuth stores after a successful check; a missing user
            // and an empty user both count as no session.
            User user = (User) request.getSession().getAttribute(User.class.getName());
            if (user == null || user.isEmpty()) {
                request.getSession().invalidate();
                response.sendRedirect(REDIRECT);
                LOG.warn("unauthorized access, redirecting to {}", REDIRECT);
                return;
            }
        }

        chain.doFilter(request, response);
    }
}
