package driven.management.meta;

/**
 * DataStoreDef for searchable fields in the Directory document repository.
 */
public class DirectoryTerms extends Terms
  {
  /**
   * Default result fields: the TapFields id, then "uri" and "parts", in that order.
   */
  public final static String[] DEFAULT_DIRECTORY_RESULT_FIELDS = new String[]{TapFields.ID, "uri", "parts"};
  }
