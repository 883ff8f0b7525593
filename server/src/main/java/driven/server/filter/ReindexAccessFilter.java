/*
 * Applies the parent's access check only while every index is current, no restart is pending and
 * dev mode is off. In any other state the request passes straight down the chain.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexUtil;
import driven.server.DrivenServerProps;
import driven.server.es.ESInitializer;
import driven.server.es.reindex.ReindexManager;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Applies the system access check depending on the index and reindex status;
 * otherwise the request passes through unrestricted.
 */
public class ReindexAccessFilter extends SystemAccessFilter {
    private final IndexStatusManager indexStatusManager;
    private final ReindexManager reindexManager;

    @Inject
    public ReindexAccessFilter(DrivenServerProps drivenServerProps,
                               ReindexManager reindexManager,
                               ESInitializer esInitializer) {
        super(drivenServerProps);

        this.reindexManager = reindexManager;
        this.indexStatusManager = esInitializer.getIndexStatusManager();
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // In this branch, SystemAccessFilter lets the request through for the system user or an
        // admin session user. Otherwise it invalidates the session and answers 404. The warning is
        // logged on every request that reaches this branch, before that check runs.
        if (ReindexUtil.isAllCurrent(indexStatusManager) && !reindexManager.isRestartNeeded() && !drivenServerProps.isDevMode()) {
            LOG.warn("non-admin access restricted when status is {}", reindexManager.getReindexStatus());
            super.doFilter(request, response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }
}
