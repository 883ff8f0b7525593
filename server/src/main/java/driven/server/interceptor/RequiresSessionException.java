/*
 * Checked exception that carries only a descriptive message to its caller.
 */
package driven.server.interceptor;

public class RequiresSessionException extends Exception {

	public RequiresSessionException(String msg) {
		super(msg);
	}

}
