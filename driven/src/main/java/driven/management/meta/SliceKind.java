package driven.management.meta;

/**
 * Enum for slice types. Slices refer to MapReduce tasks.
 */
public enum SliceKind
  {
  MAPPER, REDUCER, SPLIT, PARTITIONED;

  /**
   * Compares names case-sensitively. Null, MAPPER and REDUCER give false.
   */
  public static boolean isTez( String kind )
    {
    return SPLIT.name().equals( kind ) || PARTITIONED.name().equals( kind );
    }
  }
