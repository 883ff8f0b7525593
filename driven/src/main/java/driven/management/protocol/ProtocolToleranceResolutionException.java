package driven.management.protocol;

/** The tolerance of a plugin version could not be resolved. */
public class ProtocolToleranceResolutionException extends Exception {
  /**
   * A checked exception, so callers must handle an unresolved tolerance.
   */
  public ProtocolToleranceResolutionException(String message) {
    super(message);
  }
}
