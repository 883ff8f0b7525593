/*
 * DrivenException built from a message and its underlying cause.
 */
package driven.common.rest;

import driven.DrivenException;

/** Every failover host failed. */
public class FailoverExhaustedException extends DrivenException {
  public FailoverExhaustedException(String message, Throwable cause) {
    super(message, cause);
  }
}
