package driven.server.interceptor;

import com.google.inject.Inject;
import com.google.inject.Provider;

import driven.management.entity.User;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements an AOP interceptor for methods with the
 * {@link RequiresSession} annotation.
 * 
 *
 */
public class RequiresSessionInterceptor implements MethodInterceptor {

	private static final Logger LOG = LoggerFactory.getLogger(RequiresSessionInterceptor.class);
	
	final Provider<HttpServletRequest> requestProvider;
	final Provider<HttpServletResponse> responseProvider;
	
	/**
	 * Constructs a {@link RequiresSessionInterceptor} with the provided
	 * {@link HttpServletRequest} and {@link HttpServletResponse} providers.
	 * 
	 * @param requestProvider provides the request for the intercepted method call
	 * @param responseProvider provides the response for the intercepted method call
	 */
	@Inject
	public RequiresSessionInterceptor(Provider<HttpServletRequest> requestProvider, Provider<HttpServletResponse> responseProvider) {
		this.requestProvider = requestProvider;
		this.responseProvider = responseProvider;
	}
	
	/**
	 * A rejected call never reaches the intercepted method. The caller receives null after a 401
	 * has already been sent.
	 */
	@Override
	public Object invoke(MethodInvocation method) throws Throwable {
		
		// Check the method's annotation
		RequiresSession annotation = method.getMethod().getAnnotation(RequiresSession.class);
		SessionType required = annotation.value();
		
		// Extract the session from the request
		switch (required) {
		// ANY skips the session lookup entirely, so no HttpSession is created for these calls.
		case ANY:
			// If no particular session type required, allow the invocation
			break;
		default:
			// Extract the session if available
			HttpSession session = requestProvider.get().getSession();
			// getSession() creates a session when none exists, so a request without a login yields
			// a fresh session and a null user here. The user is stored under its class name as the
			// attribute key.
			User user = (User)session.getAttribute(User.class.getName());
			
			// Reject the invocation with a 401 if no user is logged in
			if (user==null||user.isEmpty()) {
				preemptiveUnauthorizedResponse(responseProvider);
				LOG.warn("method requires session: {}",method.getMethod().getName());
				return null;
			}
			
			// Invoke the method if an adminstrator session is not required
			if (required!=SessionType.ADMIN) {
				// USER needs only a non-empty user; only ADMIN goes on to the administrator check.
				break;
			}
			
			if (!user.getIsAdmin()) {
				preemptiveUnauthorizedResponse(responseProvider);
				LOG.warn("invalid credentials for method: {}",method.getMethod());
				return null;
			}
			
		}
		
		// Pass invocation control to the intercepted method
		return method.proceed();
	}
	
	/**
	 * sendError commits the response, so anything written to it afterwards is not sent to the
	 * client.
	 */
	private void preemptiveUnauthorizedResponse(Provider<HttpServletResponse> responseProvider) throws IOException{
		HttpServletResponse response = responseProvider.get();
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}
	
}
