package driven.management.meta;

/**
 * Enum for slice types. Slices refer to MapReduce tasks.
 */
public enum SliceKind
  {
  MAPPER, REDUCER;
  }
