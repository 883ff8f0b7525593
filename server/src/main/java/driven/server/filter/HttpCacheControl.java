package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;
import driven.server.DrivenServerProps;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP caching support via the Cache-Control directive.
 * This can save on requests, but can also present problems
 * with cached resources that are not up-to-date. If this occurs,
 * the caching can be disabled in the server properties.
 */
public class HttpCacheControl extends AbstractHttpFilter {
    private static Logger LOG = LoggerFactory.getLogger(HttpCacheControl.class);

    private final long maxAge;
    private final boolean enabled;

    @Inject
    public HttpCacheControl(DrivenServerProps props) {
        // Both settings are read once at construction, so changing them needs a restart.
        this.enabled = props.getHttpCacheControlEnabled();
        this.maxAge = props.getHttpCacheControlMaxAge();

        LOG.debug("enabled {}", this.enabled);
        if (this.enabled) {
            LOG.debug("max age {} ms", this.maxAge);
        }
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (this.enabled) {
            // The configured number goes into max-age unconverted: 3600 yields "max-age=3600,
            // public". It is set before the chain, and later code may overwrite it.
            response.setHeader("Cache-Control", String.format("max-age=%d, public", this.maxAge));
        }
        chain.doFilter(request, response);
    }
}
