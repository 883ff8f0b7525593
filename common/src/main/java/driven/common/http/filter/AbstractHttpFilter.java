/*
 * Adapts the generic servlet filter to HTTP. A request with an HTTP request and response goes to
 * the subclass's typed doFilter; anything else passes down the chain untouched. init keeps the
 * servlet context for subclasses to use.
 */
package driven.common.http.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter of HTTP requests: non-HTTP requests pass through.
 */
public abstract class AbstractHttpFilter implements Filter {

	protected ServletContext servletContext;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// A subclass that overrides init must call this, or servletContext stays null.
		this.servletContext = filterConfig.getServletContext();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * The subclass decides whether to call chain.doFilter; if it does not, the request ends here.
	 */
	public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

	@Override
	public void destroy() {
	}
}
