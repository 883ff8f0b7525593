package driven.management.info;

/** Role of a tap vertex in a flow graph, its "role" field. */
public enum TapRole
  {
  /**
   * Names match the role strings isEdgeTap compares with.
   */
  source, sink, intermediate;
  }
