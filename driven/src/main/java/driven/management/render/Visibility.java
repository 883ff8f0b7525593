package driven.management.render;

/** The visibility level under which a property value may be shown. */
public enum Visibility {
  /**
   * VisibilityConfig falls back to PUBLIC for any level that has no entry.
   */
  PUBLIC, PROTECTED, PRIVATE
}
