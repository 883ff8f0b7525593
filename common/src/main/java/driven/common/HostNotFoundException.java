package driven.common;

import driven.DrivenException;

/** The Elasticsearch host could not be reached. */
public class HostNotFoundException extends DrivenException {
  /**
   * Keeps the underlying cause so the original failure can still be logged.
   */
  public HostNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
