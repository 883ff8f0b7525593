/*
 * Checked exception for failures while the server starts; each constructor only passes its
 * message, cause and stack-trace options straight through to Exception.
 */
package driven.server;

public class DrivenServerStartupException extends Exception {
    public DrivenServerStartupException() {
    }

    public DrivenServerStartupException(String message) {
        super(message);
    }

    public DrivenServerStartupException(String message, Throwable cause) {
        super(message, cause);
    }

    public DrivenServerStartupException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets callers turn off suppressed exceptions or stack-trace capture, both handed unchanged to
     * Exception.
     */
    public DrivenServerStartupException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
