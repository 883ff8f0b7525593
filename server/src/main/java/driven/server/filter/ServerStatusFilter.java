/*
 * Answers 500 to every request while the server is marked offline, except paths under /system,
 * which always go through so they stay reachable.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.http.filter.AbstractHttpFilter;
import driven.server.management.ServerStatusManager;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerStatusFilter extends AbstractHttpFilter {

    private final ServerStatusManager serverStatusManager;

    @Inject
    public ServerStatusFilter(ServerStatusManager serverStatusManager) {
        this.serverStatusManager = serverStatusManager;
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        String path = request.getServletPath();
        // A plain prefix test: any servlet path beginning with /system passes, and it is checked
        // before the offline state is read.
        if (path != null && path.startsWith("/system")) {

            chain.doFilter(request, response);

        } else if (serverStatusManager.isOffline()) {

            response.sendError(500);

        } else {

            chain.doFilter(request, response);

        }
    }
}
