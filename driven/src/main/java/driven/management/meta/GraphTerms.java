/*
 * Adds the default result fields for graph searches: id and type.
 */
package driven.management.meta;

public class GraphTerms extends Terms
  {
  public final static String[] DEFAULT_GRAPH_RESULT_FIELDS = new String[]{CascadingFields.ID, CascadingFields.TYPE};
  }
