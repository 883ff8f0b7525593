package driven.server.interceptor;

/**
 * Enumerates the various types of authenticated sessions for
 * {@link RequiresSession}.
 *
 */
public enum SessionType {
	
	/** Any session is accepted */
	ANY,
	
	/** Session that indicates a registered {@link User} */ 
	USER,
	
	/** Session that indicates an administrator {@link User} */
	ADMIN

}
