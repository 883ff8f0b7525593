/*
 * Answers each request it filters with the matching file from the web application's resources. The
 * content type comes from the container's mime mapping.
 */
package driven.common.http.filter;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Serves the web application's own files of the static {@link #types()}; a missing file is a 404.
 */
public class StaticContent extends AbstractHttpFilter {

	private static final String[] TYPES = {"html", "htm", "js", "css", "png", "jpg", "gif", "ico", "svg", "woff", "ttf"};

	public static String[] types() {
		return TYPES.clone();
	}

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Strips the context path: URI /app/css/main.css under context /app gives /css/main.css.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		InputStream input = servletContext.getResourceAsStream(path);
		if (input == null) {
			// The chain is never called, whether the file is found or missing, so no later filter
			// or servlet sees these requests.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			String mimeType = servletContext.getMimeType(path);
			response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
			IOUtils.copy(input, response.getOutputStream());
		} finally {
			// Closed in finally so the stream is released even when copying fails.
			input.close();
		}
	}
}
