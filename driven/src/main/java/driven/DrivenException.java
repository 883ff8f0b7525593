/*
 * Unchecked project exception; its constructors take a message, a cause, or both and pass them to
 * RuntimeException.
 */
package driven;

/** The project-wide unchecked exception. */
public class DrivenException extends RuntimeException {
  public DrivenException(String message) {
    super(message);
  }

  public DrivenException(Throwable cause) {
    super(cause);
  }

  public DrivenException(String message, Throwable cause) {
    super(message, cause);
  }
}
