package driven.management.util;

/** Where a provisioned account comes from; chooses the welcome mail. */
public enum ProvisionType {
  /**
   * The only constant, so valueOf refuses every other name.
   */
  io
}
