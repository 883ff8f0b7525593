package driven.management.meta;

/**
 * Constants for field names added to Cascading Metadata by driven.
 */
public class DrivenAddedFields
  {
  /**
   * Compile-time constants: classes using them keep a copy of the text and must be recompiled if
   * it changes.
   */
  public static final String MODIFIED = "modified";
  public static final String MODIFIED_DATE = "modifiedDate";
  public static final String MODIFIED_BY = "modifiedBy";
  public static final String MODIFIED_PROPERTIES = "modifiedProperties";
  }
