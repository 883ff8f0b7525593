/*
 * Checks the credentials in a request's authorization header against stored users before the
 * request reaches the UI or API. Users are loaded through UserClient into a cache that drops an
 * entry after ten minutes without access. A valid user is stored in the session under the User
 * class name, which is the key RequiredSessionFilter reads. Any failure invalidates the session
 * and answers 401. Requests without the header pass through untouched.
 */
package driven.server.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import driven.common.datamodel.entity.UserValidator;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.UserClient;
import driven.common.http.auth.DrivenAuthorizationReader;
import driven.common.http.filter.AbstractHttpFilter;
import driven.management.entity.User;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Duplicate UI/API authorization check as a filter.
 */
public class PreemptiveAuth extends AbstractHttpFilter {
    static final Logger LOG = LoggerFactory.getLogger(PreemptiveAuth.class);
    final UserClient client;
    /**
     * Keyed by username; getUnchecked loads a missing entry through client.named.
     */
    final LoadingCache<String, User> userCache = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<String, User>() {
                        @Override
                        public User load(String name) throws Exception {
                            return client.named(name);
                        }
                    });

    @Inject
    public PreemptiveAuth(ESClientProvider clientProvider) {
        client = new UserClient(clientProvider.get());
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        DrivenAuthorizationReader auth = new DrivenAuthorizationReader(request);
        if(auth.hasHeader()) {
            if(!auth.isValid()) {
                LOG.warn("invalid credentials");
                invalidateSession(request, response);
                return;
            }

            User user = userCache.getUnchecked(auth.getUsername());
            // An empty user stays cached, so the lookup is not repeated until the entry expires.
            if(user.isEmpty()) {
                LOG.warn("user '{}' does not exist", auth.getUsername());
                invalidateSession(request, response);
                return;
            }

            // A mismatch may come from a cached copy older than a password change, so the entry is
            // evicted and reloaded once before the password is rejected.
            if (!UserValidator.validatePassword(user, auth.getPassword())) {
                userCache.invalidate(auth.getUsername());
                user = userCache.getUnchecked(auth.getUsername());

                if(!UserValidator.validatePassword(user, auth.getPassword())) {
                    LOG.error("password for user '{}' is incorrect", user.getName());
                    // Evicted again so that the next attempt reads fresh data.
                    userCache.invalidate(auth.getUsername());
                    invalidateSession(request, response);
                    return;
                }

            }

            request.getSession().setAttribute(User.class.getName(), user);
        }

        chain.doFilter(request, response);
    }

    void invalidateSession(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        request.getSession().invalidate();
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
