package driven.management.meta;

/** Kind of a tap document, its "kind" field. */
public enum TapKind
  {
  /**
   * The constant names are the kind texts, so renaming one changes the text it stands for.
   */
  SOURCE, SINK, TRAP;
  }
